/*
 * Stairs leading up: interacting from the tile in front plays a sound and advances to the next
 * level. They share the model with the down stairs, raised by the given z.
 */
package com.cs.dungeon.objects;

import com.badlogic.gdx.utils.JsonValue;
import com.cs.dungeon.DungeonGame;
import com.cs.dungeon.game.GameSaveFile;

import java.io.IOException;

public class StairsUpObject extends DungeonStillObject {



	public StairsUpObject(int x, int y, int dir, int z) {
		super(DungeonGame.getModelAsset("stairs/stairs00.g3db"), x, y, dir);
		// z lifts or lowers the model vertically, in world units.
		modelOffset.set(0, z, 0);
	}
	
	public StairsUpObject(JsonValue obj) {
		super(DungeonGame.getModelAsset("stairs/stairs00.g3db"), obj);
	}
	
	public void save(GameSaveFile file) throws IOException {
		file.getWriter().object().object("StairsUp");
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
		DungeonGame.getGameScreen().nextLevel();
		return true;
	}

	@Override
	public boolean update(boolean do_tick) {
		return true;
	}
}
