/*
 * An item flying through the air after a hero throws it. Each frame it moves 4 tiles per second in
 * its facing direction and follows a small arc under constant gravity. It ends in one of three
 * ways: it falls to the floor, it hits a monster (dealing weapon damage when it is a weapon), or
 * it hits another obstacle. In each case a resting ItemObject replaces it and is marked so the
 * thrower picks it up automatically.
 */
package com.cs.dungeon.objects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.cs.dungeon.DungeonGame;
import com.cs.dungeon.GameScreen;
import com.cs.dungeon.game.DungeonLevelMesh;
import com.cs.dungeon.game.Hero;
import com.cs.dungeon.items.ItemWeapon;

public class ThrownItemObject extends ItemObject {
	private float speedZ;
	private Hero thrownBy;
	
	public ThrownItemObject(Hero.InvItem item, int x, int y, int dir, int itemPos, Hero thrownBy) {
		super(item, x, y, dir, itemPos);
		// It starts at height 1, rising at first. The arc is z = 1 + 2t - 2.5t², which peaks at
		// 1.4 after 0.4 s and reaches the floor after about 1.15 s, roughly 4.6 tiles away.
		this.z = 1;
		this.speedZ = -2;
		this.thrownBy = thrownBy;
	}
	
	@Override
	public boolean update(boolean do_tick) {
		Vector2 move = new Vector2(0, 4);
		move.rotate(dir*90);
		// The step is subtracted, so the item moves opposite to the rotated (0, 4) vector.
		float checkX = x - move.x*Gdx.graphics.getDeltaTime();
		float checkY = y - move.y*Gdx.graphics.getDeltaTime();
		int checkXint = Math.round(checkX);
		int checkYint = Math.round(checkY);

		if (z < 0) {
			ItemObject obj = new ItemObject(item, checkXint, checkYint, 0, pos);
			DungeonGame.getGameScreen().addDungeonObject(obj);
			DungeonGame.playSound("rock1");
			obj.setAutoPickUp(thrownBy);
			// Returning false marks the end of the flight, once the item has been replaced by the
			// resting one.
			return false;
		} else {
			// The hit test takes whole-number direction steps, so the unit vector is rounded per
			// axis.
			move = move.nor();
			DungeonLevelMesh.HitTest hit = DungeonGame.getGameScreen()
					.getCurrentDungeonLevel()
					.getMesh()
					.hitTest(checkXint, checkYint,
							 Math.round(move.x), Math.round(move.y), true);
			if (hit.found) {
				ItemObject obj;
				// An exact class comparison is used, so only plain MonsterObject instances, not
				// subclasses, count as a monster hit.
				if (hit.object != null && hit.object.getClass() == MonsterObject.class) {
					obj = new ItemObject(item, Math.round(checkX), Math.round(checkY), 0, pos);
					DungeonGame.getGameScreen().addDungeonObject(obj);
					if (item.item.getClass() == ItemWeapon.class) {
						ItemWeapon weapon = (ItemWeapon)item.item;
						// Possibly upgrade skill
						thrownBy.useSkill(weapon.getSkill());
						hit.object.attack(
							thrownBy.getSkill(weapon.getSkill()),
							weapon.getDamageType(),
							(int)(1 + Math.round(Math.random() * weapon.getDamage())));
					}
				} else {
					// When it strikes a wall or a non-monster, the item drops at its last free
					// position instead of the blocked one.
					obj = new ItemObject(item, Math.round(x), Math.round(y), 0, pos);
					DungeonGame.getGameScreen().addDungeonObject(obj);
					DungeonGame.playSound("rock2");
				}
				obj.setAutoPickUp(thrownBy);
				return false;
			}
			x = checkX;
			y = checkY;

			speedZ += 5 * Gdx.graphics.getDeltaTime();
			z -= speedZ * Gdx.graphics.getDeltaTime();
		}
		return true;
	}

	@Override
	public boolean interact(GameScreen.Touch touch, Vector2 party_pos,
			int party_dir, Vector2 target_pos, int mx, int my) {
		return false;
	}

}
