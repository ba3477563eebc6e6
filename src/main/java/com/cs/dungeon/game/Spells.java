/*
 * Loads spell definitions from a JSON file into a static map keyed by name, and matches a hero's
 * queued gestures against them to cast spells. Each Spell parses its gesture sequence, casting
 * requirements and a list of effects. Casting checks the held item, the skill level and the hero's
 * power, may cost health, and then runs each effect in the order it was built. Effects reach the
 * game through DungeonGame.getGameScreen(): they damage monsters, spawn projectile or area
 * objects, play sounds, show particles, swap the held item, heal other heroes or add conditions.
 * parse() must run before the static checkSpellCast, which reads the map.
 */
package com.cs.dungeon.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.cs.dungeon.DungeonGame;
import com.cs.dungeon.effects.Flames;
import com.cs.dungeon.effects.FlamesFront;
import com.cs.dungeon.effects.Lightning;
import com.cs.dungeon.game.Condition.ConditionType;
import com.cs.dungeon.game.Hero.DamageType;
import com.cs.dungeon.game.Hero.InvItem;
import com.cs.dungeon.game.Hero.StatType;
import com.cs.dungeon.items.Item;
import com.cs.dungeon.items.ItemAlchemy;
import com.cs.dungeon.items.ItemOrb;
import com.cs.dungeon.items.ItemWeapon;
import com.cs.dungeon.objects.AreaSpellObject;
import com.cs.dungeon.objects.DungeonObject;
import com.cs.dungeon.objects.MonsterObject;
import com.cs.dungeon.objects.ProjectileSpellObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class Spells {

	/**
	 * Keyed by each spell's "name"; a later entry with the same name replaces an earlier one.
	 */
	public static Map<String, Spell> spells;

	/**
	 * Builds a new map on each call, so calling it again drops all previously loaded spells.
	 */
	public static void parse() {

		spells = new HashMap<String, Spell>();

		JsonValue root = new JsonReader().parse(Gdx.files.internal("data/spells/spells.json"));

		// Each child of the root must carry "name" and "gesture"; the constructor reads both with
		// no fallback.
		for (JsonValue map : root) {
			String name = map.getString("name");
			spells.put(name, new Spell(map));
		}
	}

	public static class Spell {

		/**
		 * Ordered gesture sequence; its length also sets the minimum skill level in
		 * checkSpellCast.
		 */
		private Array<String> gestures;
		private String name;
		private Array<Effect> effects;

		private int requiresPower;
		private String requiresItem;
		private String requiresSkill;
		private int requiresHealth;

		/**
		 * Scratch list shared by every AttackEffect of every spell; it is cleared at the start of
		 * each attack, so its contents are only meaningful during one applyEffect call.
		 */
		private static final Array<MonsterObject> chained = new Array<MonsterObject>();

		public Spell(JsonValue map) {

			JsonValue gesture = map.get("gesture");

			gestures = new Array<String>();

			// "gesture" may be a single string or an array of strings; both end up as a list.
			if (gesture.isArray()) {
				for (JsonValue g : gesture) {
					gestures.add(g.asString());
				}
			} else {
				gestures.add(gesture.asString());
			}

			name = map.getString("name");

			// requires

			if (map.has("requires")) {
				// power, item and skill are read without defaults, so a "requires" block must
				// supply them; health is optional and defaults to 0. Without "requires" the spell
				// costs no power and needs no item or skill.
				JsonValue requires = map.get("requires");
				requiresPower = requires.getInt("power");
				requiresItem = requires.getString("item");
				requiresSkill = requires.getString("skill");
				requiresHealth = 0;
				if (requires.has("health")) {
					requiresHealth = requires.getInt("health");
				}
			}

			// effects

			effects = new Array<Effect>();

			// Keeps the area effect so a "sound" can be attached to it instead of added as its own
			// effect; a ticking area then passes the sound on to the AreaSpellObject it spawns.
			AreaEffect fxChain = null;

			// Effects are added in this fixed order whatever the JSON order, and performEffect
			// applies them in the same order.
			if (map.has("attack")) {
				JsonValue attack = map.get("attack");
				effects.add(new AttackEffect(attack));
			}

			if (map.has("projectile")) {
				JsonValue projectile = map.get("projectile");
				effects.add(new ProjectileEffect(projectile));
			}

			if (map.has("area")) {
				JsonValue area = map.get("area");
				fxChain = new AreaEffect(area);
				effects.add(fxChain);
			}
			
			if (map.has("healOthers")) {
				effects.add(new HealOthersEffect(map.getInt("healOthers")));
			}

			if (map.has("sound")) {
				String effectSound = map.getString("sound");

				if (fxChain == null) {
					effects.add(new SoundEffect(effectSound));
				} else {
					fxChain.setSoundEffect(new SoundEffect(effectSound));
				}

			}

			if (map.has("particleSystem")) {
				String particleSystem = map.getString("particleSystem");
				effects.add(new ParticleEffect(particleSystem));
			}

			if (map.has("transformItem")) {
				String effectTransformItem = map.getString("transformItem");
				effects.add(new TransformItemEffect(effectTransformItem));
			}

			if (map.has("addCondition")) {
				String effectAddCondition = map.getString("addCondition");
				effects.add(new AddConditionEffect(effectAddCondition));
			}

			if (map.has("addPartyCondition")) {
				String effectAddPartyCondition = map.getString("addPartyCondition");
				effects.add(new PartyConditionEffect(effectAddPartyCondition));
			}
		}

		/**
		 * The checks run in this order: item kind, then skill, then power. Power is only spent
		 * once the item and skill checks pass, so a fizzle costs nothing. The skill must reach
		 * gestures.size - 1; a three-gesture spell needs skill 2. Returns true only when the spell
		 * was cast.
		 */
		public boolean checkSpellCast(InvItem gestureItem, Hero hero) {

			if (("orb".equals(requiresItem) && !(gestureItem.item instanceof ItemOrb))
					|| ("alchemy".equals(requiresItem) && !(gestureItem.item instanceof ItemAlchemy))) {
				DungeonGame.getGameScreen().partyWindow.spellFailed(hero, "Spell fizzles");
				return false;
			}

			if (requiresSkill != null && hero.getSkill(requiresSkill) < gestures.size - 1) {
				DungeonGame.getGameScreen().partyWindow.spellFailed(hero, "Spell fizzles");
				return false;
			}

			if (!hero.usePower(requiresPower)) {
				DungeonGame.getGameScreen().partyWindow.spellFailed(hero, "Not enough power");
				return false;
			}

			// The health cost is dealt to the caster as DARK damage, after power has already been
			// spent.
			if (requiresHealth > 0) {
				hero.damage(DamageType.DARK, requiresHealth, hero.getName());
			}

			performEffect(gestureItem, hero);

			return true;
		}

		/**
		 * The skill value handed to each effect is read again per effect, after useSkill, and is 0
		 * for spells with no skill requirement.
		 */
		private void performEffect(InvItem gestureItem, Hero hero) {
			System.out.println("Casting spell " + name);
			
			if (requiresSkill != null) hero.useSkill(requiresSkill);
			
			DungeonGame.getGameScreen().partyWindow.spellCast(hero, name);

			for (Effect effect : effects) {
				effect.applyEffect(gestureItem, hero, requiresSkill == null ? 0 : hero.getSkill(requiresSkill));
			}
		}

		interface Effect {
			public void applyEffect(InvItem gestureItem, Hero hero, int skill);
		}

		/**
		 * Any key missing from the JSON leaves its field at 0 or null; a null particleEffect means
		 * no visuals.
		 */
		public abstract class DamageEffect implements Effect {

			protected int range;
			protected int baseDamage;
			protected DamageType damageType;
			protected int randomDamage;
			protected int skillDamage;
			protected int ticks;
			protected ParticleEffect particleEffect;
			protected int chain;

			public DamageEffect(JsonValue attack) {
				if (attack.has("range")) {
					range = attack.getInt("range");
				}
				if (attack.has("baseDamage")) {
					baseDamage = attack.getInt("baseDamage");
				}
				if (attack.has("damageType")) {
					damageType = ItemWeapon.getDamageType(attack.getString("damageType"));
				}
				if (attack.has("randomDamage")) {
					randomDamage = attack.getInt("randomDamage");
				}
				if (attack.has("skillDamage")) {
					skillDamage = attack.getInt("skillDamage");
				}
				if (attack.has("ticks")) {
					ticks = attack.getInt("ticks");
				}

				particleEffect = null;

				if (attack.has("particleSystem")) {
					particleEffect = new ParticleEffect(attack.getString("particleSystem"));
				}

				if (attack.has("chain")) {
					chain = attack.getInt("chain");
				}
			}

			/**
			 * Every bonus is INT × 0.2. Example: INT 10 gives 2, with baseDamage 5, skillDamage 2,
			 * skill 3 and randomDamage 4. That yields 5·2 + 2·3·2 + 4·4·2·r = 22 + 32r with r in
			 * [0,1), so the floored damage is 22 to 53. INT 0 always yields 0.
			 */
			protected int calcDamage(Hero hero, int skill) {
				float baseDamageBonus = hero.getStat(StatType.INT) * 0.2f;
				float randomDamageBonus = hero.getStat(StatType.INT) * 0.2f;
				float skillDamageBonus = hero.getStat(StatType.INT) * 0.2f;

				return (int) Math.floor((baseDamage * baseDamageBonus) + (skillDamage * skill * skillDamageBonus)
						+ (randomDamage * (skill + 1) * randomDamageBonus * Math.random()));
			}

		}

		public class AttackEffect extends DamageEffect {

			private float healRatio;

			public AttackEffect(JsonValue attack) {
				super(attack);
				if (attack.has("healRatio")) {
					healRatio = attack.getFloat("healRatio");
				}
			}

			public void applyEffect(InvItem gestureItem, Hero hero, int skill) {

				// The first target is the monster in front within range; with none, nothing
				// happens.
				MonsterObject obj = DungeonGame.getGameScreen().getMonsterObjectInFront(range);

				chained.clear();

				if (obj != null) {

					applyDamage(hero, skill, obj);

					chained.add(obj);

					// Hits continue while a next monster is found and fewer than chain have been
					// hit. A chain of 0 or 1 hits only the first target; chain 3 hits up to three.
					while (obj != null && chained.size < chain) {

						obj = DungeonGame.getGameScreen().getMonsterObjectChain(chained, obj, range);

						if (obj != null) {

							applyDamage(hero, skill, obj);

							if (particleEffect != null) {
								// peek() is the previously hit monster, so the particle arc runs
								// from it to the new target before the new one is appended.
								particleEffect.applyEffect(
										new Vector3(chained.peek().getX(), 0.5f, chained.peek().getY()),
										new Vector3(obj.getX(), 0.5f, obj.getY()));
							}

							chained.add(obj);
						}
					}

					System.out.println("chain " + chained.size);
				}

			}

			/**
			 * Heals the caster by the share of the damage the monster reports. A healRatio of 0.5
			 * with 13 damage heals 6, after int truncation.
			 */
			private void applyDamage(Hero hero, int skill, MonsterObject obj) {
				int damage = obj.attack(0, damageType, calcDamage(hero, skill));
				
				System.out.println("applyDamage " + obj.getX() + "," + obj.getY() + " " + damage);
				
				if (healRatio > 0) {
					hero.heal((int)(damage * healRatio));
				}
			}

		}

		public class ProjectileEffect extends DamageEffect {
			public ProjectileEffect(JsonValue projectile) {
				super(projectile);
			}

			/**
			 * Damage is rolled once at cast time and carried by a projectile that starts on the
			 * player's tile, facing the player's direction.
			 */
			public void applyEffect(InvItem gestureItem, Hero hero, int skill) {

				DungeonGame.getGameScreen()
						.addDungeonObject(new ProjectileSpellObject(damageType, calcDamage(hero, skill), 1, 0,
								(int) DungeonGame.getGameScreen().player.pos.x,
								(int) DungeonGame.getGameScreen().player.pos.y,
								(int) DungeonGame.getGameScreen().player.dir, hero.getPartyPosition(), hero, null));
			}
		}

		public class AreaEffect extends DamageEffect {

			private SoundEffect soundEffect;

			public AreaEffect(JsonValue area) {
				super(area);
			}

			/**
			 * With range 0 the area centres on the tile in front of the player, taking its y from
			 * the front position's z. Otherwise it centres on the player's own tile.
			 */
			public void applyEffect(InvItem gestureItem, Hero hero, int skill) {

				int x = (int) DungeonGame.getGameScreen().player.pos.x;
				int y = (int) DungeonGame.getGameScreen().player.pos.y;

				if (range == 0) {
					x = (int) DungeonGame.getGameScreen().player.getFrontPos().x;
					y = (int) DungeonGame.getGameScreen().player.getFrontPos().z;
				}

				// With ticks the damage is rolled once and handed to a lingering AreaSpellObject
				// along with the particle and sound. Without ticks everything resolves immediately
				// below.
				if (ticks > 0) {

					DungeonGame.getGameScreen()
							.addDungeonObject(new AreaSpellObject(damageType, calcDamage(hero, skill), x, y, range,
									hero, ticks, particleEffect, soundEffect));

				} else {
					if (soundEffect != null) {
						soundEffect.applyEffect(gestureItem, hero, skill);
					}
					// Every dungeon object is tested, not only monsters. The test is a square:
					// range 1 covers the 3×3 tiles around the centre. Damage is rolled anew for
					// each object hit.
					for (DungeonObject obj : DungeonGame.getGameScreen().getCurrentDungeonLevel().getDungeonObjects()) {

						if (Math.abs(obj.getOccupiedX() - x) <= range && Math.abs(obj.getOccupiedY() - y) <= range) {
							obj.attack(0, damageType, calcDamage(hero, skill));

							if (particleEffect != null) {
								particleEffect.applyEffect(new Vector3(obj.getX(), 0, obj.getY()));
							}
						}
					}
				}
			}

			public void setSoundEffect(SoundEffect soundEffect) {
				this.soundEffect = soundEffect;
			}

		}

		public class TransformItemEffect implements Effect {

			private String transformItem;

			public TransformItemEffect(String transformItem) {
				this.transformItem = transformItem;
			}

			public void applyEffect(InvItem gestureItem, Hero hero, int skill) {
				// The gesture item is compared by reference with each hand. The new item gets
				// quantity 1 and the caster's INT as its third argument. An item held in neither
				// hand is left alone.
				if (gestureItem == hero.getLeftHandItem()) {
					hero.enableButtonFor(gestureItem);
					hero.setInvItem(Hero.ITEM_LEFT_HAND_INDEX, new InvItem(Item.getItemById(transformItem), 1, hero.getStat(StatType.INT)));
				} else if (gestureItem == hero.getRightHandItem()) {
					hero.enableButtonFor(gestureItem);
					hero.setInvItem(Hero.ITEM_RIGHT_HAND_INDEX, new InvItem(Item.getItemById(transformItem), 1, hero.getStat(StatType.INT)));
				}
			}

		}

		public class SoundEffect implements Effect {

			private String sound;

			public SoundEffect(String effectSound) {
				this.sound = effectSound;
			}

			/**
			 * The sound is looked up by name in the game screen's sound map on every play.
			 */
			public void applyEffect(InvItem gestureItem, Hero hero, int skill) {
				getSound().play(DungeonGame.getSoundVolume());
			}

			public Sound getSound() {
				return DungeonGame.getGameScreen().sounds.get(sound);

			}

		}

		public class ParticleEffect implements Effect {

			private String particleSystem;

			public ParticleEffect(String effectParticleSystem) {
				this.particleSystem = effectParticleSystem;
			}

			/**
			 * Names are matched case-insensitively. An unknown name adds no effect. Positions
			 * derive from the tile in front of the player, except the ring, which sits on the
			 * player.
			 */
			public void applyEffect(InvItem gestureItem, Hero hero, int skill) {

				if (particleSystem.toLowerCase().equals("flamesfront")) {

					DungeonGame.getGameScreen().effects.add(new FlamesFront(2f));

				}

				if (particleSystem.toLowerCase().equals("flames")) {

					DungeonGame.getGameScreen().effects.add(
							new Flames(Flames.Type.SMALL, 15f, DungeonGame.getGameScreen().player.getFrontPos()));

				}

				if (particleSystem.toLowerCase().equals("flames_ring")) {

					Vector3 pos = new Vector3(DungeonGame.getGameScreen().player.pos.x, 0.3f,
							DungeonGame.getGameScreen().player.pos.y);
					DungeonGame.getGameScreen().effects.add(new Flames(Flames.Type.RING, 3f, pos));

				}

				if (particleSystem.toLowerCase().equals("lightningfront")) {

					DungeonGame.getGameScreen().effects.add(new Lightning(0.5f,
							DungeonGame.getGameScreen().player.getFrontPos().add(0, .3f, 0), Lightning.Type.FRONT));

				}

				if (particleSystem.toLowerCase().equals("lightning")) {

					DungeonGame.getGameScreen().effects.add(new Lightning(0.5f,
							DungeonGame.getGameScreen().player.getFrontPos().add(0, 0, 0), Lightning.Type.TOP));

				}

			}

			/**
			 * Vector3.add changes pos itself, so the ring and lightningfront cases raise the
			 * caller's vector by 0.3.
			 */
			public void applyEffect(Vector3 pos) {

				if (particleSystem.toLowerCase().equals("flamesfront")) {

					DungeonGame.getGameScreen().effects.add(new FlamesFront(2f));

				}

				if (particleSystem.toLowerCase().equals("flames")) {

					DungeonGame.getGameScreen().effects.add(new Flames(Flames.Type.SMALL, 15f, pos));

				}

				if (particleSystem.toLowerCase().equals("flames_ring")) {

					DungeonGame.getGameScreen().effects.add(new Flames(Flames.Type.RING, 3f, pos.add(0, .3f, 0)));

				}

				if (particleSystem.toLowerCase().equals("lightningfront")) {

					DungeonGame.getGameScreen().effects
							.add(new Lightning(0.5f, pos.add(0, .3f, 0), Lightning.Type.FRONT));

				}

				if (particleSystem.toLowerCase().equals("lightning")) {

					DungeonGame.getGameScreen().effects.add(new Lightning(0.5f, pos, Lightning.Type.TOP));

				}

			}

			/**
			 * Only "lightning" draws a from-to arc; other particle names show nothing for chain
			 * hits.
			 */
			public void applyEffect(Vector3 from, Vector3 to) {
				if (particleSystem.toLowerCase().equals("lightning")) {

					DungeonGame.getGameScreen().effects.add(new Lightning(0.5f, from, to));

				}
			}

		}

		public abstract class ConditionEffect implements Effect {

			protected ConditionType condition;

			/**
			 * Only these exact strings set a condition; any other leaves condition null.
			 */
			public ConditionEffect(String effectAddCondition) {
				if (effectAddCondition.equals("weakness")) {
					condition = ConditionType.WEAKNESS;
				} else if (effectAddCondition.equals("strength")) {
					condition = ConditionType.STRENGTH;
				} else if (effectAddCondition.equals("inner fire")) {
					condition = ConditionType.INNER_FIRE;
				} else if (effectAddCondition.equals("invisiblity")) {
					condition = ConditionType.INVISIBILITY;
				}
			}
		}

		public class AddConditionEffect extends ConditionEffect {

			public AddConditionEffect(String effectAddCondition) {
				super(effectAddCondition);
			}

			/**
			 * Adds the condition to the monster in front, with the caster's skill as its value.
			 */
			public void applyEffect(InvItem gestureItem, Hero hero, int skill) {
				MonsterObject obj = DungeonGame.getGameScreen().getMonsterObjectInFront();
				if (obj != null) {
					obj.addCondition(condition, skill);
				}
			}

		}

		public class HealOthersEffect implements Effect {

			private int amount;

			HealOthersEffect(int amount) {
				this.amount = amount;

			}

			/**
			 * Heals every party member except the caster by the fixed amount; the skill level
			 * plays no part.
			 */
			public void applyEffect(InvItem gestureItem, Hero hero, int skill) {
				for (Hero hero2 : DungeonGame.getGameScreen().party.getHeroes()) {
					if (hero != hero2) {
						hero2.heal(amount);
					}
				}
			}

		}

		public class PartyConditionEffect extends ConditionEffect {

			public PartyConditionEffect(String partyConditionEffect) {
				super(partyConditionEffect);
			}

			public void applyEffect(InvItem gestureItem, Hero hero, int skill) {
				// Adds the condition to the whole party, with the caster's skill as its value.
				DungeonGame.getGameScreen().party.addCondition(condition, skill);
			}
		}

	}

	/**
	 * Matches the queue one gesture at a time and drops any spell whose gesture at that position
	 * differs. Spells shorter than the current position are not dropped. The first spell whose
	 * full sequence matches is attempted at once. The queue is then cleared and false returned,
	 * whether or not it fizzled. True means matches remain, so more gestures may follow.
	 */
	public static boolean checkSpellCast(Array<String> gestureQueue, InvItem gestureItem, Hero hero) {

		Array<Spell> possibleSpells = new Array<Spell>();

		// HashMap order is unspecified, so when two spells share an identical sequence, which one
		// is cast depends on that order.
		Iterator<Entry<String, Spell>> i = spells.entrySet().iterator();

		while (i.hasNext()) {
			possibleSpells.add(i.next().getValue());
		}

		for (int j = 0; j < gestureQueue.size; j++) {

			for (int k = 0; k < possibleSpells.size; k++) {
				Spell checkSpell = possibleSpells.get(k);

				if (checkSpell.gestures.size > j) {

					if (checkSpell.gestures.get(j).equals(gestureQueue.get(j))) {

						if (checkSpell.gestures.size == j + 1) {
							// cast
							System.out.println("checkSpellCast " + checkSpell.name);
							checkSpell.checkSpellCast(gestureItem, hero);
							gestureQueue.clear();
							return false;
						}
					} else {
						// Removing shifts later spells down, so k is stepped back to test the one
						// that moved into this slot.
						possibleSpells.removeIndex(k);
						k--;
					}
				}

			}

		}

		System.out.println("Possible spells " + possibleSpells.size);

		// No candidates left means the sequence can never complete, so the queue is reset.
		if (possibleSpells.size == 0) {
			gestureQueue.clear();
			return false;
		} else {
			return true;
		}

	}

}
