/*
 * Drinkable item: drinking from either hand swaps the potion for an empty flask and applies an
 * effect chosen by the potion's id.
 */
package com.cs.dungeon.items;

import com.badlogic.gdx.utils.JsonValue;
import com.cs.dungeon.DungeonGame;
import com.cs.dungeon.game.Condition;
import com.cs.dungeon.game.Hero;

public class ItemPotion extends Item {

	public ItemPotion(JsonValue map) {
		super(map);
	}

	/**
	 * Health potions heal by the item's strength. With strength 5, potion_health_01 heals floor(4
	 * + 2.5) = 6 and potion_health_02 heals 21. Any other id only plays the sound.
	 */
	public void applyDrinkEffect(Hero.InvItem item, Hero hero) {
		DungeonGame.playSound("drink");
		if (getId().equals("potion_health_01"))
			hero.heal((int)Math.floor(4+item.strength*0.5));
		else if (getId().equals("potion_health_02"))
			hero.heal((int)Math.floor(16f+item.strength));
		else if (getId().equals("potion_antidote_01"))
			if (hero.removeConditionType(Condition.ConditionType.POISON)) DungeonGame.getGameScreen().partyWindow.cure(hero);
	}

	public boolean drink(Hero.InvItem item, Hero hero) {
		// The effect still reads the original item's strength after the slot has been replaced by
		// the flask.
		if (item == hero.getLeftHandItem()) {
			hero.setInvItem(Hero.ITEM_LEFT_HAND_INDEX, new Hero.InvItem(Item.getItemById("flask_00")));
			applyDrinkEffect(item, hero);
			return true;
		}
		else if (item == hero.getRightHandItem()) {
			hero.setInvItem(Hero.ITEM_RIGHT_HAND_INDEX, new Hero.InvItem(Item.getItemById("flask_00")));
			applyDrinkEffect(item, hero);
			return true;
		}
		// An item in neither hand has no effect and plays no sound.
		return false;
	}
}
