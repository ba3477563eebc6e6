/*
 * Models one party hero, built from a template in heroes.json or from a save record, with stats,
 * skills, conditions and a 20-slot inventory. Equipping goes through setInvItem, which runs the
 * item's wear and unwear hooks for hand and gear slots, and recalcSecondaryStats derives maximum
 * health, stamina and power from CON, WIS and the best magic skill. Combat flows from useItem to
 * doAttack for hits the hero deals, and from attack to damage for hits taken. The party window
 * binds the sliders and hand buttons, which must be set before damage, heal, update or hand
 * recovery run.
 */
package com.cs.dungeon.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Timer;
import com.cs.dungeon.DungeonGame;
import com.cs.dungeon.effects.SlashEffect;
import com.cs.dungeon.items.Item;
import com.cs.dungeon.items.ItemAlchemy;
import com.cs.dungeon.items.ItemAmmo;
import com.cs.dungeon.items.ItemKey;
import com.cs.dungeon.items.ItemOrb;
import com.cs.dungeon.items.ItemPotion;
import com.cs.dungeon.items.ItemScroll;
import com.cs.dungeon.items.ItemShield;
import com.cs.dungeon.items.ItemWeapon;
import com.cs.dungeon.objects.DungeonObject;
import com.cs.dungeon.objects.ProjectileObject;
import com.cs.dungeon.objects.ThrownItemObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class Hero {

	/**
	 * The inventory array holds exactly this many entries, with null for an empty slot: indices 0
	 * to 11 are the bag, 12 and 13 the hands, and 14 to 19 worn gear.
	 */
	public static final int INV_ITEM_MAX = 20;

	/**
	 * Every index from ITEM_RIGHT_HAND_INDEX upward counts as equipped: setInvItem and
	 * removeInvItem call wear and unwear only for these, so the hands apply item effects too.
	 */
	public static final int ITEM_RIGHT_HAND_INDEX = 12;
	public static final int ITEM_LEFT_HAND_INDEX = 13;

	public static final int ITEM_HEAD_INDEX = 14; // hats
	public static final int ITEM_CHEST_INDEX = 15; // armor
	public static final int ITEM_LEG_INDEX = 16; // pants
	public static final int ITEM_FEET_INDEX = 17; // shoes

	public static final int ITEM_NECK_INDEX = 18; // necklace
	public static final int ITEM_FINGER_INDEX = 19; // ring

	/**
	 * Sentinel index for which getInvItem returns null instead of reading the array.
	 */
	public static final int ITEM_FIT_FREE = 99;

	/**
	 * Templates filled by parse; getHero indexes this list by position in file order.
	 */
	private static ArrayList<Hero> availableHeroes = new ArrayList<Hero>();
	/**
	 * Hurt sounds sorted by addHurtSound's name prefix; damage picks one of them at random
	 * according to gender.
	 */
	private static ArrayList<String> femaleHurtSound = new ArrayList<String>();
	private static ArrayList<String> maleHurtSound = new ArrayList<String>();
	/**
	 * Built once on the first parse and shared by every dead hero's portrait button.
	 */
	private static ImageButton.ImageButtonStyle skullImageStyle;
	private Array<Skill> skills;
	private Array<Stat> stats;
	private Texture texture;
	private int id;
	private String name;
	private Gender gender;
	private TextureRegion image;
	/**
	 * Zero or below means dead; damage clamps it at zero.
	 */
	private int health;
	/**
	 * Maximums are derived in recalcSecondaryStats and are not written by save.
	 */
	private int maxHealth;
	private int maxStamina;
	private int maxPower;
	/**
	 * Bound by the party window; each update writes a 0-100 percentage of the current value over
	 * its maximum.
	 */
	private Slider healthSlider;
	private Slider powerSlider;
	private Slider staminaSlider;
	private ImageButton imageButton;
	private Array<InvItem> invItems;
	private ImageButton leftHandButton;
	private ImageButton rightHandButton;
	private Image leftHandItemImage;
	private Image rightHandItemImage;
	private Label leftHandItemCount;
	private Label rightHandItemCount;
	private Color color;
	private String deathReason;
	private Actor partyPortrait;
	private Table conditionsTable;
	/**
	 * Index of the next foot step sound, cycling 0, 1, 2 to pick foot_step1 to foot_step3.
	 */
	private int footStep = 0;

	/**
	 * Conditions on this hero alone; party-wide conditions live on the party and are also applied
	 * in update and doAttack.
	 */
	private Array<Condition> conditions = new Array<Condition>();

	/**
	 * Restores a hero from a record written by save: gender and stat names are matched as text,
	 * unknown stat names are skipped, and items go back into their saved slot positions.
	 */
	public Hero(JsonValue heroData) {
		id = heroData.getInt("id");

		// A missing or unrecognised gender becomes UNKOWN.
		String gender_string = "";
		if (heroData.has("gender")) {
			gender_string = heroData.getString("gender");
		}
		if (gender_string.equals("MALE")) {
			this.gender = Gender.MALE;
		} else if (gender_string.equals("FEMALE")) {
			this.gender = Gender.FEMALE;
		} else {
			this.gender = Gender.UNKOWN;
		}

		name = heroData.getString("name");

		stats = new Array<Stat>();
		JsonValue statDatas = heroData.get("stats");
		for (JsonValue statData : statDatas) {
			String name = statData.getString("name");
			String value = statData.getString("value");

			StatType type = null;
			if (name.equals("STR")) {
				type = StatType.STR;
			} else if (name.equals("DEX")) {
				type = StatType.DEX;
			} else if (name.equals("CON")) {
				type = StatType.CON;
			} else if (name.equals("WIS")) {
				type = StatType.WIS;
			} else if (name.equals("INT")) {
				type = StatType.INT;
			} else if (name.equals("CHA")) {
				type = StatType.CHA;
			}
			if (type != null) {
				stats.add(new Stat(type, Integer.parseInt(value)));
			}
		}

		// The saved stats hold the bonuses of the worn items, which setInvItem below adds again
		Array<Stat> savedStats = new Array<Stat>();
		for (Stat stat : stats) {
			savedStats.add(new Stat(stat.statType, stat.value));
		}

		skills = new Array<Hero.Skill>();
		JsonValue skillDatas = heroData.get("skills");
		for (JsonValue skillData : skillDatas) {
			String name = skillData.getString("name");
			String value = skillData.getString("value");
			String use = skillData.getString("use");

			skills.add(new Skill(name, Integer.parseInt(value), Integer.parseInt(use)));
		}

		// Pre-filled with nulls so setInvItem can set any index directly.
		invItems = new Array<Hero.InvItem>(INV_ITEM_MAX);
		for (int i = 0; i < INV_ITEM_MAX; i++) {
			invItems.add(null);
		}
		JsonValue itemDatas = heroData.get("items");
		for (JsonValue itemData : itemDatas) {
			String pos = itemData.getString("pos");
			String id = itemData.getString("id");
			int count = 1;
			if (itemData.has("count")) {
				count = itemData.getInt("count");
			}
			float strength = 0;
			if (itemData.has("strength")) {
				strength = itemData.getFloat("strength");
			}
			setInvItem(Integer.parseInt(pos), new InvItem(Item.getItemById(id), count, strength));
		}
		// Replacing the array, rather than subtracting, drops every stat change the wear calls
		// made during the loop.
		stats = savedStats;

		JsonValue conditionDatas = heroData.get("conditions");
		for (JsonValue conditionData : conditionDatas) {
			conditions.add(new Condition(conditionData));
		}

		// recalcSecondaryStats runs before the saved health, stamina and power are assigned, so
		// those loaded values are not clamped to the new maximums.
		gestureQueue = new Array<String>();
		recalcSecondaryStats();
		health = heroData.getInt("health");
		stamina = heroData.getInt("stamina");
		power = heroData.getInt("power");
		loadTexture();

		// deathReason is read only for a dead hero, so a living record may omit it.
		if (isDead()) {
			deathReason = heroData.getString("deathReason");
		}

	}

	/**
	 * Loads two pictures per hero id: the _f variant with linear filtering as the texture, and the
	 * plain one as the portrait region from getImage. For id 4 these are data/heroes/4_f.png and
	 * data/heroes/4.png.
	 */
	private void loadTexture() {
		texture = new Texture(Gdx.files.internal("data/heroes/" + id + "_f.png"));
		texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		Texture clearImage = new Texture(Gdx.files.internal("data/heroes/" + id + ".png"));
		image = new TextureRegion(clearImage);
	}

	/**
	 * Builds a fresh hero from template data. Gender is numeric here, 1 for female and 2 for male,
	 * unlike the text used in save records. The skills and stats arrays are kept as passed, not
	 * copied.
	 */
	public Hero(int id, int gender, String name, Array<Skill> skills, Array<Stat> stats, Array<Item> items) {
		this.id = id;
		this.name = name;
		if (gender == 1) {
			this.gender = Gender.FEMALE;
		} else if (gender == 2) {
			this.gender = Gender.MALE;
		} else {
			this.gender = Gender.UNKOWN;
		}
		this.skills = skills;
		this.stats = stats;
		invItems = new Array<Hero.InvItem>(INV_ITEM_MAX);
		for (int i = 0; i < INV_ITEM_MAX; i++) {
			invItems.add(null);
		}
		int invIndex = 0;
		for (int i = 0; i < items.size; i++) {
			Item item = items.get(i);
			InvItem invItem = new InvItem(item);
			// Stackable ammo starts as a stack of ten.
			if (item.getClass() == ItemAmmo.class) {
				if (item.isStackable()) {
					invItem.count = 10;
				}
			}

			// Each item takes the first free worn slot from head to feet that it fits, else the
			// right hand, then the left, then the bag from slot 0. A template of helmet, sword,
			// shield and dagger, if only the helmet fits a worn slot, puts the helmet on the head,
			// the sword in the right hand, the shield in the left and the dagger in bag slot 0.
			if ((invItems.get(ITEM_HEAD_INDEX) == null) && item.fitsInvSlot(this, ITEM_HEAD_INDEX)) {
				setInvItem(ITEM_HEAD_INDEX, invItem);
			} else if ((invItems.get(ITEM_CHEST_INDEX) == null) && item.fitsInvSlot(this, ITEM_CHEST_INDEX)) {
				setInvItem(ITEM_CHEST_INDEX, invItem);
			} else if ((invItems.get(ITEM_LEG_INDEX) == null) && item.fitsInvSlot(this, ITEM_LEG_INDEX)) {
				setInvItem(ITEM_LEG_INDEX, invItem);
			} else if ((invItems.get(ITEM_FEET_INDEX) == null) && item.fitsInvSlot(this, ITEM_FEET_INDEX)) {
				setInvItem(ITEM_FEET_INDEX, invItem);
			} else if (invItems.get(ITEM_RIGHT_HAND_INDEX) == null) {
				setInvItem(ITEM_RIGHT_HAND_INDEX, invItem);
			} else if (invItems.get(ITEM_LEFT_HAND_INDEX) == null) {
				setInvItem(ITEM_LEFT_HAND_INDEX, invItem);
			} else {
				setInvItem(invIndex++, invItem);
			}

		}
		gestureQueue = new Array<String>();
		recalcSecondaryStats();
		// A new hero starts at full health, stamina and power.
		health = maxHealth;
		stamina = maxStamina;
		power = maxPower;
		loadTexture();
	}

	public Texture getTexture() {
		return texture;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * The argument is a list position; it matches a hero's id field only when the file lists
	 * heroes in that order.
	 */
	public static Hero getHero(int id) {
		return availableHeroes.get(id);
	}

	/**
	 * Replaces the template list from heroes.json; numbers are read as floats and rounded, and
	 * every listed skill starts at level 0. The skull style needs skull.png already loaded in the
	 * asset manager.
	 */
	public static void parse() {
		availableHeroes = new ArrayList<Hero>();
		if (skullImageStyle == null) {
			skullImageStyle = new ImageButton.ImageButtonStyle(null, null, null, new TextureRegionDrawable(
					new TextureRegion(DungeonGame.getAssetManager().get("data/textures/skull.png", Texture.class))),
					null, null);
		}
		JsonValue root = new JsonReader().parse(Gdx.files.internal("data/heroes/heroes.json"));
		for (JsonValue map : root) {
			Array<Skill> skills = new Array<Skill>();
			for (JsonValue skill : map.get("skills")) {
				skills.add(new Skill(skill.asString(), 0));
			}
			Array<Stat> stats = new Array<Stat>();
			stats.add(new Stat(StatType.STR, Math.round(map.getFloat("str"))));
			stats.add(new Stat(StatType.DEX, Math.round(map.getFloat("dex"))));
			stats.add(new Stat(StatType.CON, Math.round(map.getFloat("con"))));
			stats.add(new Stat(StatType.WIS, Math.round(map.getFloat("wis"))));
			stats.add(new Stat(StatType.INT, Math.round(map.getFloat("int"))));
			stats.add(new Stat(StatType.CHA, Math.round(map.getFloat("cha"))));
			Array<Item> items = new Array<Item>();
			if (map.has("items")) {
				for (JsonValue itemId : map.get("items")) {
					Item item = Item.getItemById(itemId.asString());
					if (item == null) {
						System.out.println("Unable to find item " + item);
					}
					items.add(item);
				}
			}
			availableHeroes.add(new Hero(Math.round(map.getFloat("id")), Math.round(map.getFloat("gender")),
					map.getString("name"), skills, stats, items));
		}

	}

	public Gender getGender() {
		return gender;
	}

	public TextureRegion getImage() {
		return image;
	}

	public enum Gender {
		UNKOWN, FEMALE, MALE
	}

	public enum StatType {
		STR, DEX, CON, WIS, INT, CHA
	}

	/**
	 * Where a hit landed relative to the target's facing; doAttack chooses it for dagger attacks
	 * and getSpecialAttackString names it.
	 */
	public enum SpecialAttack {
		NONE, FLANK, BACK
	}

	/**
	 * A named ability score; getName's short codes are the same strings the save constructor
	 * parses back.
	 */
	public static class Stat {
		private StatType statType;
		private int value;

		public Stat(StatType statType, int value) {
			this.statType = statType;
			this.value = value;
		}

		public String getName() {
			switch (statType) {
			case STR:
				return "STR";
			case DEX:
				return "DEX";
			case CON:
				return "CON";
			case WIS:
				return "WIS";
			case INT:
				return "INT";
			case CHA:
				return "CHA";
			default:
				return "UNK";
			}
		}

		public String getFullName() {
			switch (statType) {
			case STR:
				return "Strength";
			case DEX:
				return "Dexterity";
			case CON:
				return "Constitution";
			case WIS:
				return "Wisdom";
			case INT:
				return "Intelligence";
			case CHA:
				return "Charisma";
			default:
				return "Unknown";
			}
		}

		public int getValue() {
			return value;
		}

		public String getDisplayValue() {
			return Integer.toString(value);
		}
	}

	/**
	 * A level is an index into displayStrings, 0 for Apprentice up to 4 for Grandmaster, with -1
	 * for a skill just picked up by use. skillUse counts uses since the last level gained.
	 */
	public static class Skill {
		private static final String[] displayStrings = { "Apprentice", "Journeyman", "Adept", "Master", "Grandmaster" };
		/**
		 * Skills in this list level up on the slower threshold in use that grows with monster
		 * difficulty.
		 */
		private static final String[] combatSkills = { "Axe", "Bow", "Hammer", "Dagger", "Dagger: Flanking",
				"Dual wield", "Sword", "Throw", "Armor", "Dodge", "Shield" };
		private String name;
		private int value;
		private int skillUse;
		private boolean isCombatSkill;

		/**
		 * Names match case-insensitively, so "sword" counts as a combat skill too.
		 */
		private void init() {
			isCombatSkill = false;
			for (int i = 0; i < combatSkills.length; i++) {
				if (name.equalsIgnoreCase(combatSkills[i])) {
					isCombatSkill = true;
				}
			}
		}

		public Skill(String name, int value) {
			this.name = name;
			this.value = value;
			skillUse = 0;
			init();
		}

		public Skill(String name, int value, int skillUse) {
			this.name = name;
			this.value = value;
			this.skillUse = skillUse;
			init();
		}

		public String getName() {
			return name;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Any negative level shows as Terrible; use never raises a level past 4, the last index.
		 */
		public String getDisplayValue() {
			if (value < 0) {
				return "Terrible";
			}
			return displayStrings[value];
		}

		public static String getDisplayValue(int value) {
			if (value < 0) {
				return "Terrible";
			}
			return displayStrings[value];
		}

		/**
		 * Counts one use and, below Grandmaster, raises the level once the count passes a
		 * threshold: 50 at level -1, value*20+30 for other skills and (50 + difficulty*20)*value +
		 * 40 for combat skills. A level 1 non-combat skill needs 51 uses; a level 1 combat skill
		 * at difficulty 1 needs 70 + 40 + 1 = 111; level 0 combat needs 41.
		 */
		public void use(Hero hero) {
			skillUse++;
			if (value < displayStrings.length - 1) {
				int skillUp = value * 20 + 30;
				if (value == -1) {
					skillUp = 50;
				} else if (isCombatSkill()) {
					skillUp = (50 + (DungeonGame.getGameScreen().getMonsterDifficulty() * 20)) * value + 40;
				}
				if (skillUse > skillUp) {
					skillUse = 0;
					// Recalculating matters because the magic skills feed maxPower.
					value++;
					DungeonGame.getGameScreen().partyWindow.skillUp(hero, name);
					hero.recalcSecondaryStats();
				}
			}
		}

		private boolean isCombatSkill() {
			return isCombatSkill;
		}
	}

	/**
	 * Dead heroes get the shared skull style; living ones get a new style around their portrait on
	 * each call.
	 */
	public ImageButton.ImageButtonStyle getImageStyle() {
		return isDead()
				? skullImageStyle
				: new ImageButton.ImageButtonStyle(null, null, null, new TextureRegionDrawable(image), null, null);
	}

	public Array<Skill> getSkills() {
		return skills;
	}

	public Array<Stat> getStats() {
		return stats;
	}

	/**
	 * Returns the first matching stat's value, or 0 with a console message when the type is
	 * missing.
	 */
	public int getStat(StatType statType) {
		for (Stat stat : stats) {
			if (stat.statType == statType) {
				return stat.value;
			}
		}
		System.out.println("Unkown stat type " + statType);
		return 0;
	}

	public boolean isDead() {
		return health <= 0;
	}

	public boolean isFrozen() {
		return hasConditionType(Condition.ConditionType.FROZEN);
	}

	/**
	 * Floats so update can add fractional regeneration; the getters truncate to int.
	 */
	private float stamina;
	private float power;
	/**
	 * Total built up by addArmor; save does not write it.
	 */
	private int armor;

	public int getArmor() {
		return armor;
	}

	public int getHealth() {
		return health;
	}

	public int getMaxHealth() {
		return maxHealth;
	}

	public int getStamina() {
		return (int) stamina;
	}

	public int getMaxStamina() {
		return maxStamina;
	}

	public int getPower() {
		return (int) power;
	}

	public int getMaxPower() {
		return maxPower;
	}

	/**
	 * Uses a hand's item and returns the delay before that hand acts again: -1 when nothing
	 * happened, 0.1 after an error message, the weapon's delay after an attack, 5 for fists or a
	 * drunk potion, and positive infinity while a spell is drawn. Any use first ends the party's
	 * invisibility.
	 */
	public float useItem(InvItem item, int bag_index) {
		DungeonGame.getGameScreen().party.removeConditionType(Condition.ConditionType.INVISIBILITY);
		if (item == null) {
			// attack with fists
			DungeonObject obj = DungeonGame.getGameScreen().getMonsterObjectInFront();
			if (obj != null) {
				// Fist damage is 1 plus the rounded 0-2 random value, so 1, 2 or 3, at attack
				// skill 1.
				obj.attack(1, DamageType.BLUNT, (int) (1 + Math.round(Math.random() * 2)), SpecialAttack.NONE);
			}
			DungeonGame.playSound("punch");
			return 5;
		} else if (item.item.getClass() == ItemWeapon.class) {
			// Daggers, recognised by id prefix, cost 1 stamina instead of 2 and enable the
			// flanking bonuses in doAttack.
			int staminaCost = 2;
			boolean usingDagger = false;
			if (item.item.getId().startsWith("dagger_")) {
				staminaCost = 1;
				usingDagger = true;
			}
			// With too little stamina nothing happens and -1 is returned.
			if (useStamina(staminaCost)) {
				ItemWeapon weapon = (ItemWeapon) item.item;
				int partyPosition = getPartyPosition();
				// Melee weapons without reach work only from party positions 0 and 1.
				if (!weapon.isRanged() && !weapon.isThrowable() && !weapon.hasReach() && (partyPosition > 1)) {

					DungeonGame.getGameScreen().partyWindow.error(this, "Can't reach");
					return 0.1f;
				}

				Player player = DungeonGame.getGameScreen().player;

				if (!weapon.isRanged() && !weapon.isThrowable()) {
					DungeonGame.getGameScreen().effects
							.add(new SlashEffect(partyPosition, bag_index, weapon.getDamageType()));
					DungeonObject obj = DungeonGame.getGameScreen().getMonsterObjectInFront();
					if (obj != null) {
						doAttack(usingDagger, weapon, null, player, obj);

						System.out.println();
					}
					DungeonGame.playSound("swish");
				} else {
					// Missiles start on the hero's side: positions 1 and 3 use side 1, others side
					// 0, rotated by facing. Position 3 facing 2 gives (1 + 2) % 4 = 3.
					int itemPos = 0;
					if ((partyPosition == 1) || (partyPosition == 3)) {
						itemPos = 1;
					}
					itemPos = ((int) (itemPos + player.dir)) % 4;
					if (weapon.isRanged()) {
						// Ammo comes from the left hand first, then the right; from here on item
						// is the ammo slot, so the stack that shrinks below is the ammo rather
						// than the bow.
						if ((getLeftHandItem() != null) && (getLeftHandItem().item.getClass() == ItemAmmo.class)) {
							item = getLeftHandItem();
						} else if ((getRightHandItem() != null)
								&& (getRightHandItem().item.getClass() == ItemAmmo.class)) {
							item = getRightHandItem();
						} else {
							DungeonGame.getGameScreen().partyWindow.error(this, "No ammo");
							return 0.1f;
						}
						DungeonGame.playSound("bow");
						// The projectile carries a new InvItem of count 1, leaving the hand stack
						// to be decremented below.
						DungeonGame.getGameScreen()
								.addDungeonObject(new ProjectileObject(weapon, new InvItem(item.item),
										(int) player.pos.x, (int) player.pos.y, (int) player.dir, itemPos, this));
					} else {
						DungeonGame.getGameScreen().addDungeonObject(new ThrownItemObject(new InvItem(item.item),
								(int) player.pos.x, (int) player.pos.y, (int) player.dir, itemPos, this));
					}
					// For a thrown weapon item is still the weapon's own slot. Stacks above one
					// lose one and update the count label; the last one empties the hand through
					// removeInvItem.
					if (item.count > 1) {
						item.count--;
						if (item == getLeftHandItem()) {
							leftHandItemCount.setText(Integer.toString(item.count));
						} else if (item == getRightHandItem()) {
							rightHandItemCount.setText(Integer.toString(item.count));
						}
					} else {
						if (item == getLeftHandItem()) {
							removeInvItem(ITEM_LEFT_HAND_INDEX);
						} else if (item == getRightHandItem()) {
							removeInvItem(ITEM_RIGHT_HAND_INDEX);
						}
					}
				}
				return weapon.getDelay();
			}
			return -1;
		} else if (item.item.getClass() == ItemAlchemy.class) {
			// Alchemy items and orbs start gesture input and return an unbounded delay while it
			// runs.
			DungeonGame.getGameScreen().startSpellRecognizer(this, item);
			return Float.POSITIVE_INFINITY;
		} else if (item.item.getClass() == ItemOrb.class) {
			DungeonGame.getGameScreen().startSpellRecognizer(this, item);
			return Float.POSITIVE_INFINITY;
		} else if (item.item.getClass() == ItemPotion.class) {
			ItemPotion potion = (ItemPotion) item.item;
			// A potion that is not drunk falls through to -1; a scroll opens its window and also
			// returns -1.
			if (potion.drink(item, this)) {
				return 5;
			}
		} else if (item.item.getClass() == ItemScroll.class) {
			DungeonGame.getGameScreen().displayScrollWindow((ItemScroll) item.item);
		}
		return -1;
	}

	/**
	 * Computes and delivers one melee or missile hit. The skill is used first, so a level gained
	 * by this very use already counts. Damage is 1 + floor(weaponDamage*roll*ammo*adj*0.5 +
	 * adj*stat*0.5) with adj = max(0, skill) + 1: weapon damage 8, roll 0.5, no ammo, skill 1 and
	 * STR 10 give 1 + floor(4 + 10) = 15.
	 */
	public void doAttack(boolean usingDagger, ItemWeapon weapon, ItemAmmo ammo, Player player, DungeonObject obj) {

		useSkill(weapon.getSkill());
		int skillAdjustDamage = Math.max(0, getSkill(weapon.getSkill())) + 1;

		// Throw and Bow use DEX, Dagger the higher of STR and DEX, and every other skill STR.
		int stat = getStat(StatType.STR);
		if (weapon.getSkill().equalsIgnoreCase("Throw") || weapon.getSkill().equalsIgnoreCase("Bow")) {
			stat = getStat(StatType.DEX);
		}
		if (weapon.getSkill().equalsIgnoreCase("Dagger")) {
			if (getStat(StatType.DEX) > stat) {
				stat = getStat(StatType.DEX);
			}
		}

		float ammoAdjust = 1.0f;
		if (ammo != null) {
			ammoAdjust = ammo.getDamage();
		}

		float random = (float) Math.random();
		int damage = (int) (1 + Math.floor(weapon.getDamage() * random * ammoAdjust * skillAdjustDamage * 0.5f
				+ skillAdjustDamage * stat * 0.5f));

		// Party-wide conditions may then change the damage for this damage type.
		for (Condition condition : DungeonGame.getGameScreen().party.getConditions()) {
			damage = condition.adjustDamage(damage, weapon.getDamageType());
		}

		int daggerFlankSkill = getSkill("Dagger: Flanking");
		SpecialAttack specialAttack = SpecialAttack.NONE;

		// Only a dagger attack by a hero who knows Dagger: Flanking earns a bonus.
		if (usingDagger && (daggerFlankSkill >= 0)) {
			// Facing difference mod 4: 0 means both face the same way so the hero strikes the
			// back, 2 means face to face with no bonus, and 1 or 3 strikes a flank.
			int attackDir = Math.abs(Math.round(obj.getDir()) - Math.round(player.dir)) % 4;
			if (attackDir == 0) {
				specialAttack = SpecialAttack.BACK;
				// Backstab
				damage = damage + Math.round((damage * 0.25f * (daggerFlankSkill + 2)));
				useSkill("Dagger: Flanking");
			} else if (attackDir != 2) {
				specialAttack = SpecialAttack.FLANK;
				// flanking attack
				damage = damage + Math.round((damage * 0.25f * (daggerFlankSkill + 1)));
				useSkill("Dagger: Flanking");
			}
		}

		obj.attack(getSkill(weapon.getSkill()), weapon.getDamageType(), damage, specialAttack);
	}

	/**
	 * Best of the four magic skills, or -1 when none is known, in which case recalcSecondaryStats
	 * gives no power.
	 */
	private int getMaxMagicSkill() {
		return Math.max(getSkill("Fire magic"),
				Math.max(getSkill("Lightning magic"), Math.max(getSkill("Dark magic"), getSkill("Alchemy"))));
	}

	/**
	 * Case-insensitive lookup; -1 means unknown, the same level a newly picked-up skill starts at.
	 */
	public int getSkill(String skill) {
		for (int i = 0; i < skills.size; i++) {
			if (skills.get(i).getName().toLowerCase().equals(skill.toLowerCase())) {
				return skills.get(i).getValue();
			}
		}
		return -1;
	}

	/**
	 * Uses a known skill and returns its level after the use. An unknown skill is learned at level
	 * -1 and -1 is returned, except Armor and Dodge, which are not added this way, so damage and
	 * attack cannot teach them.
	 */
	public int useSkill(String skill) {
		for (int i = 0; i < skills.size; i++) {
			if (skills.get(i).getName().equalsIgnoreCase(skill)) {
				skills.get(i).use(this);
				return skills.get(i).getValue();
			}
		}
		if (skill.equalsIgnoreCase("armor") || skill.equalsIgnoreCase("dodge")) {
			System.out.println("Unkown skill " + skill);
		} else {
			System.out.println("Hero learning skill " + skill);
			skills.add(new Skill(skill, -1));
		}

		return -1;
	}

	/**
	 * Index in the party's position list, -1 when absent; the reach check in useItem treats 0 and
	 * 1 as the front row.
	 */
	public int getPartyPosition() {
		for (int i = 0; i < DungeonGame.getGameScreen().party.getPartyPositions().size(); i++) {
			if (DungeonGame.getGameScreen().party.getPartyPositions().get(i) == this) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * When the hand is empty and the cursor holds an item, the item is placed in the hand instead
	 * of used and -1 is returned. Dead or frozen heroes also get -1.
	 */
	public float useRightHand() {
		// Determine type and return delay
		if ((getRightHandItem() == null) && (DungeonGame.getGameScreen().getHandItem() != null)) {
			setInvItem(ITEM_RIGHT_HAND_INDEX, DungeonGame.getGameScreen().getHandItem());
			DungeonGame.getGameScreen().setHandItem(null);
		} else if (!isDead() && !isFrozen()) {
			return useItem(getRightHandItem(), ITEM_RIGHT_HAND_INDEX);
		}
		return -1;
	}

	public float useLeftHand() {
		if ((getLeftHandItem() == null) && (DungeonGame.getGameScreen().getHandItem() != null)) {
			setInvItem(ITEM_LEFT_HAND_INDEX, DungeonGame.getGameScreen().getHandItem());
			DungeonGame.getGameScreen().setHandItem(null);
		} else if (!isDead() && !isFrozen()) {
			if (getLeftHandItem() != null) {
				// The left hand acts when the right holds no weapon, when it throws while the
				// right hand is ready, or when the hero knows Dual wield. Otherwise only alchemy,
				// orb, potion and scroll items are used from it, so a second melee weapon stays
				// idle.
				if ((getRightHandItem() == null) // Empty right hand
						// Right hand item not a weapon
						|| (getRightHandItem().item.getClass() != ItemWeapon.class)
						// Left hand weapon is thrown while right hand is ready
						|| ((getLeftHandItem().item.getClass() == ItemWeapon.class)
								&& ((ItemWeapon) getLeftHandItem().item).isThrowable() && !isRightHandRecovering())
						// character with dual wield
						|| (getSkill("Dual wield") >= 0)) {
					return useItem(getLeftHandItem(), ITEM_LEFT_HAND_INDEX);
				} else if ((getLeftHandItem().item.getClass() == ItemAlchemy.class)
						|| (getLeftHandItem().item.getClass() == ItemOrb.class)
						|| (getLeftHandItem().item.getClass() == ItemPotion.class)
						|| (getLeftHandItem().item.getClass() == ItemScroll.class)) {
					return useItem(getLeftHandItem(), ITEM_LEFT_HAND_INDEX);
				}
			}
		}
		return -1;
	}

	/**
	 * Plays one of three foot step sounds after a random delay up to 0.25 s, at 0.2-0.3 of the
	 * game volume and pitch 0.75-1.25, then moves on to the next sound.
	 */
	public void footStep(boolean delay) {
		Timer.schedule(new Timer.Task() {
			@Override
			public void run() {
				float volume = (float) (0.2 + (Math.random() * 0.1));
				float pitch = (float) (0.75 + (Math.random() * 0.5));
				DungeonGame.getGameScreen().sounds.get("foot_step" + (footStep + 1)).play(
						DungeonGame.getSoundVolume() * volume, pitch, 0);
				footStep = ((footStep + 1) % 3);
			}
		}, (float) (Math.random() * 0.25));
	}

	/**
	 * Physical damage is reduced by armor before health drops; other types pass through unchanged.
	 * Pierce counts a quarter of the armor. Armor up to 5 is subtracted; beyond that 5 is
	 * subtracted and the rest removes a share of armor/100 * e^(-armor/700).
	 */
	public void damage(DamageType damageType, int damage, String source) {
		if (!isDead()) {
			System.out.println("Damage before absorb " + damage);
			if ((damageType == DamageType.BLUNT) || (damageType == DamageType.PIERCE)
					|| (damageType == DamageType.SLASH)) {
				float armor = this.armor;
				if (damageType == DamageType.PIERCE) {
					armor *= 0.25f;
				}
				// Armor 10 against a 20 slash: 20 - 5 = 15, the remaining 5 armor gives about
				// 4.96%, and 15 - 0.74 truncates to 14. A 10 pierce against armor 10 counts 2.5
				// and leaves 7.
				if (armor <= 5) {
					damage -= armor;
				} else {
					damage -= 5;
					armor -= 5;
					if (armor > 0) {
						float absorbPercent = (float) ((armor / 100) * Math.exp(-armor / 700.0));
						damage -= damage * absorbPercent;
					}
				}

				// A physical hit always does at least 1 damage and trains Armor.
				if (damage <= 0) {
					damage = 1;
				}
				useSkill("Armor");
			}

			System.out.println("Damage after absorb " + damage);

			// Non-physical damage of zero or less has no effect.
			if (damage > 0) {
				health -= damage;
				// On death health is clamped to 0, any spell this hero is drawing is aborted, the
				// portrait becomes a skull and the hero leaves the party.
				if (health <= 0) {
					health = 0;
					if (DungeonGame.getGameScreen().getGestureHero() == this) {
						DungeonGame.getGameScreen().abortSpellRecognizer();
					}
					imageButton.setStyle(skullImageStyle);
					deathReason = getName() + " was killed by " + source;
					DungeonGame.getGameScreen().party.removePartyHero(this);
					DungeonGame.getGameScreen().log(getName() + " has been killed.");
				}
				String sound = null;
				// Hits of 1 make no sound; the sound is chosen by gender, and UNKOWN leaves it
				// null.
				if (damage > 1) {
					if (gender == Gender.FEMALE) {
						sound = femaleHurtSound.get((int) (Math.random() * femaleHurtSound.size()));
					} else if (gender == Gender.MALE) {
						sound = maleHurtSound.get((int) (Math.random() * maleHurtSound.size()));
					}
					System.out.println(sound);
					DungeonGame.playSound(sound);
				}
				DungeonGame.getGameScreen().partyWindow.damage(this, damageType, damage);
				healthSlider.setValue(100f * getHealth() / getMaxHealth());
			}
		}
	}

	/**
	 * Caps at maxHealth; the party window is given the requested amount, not the amount actually
	 * restored.
	 */
	public void heal(int heal) {
		health += heal;
		if (health > maxHealth) {
			health = maxHealth;
		}
		DungeonGame.getGameScreen().partyWindow.heal(this, heal);
		healthSlider.setValue(100f * getHealth() / getMaxHealth());
	}

	/**
	 * Spends only when the whole amount is available; otherwise nothing changes and false is
	 * returned.
	 */
	boolean useStamina(int amount) {
		if (stamina >= amount) {
			stamina -= amount;
			staminaSlider.setValue(100f * getStamina() / getMaxStamina());
			return true;
		}
		return false;
	}

	boolean usePower(int amount) {
		if (power >= amount) {
			power -= amount;
			powerSlider.setValue(100f * getPower() / getMaxPower());
			return true;
		}
		return false;
	}

	/**
	 * Resolves a monster's attack: an evade roll first, then a block roll, and only then damage.
	 * Evade chance is 0.1 + 0.16 * dodge / (1 + attack): dodge 2 against attack 3 gives 0.18, and
	 * an unknown Dodge (-1) against 3 gives 0.06. Frozen heroes can neither evade nor block.
	 */
	public void attack(float attack, DamageType damageType, int damage, String source) {
		useSkill("Dodge");
		int defense = getSkill("Dodge");
		float evadeChance = 0.1f + 0.16f * (defense / (1 + attack));
		float blockChance = 0f;
		ItemShield shield = null;
		if (isFrozen()) {
			evadeChance = 0;
		}
		// A ready shield in the right hand is checked before the left; blocking with it locks that
		// hand for 3 seconds.
		if (!isFrozen() && (getRightHandItem() != null) && (getRightHandItem().item.getClass() == ItemShield.class)
				&& !isRightHandRecovering()) {
			shield = (ItemShield) getRightHandItem().item;
			rightHandButton.setDisabled(true);
			Timer.schedule(new Timer.Task() {
				@Override
				public void run() {
					rightHandButton.setDisabled(false);
				}
			}, 3f);
		} else if (!isFrozen() && (getLeftHandItem() != null) && (getLeftHandItem().item.getClass() == ItemShield.class)
				&& !isLeftHandRecovering()) {
			shield = (ItemShield) getLeftHandItem().item;
			leftHandButton.setDisabled(true);
			Timer.schedule(new Timer.Task() {
				@Override
				public void run() {
					leftHandButton.setDisabled(false);
				}
			}, 3f);
		}
		if (shield != null) {
			int skill = getSkill("Shield");
			if (skill >= 0) {
				// Block 4 with Shield skill 1 gives 0.4 * 2 / 2 = 0.4; without the skill, 4 / 20 =
				// 0.2.
				blockChance = shield.getBlock() / 10f * (skill + 1) / 2f;
			} else {
				blockChance = shield.getBlock() / 20f;
			}
			useSkill("Shield");
		}
		System.out.println("Hero defense " + defense + " monster attack " + attack + " evade chance " + evadeChance
				+ " block chance " + blockChance);
		if (Math.random() < evadeChance) {
			DungeonGame.getGameScreen().partyWindow.evade(this);
		} else {
			if (Math.random() < blockChance) {
				DungeonGame.getGameScreen().partyWindow.block(this);
			} else {
				damage(damageType, damage, source);
			}
		}
	}

	/**
	 * Each setter binds a party window widget and shows the current percentage at once.
	 */
	public void setPowerSlider(Slider s) {
		powerSlider = s;
		s.setValue(100f * getPower() / getMaxPower());
	}

	public void setStaminaSlider(Slider s) {
		staminaSlider = s;
		s.setValue(100f * getStamina() / getMaxStamina());
	}

	public void setHealthSlider(Slider s) {
		healthSlider = s;
		s.setValue(100f * getHealth() / getMaxHealth());
	}

	public void setImageButton(ImageButton b) {
		imageButton = b;
	}

	/**
	 * Hand widgets: the button, the item picture drawn on it and the stack count label.
	 */
	public void setRightHandButton(ImageButton b, Image i, Label l) {
		rightHandButton = b;
		rightHandItemImage = i;
		rightHandItemCount = l;
	}

	public void setLeftHandButton(ImageButton b, Image i, Label l) {
		leftHandButton = b;
		leftHandItemImage = i;
		leftHandItemCount = l;
	}

	public InvItem getLeftHandItem() {
		return invItems.get(ITEM_LEFT_HAND_INDEX);
	}

	public InvItem getRightHandItem() {
		return invItems.get(ITEM_RIGHT_HAND_INDEX);
	}

	public InvItem getInvItem(int bagIndex) {
		if (bagIndex == ITEM_FIT_FREE) {
			return null;
		}
		return invItems.get(bagIndex);
	}

	/**
	 * Clears a slot and returns what was there, or null when it was empty. Hand slots go back to
	 * the empty hand style through the hand widgets, which must be bound first. Worn slots call
	 * unwear and refresh the whole hero window; bag slots refresh only that slot.
	 */
	public InvItem removeInvItem(int bagIndex) {
		InvItem item = invItems.get(bagIndex);
		if (item == null) {
			return null;
		}
		invItems.set(bagIndex, null);
		if (bagIndex == ITEM_LEFT_HAND_INDEX) {
			leftHandItemImage.setDrawable(null);
			leftHandButton.setStyle(
					DungeonGame.getGameScreen().skin.get("hand_l", ImageButton.ImageButtonStyle.class));
			leftHandItemCount.setText("");
		} else if (bagIndex == ITEM_RIGHT_HAND_INDEX) {
			rightHandItemImage.setDrawable(null);
			rightHandButton.setStyle(
					DungeonGame.getGameScreen().skin.get("hand_r", ImageButton.ImageButtonStyle.class));
			rightHandItemCount.setText("");
		}
		if (bagIndex >= ITEM_RIGHT_HAND_INDEX) {
			item.item.unwear(this);
			DungeonGame.getGameScreen().refreshHeroWindow(this);
		} else {
			DungeonGame.getGameScreen().refreshHeroWindow(this, bagIndex);
		}
		return item;
	}

	/**
	 * Adds a stackable item's count onto the first slot from 0 to 17 holding the same id, covering
	 * bag, hands and head to feet but not neck or finger. Returns false when the item doesn't
	 * stack or nothing matched; the passed InvItem is left unchanged.
	 */
	public boolean tryMergeInvItemStack(InvItem item) {
		if (item.item.isStackable()) {
			for (int bagIndex = 0; bagIndex <= ITEM_FEET_INDEX; bagIndex++) {
				if ((getInvItem(bagIndex) != null) && (getInvItem(bagIndex).item.getId() == item.item.getId())) {
					getInvItem(bagIndex).count += item.count;
					if (bagIndex == ITEM_LEFT_HAND_INDEX) {
						leftHandItemCount.setText(Integer.toString(getInvItem(bagIndex).count));
					} else if (bagIndex == ITEM_RIGHT_HAND_INDEX) {
						rightHandItemCount.setText(Integer.toString(getInvItem(bagIndex).count));
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Prefers a free worn slot from head to feet that the item fits, then the first free bag slot;
	 * hands, neck and finger are not offered, and -1 means full.
	 */
	public int getFreeInvItemSlot(Item item) {
		for (int i = ITEM_HEAD_INDEX; i <= ITEM_FEET_INDEX; i++) {
			if ((getInvItem(i) == null) && (item.fitsInvSlot(this, i))) {
				return i;
			}
		}
		for (int i = 0; i < ITEM_RIGHT_HAND_INDEX; i++) {
			if (getInvItem(i) == null) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Merges into the given slot only when the item stacks and the ids match; unlike
	 * tryMergeInvItemStack it refreshes the hero window.
	 */
	public boolean mergeInvItem(int bagIndex, InvItem invItem) {
		if (invItem.item.isStackable() && (getInvItem(bagIndex) != null)
				&& (invItem.item.getId() == getInvItem(bagIndex).item.getId())) {
			getInvItem(bagIndex).count += invItem.count;
			if (bagIndex == ITEM_LEFT_HAND_INDEX) {
				leftHandItemCount.setText(Integer.toString(getInvItem(bagIndex).count));
			} else if (bagIndex == ITEM_RIGHT_HAND_INDEX) {
				rightHandItemCount.setText(Integer.toString(getInvItem(bagIndex).count));
			}
			DungeonGame.getGameScreen().refreshHeroWindow(this, bagIndex);
			return true;
		}
		return false;
	}

	/**
	 * Puts invItem in the slot and returns the previous occupant, which the caller then holds, so
	 * this doubles as a swap. invItem must not be null; removeInvItem clears a slot. Hand widgets
	 * are touched only once bound, which lets the constructors call this before the UI exists.
	 */
	public InvItem setInvItem(int bagIndex, InvItem invItem) {

		Item item = invItem.item;
		InvItem swapInvItem = invItems.get(bagIndex);
		invItems.set(bagIndex, invItem);
		if (bagIndex == ITEM_LEFT_HAND_INDEX) {
			if (leftHandItemImage != null) {
				leftHandItemImage.setDrawable(item.getDrawable());
				if (item.isStackable()) {
					leftHandItemCount.setText(Integer.toString(invItem.count));
				} else {
					leftHandItemCount.setText("");
				}
				leftHandButton.setStyle(
						DungeonGame.getGameScreen().skin.get("empty", ImageButton.ImageButtonStyle.class));
			}
		} else if (bagIndex == ITEM_RIGHT_HAND_INDEX) {
			if (rightHandItemImage != null) {
				rightHandItemImage.setDrawable(item.getDrawable());
				if (item.isStackable()) {
					rightHandItemCount.setText(Integer.toString(invItem.count));
				} else {
					rightHandItemCount.setText("");
				}
				rightHandButton.setStyle(
						DungeonGame.getGameScreen().skin.get("empty", ImageButton.ImageButtonStyle.class));
			}
		}
		// For worn slots the old item's unwear runs before the new item's wear, so the old effects
		// are removed before the new ones apply.
		if (bagIndex >= ITEM_RIGHT_HAND_INDEX) {
			if (swapInvItem != null) {
				swapInvItem.item.unwear(this);
			}
			item.wear(this);
			DungeonGame.getGameScreen().refreshHeroWindow(this);
		} else {
			DungeonGame.getGameScreen().refreshHeroWindow(this, bagIndex);
		}
		return swapInvItem;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public Color getColor() {
		return color;
	}

	/**
	 * Names starting with fem go to the female list and with male to the male list; anything else
	 * is dropped.
	 */
	public static void addHurtSound(String sound) {
		if (sound.startsWith("fem")) {
			femaleHurtSound.add(sound);
		} else if (sound.startsWith("male")) {
			maleHurtSound.add(sound);
		}
	}

	/**
	 * Gestures drawn so far for the current spell.
	 */
	private Array<String> gestureQueue;

	/**
	 * Appends the gesture and lets Spells judge the whole sequence together with the item.
	 */
	public boolean performGesture(String gestureName, InvItem gestureItem) {
		gestureQueue.add(gestureName);
		return Spells.checkSpellCast(gestureQueue, gestureItem, this);
	}

	public void gestureFailed() {
		gestureQueue.clear();
		DungeonGame.getGameScreen().partyWindow.spellFailed(this, "Spell fizzles");
	}

	/**
	 * Writes an unnamed object holding a hero object with the scalar fields and the skills, stats,
	 * items and conditions arrays, the shape the JSON constructor reads back. Each pop closes the
	 * latest array or object, so the last three close the conditions array, the hero object and
	 * the outer object; a new section needs its own matching pop. Empty slots are skipped and each
	 * item keeps its slot index.
	 */
	public void save(GameSaveFile file) throws IOException {
		file.getWriter().object().object("hero").set("id", id).set("gender", gender).set("name", name)
				.set("health", health).set("stamina", stamina).set("power", power).set("deathReason", deathReason);

		file.getWriter().array("skills");
		for (Skill skill : skills) {
			file.getWriter().object().set("name", skill.getName()).set("value", skill.getValue())
					.set("use", skill.skillUse).pop();
		}
		file.getWriter().pop();

		file.getWriter().array("stats");
		for (Stat stat : stats) {
			file.getWriter().object().set("name", stat.getName()).set("value", stat.getValue()).pop();
		}
		file.getWriter().pop();

		file.getWriter().array("items");
		for (int i = 0; i < invItems.size; i++) {
			InvItem item = invItems.get(i);
			if (item != null) {
				file.getWriter().object().set("pos", i).set("id", item.item.getId()).set("count", item.count)
						.set("strength", item.strength).pop();
			}
		}
		file.getWriter().pop();
		file.getWriter().array("conditions");
		for (Condition condition : conditions) {
			condition.save(file);
		}
		file.getWriter().pop();
		file.getWriter().pop();
		file.getWriter().pop();
	}

	/**
	 * Re-enables whichever hand holds the given item; an item in neither hand changes nothing.
	 */
	public void enableButtonFor(InvItem gestureItem) {
		if (gestureItem == getLeftHandItem()) {
			leftHandButton.setDisabled(false);
		}
		if (gestureItem == getRightHandItem()) {
			rightHandButton.setDisabled(false);
		}
	}

	/**
	 * A hand is recovering exactly while its button is disabled.
	 */
	public boolean isLeftHandRecovering() {
		return leftHandButton.isDisabled();
	}

	public boolean isRightHandRecovering() {
		return rightHandButton.isDisabled();
	}

	/**
	 * Refuses when already recovering, so one timer at a time re-enables the hand; returns whether
	 * the lock was set.
	 */
	public boolean setLeftHandRecover(float time) {
		if (isLeftHandRecovering()) {
			return false;
		}
		leftHandButton.setDisabled(true);
		Timer.schedule(new Timer.Task() {
			@Override
			public void run() {
				leftHandButton.setDisabled(false);
			}
		}, time);
		return true;
	}

	public boolean setRightHandRecover(float time) {
		if (isRightHandRecovering()) {
			return false;
		}
		rightHandButton.setDisabled(true);
		Timer.schedule(new Timer.Task() {
			@Override
			public void run() {
				rightHandButton.setDisabled(false);
			}
		}, time);
		return true;
	}

	public String getDeathReason() {
		return deathReason;
	}

	/**
	 * Puts a picked-up item in the hands only: it adds to a hand holding an equal item, right
	 * first, else fills an empty hand, right first, and returns false when both hands are taken.
	 * Re-setting the same InvItem through setInvItem redraws the count label.
	 */
	public boolean autoPickup(InvItem invItem) {
		InvItem heroInvItem;
		if ((getRightHandItem() != null) && (getRightHandItem().item.equals(invItem.item))) {
			heroInvItem = getInvItem(ITEM_RIGHT_HAND_INDEX);
			heroInvItem.count += invItem.count;
			setInvItem(ITEM_RIGHT_HAND_INDEX, heroInvItem);
		} else if ((getLeftHandItem() != null) && (getLeftHandItem().item.equals(invItem.item))) {
			heroInvItem = getInvItem(ITEM_LEFT_HAND_INDEX);
			heroInvItem.count += invItem.count;
			setInvItem(ITEM_LEFT_HAND_INDEX, heroInvItem);
		} else if (getRightHandItem() == null) {
			setInvItem(ITEM_RIGHT_HAND_INDEX, invItem);
		} else if (getLeftHandItem() == null) {
			setInvItem(ITEM_LEFT_HAND_INDEX, invItem);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Restores a living hero to full health, stamina and power and redraws every bar.
	 */
	public void rest() {
		if (!isDead()) {
			DungeonGame.getGameScreen().partyWindow.rest(this);
			health = maxHealth;
			stamina = maxStamina;
			power = maxPower;
			healthSlider.setValue(100f * getHealth() / getMaxHealth());
			staminaSlider.setValue(100f * getStamina() / getMaxStamina());
			powerSlider.setValue(100f * getPower() / getMaxPower());
			DungeonGame.getGameScreen().refreshHeroWindow(this);
		}
	}

	/**
	 * Removes the first inventory key whose id ends in 0 followed by the key number, so key 7
	 * matches an id ending 07 and key 12 one ending 012; returns whether one was found.
	 */
	public boolean removeKey(int key_id) {
		String needs_key = "0" + key_id;
		for (int i = 0; i < invItems.size; i++) {
			InvItem item = invItems.get(i);
			if ((item != null) && (item.item instanceof ItemKey)) {
				ItemKey keyItem = (ItemKey) item.item;
				if (keyItem.getId().endsWith(needs_key)) {
					removeInvItem(i);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * One game tick when do_tick is set: tick damage from party conditions, then from this hero's
	 * own, then regeneration. Stamina regains the larger of 0.5 and 2.5% of its maximum and power
	 * the larger of 0.25 and 1%, both capped: maxStamina 60 gives 1.5 a tick.
	 */
	public void update(boolean do_tick) {
		if (do_tick) {
			for (Condition condition : DungeonGame.getGameScreen().party.getConditions()) {
				condition.applyTickDamage(this);
			}
			for (int i = 0; i < conditions.size; i++) {
				if (conditions.get(i).isElapsed()) {
					// Stepping i back after removal keeps the next condition from being skipped;
					// an elapsed condition deals no more damage.
					conditions.removeIndex(i--);
					DungeonGame.getGameScreen().partyWindow.refreshHeroConditions(this, conditionsTable);
				}
				else {
					conditions.get(i).applyTickDamage(this);
				}
			}
			healthSlider.setValue(100f * getHealth() / getMaxHealth());
			stamina += Math.max(0.5, maxStamina * 0.025);
			if (stamina > maxStamina) {
				stamina = maxStamina;
			}
			staminaSlider.setValue(100f * getStamina() / getMaxStamina());
			power += Math.max(0.25, maxPower * 0.01);
			if (power > maxPower) {
				power = maxPower;
			}
			powerSlider.setValue(100f * getPower() / getMaxPower());
			DungeonGame.getGameScreen().refreshHeroWindow(this);
		}
	}

	/**
	 * Brings the hero back at a quarter of maxHealth, rounded: 50 gives round(12.5) = 13. Once
	 * health is positive, getImageStyle returns the portrait instead of the skull.
	 */
	public void resurrect() {
		deathReason = "";
		health = Math.round(maxHealth * .25f);
		healthSlider.setValue(100f * getHealth() / getMaxHealth());
		imageButton.setStyle(getImageStyle());
		imageButton.invalidate();
		DungeonGame.getGameScreen().log(getName() + " has returned to life.");
	}

	public void addArmor(int armor) {
		this.armor += armor;
	}

	/**
	 * Adds to each stat of that type and recomputes the maximums; a type not present is ignored.
	 */
	public void addStat(StatType statType, int value) {
		for (Stat stat : stats) {
			if (stat.statType == statType) {
				stat.value += value;
			}
		}
		recalcSecondaryStats();
	}

	/**
	 * maxHealth is 5 CON, maxStamina 5 CON + 10, and maxPower 5 WIS * (1 + best magic skill / 2)
	 * when a magic skill is known, else 0. CON 10 and WIS 12 with Fire magic 1 give 50, 60 and 60
	 * * 1.5 = 90. Current values are then clamped and bound sliders redrawn.
	 */
	private void recalcSecondaryStats() {
		maxHealth = getStat(StatType.CON) * 5;
		maxStamina = getStat(StatType.CON) * 5 + 10;
		int maxMagicSkill = getMaxMagicSkill();
		if (maxMagicSkill >= 0) {
			maxPower = (int) (getStat(StatType.WIS) * 5 * (1.0f + maxMagicSkill / 2f));
		} else {
			maxPower = 0;
		}
		if (health > maxHealth) {
			health = maxHealth;
		}
		if (stamina > maxStamina) {
			stamina = maxStamina;
		}
		if (power > maxPower) {
			power = maxPower;
		}
		if (healthSlider != null) {
			healthSlider.setValue(100f * getHealth() / getMaxHealth());
		}
		if (staminaSlider != null) {
			staminaSlider.setValue(100f * getStamina() / getMaxStamina());
		}
		if (powerSlider != null) {
			powerSlider.setValue(100f * getPower() / getMaxPower());
		}
	}

	/**
	 * A new condition replaces one of the same type when it is at least as strong, and is dropped
	 * when weaker.
	 */
	public void addCondition(Condition condition) {
		for (int i = 0; i < conditions.size; i++) {
			if (conditions.get(i).getType() == condition.getType()) {
				if (condition.getStrength() >= conditions.get(i).getStrength()) {
					conditions.removeIndex(i);
				} else {
					return;
				}
			}
		}
		conditions.add(condition);
		DungeonGame.getGameScreen().partyWindow.refreshHeroConditions(this, conditionsTable);
	}

	/**
	 * Removes every condition of the type and redraws the hero's condition icons only if something
	 * was removed; returns that flag.
	 */
	public boolean removeConditionType(Condition.ConditionType type) {
		boolean refresh = false;
		Iterator<Condition> i = conditions.iterator();
		while (i.hasNext()) {
			Condition condition = i.next();
			if (condition.getType() == type) {
				i.remove();
				refresh = true;
			}
		}
		if (refresh) {
			DungeonGame.getGameScreen().partyWindow.refreshHeroConditions(this, conditionsTable);
		}
		return refresh;
	}

	public Array<Condition> getConditions() {
		return conditions;
	}

	public boolean hasConditionType(Condition.ConditionType type) {
		for (Condition cond : conditions) {
			if (cond.getType() == type) {
				return true;
			}
		}
		return false;
	}

	public void setPartyPortrait(Actor partyPortrait) {
		this.partyPortrait = partyPortrait;
	}

	public Actor getPartyPortrait() {
		return partyPortrait;
	}

	public void setConditionsTable(Table conditionsTable) {
		this.conditionsTable = conditionsTable;
	}

	/**
	 * Word for log text; NONE gives an empty string.
	 */
	public static String getSpecialAttackString(SpecialAttack specialAttack) {
		if (specialAttack == SpecialAttack.BACK) {
			return "backstab";
		} else if (specialAttack == SpecialAttack.FLANK) {
			return "flanking";
		}
		return "";
	}

	/**
	 * One inventory stack: the item definition, how many of it, and a strength value that is saved
	 * and restored with it. The fields are public and changed in place, for example by merges and
	 * throws.
	 */
	public static class InvItem {
		public InvItem(Item item) {
			this.item = item;
			count = 1;
			strength = 0;
		}

		public InvItem(Item item, int count) {
			this.item = item;
			this.count = count;
			strength = 0;
		}

		public InvItem(Item item, int count, float strength) {
			this.item = item;
			this.count = count;
			this.strength = strength;
		}

		public int count;
		public float strength;
		public Item item;
	}

	/**
	 * BLUNT, PIERCE and SLASH are the physical types that armor reduces in damage.
	 */
	public enum DamageType {
		PIERCE, SLASH, BLUNT, DARK, FIRE, LIGHTNING, POISON
	}
}
