package com.cs.dungeon.objects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.JsonValue;
import com.cs.dungeon.DungeonGame;
import com.cs.dungeon.game.GameSaveFile;
import com.cs.dungeon.ui.AnimText;

import java.io.IOException;

/**
 * An invisible, walkable tile marker that announces a secret the first time the party steps onto
 * it. It shows centred "Secret found" text, plays a sound and reports the find to the game screen.
 * The triggered flag is saved, so a reloaded level does not count the same secret twice.
 */
public class SecretAreaObject extends DungeonObject {
	private boolean triggered;
	
	public SecretAreaObject(int x, int y) {
		super(x, y, 0);
		triggered = false;
	}
	
	public SecretAreaObject(JsonValue obj) {
		super(obj);
		triggered = obj.getBoolean("triggered");
	}
	
	public void save(GameSaveFile file) throws IOException {
		file.getWriter().object().object("SecretArea");
		super.save(file);
		file.getWriter().set("triggered", triggered).pop().pop();
	}
	
	/**
	 * Has no model, so nothing is drawn.
	 */
	public void render(PerspectiveCamera camera, ShaderProgram shader, ModelBatch model_batch, Environment environment) {
		return;
	}

	public boolean update(boolean do_tick) {
		return true;
	}

	public boolean isWalkable() {
		return true;
	}

	public void trigger() {
		return;
	}

	protected boolean moveInteract() {
		// After the first visit, stepping here only returns true, with no text, sound or new
		// count.
		if (triggered)
			return true;
		triggered = true;
		
		// Half the screen width and height, in pixels, so the text appears in the centre of the
		// screen.
		int x = Gdx.graphics.getWidth() / 2;
		int y = Gdx.graphics.getHeight() / 2;
		DungeonGame.getGameScreen().addAnimText(x, y, AnimText.Type.SECRET, "Secret found");
		DungeonGame.playSound("secret1");
		
		DungeonGame.getGameScreen().secretFound();

		return true;
	}

}
