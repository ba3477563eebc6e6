/*
 * Builds and drives a hero panel: a portrait with three tab buttons on the left, and on the right
 * a name, a gender, and a stack holding inventory, stats and skills tables that share one cell.
 * The constructor builds all widgets once, including one stacked button, icon and count label per
 * inventory slot. displayHero then binds a hero and refills the labels, slots and tables. Clicking
 * a slot trades items with the game screen's hand item. Drag and drop moves, merges or swaps items
 * between slots, and refreshInvItem redraws a slot only when it belongs to the displayed hero.
 */
package com.cs.dungeon.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton.ImageButtonStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop.Payload;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop.Source;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop.Target;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.cs.dungeon.DungeonGame;
import com.cs.dungeon.game.Hero;
import com.cs.dungeon.game.Hero.InvItem;
import com.cs.dungeon.game.Hero.Skill;
import com.cs.dungeon.game.Hero.Stat;

public class HeroWindow extends Table {

	/**
	 * Keeps the three stacked actors of one slot so later code can restyle the button, change the
	 * icon or rewrite the count without searching the table.
	 */
	private class InvItemSlot {
		public ImageButton b;
		public Image i;
		public Label l;
	}

	/**
	 * Button style name per slot index, used whenever the slot is empty. Slots 12 and up get their
	 * own empty look, and every slot index needs an entry here.
	 */
	final String[] emptyInvSlot = { "empty", "empty", "empty", "empty", "empty", "empty", "empty", "empty", "empty", "empty", "empty", "empty",
			"hand_r", "hand_l", "head", "chest", "legs", "feet", "neck", "finger" };

	private Skin skin;

	private InvItemSlot[] invItemSlots;

	/**
	 * Set only by displayHero; the click and drag handlers read it, so they need displayHero to
	 * have run first.
	 */
	private Hero hero;
	private Image image;
	private Label name;
	private Label gender;

	private Button invButton;
	private Button statsButton;
	private Button skillsButton;
	
	private Table invTable;
	private Table statsTable;
	private Table skillsTable;

	/**
	 * Holds the three tab buttons; its check-count limits keep exactly one tab highlighted.
	 */
	private ButtonGroup tabGroup;
	
	public HeroWindow(Skin skin) {
		super(skin);

		this.skin = skin;

		// The background texture must already be loaded in the game's asset manager, or get
		// throws.
		this.setBackground(new TextureRegionDrawable(new TextureRegion(DungeonGame.getAssetManager().get("data/ui/bg_dark.png", Texture.class))));

		invItemSlots = new InvItemSlot[Hero.INV_ITEM_MAX];
		for (int i = 0; i < invItemSlots.length; i++) {
			invItemSlots[i] = new InvItemSlot();
		}

		this.pad(20.0f);

		Table left = new Table(skin);

		image = new Image();
		left.add(image).width(100).height(100).padBottom(10).padTop(10);
		image.setScaling(Scaling.fit);
		left.row();

		invButton = new TextButton("Inventory", skin, "tab");
		left.add(invButton).left().width(100).height(50);
		// All three tables sit in one Stack and overlap, so visibility alone decides which tab
		// shows. Each tab listener shows one table and hides the other two, and layout() re-lays
		// out the window after the change.
		invButton.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				invTable.setVisible(true);
				statsTable.setVisible(false);
				skillsTable.setVisible(false);
				layout();
			}
		});

		left.row();

		statsButton = new TextButton("Stats", skin, "tab");
		left.add(statsButton).left().width(100).height(50);
		statsButton.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				invTable.setVisible(false);
				statsTable.setVisible(true);
				skillsTable.setVisible(false);
				layout();
			}
		});

		left.row();

		skillsButton = new TextButton("Skills", skin, "tab");
		left.add(skillsButton).left().width(100).height(50);
		skillsButton.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				invTable.setVisible(false);
				statsTable.setVisible(false);
				skillsTable.setVisible(true);
				layout();
			}
		});

		this.add(left).top().padRight(10);

		tabGroup = new ButtonGroup();
		tabGroup.add(invButton);
		tabGroup.add(statsButton);
		tabGroup.add(skillsButton);
		tabGroup.setMinCheckCount(1);
		tabGroup.setMaxCheckCount(1);

		Table right = new Table(skin);

		name = new Label("", skin, "arial20");
		right.add(name).top().padTop(10.0f);
		right.row();

		gender = new Label("", skin, "arial20");
		right.add(gender).top();
		right.row();

		// A Stack sizes itself to its largest child, so the tab area keeps the same size when the
		// tab changes.
		Stack stack = new Stack();

		invTable = new Table(skin);
		stack.add(invTable);
		invTable.setVisible(false);
		
		statsTable = new Table(skin);
		stack.add(statsTable);
		statsTable.setVisible(false);
		statsTable.top();
		
		skillsTable = new Table(skin);
		stack.add(skillsTable);
		skillsTable.setVisible(false);
		skillsTable.top();

		right.add(stack).pad(10);
		right.row();

		TextButton b = new TextButton("Close", skin, "button1");
		right.add(b).width(100).height(50).right().bottom();
		this.add(right);

		// The two cells added above share one row; this closes it and gives the next row fill
		// defaults.
		row().fill();

		b.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				// Passing null to the game screen's displayHeroWindow is how this window asks to
				// be closed.
				DungeonGame.getGameScreen().displayHeroWindow(null);
			}
		});

		// Slot buttons are created once here and later only restyled. They register with the game
		// screen's shared DragAndDrop, so the screen must exist before this window. Rows break
		// after slot 5 and after slot 17. After slot 11 a new row starts with 10 px top padding,
		// which sets slots 12 to 17 apart: 0–5, 6–11, gap, 12–17, then 18 onward.
		invTable.clear();
		for (int i = 0; i < Hero.INV_ITEM_MAX; i++) {
			addInvButton(i, DungeonGame.getGameScreen().dragDrop);
			if (i == 5 || i == 17)
				invTable.row();
			if (i == 11)
				invTable.row().padTop(10);

		}

		this.pack();

	}

	/**
	 * Replaces the shown hero and rebuilds every view from it. Skills and stats rows are cleared
	 * and recreated on each call, so repeated calls do not pile up rows. Call this again after
	 * hero data changes outside the slot handlers.
	 */
	public void displayHero(Hero hero) {

		this.hero = hero;

		name.setText(hero.getName());

		// A gender outside the three checked values leaves the previous hero's text in place.
		if (hero.getGender() == Hero.Gender.UNKOWN)
			gender.setText("Unknown");
		else if (hero.getGender() == Hero.Gender.FEMALE)
			gender.setText("Female");
		else if (hero.getGender() == Hero.Gender.MALE)
			gender.setText("Male");

		image.setDrawable(new TextureRegionDrawable(hero.getImage()));

		for (int i = 0; i < Hero.INV_ITEM_MAX; i++)
			updateInvButton(i);

		skillsTable.clear();
		for (Skill skill : hero.getSkills()) {
			skillsTable.add(new Label(skill.getName(), skin, "arial20")).left().expandX().top();
			skillsTable.add(new Label(skill.getDisplayValue(), skin, "arial20")).left().expandX().top();
			skillsTable.row();
		}

		// The first three rows are fixed: health and power as current / max, then armor. After
		// them come one name/value row per stat.
		statsTable.clear();
		
		statsTable.add(new Label("Health", skin, "arial20")).left().expand();
		statsTable.add(new Label(hero.getHealth() + " / " + hero.getMaxHealth(), skin, "arial20")).left().expand();
		statsTable.row();
		
		statsTable.add(new Label("Power", skin, "arial20")).left().expand();
		statsTable.add(new Label(hero.getPower() + " / " + hero.getMaxPower(), skin, "arial20")).left().expand();
		statsTable.row();

		statsTable.add(new Label("Armor", skin, "arial20")).left().expand();
		statsTable.add(new Label(Integer.toString(hero.getArmor()), skin, "arial20")).left().expand();
		statsTable.row();

		// An empty row put between the fixed rows and the stat rows.
		statsTable.row();
		for (Stat stat : hero.getStats()) {
			statsTable.add(new Label(stat.getFullName(), skin, "arial20")).left().expand();
			statsTable.add(new Label(stat.getDisplayValue(), skin, "arial20")).left().expand();
			statsTable.row();
		}

		// Packs before the tab check so the window has its new size whether or not the tab is
		// reset.
		this.pack();

		// Display first tab if the window wasn't previously open
		if (!DungeonGame.getGameScreen().stage.getActors().contains(this, false)) {
			// Checks the button by its text, so it must match the label given to invButton.
			tabGroup.setChecked("Inventory");
			invTable.setVisible(true);
			skillsTable.setVisible(false);
			statsTable.setVisible(false);
		} 
		
	}

	/**
	 * refInvIndex is captured by the listener, so each button keeps acting on its own slot.
	 */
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
				// While the hero is frozen, clicks do nothing. An empty hand picks up the slot's
				// item; with an empty slot, removeInvItem's result goes to the hand. An item that
				// does not fit the slot is refused. When the hand holds the same stackable item
				// object as the slot, the slot's count is added to the hand stack. That stack then
				// goes into the slot and the hand is cleared: 3 in hand on 4 in the slot gives 7
				// in the slot. Otherwise the hand item and the slot item swap.
				if (hero.isFrozen() == false) {
					if (DungeonGame.getGameScreen().getHandItem() == null) {
						DungeonGame.getGameScreen().setHandItem(hero.removeInvItem(refInvIndex));
					} else {
						if (DungeonGame.getGameScreen().getHandItem().item.fitsInvSlot(hero, refInvIndex) == false) {
							return;
						}
						if (DungeonGame.getGameScreen().getHandItem().item.isStackable() && hero.getInvItem(refInvIndex) != null && DungeonGame.getGameScreen().getHandItem().item == hero.getInvItem(refInvIndex).item) {
							DungeonGame.getGameScreen().getHandItem().count += hero.getInvItem(refInvIndex).count;
							hero.setInvItem(refInvIndex, DungeonGame.getGameScreen().getHandItem());
							DungeonGame.getGameScreen().setHandItem(null);
						} else {
							DungeonGame.getGameScreen().setHandItem(hero.setInvItem(refInvIndex, DungeonGame.getGameScreen().getHandItem()));
						}
					}

					// Only this slot is redrawn, because only it changed.
					if (hero.getInvItem(refInvIndex) == null) {
						b.setStyle(skin.get(emptyInvSlot[refInvIndex], ImageButtonStyle.class));
						i.setDrawable(null);
						l.setText("");
					} else {
						b.setStyle(skin.get("empty", ImageButtonStyle.class));
						InvItem item = hero.getInvItem(refInvIndex);
						i.setDrawable(item.item.getDrawable());
						if (item.item.isStackable())
							l.setText(Integer.toString(hero.getInvItem(refInvIndex).count));
						else
							l.setText("");
					}
				}
			}
		});

		// Icon and count label ignore touches so clicks and drags reach the button beneath them.
		i.setTouchable(Touchable.disabled);
		l.setAlignment(Align.center);
		l.setColor(0.0f, 0.0f, 0.0f, 1.0f);
		l.setTouchable(Touchable.disabled);

		s.add(b);
		s.add(i);
		s.add(l);

		invTable.add(s).width(50).height(50);

		addDragDrop(dragDrop, b, invIndex);

	}

	private void updateInvButton(int invIndex) {

		ImageButton b = invItemSlots[invIndex].b;
		Image i = invItemSlots[invIndex].i;
		Label l = invItemSlots[invIndex].l;

		InvItem invItem = hero.getInvItem(invIndex);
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
			b.setStyle(skin.get(emptyInvSlot[invIndex], ImageButtonStyle.class));
			i.setDrawable(null);
			l.setText("");
		}

	}

	private void addDragDrop(final DragAndDrop dragAndDrop, Actor actor, final int invIndex) {

		dragAndDrop.addSource(new Source(actor) {

			// Returning null tells DragAndDrop not to start a drag. That happens for an empty
			// slot, and for a hand slot while that hand is recovering.
			public Payload dragStart(InputEvent event, float x, float y, int pointer) {

				Payload payload = null;

				InvItem item = hero.getInvItem(invIndex);
				if (item == null)
					return payload;

				if (invIndex == Hero.ITEM_LEFT_HAND_INDEX) {
					if (hero.isLeftHandRecovering()) {
						return payload;
					}
				}
				else if (invIndex == Hero.ITEM_RIGHT_HAND_INDEX) {
					if (hero.isRightHandRecovering()) {
						return payload;
					}
				}

				payload = new Payload();
				payload.setObject(new InvItemPayLoad(hero, invIndex));
				Image itemImage = new Image(item.item.getDrawable());

				payload.setDragActor(itemImage);

				// Offsets the drag image by half its width and height, so the item is drawn around
				// the pointer rather than from its corner.
				dragAndDrop.setDragActorPosition(-itemImage.getWidth() / 2, (itemImage.getHeight() / 2));

				return payload;
			}
		});

		dragAndDrop.addTarget(new Target(actor) {

			// A drop is refused onto the slot it came from. It is also refused when the item
			// already here would not fit the source slot, since a swap would send it there. A drop
			// is refused when the dragged item does not fit this slot, into a recovering hand, or
			// while the hero is frozen. The slot is tinted green or red to show which, and reset
			// returns it to white.
			public boolean drag(Source source, Payload payload, float x, float y, int pointer) {

				boolean valid;

				InvItemPayLoad invItemPayload = (InvItemPayLoad) payload.getObject();

				if (	(invItemPayload.getHero() == hero && invItemPayload.getInvIndex() == invIndex) ||
						(hero.getInvItem(invIndex) != null && hero.getInvItem(invIndex).item.fitsInvSlot(invItemPayload.getHero(), invItemPayload.getInvIndex()) == false) ||
						(invItemPayload.getHero().getInvItem(invItemPayload.getInvIndex()).item.fitsInvSlot(hero, invIndex) == false)) {
					valid = false;
				}
				else if (	(invIndex == Hero.ITEM_LEFT_HAND_INDEX && hero.isLeftHandRecovering()) ||
						(invIndex == Hero.ITEM_RIGHT_HAND_INDEX && hero.isRightHandRecovering())) {
					valid = false;
				}
				else if (hero.isFrozen()) {
					valid = false;
				}
				else {
					valid = true;
				}

				if (!valid) {
					getActor().setColor(Color.RED);
				}
				else {
					getActor().setColor(Color.GREEN);
				}

				return valid;
			}

			public void reset(Source source, Payload payload) {
				getActor().setColor(Color.WHITE);
			}

			public void drop(Source source, Payload payload, float x, float y, int pointer) {

				InvItemPayLoad invItemPayload = (InvItemPayLoad) payload.getObject();

				// Removes the item from its source first, so the source slot is empty for a swap
				// to fill. Stackable items with matching ids merge through the hero. Otherwise the
				// new item goes in and any displaced item is put back in the source slot.
				InvItem item = invItemPayload.getHero().removeInvItem(invItemPayload.getInvIndex());

				if (item.item.isStackable() && hero.getInvItem(invIndex) != null && hero.getInvItem(invIndex).item.getId() == item.item.getId()) {
					hero.mergeInvItem(invIndex, item);
				} else {
					InvItem swapItem = hero.setInvItem(invIndex, item);
					if (swapItem != null) {
						invItemPayload.getHero().setInvItem(invItemPayload.getInvIndex(), swapItem);
					}
				}

				// Both slots are refreshed; refreshInvItem skips any hero this window is not
				// showing.
				refreshInvItem(hero, invIndex);
				refreshInvItem(invItemPayload.getHero(), invItemPayload.getInvIndex());

			}
		});

	}

	/**
	 * Payload object that records where a dragged item comes from, a hero and a slot index, so
	 * targets can read the item there again when they check or apply a drop.
	 */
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
	 * Redraws one slot from current hero data. It returns at once for any hero other than the
	 * displayed one, so callers can pass any hero.
	 */
	public void refreshInvItem(Hero hero, int invIndex) {

		if (this.hero != hero) {
			return;
		}

		if (hero.getInvItem(invIndex) == null) {
			invItemSlots[invIndex].b.setStyle(skin.get(emptyInvSlot[invIndex], ImageButtonStyle.class));
			invItemSlots[invIndex].i.setDrawable(null);
			invItemSlots[invIndex].l.setText("");
		} else {
			invItemSlots[invIndex].b.setStyle(skin.get("empty", ImageButtonStyle.class));
			InvItem item = hero.getInvItem(invIndex);
			invItemSlots[invIndex].i.setDrawable(item.item.getDrawable());
			if (item.item.isStackable())
				invItemSlots[invIndex].l.setText(Integer.toString(hero.getInvItem(invIndex).count));
			else
				invItemSlots[invIndex].l.setText("");
		}

	}

	public Hero getHero() {
		return hero;
	}

}
