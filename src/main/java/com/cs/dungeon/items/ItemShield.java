/*
 * Item type for the "Shield" category, which adds an integer block value read from the JSON.
 */
package com.cs.dungeon.items;

import com.badlogic.gdx.utils.JsonValue;

public class ItemShield extends Item {
	private int block;

	public ItemShield(JsonValue map) {
		super(map);
		block = map.getInt("block");
	}

	public int getBlock() {
		return block;
	}

}
