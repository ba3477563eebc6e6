/*
 * A floor trap that shoots a fire projectile out from its tile in the direction it faces. It fires
 * each time it is triggered; with a trigger id below zero it also fires on every update tick. The
 * fire sound fades with the player's distance.
 */
package com.cs.dungeon.objects;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.JsonValue;
import com.cs.dungeon.DungeonGame;
import com.cs.dungeon.game.GameSaveFile;
import com.cs.dungeon.game.Hero;

import java.io.IOException;

public class TrapObject extends DungeonStillObject {
	public TrapObject(int x, int y, int dir) {
		super(DungeonGame.getAssetManager().get("data/models/trap/trap01.g3db",
				Model.class), x, y, dir);
	}
	
	public TrapObject(JsonValue obj) {
		super(DungeonGame.getAssetManager().get("data/models/trap/trap01.g3db",
				Model.class), obj);
	}
	
	public void save(GameSaveFile file) throws IOException {
		file.getWriter().object().object("Trap");
		super.save(file);
		file.getWriter().pop().pop();
	}

	public boolean update(boolean do_tick) {
		// A trigger id below zero fires the trap by itself on each tick, rather than waiting for a
		// linked trigger.
		if (getTriggerId() < 0 && do_tick)
			trigger();
		return true;
	}
	
	public boolean isWalkable() {
		return true;
	}

	public void trigger() {
		// The projectile starts half a tile out from the trap centre, in the facing direction.
		Vector2 offset = new Vector2(0, 0.5f);
		offset.rotate(dir*90);
		float dist = DungeonGame.getGameScreen().player.pos.dst(x, y);
		float volume = 1;
		// Full volume within 5 tiles, 1/(dist-4) beyond that. For example, 6 tiles gives 0.5 and 9
		// tiles gives 0.2.
		if (dist > 5) {
			volume = 1 / (dist - 4);
		}
		DungeonGame.playSound("fireball", volume);
		DungeonGame.getGameScreen().addDungeonObject(
				new ProjectileSpellObject(Hero.DamageType.FIRE,
						10, 1, 0, (int)x+offset.x, (int)y+offset.y, (int)dir, 0, null, null));
	}
}
