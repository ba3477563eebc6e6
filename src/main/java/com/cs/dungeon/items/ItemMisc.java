/*
 * Item type for the "Misc" category, using only the shared item data.
 */
package com.cs.dungeon.items;

import com.badlogic.gdx.utils.JsonValue;

public class ItemMisc extends Item {

	public ItemMisc(JsonValue map) {
		super(map);
	}

}
