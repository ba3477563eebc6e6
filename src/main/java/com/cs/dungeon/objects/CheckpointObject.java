/*
 * A solid checkpoint. The first time the party moves into it from a directly adjacent tile, it
 * rests the party, writes a checkpoint save and shows a centred "Game Saved" message. Its `used`
 * flag is saved, so a loaded game keeps it spent and later attempts return false.
 */
package com.cs.dungeon.objects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.JsonValue;
import com.cs.dungeon.DungeonGame;
import com.cs.dungeon.game.GameSaveFile;
import com.cs.dungeon.ui.AnimText;

import java.io.IOException;

public class CheckpointObject extends DungeonStillObject {
	private boolean used;
	
	public CheckpointObject(int x, int y) {
		super(DungeonGame.getModelAsset("checkpoint/checkpoint00.g3db"), x, y, 0);
		this.modelOffset.set(0f, -0.49f, 0f);
		used = false;
	}
	
	public CheckpointObject(JsonValue obj) {
		super(DungeonGame.getModelAsset("checkpoint/checkpoint00.g3db"), obj);
		this.modelOffset.set(0f, -0.49f, 0f);		
		// Read with no default, so the saved object must contain "used".
		used = obj.getBoolean("used");
	}
	
	public void save(GameSaveFile file) throws IOException {
		file.getWriter().object().object("Checkpoint");
		super.save(file);
		file.getWriter().set("used", used).pop().pop();
	}
	
	@Override
	public boolean update(boolean do_tick) {
		return true;
	}
	
	@Override
	public boolean isWalkable() {
		return false;
	}

	@Override
	public boolean moveInteract(Vector2 pos, int dir) {
		boolean interacted = true;
		// Only usable once, from a tile directly adjacent along one axis
		if (!used && ((Math.abs(pos.x - this.x) < 1.1 && Math.abs(pos.y - this.y) < .1) || (Math.abs(pos.x - this.x) < .1 && Math.abs(pos.y - this.y) < 1.1))) {
			// Set before saveGame runs, so a save that writes this object records it as spent.
			used = true;
			DungeonGame.getGameScreen().party.rest();
			DungeonGame.getGameScreen().saveGame(GameSaveFile.SaveType.CHECKPOINT);
			int x = Gdx.graphics.getWidth()/2;
			int y = Gdx.graphics.getHeight()/2;
			DungeonGame.getGameScreen().addAnimText(x ,y, AnimText.Type.GENERAL, "Game Saved");
			DungeonGame.getGameScreen().log("Used fountain");
		} else
			interacted = false;
		return interacted;
	}
	
	@Override 
	public void trigger() {
	}
}
