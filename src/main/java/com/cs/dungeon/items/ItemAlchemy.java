/*
 * Item type for the "Alchemy" category, using only the shared item data.
 */
package com.cs.dungeon.items;

import com.badlogic.gdx.utils.JsonValue;

public class ItemAlchemy extends Item {

	public ItemAlchemy(JsonValue map) {
		super(map);
	}
}
