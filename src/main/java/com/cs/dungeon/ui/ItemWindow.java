/*
 * Shows one inventory item in a black panel: a wrapping label holding text built from the item's
 * description, skill requirement, armor and weapon stats, above a Close button. displayItem
 * rebuilds that text and repacks the table, and Close passes null to the game screen's
 * displayItemWindow.
 */
package com.cs.dungeon.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.cs.dungeon.DungeonGame;
import com.cs.dungeon.game.Hero;
import com.cs.dungeon.items.ItemWeapon;

public class ItemWindow extends Table{
	private Label description;
	
	public ItemWindow(Skin skin) {
		super(skin);
		
		setBackground("black_bg");
		defaults().pad(10);
		
		description = new Label("", skin);
		description.setWrap(true);
		add(description).width(300);
		
		row();
		TextButton b = new TextButton("Close", skin, "button1");
		add(b).width(100).height(50).center().bottom();
		b.addListener(new ClickListener(){
			public void clicked(InputEvent e, float x, float y)
			{
				DungeonGame.getGameScreen().displayItemWindow(null);
			}
		});
	}
	
	/**
	 * Each extra section gets a blank line before it only when text already exists, so an item
	 * with an empty description and armor 3 yields just "Armor rating 3" followed by a newline.
	 */
	public void displayItem(Hero.InvItem handItem)
	{
		String desc = handItem.item.getDescription();
		if (handItem.item.getRequiresSkill() != null)
		{
			if (!desc.equals(""))
			{
				desc += "\n\n";
			}
			// The required skill value is shown through Hero.Skill.getDisplayValue, in lower case.
			desc += "Requirements: "+handItem.item.getRequiresSkill()+" skill "+Hero.Skill.getDisplayValue(handItem.item.getRequiresSkillValue()).toLowerCase();
		}
		if (handItem.item.getArmor() > 0)
		{
			if (!desc.equals(""))
			{
				desc += "\n\n";
			}
			desc += "Armor rating "+handItem.item.getArmor()+"\n";
		}
		
		if (handItem.item instanceof ItemWeapon)
		{
			ItemWeapon weapon = (ItemWeapon)handItem.item;
			if (!desc.equals(""))
			{
				desc += "\n\n";
			}
			desc += "Damage "+weapon.getDamage()+"\n";
			desc += "Delay "+weapon.getDelay()+"\n";
		}
		
		
		description.setText(desc);
		// Repacking lets the panel resize to the height of the new wrapped text.
		pack();
	}

}
