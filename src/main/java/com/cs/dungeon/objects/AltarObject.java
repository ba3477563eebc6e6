/*
 * A solid altar that the party uses from the tile in front of it. Each use calls the party's
 * resurrect, and `used` counts how many of those calls returned true. That count is saved with the
 * object and restored on load.
 */
package com.cs.dungeon.objects;

import com.badlogic.gdx.utils.JsonValue;
import com.cs.dungeon.DungeonGame;
import com.cs.dungeon.game.GameSaveFile;

import java.io.IOException;

public class AltarObject extends DungeonStillObject {
	
	/**
	 * Count of successful resurrections. It is read back with a default of 0 when the saved data
	 * lacks it.
	 */
	private int used;
	
	public AltarObject(int x, int y, int dir) {
		super(DungeonGame.getModelAsset("altar/altar00.g3db"), x, y, dir);
		used = 0;
		this.modelOffset.set(0f, -0.5f, 0f);
	}
	
	public AltarObject(JsonValue objData) {
		super(DungeonGame.getModelAsset("altar/altar00.g3db"), objData);
		used = objData.getInt("used", 0);
		this.modelOffset.set(0f, -0.5f, 0f);
	}
	
	@Override
	public void save(GameSaveFile file) throws IOException {
		file.getWriter().object().object("Altar");
		super.save(file);
		// The two pops close the "Altar" object and the outer object, which were opened before
		// super.save wrote the shared fields.
		file.getWriter().set("used", used).pop().pop();
	}
	
	@Override
	protected boolean interactCheckDir() {
		return false;
	}
	
	@Override
	protected boolean interactCheckFront() {
		return true;
	}
	
	@Override
	protected boolean interact() {
		if (DungeonGame.getGameScreen().party.resurrect())
			used++;
		return true;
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
	public void trigger() {

	}	
}
