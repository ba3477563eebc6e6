/*
 * Item type for the "Armor" category, using only the shared item data.
 */
package com.cs.dungeon.items;

import com.badlogic.gdx.utils.JsonValue;

public class ItemArmor extends Item {

	public ItemArmor(JsonValue map) {
		super(map);
	}
}
