/*
 * Shows a treasure chest's first 12 inventory slots in a titled window. Each slot is a stacked
 * button, icon and count label that trades items with the game screen's hand item on click. The
 * constructor builds the grid once and fills it from the chest, and refreshInvItem redraws one
 * slot after outside changes. Closing goes through the chest object rather than removing the
 * window directly.
 */
package com.cs.dungeon.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton.ImageButtonStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop.Payload;
import com.badlogic.gdx.scenes.scene2d.utils.Align;
import com.cs.dungeon.DungeonGame;
import com.cs.dungeon.game.Hero;
import com.cs.dungeon.game.Hero.InvItem;
import com.cs.dungeon.objects.TreasureChestObject;

public class ItemContainerWindow extends Window {

	/**
	 * Keeps the three stacked actors of one slot so they can be restyled later.
	 */
	private class InvItemSlot {
		public ImageButton b;
		public Image i;
		public Label l;
	}

	/**
	 * Button style name per slot index, used when a slot is empty; only the first 12 are read
	 * here.
	 */
	final String[] emptyInvSlot = { "empty", "empty", "empty", "empty", "empty", "empty", "empty", "empty", "empty", "empty", "empty", "empty", "hand_r",
			"hand_l", "head", "chest", "legs", "feet" };

	private Skin skin;
	
	/**
	 * The chest whose slots are shown and changed. Every slot handler and the close action go
	 * through it.
	 */
	private TreasureChestObject treasureChestObject;


	private InvItemSlot[] invItemSlots;

	private Table invTable;

	public ItemContainerWindow(Skin skin, TreasureChestObject treasureChestObject) {
		super("Treasure chest", skin);

		this.skin = skin;
		
		this.treasureChestObject = treasureChestObject;

		// The grid is fixed at 12 slots, and every index loop here assumes that count.
		invItemSlots = new InvItemSlot[12];
		for (int i = 0; i < invItemSlots.length; i++) {
			invItemSlots[i] = new InvItemSlot();
		}

		this.pad(20.0f);

		invTable = new Table(skin);

		this.add(invTable).padTop(20);

		// Slots 0–5 form the first row and 6–11 the second. The padded row opened after slot 11
		// stays empty.
		for (int i = 0; i < 12; i++) {
			addInvButton(i, DungeonGame.getGameScreen().dragDrop);
			if (i == 5)
				invTable.row();
			if (i == 11)
				invTable.row().padTop(10);

		}

		row();
		TextButton b = new TextButton("Close", skin);
		add(b).padTop(20).width(100).height(50).center().bottom();
		b.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				// Closing is left to the chest object.
				close();
			}
		});

		this.pack();

	}
	
	public void close() {
		treasureChestObject.closeItemContainerWindow();
	}


	private void addInvButton(final int invIndex, DragAndDrop dragDrop) {

		final int refInvIndex = invIndex;

		final Stack s = new Stack();
		final ImageButton b = new ImageButton(skin, emptyInvSlot[invIndex]);
		final Image i = new Image();
		final Label l = new Label("", skin);

		invItemSlots[invIndex].b = b;
		invItemSlots[invIndex].i = i;
		invItemSlots[invIndex].l = l;

		b.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				// An empty hand takes the slot's item. When the hand holds the same stackable item
				// object as the slot, the counts add up: 2 in hand on 5 in the slot gives 7 in the
				// slot, and the hand is cleared. Otherwise hand and slot swap. Unlike the hero
				// slots, no fit check is made here.
				if (DungeonGame.getGameScreen().getHandItem() == null) {
					DungeonGame.getGameScreen().setHandItem(treasureChestObject.removeInvItem(refInvIndex));
				} else if (DungeonGame.getGameScreen().getHandItem().item.isStackable() && treasureChestObject.getInvItem(refInvIndex) != null
						&& DungeonGame.getGameScreen().getHandItem().item == treasureChestObject.getInvItem(refInvIndex).item) {
					DungeonGame.getGameScreen().getHandItem().count += treasureChestObject.getInvItem(refInvIndex).count;
					treasureChestObject.setInvItem(refInvIndex, DungeonGame.getGameScreen().getHandItem());
					DungeonGame.getGameScreen().setHandItem(null);
				} else {
					DungeonGame.getGameScreen().setHandItem(treasureChestObject.setInvItem(refInvIndex, DungeonGame.getGameScreen().getHandItem()));
				}

				if (treasureChestObject.getInvItem(refInvIndex) == null) {
					b.setStyle(skin.get(emptyInvSlot[refInvIndex], ImageButtonStyle.class));
					i.setDrawable(null);
					l.setText("");
				} else {
					b.setStyle(skin.get("empty", ImageButtonStyle.class));
					InvItem item = treasureChestObject.getInvItem(refInvIndex);
					i.setDrawable(item.item.getDrawable());
					if (item.item.isStackable())
						l.setText(Integer.toString(treasureChestObject.getInvItem(refInvIndex).count));
					else
						l.setText("");
				}
			}
		});

		// Icon and label ignore touches so clicks reach the button underneath.
		i.setTouchable(Touchable.disabled);
		l.setAlignment(Align.center);
		l.setColor(0.0f, 0.0f, 0.0f, 1.0f);
		l.setTouchable(Touchable.disabled);

		s.add(b);
		s.add(i);
		s.add(l);

		// Fills the slot from the chest's current contents. The icon comes from the skin atlas,
		// with the "missing" drawable when no region has the item's image name. An empty slot
		// keeps the empty-slot style the button was created with.
		InvItem invItem = treasureChestObject.getInvItem(refInvIndex);
		if (invItem != null) {
			b.setStyle(skin.get("empty", ImageButtonStyle.class));
			if (skin.getAtlas().findRegion(invItem.item.getImage()) != null)
				i.setDrawable(skin.getDrawable(invItem.item.getImage()));
			else
				i.setDrawable(skin.getDrawable("missing"));
			if (invItem.item.isStackable())
				l.setText(Integer.toString(invItem.count));
			else
				l.setText("");
		} else {
			l.setText("");
		}

		invTable.add(s).width(50).height(50);

		addDragDrop(dragDrop, b, treasureChestObject, invIndex);

	}

	private void addDragDrop(DragAndDrop dragAndDrop, Actor actor, final TreasureChestObject treasureChestObject, final int invIndex) {
	}

	public static class InvItemPayLoad extends Payload {

		private Hero hero;
		private int invIndex;

		public InvItemPayLoad(Hero hero, int invIndex) {
			this.hero = hero;
			this.invIndex = invIndex;
		}

		public Hero getHero() {
			return hero;
		}

		public int getInvIndex() {
			return invIndex;
		}

	}

	/**
	 * Redraws one slot from the chest's current contents, using the item's own drawable for the
	 * icon.
	 */
	public void refreshInvItem(int invIndex) {
		
		if (treasureChestObject.getInvItem(invIndex) == null) {
			invItemSlots[invIndex].b.setStyle(skin.get(emptyInvSlot[invIndex], ImageButtonStyle.class));
			invItemSlots[invIndex].i.setDrawable(null);
			invItemSlots[invIndex].l.setText("");
		} else {
			invItemSlots[invIndex].b.setStyle(skin.get("empty", ImageButtonStyle.class));
			InvItem item = treasureChestObject.getInvItem(invIndex);
			invItemSlots[invIndex].i.setDrawable(item.item.getDrawable());
			if (item.item.isStackable())
				invItemSlots[invIndex].l.setText(Integer.toString(treasureChestObject.getInvItem(invIndex).count));
			else
				invItemSlots[invIndex].l.setText("");
		}
		
	}

}
