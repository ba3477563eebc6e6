/*
 * Builds a static registry of monster templates keyed by id and serves their stats, sounds, models
 * and abilities. The first parse() creates each template from hard-coded model, sound and stat
 * values, then parseJson() overlays values read from data/monsters.json, including overrides for
 * the game screen's current monster difficulty. Each template loads its own three sounds in the
 * constructor, and dispose() releases them before clearing the registry. parse() must run before
 * getMonsterTypeById, and the DungeonGame game screen must exist, because getHealth, parseJson and
 * MonsterAbility all read it.
 */
package com.cs.dungeon.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.Texture.TextureWrap;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.TextureDescriptor;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ArrayMap;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.OrderedMap;
import com.cs.dungeon.DungeonGame;
import com.cs.dungeon.game.Hero.DamageType;
import com.cs.dungeon.util.ModelInfo;

public class MonsterType {
	String id;
	private String name;
	private ModelInfo modelInfo;
	/**
	 * Keyed by ability type, so a template holds at most one ability of each type.
	 */
	private ArrayMap<MonsterAbilityType, MonsterAbility> abilities;
	private boolean shouldAttack;
	private int spotDistance;
	private int chaseDistance;
	private Array<Material> skin;
	private int health;
	private float defenseSkill;
	private float attackSkill;
	private float slashingArmor;
	private float bluntArmor;
	private float piercingArmor;
	private int minDamage;
	private int randDamage;
	private DamageType damageType;
	private Sound attackSound;
	private Sound damageSound;
	private Sound dieSound;
	/**
	 * Shared by all templates and kept in insertion order; null before the first parse() and after
	 * dispose().
	 */
	private static OrderedMap<String, MonsterType> monsterTypes;
	/**
	 * Defaults used unless inherit() or a difficulty "wait" block in the JSON replaces them.
	 */
	private float waitTimeAppear = 2;
	private float waitTimeAttack = 2;
	private float waitTimeDrawWeapon = 1;
	private float waitTimeMove = 1;
	private float waitTimeTurn = 0.5f;
	
	public ModelInfo getModelInfo() {
		return modelInfo;
	}
	
	public Array<Material> getSkin() {
		return skin;
	}
	
	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Scales the stored health by the difficulty read at each call: 0 halves it and 2 multiplies
	 * it by 1.25, with the cast truncating toward zero, while any other value leaves it unchanged.
	 * For example, 21 becomes 10 at difficulty 0 and 26 at difficulty 2.
	 */
	public int getHealth() {
		int difficulty = DungeonGame.getGameScreen().getMonsterDifficulty();
		if (difficulty == 0) return (int) (health * .5);
		if (difficulty == 2) return (int) (health * 1.25);
		return health;
	}
	
	public boolean getShouldAttack() {
		return shouldAttack;
	}
	
	/**
	 * Releases the three sounds of every template and then drops the registry, so the next parse()
	 * rebuilds every template and reloads its sounds.
	 */
	public static void dispose() {
		if (monsterTypes != null) {
			for (MonsterType monsterType : monsterTypes.values()) {
				monsterType.attackSound.dispose();
				monsterType.damageSound.dispose();
				monsterType.dieSound.dispose();
			}
		}
		monsterTypes = null;
	}
	
	/**
	 * The armor values arrive as ints and are stored as floats so JSON can later set fractional
	 * values. Sound files are resolved as data/sounds/<soundSet>_attack.mp3, _damage.mp3 and
	 * _die.mp3, and templates that share a sound set still load separate Sound objects.
	 */
	public MonsterType(String id, String name, ModelInfo modelInfo, String soundSet, Array<Material> skin, boolean shouldAttack, int spotDistance, int chaseDistance, int health, int slashingArmor, int bluntArmor, int piercingArmor, float defenseSkill, float attackSkill, DamageType damageType, int minDamage, int randDamage) {
		this.id = id;
		this.modelInfo = modelInfo;
		this.skin = skin;
		this.name = name;
		this.shouldAttack = shouldAttack;
		this.spotDistance = spotDistance;
		this.chaseDistance = chaseDistance;
		this.abilities = new ArrayMap<MonsterAbilityType, MonsterAbility>();
		this.health = health;
		this.slashingArmor = slashingArmor;
		this.bluntArmor = bluntArmor;
		this.piercingArmor = piercingArmor;
		this.defenseSkill = defenseSkill;
		this.attackSkill = attackSkill;
		this.damageType = damageType;
		this.minDamage = minDamage;
		this.randDamage = randDamage;
		attackSound = Gdx.audio.newSound(Gdx.files.internal("data/sounds/" + soundSet + "_attack.mp3"));
		damageSound = Gdx.audio.newSound(Gdx.files.internal("data/sounds/" + soundSet + "_damage.mp3"));
		dieSound = Gdx.audio.newSound(Gdx.files.internal("data/sounds/" + soundSet + "_die.mp3"));
	}
	
	/**
	 * Only the first call builds templates. Later calls re-run parseJson on the existing
	 * instances, so JSON values overwrite current ones, and any field the JSON leaves out for the
	 * new difficulty keeps whatever an earlier run set.
	 */
	public static void parse() {
		if (monsterTypes == null) {
			monsterTypes = new OrderedMap<String, MonsterType>();

			ModelInfo mi;
			MonsterType mt;
			mi = new ModelInfo(DungeonGame.getModelAsset("goblin/goblin03.g3db"), null,0.0045f);
			monsterTypes.put("goblin", new MonsterType("goblin", "a goblin", mi, "goblin", null, true, 4, 6, 20, 6, 6, 6, 4, 4, DamageType.BLUNT, 3, 5));
			// Shininess is set on the model's own materials, so it affects every template that
			// draws this model without a separate skin.
			for ( Material m : mi.model.materials) m.set(new FloatAttribute(FloatAttribute.Shininess, 100) );
			
			mi = new ModelInfo(DungeonGame.getModelAsset("goblin/goblin03.g3db"), null, 0.0055f);
			monsterTypes.put("goblin2", new MonsterType("goblin2", "a goblin warrior", mi, "goblin", null, true, 4, 6, 20, 6, 6, 6, 4, 4, DamageType.BLUNT, 6, 14));
			for ( Material m : mi.model.materials) m.set(new FloatAttribute(FloatAttribute.Shininess, 100) );
			
			mi = new ModelInfo(DungeonGame.getModelAsset("spider/spider07.g3db"), null, 0.1f);
			monsterTypes.put("spider", new MonsterType("spider", "a spider", mi, "spider", null, true, 3, 3, 20, 3, 3, 3, 1, 1, DamageType.PIERCE, 1, 3));
			TextureDescriptor<Texture> taBodyG = new TextureDescriptor<Texture>(DungeonGame.getAssetManager().get("data/models/spider/body_g.jpg", Texture.class), TextureFilter.Linear, TextureFilter.Linear, TextureWrap.Repeat, TextureWrap.Repeat);
			TextureDescriptor<Texture> taHairG = new TextureDescriptor<Texture>(DungeonGame.getAssetManager().get("data/models/spider/hair_g.png", Texture.class), TextureFilter.Linear, TextureFilter.Linear, TextureWrap.Repeat, TextureWrap.Repeat);
			// Each material is copied before its texture is changed, so the shared spider model
			// keeps its original look. Materials whose id starts with body_ or leg_ get the body
			// texture, those starting with hair_ get the hair texture, and the rest keep their
			// copied attributes.
			Array<Material> skin = new Array<Material>(mi.model.materials);
			for (int i=0; i<skin.size; i++) {
				skin.set(i, skin.get(i).copy());
				if (skin.get(i).id.startsWith("body_") || skin.get(i).id.startsWith("leg_")) {
					skin.get(i).set(new TextureAttribute(TextureAttribute.Diffuse, taBodyG));
				} else if (skin.get(i).id.startsWith("hair_")) {
					skin.get(i).set(new TextureAttribute(TextureAttribute.Diffuse, taHairG));
				}
			}
			mt = new MonsterType("spider_p", "a poison spider", mi, "spider", skin, true, 3, 3, 20, 3, 3, 3, 1, 1, DamageType.PIERCE, 1, 3);
			monsterTypes.put("spider_p", mt);
			// With cooldown 0, canUse is true whenever the game clock has advanced past the last
			// use.
			mt.addAbility(new MonsterAbility(MonsterAbilityType.POISON, 2, 0));
			TextureDescriptor<Texture> taBodyP = new TextureDescriptor<Texture>(DungeonGame.getAssetManager().get("data/models/spider/body_p.jpg", Texture.class), TextureFilter.Linear, TextureFilter.Linear, TextureWrap.Repeat, TextureWrap.Repeat);
			TextureDescriptor<Texture> taHairP = new TextureDescriptor<Texture>(DungeonGame.getAssetManager().get("data/models/spider/hair_p.png", Texture.class), TextureFilter.Linear, TextureFilter.Linear, TextureWrap.Repeat, TextureWrap.Repeat);
			skin = new Array<Material>(mi.model.materials);
			for (int i=0; i<skin.size; i++) {
				skin.set(i, skin.get(i).copy());
				if (skin.get(i).id.startsWith("body_") || skin.get(i).id.startsWith("leg_")) {
					skin.get(i).set(new TextureAttribute(TextureAttribute.Diffuse, taBodyP));
				} else if (skin.get(i).id.startsWith("hair_")) {
					skin.get(i).set(new TextureAttribute(TextureAttribute.Diffuse, taHairP));
				}
			}
			mt = new MonsterType("spider_v", "a vortex spider", mi, "spider", skin, true, 3, 6, 20, 6, 6, 6, 1, 1, DamageType.PIERCE, 8, 12);
			monsterTypes.put("spider_v", mt);
			// Cooldown is measured in the units of the game screen's getGameTime().
			mt.addAbility(new MonsterAbility(MonsterAbilityType.TELEPORT, 4, 7500));
			TextureDescriptor<Texture> taBodyB = new TextureDescriptor<Texture>(DungeonGame.getAssetManager().get("data/models/spider/body_b.jpg", Texture.class), TextureFilter.Linear, TextureFilter.Linear, TextureWrap.Repeat, TextureWrap.Repeat);
			TextureDescriptor<Texture> taHairB = new TextureDescriptor<Texture>(DungeonGame.getAssetManager().get("data/models/spider/hair_b.png", Texture.class), TextureFilter.Linear, TextureFilter.Linear, TextureWrap.Repeat, TextureWrap.Repeat);
			skin = new Array<Material>(mi.model.materials);
			for (int i=0; i<skin.size; i++) {
				skin.set(i, skin.get(i).copy());
				if (skin.get(i).id.startsWith("body_") || skin.get(i).id.startsWith("leg_")) {
					skin.get(i).set(new TextureAttribute(TextureAttribute.Diffuse, taBodyB));
				} else if (skin.get(i).id.startsWith("hair_")) {
					skin.get(i).set(new TextureAttribute(TextureAttribute.Diffuse, taHairB));
				}
			}
			mt = new MonsterType("spider_f", "a frost spider", mi, "spider", skin, true, 3, 6, 20, 6, 6, 6, 1, 1, DamageType.PIERCE, 10, 12);
			monsterTypes.put("spider_f", mt);
			mt.addAbility(new MonsterAbility(MonsterAbilityType.FREEZE, 4, 7500));
			
			mi = new ModelInfo(DungeonGame.getModelAsset("mushroom/mushroom00.g3db"), "data/models/mushroom/mushroom00.anim", 0.005f);
			// A chase distance of 0 here, unlike the spotDistance of 2.
			monsterTypes.put("mushroom", new MonsterType("mushroom", "a red mushroom", mi, "mushroom", null, true, 2, 0, 20, 1, 1, 1, 1, 1, DamageType.SLASH, 1, 2));
			
			mi = new ModelInfo(DungeonGame.getModelAsset("necromancer/necromancer02.g3db"), null, 0.0125f);
			for ( Material m : mi.model.materials) m.set(new FloatAttribute(FloatAttribute.Shininess, 100) );
			// The Shininess on this model's materials is set before the template is built, while
			// the goblins set it after, and both orders change the same material objects.
			mt = new MonsterType("necromancer", "a necromancer", mi, "necromancer", null, true, 6, 8, 40, 6, 6, 6, 4, 4, DamageType.BLUNT, 3, 5);
			monsterTypes.put("necromancer", mt);
			mt.addAbility(new MonsterAbility(MonsterAbilityType.FIREBALL, 4, 15000));
			parseJson();
		} else {
			parseJson();
		}
	}
	
	/**
	 * Each JSON entry only adjusts a template that parse() already created. An id missing from the
	 * registry yields null and fails on first use. Steps run in a fixed order: inheritance, then
	 * top-level fields, then the block for the current difficulty, so each step overwrites values
	 * set before it.
	 */
	private static void parseJson() {
		JsonReader jsonReader = new JsonReader();
		JsonValue json = jsonReader.parse(Gdx.files.internal("data/monsters.json"));
		for (JsonValue monsterJson : json) {
			String id = monsterJson.getString("id");
			MonsterType monsterType = getMonsterTypeById(id);
			if (monsterJson.has("inherit")) {
				// Copies from the parent's current values, so a parent listed earlier in the file
				// passes on its JSON-adjusted stats.
				MonsterType inherit = getMonsterTypeById(monsterJson.getString("inherit"));
				monsterType.inherit(inherit);
			}
			if (monsterJson.has("chaseDistance")) monsterType.chaseDistance = monsterJson.getInt("chaseDistance");
			if (monsterJson.has("spotDistance")) monsterType.spotDistance = monsterJson.getInt("spotDistance");
			if (monsterJson.has("minDamage")) monsterType.minDamage = monsterJson.getInt("minDamage");
			if (monsterJson.has("randDamage")) monsterType.randDamage = monsterJson.getInt("randDamage");
			if (monsterJson.has("armor")) {
				JsonValue armorJson = monsterJson.get("armor");
				if (armorJson.has("blunt")) monsterType.bluntArmor = armorJson.getFloat("blunt");
				if (armorJson.has("pierce")) monsterType.piercingArmor = armorJson.getFloat("pierce");
				if (armorJson.has("slash")) monsterType.slashingArmor = armorJson.getFloat("slash");
			}
			if (monsterJson.has("difficulty")) {
				JsonValue difficultyJsonArray = monsterJson.get("difficulty");
				// The difficulty block is looked up by the number as a string, for example
				// difficulty 2 selects the key "2".
				String difficulty = Integer.toString(DungeonGame.getGameScreen().getMonsterDifficulty());
				if (difficultyJsonArray.has(difficulty)) {
					JsonValue difficultyJson = difficultyJsonArray.get(difficulty);
					// This value is still scaled by getHealth. JSON health 40 at difficulty 2 is
					// reported as 50.
					if (difficultyJson.has("health")) monsterType.health = difficultyJson.getInt("health");
					if (difficultyJson.has("attack")) monsterType.attackSkill = difficultyJson.getFloat("attack");
					if (difficultyJson.has("defense")) monsterType.defenseSkill = difficultyJson.getFloat("defense");
					if (difficultyJson.has("minDamage")) monsterType.minDamage = difficultyJson.getInt("minDamage");
					if (difficultyJson.has("randDamage")) monsterType.randDamage = difficultyJson.getInt("randDamage");
					if (difficultyJson.has("armor")) {
						JsonValue armorJson = difficultyJson.get("armor");
						if (armorJson.has("blunt")) monsterType.bluntArmor = armorJson.getFloat("blunt");
						if (armorJson.has("pierce")) monsterType.piercingArmor = armorJson.getFloat("pierce");
						if (armorJson.has("slash")) monsterType.slashingArmor = armorJson.getFloat("slash");
					}
					if (difficultyJson.has("wait")) {
						JsonValue waitJson = difficultyJson.get("wait");
						if (waitJson.has("appear")) monsterType.waitTimeAppear = waitJson.getFloat("appear");
						if (waitJson.has("attack")) monsterType.waitTimeAttack = waitJson.getFloat("attack");
						if (waitJson.has("drawWeapon")) monsterType.waitTimeDrawWeapon = waitJson.getFloat("drawWeapon");
						if (waitJson.has("move")) monsterType.waitTimeMove = waitJson.getFloat("move");
						if (waitJson.has("turn")) monsterType.waitTimeTurn = waitJson.getFloat("turn");
					}
				}
			}
		}
	}
	
	/**
	 * Copies health, defense, detection distances, armor and wait times only. The attack skill,
	 * damage values and type, sounds, model, skin and abilities stay as this template's own.
	 */
	private void inherit(MonsterType mt) {
		this.health = mt.health;
		this.defenseSkill = mt.defenseSkill;
		this.chaseDistance = mt.chaseDistance;
		this.spotDistance = mt.spotDistance;
		this.bluntArmor = mt.bluntArmor;
		this.piercingArmor = mt.piercingArmor;
		this.slashingArmor = mt.slashingArmor;
		this.waitTimeAppear = mt.waitTimeAppear;
		this.waitTimeAttack = mt.waitTimeAttack;
		this.waitTimeDrawWeapon = mt.waitTimeDrawWeapon;
		this.waitTimeMove = mt.waitTimeMove;
		this.waitTimeTurn = mt.waitTimeTurn;
	}
	
	/**
	 * A second ability of the same type replaces the first.
	 */
	private void addAbility(MonsterAbility ability) {
		abilities.put(ability.type, ability);
	}

	public MonsterAbility getAbility(MonsterAbilityType type) {
		return abilities.get(type);
	}
	
	/**
	 * Returns null for an unknown id.
	 */
	public static MonsterType getMonsterTypeById(String id) {
		return monsterTypes.get(id);
	}
	
	public int getChaseDistance() {
		return chaseDistance;
	}
	
	public int getSpotDistance() {
		return spotDistance;
	}
	
	public float getAttackSkill() {
		return attackSkill;
	}

	public float getDefenseSkill() {
		return defenseSkill;
	}
	
	public float getBluntArmor() {
		return bluntArmor;
	}

	public float getPiercingArmor() {
		return piercingArmor;
	}

	public float getSlashingArmor() {
		return slashingArmor;
	}

	public DamageType getDamageType() {
		return damageType;
	}
	
	public int getMinDamage() {
		return minDamage;
	}
	
	public int getRandDamage() {
		return randDamage;
	}
	
	public Sound getAttackSound() {
		return attackSound;
	}

	public Sound getDamageSound() {
		return damageSound;
	}

	public Sound getDieSound() {
		return dieSound;
	}
	
	/**
	 * Volume is read from DungeonGame at each play, so changes to the setting apply to the next
	 * sound.
	 */
	public void playAttackSound() {
		attackSound.play(DungeonGame.getSoundVolume());
	}
	
	public void playDamageSound() {
		damageSound.play(DungeonGame.getSoundVolume());
	}
	
	public void playDeathSound() {
		dieSound.play(DungeonGame.getSoundVolume());
	}

	public float getWaitTimeAppear() {
		return waitTimeAppear;
	}

	public float getWaitTimeAttack() {
		return waitTimeAttack;
	}

	public float getWaitTimeDrawWeapon() {
		return waitTimeDrawWeapon;
	}

	public float getWaitTimeMove() {
		return waitTimeMove;
	}

	public float getWaitTimeTurn() {
		return waitTimeTurn;
	}

	public enum MonsterAbilityType {
	TELEPORT,
	POISON,
	FIREBALL,
	FREEZE;
	}

	/**
	 * Tracks an ability's cooldown against the game screen's clock. canUse checks readiness and
	 * use records the time, and use does not check readiness itself.
	 */
	public static class MonsterAbility {	
		public MonsterAbilityType type;
		public int strength;
		public int cooldown;
		public long lastTimeUsed;
		
		public MonsterAbility(MonsterAbilityType type, int strength, int cooldown) {
			this.type = type;
			this.strength = strength;
			this.cooldown = cooldown;
			// Back-dating by the cooldown makes the ability ready as soon as the clock moves past
			// creation time. For example, at time 1000 with cooldown 7500, lastTimeUsed is -6500,
			// and canUse is true once the time exceeds 1000.
			this.lastTimeUsed = DungeonGame.getGameScreen().getGameTime() - cooldown;
		}
		
		public boolean canUse() {
			// Strictly greater, so the ability becomes usable one tick after lastTimeUsed +
			// cooldown is reached.
			return DungeonGame.getGameScreen().getGameTime() > lastTimeUsed + cooldown;
		}
		
		public void use() {
			// Starts a new cooldown from the current game time. Callers check canUse first,
			// because this does not.
			this.lastTimeUsed = DungeonGame.getGameScreen().getGameTime();
		}
	}
}
