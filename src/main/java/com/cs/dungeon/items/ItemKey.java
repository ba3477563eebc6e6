/*
 * Item type for the "Key" category, using only the shared item data.
 */
package com.cs.dungeon.items;

import com.badlogic.gdx.utils.JsonValue;

public class ItemKey extends Item {

	public ItemKey(JsonValue map) {
		super(map);
	}

}
