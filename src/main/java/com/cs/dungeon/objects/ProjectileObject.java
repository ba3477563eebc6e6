/*
 * Each update moves the round a short step along its facing and asks the current level's mesh
 * whether anything lies ahead. On a hit, the round becomes a plain ItemObject on the floor that
 * the shooter picks up automatically, and update returns false; otherwise it moves and update
 * returns true.
 */
package com.cs.dungeon.objects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.cs.dungeon.DungeonGame;
import com.cs.dungeon.GameScreen;
import com.cs.dungeon.game.DungeonLevelMesh;
import com.cs.dungeon.game.GameSaveFile;
import com.cs.dungeon.game.Hero;
import com.cs.dungeon.items.ItemAmmo;
import com.cs.dungeon.items.ItemWeapon;

import java.io.IOException;

// One round shot from a ranged weapon: flies straight ahead and drops where it hits
public class ProjectileObject extends ItemObject {
	private ItemWeapon weapon;
	private Hero thrownBy;

	public ProjectileObject(ItemWeapon weapon, Hero.InvItem ammo, int x, int y, int dir, int itemPos, Hero thrownBy) {
		super(ammo, x, y, dir, itemPos);
		this.weapon = weapon;
		this.thrownBy = thrownBy;
	}

	@Override
	public boolean update(boolean do_tick) {
		// The speed is 4 units per second, with the frame time capped at 1/30 s. For dir 0 and a
		// 1/60 s frame, checkY is y - 4/60, about y - 0.067.
		Vector2 move = new Vector2(0, 4);
		move.rotate(dir*90);
		float checkX = x - move.x*Math.min(Gdx.graphics.getDeltaTime(), 1.f/30.f);
		float checkY = y - move.y*Math.min(Gdx.graphics.getDeltaTime(), 1.f/30.f);
		// Normalized and negated, this is the unit step the round travels, such as (0,-1) for dir
		// 0, rounded to whole cells for the hit test.
		move = move.nor().scl(-1);
		DungeonLevelMesh.HitTest hit = DungeonGame.getGameScreen()
				.getCurrentDungeonLevel()
				.getMesh()
				.hitTest(Math.round(checkX), Math.round(checkY),
						 Math.round(move.x), Math.round(move.y), true);
		if (hit.found) {
			ItemObject obj;
			// Only objects of exactly MonsterObject's class take an attack from the shooter; the
			// round then drops at the checked position.
			if (hit.object != null && hit.object.getClass() == MonsterObject.class) {
				thrownBy.doAttack(false, weapon, (ItemAmmo)item.item, DungeonGame.getGameScreen().player, hit.object);
				obj = new ItemObject(item, Math.round(checkX), Math.round(checkY), 0, pos);
			} else {
				DungeonGame.playSound("rock2");
				// Anything else drops the round at its place before this step.
				obj = new ItemObject(item, Math.round(x), Math.round(y), 0, pos);
			}
			DungeonGame.getGameScreen().addDungeonObject(obj);
			obj.setAutoPickUp(thrownBy);
			return false;
		}
		x = checkX;
		y = checkY;
		return true;
	}

	@Override
	public boolean interact(GameScreen.Touch touch, Vector2 party_pos,
			int party_dir, Vector2 target_pos, int mx, int my) {
		return false;
	}

	@Override
	public void save(GameSaveFile save) throws IOException {
		save.getWriter().object().object("Projectile").pop().pop();
	}
}
