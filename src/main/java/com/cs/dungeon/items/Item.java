/*
 * Loads item definitions from a JSON list into a static registry keyed by id, and holds the data
 * every item type shares: display text and image, an optional 3D model with placement offsets,
 * equipment slot bits, stat bonuses and a skill requirement. parse picks a subclass from each
 * entry's category field and lets its constructor read the stats and type-specific fields. It then
 * fills in the common fields and the model. getItemById serves lookups afterwards, so parse must
 * run first. Inventory code asks fitsInvSlot whether an item may go into a slot, and wear and
 * unwear add and then take back the item's bonuses on a hero.
 */
package com.cs.dungeon.items;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.cs.dungeon.DungeonGame;
import com.cs.dungeon.game.Hero;

import java.util.HashMap;

public abstract class Item {
	private Vector3 		modelOffset;
	private float 			modelRotationOffset;
	private String 			id;
	private String 			image;
	private String 			name;
	private String 			description;
	private Model 			model;
	private Material		material;
	private boolean 			stackable;
	/**
	 * Slot flags are powers of two so that fitsSlot can combine them: a value of 5 (HEAD|LEGS)
	 * fits the head and leg slots but not the chest, because 5 & 2 is 0.
	 */
	public static final int	FITS_HEAD 	= 1;
	public static final int	FITS_CHEST 	= 2;
	public static final int	FITS_LEGS 	= 4;
	public static final int	FITS_FEET 	= 8;
	public static final int	FITS_FINGER	= 16;
	public static final int	FITS_NECK 	= 32;
	private int			fitsSlot;
	private int			armor = 0;
	private int			STR = 0;
	private int			DEX = 0;
	private int			CON = 0;
	private int			WIS = 0;
	private int			INT = 0;
	private int			CHA = 0;
	/**
	 * When set, the hero's skill of this type must reach requiresSkillValue for the item to enter
	 * the slots checked in fitsInvSlot.
	 */
	private String		requiresSkill;
	private int			requiresSkillValue;

	/**
	 * Stays null until parse runs.
	 */
	private static HashMap<String, Item> availableItems;

	public static void parse() {
		availableItems = new HashMap<String, Item>();
		for (JsonValue map : new JsonReader().parse(Gdx.files.internal("data/heroes/items.json"))) {
			String id = map.getString("id");
			String category = map.getString("category");
			String name = map.getString("name");
			String image = map.getString("image");
			String description = map.getString("description");
			// A missing fitsSlot gives 0, so the item matches no equipment slot and is accepted
			// only at the lower inventory indices or through ITEM_FIT_FREE.
			int fitsSlot = map.getInt("fitsSlot", 0);
			Item item = null;

			if (category.equals("Weapon"))
				item = new ItemWeapon(map);
			else if (category.equals("Ammo"))
				item = new ItemAmmo(map);
			else if (category.equals("Shield"))
				item = new ItemShield(map);
			else if (category.equals("Alchemy"))
				item = new ItemAlchemy(map);
			else if (category.equals("Potion"))
				item = new ItemPotion(map);
			else if (category.equals("Armor"))
				item = new ItemArmor(map);
			else if (category.equals("Misc"))
				item = new ItemMisc(map);
			else if (category.equals("Orb"))
				item = new ItemOrb(map);
			else if (category.equals("Scroll"))
				item = new ItemScroll(map);
			else if (category.equals("Key"))
				item = new ItemKey(map);

			if (map.has("requiresSkill")) {
				JsonValue skill = map.get("requiresSkill");
				item.requiresSkill = skill.getString("type");
				item.requiresSkillValue = skill.getInt("value");
			}

			if (item != null){
				item.id = id;
				item.name = name;
				item.image = image;
				item.description = description;
				item.fitsSlot = fitsSlot;
				// If an id repeats, the later entry replaces the earlier one.
				availableItems.put(id, item);

				if (map.has("model")) {
					String modelTexture = null;
					if (map.has("modelTexture"))
						modelTexture = map.getString("modelTexture");
					float modelRotationOffset = 0;
					if (map.has("modelRotationOffset"))
						modelRotationOffset = map.getFloat("modelRotationOffset");
					// setModel fetches assets from the asset manager, so the model and any model
					// texture must already be loaded when parse runs.
					item.setModel(map.getString("model"), modelTexture, modelRotationOffset);
				}

				// Items are not stackable unless the JSON says so.
				if (map.has("stackable"))
					item.stackable = map.getBoolean("stackable");
			}
			else {
				System.out.println("Could not parse/create item");
				// An unrecognised category stops the whole parse, and entries added before it stay
				// in the map.
				throw new GdxRuntimeException("Could not parse/create item");
			}
		}
	}

	private void setModel(String modelName, String textureName, float modelRotationOffset) {
		model = DungeonGame.getAssetManager().get(modelName);
		if (textureName != null) {
			// the model may be shared with other items, so the texture goes on this item's model instances
			material = new Material(modelName,
					TextureAttribute.createDiffuse(DungeonGame.getAssetManager().get(textureName, Texture.class)));
		}
		BoundingBox bbox = new BoundingBox();
		model.calculateBoundingBox(bbox);
		// Centres the model on x and z and puts its lowest point at y = -0.5. For example, a box
		// with centre (1, y, 2) and min y 0.2 gives the offset (-1, -0.7, -2).
		modelOffset = new Vector3(-bbox.getCenter().x, -0.5f-bbox.getMin().y, -bbox.getCenter().z);
		this.modelRotationOffset = modelRotationOffset;
	}

	/**
	 * Subclass constructors pass the JSON here, and any stat key that is missing stays 0. The id,
	 * name, image, description and slot bits are filled in afterwards by parse.
	 */
	public Item(JsonValue map) {
		if (map.has("armor")) armor = map.getInt("armor");
		if (map.has("str")) STR = map.getInt("str");
		if (map.has("dex")) DEX = map.getInt("dex");
		if (map.has("con")) CON = map.getInt("con");
		if (map.has("wis")) WIS = map.getInt("wis");
		if (map.has("int")) INT = map.getInt("int");
		if (map.has("cha")) CHA = map.getInt("cha");
	}

	/**
	 * Builds an item with no stats, slot bits, id or model.
	 */
	public Item(String name, String image, String description) {
		this.name = name;
		this.image = image;
		this.description = description;
	}

	public static Item getItemById(String id) {
		// An unknown id is logged and gives null.
		if (availableItems.get(id) == null) System.out.println("Unknown item " + id);
		return availableItems.get(id);
	}

	public String getDescription() {
		return description;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getImage() {
		return image;
	}

	public Drawable getDrawable() {
		// Falls back to the skin's "missing" drawable when the atlas has no region with the item's
		// image name.
		return (DungeonGame.getGameScreen().skin.getAtlas().findRegion(getImage()) != null ? DungeonGame.getGameScreen().skin.getDrawable(getImage()) : DungeonGame.getGameScreen().skin.getDrawable("missing"));
	}

	// indices 14-19 are equipment slots; 99 asks for any free inventory slot
	public boolean fitsInvSlot(Hero hero, int refInvIndex) {
		// Any index up to the left-hand index is accepted for every item. An equipment index is
		// accepted only when the matching bit is set in fitsSlot.
		if (refInvIndex <= Hero.ITEM_LEFT_HAND_INDEX ||
				(refInvIndex == Hero.ITEM_HEAD_INDEX && (fitsSlot & FITS_HEAD) > 0) ||
				(refInvIndex == Hero.ITEM_CHEST_INDEX && (fitsSlot & FITS_CHEST) > 0) ||
				(refInvIndex == Hero.ITEM_LEG_INDEX && (fitsSlot & FITS_LEGS) > 0) ||
				(refInvIndex == Hero.ITEM_FEET_INDEX && (fitsSlot & FITS_FEET) > 0) ||
				(refInvIndex == Hero.ITEM_FINGER_INDEX && (fitsSlot & FITS_FINGER) > 0) ||
				(refInvIndex == Hero.ITEM_NECK_INDEX && (fitsSlot & FITS_NECK) > 0)) {
			// The skill requirement applies only at indices from the right-hand index upward.
			// Lower indices ignore it.
			if (refInvIndex >= Hero.ITEM_RIGHT_HAND_INDEX && requiresSkill != null) if (hero.getSkill(requiresSkill) < requiresSkillValue) return false;
			return true;
		}
		// Every other index is refused, except ITEM_FIT_FREE, which succeeds while the hero
		// reports a free slot for this item.
		return refInvIndex == Hero.ITEM_FIT_FREE && hero.getFreeInvItemSlot(this) >= 0;
	}

	public Model getModel() {
		return model;
	}

	public Material getMaterial() {
		return material;
	}

	public float getModelRotationOffset() {
		return modelRotationOffset;
	}

	public Vector3 getModelOffset() {
		return modelOffset;
	}

	public boolean isStackable() {
		return stackable;
	}

	public void wear(Hero hero) {
		hero.addArmor(armor);
        hero.addStat(Hero.StatType.STR, STR);
        hero.addStat(Hero.StatType.DEX, DEX);
        hero.addStat(Hero.StatType.CON, CON);
        hero.addStat(Hero.StatType.WIS, WIS);
        hero.addStat(Hero.StatType.INT, INT);
        hero.addStat(Hero.StatType.CHA, CHA);
	}

	/**
	 * Subtracts exactly what wear added, so a wear followed by an unwear leaves the hero's armor
	 * and stats as they were.
	 */
	public void unwear(Hero hero) {
		hero.addArmor(-armor);
        hero.addStat(Hero.StatType.STR, -STR);
        hero.addStat(Hero.StatType.DEX, -DEX);
        hero.addStat(Hero.StatType.CON, -CON);
        hero.addStat(Hero.StatType.WIS, -WIS);
        hero.addStat(Hero.StatType.INT, -INT);
        hero.addStat(Hero.StatType.CHA, -CHA);
	}

	public String getRequiresSkill() {
		return requiresSkill;
	}

	public int getRequiresSkillValue() {
		return requiresSkillValue;
	}

	public int getArmor() {
		return armor;
	}

}
