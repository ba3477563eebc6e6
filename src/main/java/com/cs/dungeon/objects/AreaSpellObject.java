/*
 * An unseen area spell that deals one damage type to every monster whose x and y each lie within
 * range of its tile. It also hits any monster that steps into that square. On each game tick it
 * sweeps the level's objects, and after a set number of ticks update returns false to end it. With
 * a particle effect, each hit plays that effect and a one-shot sound; without one, a single sound
 * loops until the spell ends.
 */
package com.cs.dungeon.objects;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector3;
import com.cs.dungeon.DungeonGame;
import com.cs.dungeon.game.GameSaveFile;
import com.cs.dungeon.game.Hero;
import com.cs.dungeon.game.Spells;

import java.io.IOException;

public class AreaSpellObject extends DungeonObject {

	private Hero.DamageType damageType;
	private int range;
	private int damage, ticks;
	private Spells.Spell.SoundEffect soundEffect;
	private Spells.Spell.ParticleEffect particleEffect;
	private Hero causedBy;
	/**
	 * Handle of the looping sound. It stays null when a particle effect is used, so stop is only
	 * called on a loop that was actually started.
	 */
	private Long soundId;
	
	public AreaSpellObject(Hero.DamageType damageType, int damage, int x, int y, int range, Hero hero, int ticks, Spells.Spell.ParticleEffect particleEffect, Spells.Spell.SoundEffect soundEffect) {
		super(x,y,0);

		this.range = range;
		this.damageType = damageType;
		this.damage = damage;
		this.causedBy = hero;
		this.ticks = ticks;
		this.soundEffect = soundEffect;
		this.particleEffect = particleEffect;
		this.soundId = null;
		// Without a particle effect the sound loops for the spell's whole duration
		if (particleEffect==null)
			this.soundId = soundEffect.getSound().loop(DungeonGame.getSoundVolume());
	}
	
	@Override
	public void save(GameSaveFile file) throws IOException {
		file.getWriter().object().object("AreaSpell");
		super.save(file);
		file.getWriter().pop().pop();
	}

	@Override
	public void render(PerspectiveCamera camera, ShaderProgram shader, ModelBatch model_batch, Environment environment) {
	}

	@Override
	public boolean update(boolean do_tick) {
		if (do_tick) {
			System.out.println("Area damage tick");
			for (DungeonObject d : DungeonGame.getGameScreen().getCurrentDungeonLevel().getDungeonObjects()) {
				// The area is a square, not a circle. Range 1 around (5,5) covers x 4..6 and y
				// 4..6, which is nine tiles.
				if (Math.abs(d.x-x)<=range && Math.abs(d.y-y)<=range && d instanceof MonsterObject) {
					applyEffect(d);
				}
			}
			// With ticks 3, damage lands on three ticks; the third decrement reaches 0 and ends
			// the spell.
			ticks--;
			if (ticks<=0) {
				if (soundId!=null) soundEffect.getSound().stop(soundId);
				return false;
			}
		}
		return true;
	}

	@Override
	public void trigger() {

	}
	
	public void applyEffect(DungeonObject obj) { 
		obj.attack(0, damageType, damage);
		if (particleEffect!=null) {
			particleEffect.applyEffect(new Vector3(obj.getX(),0f,obj.getY()));
			soundEffect.getSound().play(DungeonGame.getSoundVolume());
		}
	}

	@Override
	public void checkMonsterEnter(MonsterObject monsterObject) {
		// A monster entering the square is hit at once, on top of the next tick's damage.
		if (Math.abs(monsterObject.x-x)<=range && Math.abs(monsterObject.y-y)<=range) applyEffect(monsterObject);
	}

	@Override
	public boolean isWalkable() {
		return true;
	}
}
