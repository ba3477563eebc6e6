/*
 * Stairs leading down: interacting from the tile in front plays a sound and moves the game to the
 * previous level. The shared stairs model is lowered one unit and drawn turned half around, so it
 * reads as a descent.
 */
package com.cs.dungeon.objects;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.JsonValue;
import com.cs.dungeon.DungeonGame;
import com.cs.dungeon.game.GameSaveFile;

import java.io.IOException;

public class StairsDownObject extends DungeonStillObject {



	public StairsDownObject(int x, int y, int dir) {
		super(DungeonGame.getModelAsset("stairs/stairs00.g3db"), x, y, dir);
		// Both constructors apply the same one-unit drop, so the stairs look the same whether
		// placed by the level or loaded from a save.
		modelOffset.set(0, -1, 0);
	}
	
	public StairsDownObject(JsonValue obj) {
		super(DungeonGame.getModelAsset("stairs/stairs00.g3db"), obj);
		modelOffset.set(0, -1, 0);
	}
	
	public void save(GameSaveFile file) throws IOException {
		file.getWriter().object().object("StairsDown");
		super.save(file);
		file.getWriter().pop().pop();
	}
	
	public boolean isWalkable() {
		return false;
	}

	public void trigger() {
	}

	protected boolean interactCheckFront() {
		return true;
	}

	protected boolean interact() {
		DungeonGame.playSound("stairs");
		DungeonGame.getGameScreen().prevLevel();
		return true;
	}
	
	public void render(PerspectiveCamera camera, ShaderProgram shader, ModelBatch model_batch, Environment environment) {
		// dir is raised by two quarter turns only while drawing and then restored. The saved and
		// interaction facing stays the placed one.
		float oldDir = dir;
		dir += 2;
		super.render(camera, shader, model_batch, environment);
		dir = oldDir;
	}

	@Override
	public boolean update(boolean do_tick) {
		return true;
	}
}
