package com.torbelia.dungeon.desktop;

import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.cs.dungeon.DungeonGame;

import java.io.IOException;
import java.util.zip.ZipFile;

/** Starts the game in a desktop window; the argument is the expansion file the build makes */
public class DesktopLauncher {
	public static void main(String[] args) throws IOException {
		LwjglApplicationConfiguration config = new LwjglApplicationConfiguration();
		config.title = "Dungeon";
		config.width = 800;
		config.height = 480;
		new LwjglApplication(new DungeonGame(new ZipFile(args[0])), config);
	}
}
