/*
 * Item type for the "Ammo" category, which adds a damage value read from the JSON.
 */
package com.cs.dungeon.items;

import com.badlogic.gdx.utils.JsonValue;

public class ItemAmmo extends Item {
	private float damage;

	public ItemAmmo(JsonValue map) {
		super(map);
		damage = map.getFloat("damage");
	}

	public float getDamage() {
		return damage;
	}
}
