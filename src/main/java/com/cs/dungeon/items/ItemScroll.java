/*
 * Readable item holding text and a list of symbol drawables, both taken from its JSON entry.
 */
package com.cs.dungeon.items;

import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;
import com.cs.dungeon.DungeonGame;

public class ItemScroll extends Item {
	private Array<Drawable> symbols = new Array<Drawable>();
	private String text;

	public ItemScroll(JsonValue map) {
		super(map);
		// "symbol" may be one drawable name or an array of names. The skin must already be
		// available when this item is parsed.
		if (map.has("symbol")) {
			if (map.get("symbol").isString())
				symbols.add(DungeonGame.getGameScreen().skin.getDrawable(map.getString("symbol")));
			else for (JsonValue name: map.get("symbol"))
				symbols.add(DungeonGame.getGameScreen().skin.getDrawable(name.asString()));
		}
		// Read without a default, unlike symbol.
		text = map.getString("text");
	}

	public Array<Drawable> getSymbols() {
		return symbols;
	}

	public String getText() {
		return text;
	}
}
