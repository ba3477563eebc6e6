/*
 * Weapon item that holds its damage type, damage, delay, the skill it uses, and flags for reach,
 * throwing and ranged use, all read from its JSON entry.
 */
package com.cs.dungeon.items;

import com.badlogic.gdx.utils.JsonValue;
import com.cs.dungeon.game.Hero;

public class ItemWeapon extends Item {
	private Hero.DamageType damageType;
	private float damage;
	private float delay;
	private boolean throwable;
	private boolean ranged;
	private boolean hasReach;
	private String skill;

	/**
	 * Matches the name case-insensitively: "Fire" gives FIRE, and any name outside the six listed
	 * gives null.
	 */
	public static Hero.DamageType getDamageType(String damageType) {
		return damageType.toLowerCase().equals("blunt") ? Hero.DamageType.BLUNT : (
				damageType.toLowerCase().equals("dark") ? Hero.DamageType.DARK : ( 
						damageType.toLowerCase().equals("fire") ? Hero.DamageType.FIRE : ( 
								damageType.toLowerCase().equals("lightning") ? Hero.DamageType.LIGHTNING : ( 
										damageType.toLowerCase().equals("pierce") ? Hero.DamageType.PIERCE : ( 
												damageType.toLowerCase().equals("slash") ? Hero.DamageType.SLASH : null)))));
	}
	
	public ItemWeapon(JsonValue map) {
		super(map);
		String damageType = map.getString("damageType");
		this.damageType = getDamageType(damageType);

		// damageType, skill, delay and damage are read without defaults.
		skill = map.getString("skill");

		delay = map.getFloat("delay");
		damage = map.getFloat("damage");
		// hasReach, throwable and ranged are false unless the JSON sets them.
		if (map.has("hasReach"))
			hasReach = map.getBoolean("hasReach");
		if (map.has("throwable"))
			throwable = map.getBoolean("throwable");
		if (map.has("ranged"))
			ranged = map.getBoolean("ranged");
	}

	public Hero.DamageType getDamageType() {
		return damageType;
	}

	public float getDamage() {
		return damage;
	}

	public float getDelay() {
		return delay;
	}

	public boolean hasReach() {
		return hasReach;
	}

	public boolean isThrowable() {
		return throwable;
	}

	public boolean isRanged() {
		return ranged;
	}

	public String getSkill() {
		return skill;
	}

}
