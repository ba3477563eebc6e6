/*
 * Item type for the "Orb" category, using only the shared item data.
 */
package com.cs.dungeon.items;

import com.badlogic.gdx.utils.JsonValue;

public class ItemOrb extends Item {

	public ItemOrb(JsonValue map) {
		super(map);
	}

}
