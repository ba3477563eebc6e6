/*
 * A flying projectile with no model of its own: its look is a Flames effect registered with the
 * game screen, which update grows during an initial wait and then moves along with it. After the
 * wait it travels in its facing direction and asks the level mesh what lies ahead. On a hit it
 * damages a monster or heroes, removes the flames and returns false to end. save stores only the
 * base fields.
 */
package com.cs.dungeon.objects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.cs.dungeon.DungeonGame;
import com.cs.dungeon.effects.Flames;
import com.cs.dungeon.game.DungeonLevelMesh;
import com.cs.dungeon.game.GameSaveFile;
import com.cs.dungeon.game.Hero;

import java.io.IOException;

public class ProjectileSpellObject extends DungeonObject {

	private float h;
	private Hero.DamageType damageType;
	private int damage;
	private int hitSize;
	private float sleepTime;
	private float totalSleepTime;
	private Hero thrownBy;
	private MonsterObject thrownByMonster;
	private Flames flames;

	public ProjectileSpellObject(Hero.DamageType damageType, int damage, int hitSize, float sleepTime, float x, float y, int dir, int partyPlace, Hero thrownBy, MonsterObject thrownByMonster) {
		// Passes 0,0 to the superclass and sets the fractional start position afterwards.
		super(0,0,dir);
		this.x = x;
		this.h = 0.5f;
		this.y = y;
		this.damageType = damageType;
		this.damage = damage;
		this.hitSize = hitSize;
		this.sleepTime = sleepTime;
		this.totalSleepTime = sleepTime;
		this.thrownBy = thrownBy;
		this.thrownByMonster = thrownByMonster;
		float rotX = 0;
		float rotZ = 0;
		// Each facing gets its own flame orientation; a dir outside 0..3 leaves both angles at 0.
		if (dir == 0) {
			rotX = 90;
		} else if (dir == 1) {
			rotX = 180;
			rotZ = 90;
		} else if (dir == 2) {
			rotX = 90;
			rotZ = 180;
		} else if (dir == 3) {
			rotX = 180;
			rotZ = 270;
		}
		this.flames = new Flames(Flames.Type.SMALL, 60.f, this.x, 0.5f, this.y, rotX, 0, rotZ);
		DungeonGame.getGameScreen().effects.add(flames);
	}

	public void removeEffect() {
		DungeonGame.getGameScreen().effects.remove(this.flames);
	}
	@Override
	public void save(GameSaveFile save) throws IOException {
		save.getWriter().object().object("Projectile");
		super.save(save);
		save.getWriter().pop().pop();
	}

	@Override
	public void render(PerspectiveCamera camera, ShaderProgram shader, ModelBatch model_batch, Environment environment) {
	}

	@Override
	public boolean update(boolean do_tick) {
		if (sleepTime > 0) {
			sleepTime -= Gdx.graphics.getDeltaTime();
			// Flame size grows with the share of the wait that has passed; e.g. a 0.5 s wait after
			// 0.2 s gives 0.4. A sleepTime of 0 skips the growth and the projectile moves on the
			// first update.
			flames.setSize((totalSleepTime - sleepTime)/totalSleepTime);
		}
		if (sleepTime <= 0) {
			// Speed is 4 tiles per second, with frame time capped at 1/30 s, so one update moves
			// at most about 0.133 tiles. Vector2.rotate turns counterclockwise, so dir 0 lowers y
			// and dir 1 turns (0,4) into (-4,0), which raises x.
			Vector2 move = new Vector2(0, 4);
			move.rotate(dir * 90);
			x -= move.x * Math.min(Gdx.graphics.getDeltaTime(), 1.f/30.f);
			y -= move.y * Math.min(Gdx.graphics.getDeltaTime(), 1.f/30.f);
			// Normalised and negated, move becomes the unit step of travel, rounded to a grid
			// offset for the hit test.
			move = move.nor().scl(-1);
			boolean ignoreParty = false;
			// A projectile thrown by a hero tells the hit test to ignore the party.
			if (thrownBy != null) {
				ignoreParty = true;
			}
			DungeonLevelMesh.HitTest hitTest = DungeonGame.getGameScreen().getCurrentDungeonLevel().getMesh().hitTest(Math.round(x), Math.round(y), Math.round(move.x), Math.round(move.y), ignoreParty);
			// Nothing ahead, or only the monster that threw it, lets it keep flying at full flame
			// size.
			if (!hitTest.found || ((this.thrownByMonster != null) && (hitTest.object == this.thrownByMonster))) {
				flames.setSize(1.f);
			} else {
				// Only objects whose class is exactly MonsterObject take damage; any other object
				// hit just ends the projectile.
				if ((hitTest.object != null) && (hitTest.object.getClass() == MonsterObject.class)) {
					hitTest.object.attack(0, this.damageType, this.damage);
				} else if (hitTest.player) {
					String source = "projectile";
					if (this.damageType == Hero.DamageType.FIRE) {
						source = "a fireball";
					}
					// hitSize 4 or more hits every hero, 2 hits the pair from that direction, and
					// any other value hits one hero.
					if (hitSize >= 4) {
						for(Hero hero: DungeonGame.getGameScreen().party.getHeroes()) {
							hero.damage(this.damageType, this.damage, source);
						}
					} else if (hitSize == 2) {
						Array<Hero> hits = DungeonGame.getGameScreen().party.get2FromDir((int)dir);
						for(Hero hero: hits) {
							hero.damage(this.damageType, this.damage, source);
						}
					} else {
						Hero hero = DungeonGame.getGameScreen().party.getFromDir((int)dir);
						hero.damage(this.damageType, this.damage, source);
					}
				}
				this.removeEffect();
				return false;
			}
		}
        // h defaults to 0.5 and can be changed with setH.
        flames.setPosition(x, h, y);
        return true;
    }
    
    @Override
    public boolean isWalkable() {
        return true; // You can walk through a projectile
    }

    @Override
    public void trigger() {
        // do nothing
    }

	public void setH(float h) {
		this.h = h;
	}
}
