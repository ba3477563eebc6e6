/*
 * Builds the party sidebar as a scene2d table: a row of party-wide condition icons, then one row
 * per hero with portrait, health/stamina/power bars and two hand slots, and a toggle button that
 * shows or hides a panel for rearranging party positions. refresh() rebuilds all hero widgets from
 * the game screen's party and hands the new widgets to each Hero through its setters, so other
 * code updates bars, hands and conditions through the Hero. Inventory drag and drop is registered
 * on the game screen's shared DragAndDrop and must be unregistered on each refresh. Position
 * swapping uses a private DragAndDrop of its own. The remaining public methods log combat and item
 * events and float text over a hero's portrait, which needs refresh() to have run for that hero
 * first.
 */
package com.cs.dungeon.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop.Payload;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop.Source;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop.Target;
import com.badlogic.gdx.scenes.scene2d.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Timer;
import com.cs.dungeon.DungeonGame;
import com.cs.dungeon.game.Condition;
import com.cs.dungeon.game.Hero;
import com.cs.dungeon.game.Hero.DamageType;
import com.cs.dungeon.game.Hero.InvItem;
import com.cs.dungeon.items.Item;
import com.cs.dungeon.items.ItemPotion;
import com.cs.dungeon.ui.AnimText.Type;
import com.cs.dungeon.ui.HeroWindow.InvItemPayLoad;

import java.util.EnumMap;

public class PartyWindow extends Table {
	/**
	 * True while positionsTable is a child of topGroup; the toggle button and setExpanded both
	 * change it together with the button text and the group membership.
	 */
	private boolean expanded = false;
	/**
	 * Kept apart from the game screen's dragDrop so that dragging position buttons never meets
	 * inventory targets, and the reverse.
	 */
	private DragAndDrop partyPositionsDragAndDrop = new DragAndDrop();
	/**
	 * Row order for heroTable: heroes in party-position order first, then every dead hero
	 * appended.
	 */
	private Array<Hero> herolist = new Array<Hero>();
	/**
	 * Sources and targets this window added to the shared game-screen DragAndDrop, kept so the
	 * next refresh can remove them; without that the shared object would keep answering drags on
	 * widgets that are no longer shown.
	 */
	private Array<DragAndDrop.Source> sources = new Array<DragAndDrop.Source>();
	private Array<DragAndDrop.Target> targets = new Array<DragAndDrop.Target>();

	private Skin skin;
	/**
	 * Damage-type wording used by damage(); a type with no entry comes out as the text "null" in
	 * the log and floating text.
	 */
	public EnumMap<DamageType, String> damageTypeStrings;
	
	private Table partyConditions;
	private HorizontalGroup topGroup;
	private Table heroTable;
	private Table positionsTable;
	private TextButton partyButton;
	
	public PartyWindow(Skin skin) {
		super(skin);
		this.skin = skin;
		this.setBackground("dim_bg");
		
		damageTypeStrings = new EnumMap<DamageType, String>(DamageType.class);
		damageTypeStrings.put(DamageType.PIERCE, "piercing");
		damageTypeStrings.put(DamageType.SLASH, "slashing");
		damageTypeStrings.put(DamageType.BLUNT, "bludgeoning");
		damageTypeStrings.put(DamageType.DARK, "darkness");
		damageTypeStrings.put(DamageType.FIRE, "burning");
		damageTypeStrings.put(DamageType.LIGHTNING, "lightning");
		damageTypeStrings.put(DamageType.POISON, "poison");
	
		// Party-wide condition icons sit in a 25-high row above everything else and are filled by
		// refreshPartyConditions().
		partyConditions = new Table();
		this.add(partyConditions).left().height(25f);
		this.row();
		
		// Lays heroTable and, when expanded, positionsTable side by side.
		topGroup = new HorizontalGroup();
		
		//party portraits and health and power bars etc
		heroTable = new Table(skin);
		topGroup.addActor(heroTable);
		
		//party positions
		positionsTable = new Table(skin); 
		positionsTable.setTouchable(Touchable.enabled);
		
		//input listener to not allow clicks outside positionsTable to cancel dragdrop
		positionsTable.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y,
					int pointer, int button) {
				// Returning true claims the touch, so the stage keeps sending the rest of that
				// gesture to this table.
				super.touchDown(event, x, y, pointer, button);
				return true;
			}
		});
		
		this.add(topGroup);
		this.row();
		
		// expanded is false here, so the button starts as ">>" and positionsTable starts outside
		// topGroup.
		partyButton = new TextButton((expanded ? "<<" : ">>"), skin, "button1");
		this.add(partyButton).fillX();
		partyButton.addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Same steps as setExpanded; pack() resizes the window to the added or removed
				// panel.
				expanded = !expanded;
				
				if (expanded) {
					partyButton.setText("<<");
					topGroup.addActor(positionsTable);
					PartyWindow.this.pack();
				} else {
					partyButton.setText(">>");
					topGroup.removeActor(positionsTable);
					PartyWindow.this.pack();
				}
			}
		});
		// Starting a position drag then leaves other actors' touch focus in place.
		partyPositionsDragAndDrop.setCancelTouchFocus(false);
	}
	
	/**
	 * Rebuilds both panels from current party state. Call it after heroes join, die or change
	 * position; the position drop handler calls it itself. Every call makes new widgets and passes
	 * them to the Hero setters, replacing the ones from the last call.
	 */
	public void refresh() {
		heroTable.clear();
		herolist.clear();
		for (Hero hero : DungeonGame.getGameScreen().party.getPartyPositions()) {
			herolist.add(hero);
		}
		for (Hero hero : DungeonGame.getGameScreen().party.getHeroes()) {
			if (hero.isDead()) {
				herolist.add(hero);
			}
		}
		// Old registrations are dropped before new ones are added, because the shared DragAndDrop
		// outlives this window's widgets.
		for (Source source : sources) {
			DungeonGame.getGameScreen().dragDrop.removeSource(source);
		}
		sources.clear();
		for (Target target : targets) {
			DungeonGame.getGameScreen().dragDrop.removeTarget(target);
		}
		targets.clear();

		for (final Hero hero : herolist){
			final Hero heroRef = hero; //to refer inside listener
			
			Stack heroPortrait = new Stack();			
			final ImageButton portraitButton = new ImageButton(hero.getImageStyle());
			heroPortrait.add(portraitButton);
			hero.setImageButton(portraitButton);

			// Overlay the size of the portrait, top-left aligned so condition icons run across the
			// top of the picture; the hero keeps it so refreshHeroConditions can be given it
			// later.
			Table conditions = new Table();
			hero.setConditionsTable(conditions);
			conditions.setSize(100f, 100f);
			conditions.top().left();
			for (Condition condition : hero.getConditions()) {
				conditions.add(new Image(condition.getImage())).width(25f).height(25f);
			}
			
			heroPortrait.add(conditions);
			// addAnimText reads this Stack's position and size to place floating text.
			hero.setPartyPortrait(heroPortrait);
			
			heroTable.add(heroPortrait).width(100f).height(100f);
			portraitButton.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					// With an item in hand, the first choice is merging into a matching stack, the
					// second is a free slot; if both fail the click falls through and opens the
					// hero window with the item still in hand.
					if (DungeonGame.getGameScreen().getHandItem() != null) {
						if (heroRef.tryMergeInvItemStack(DungeonGame.getGameScreen().getHandItem()) ) {
							//successfully merged with an item stack
							DungeonGame.getGameScreen().setHandItem(null);
							return;
						} else {
							//no item stack to merge to, find empty slot
							int slot = heroRef.getFreeInvItemSlot(DungeonGame.getGameScreen().getHandItem().item);
							if (slot >= 0) {
								heroRef.setInvItem(slot, DungeonGame.getGameScreen().getHandItem());
								// Runs before the hand is cleared because it reads the item name
								// from the hand item.
								DungeonGame.getGameScreen().partyWindow.autoPickup(heroRef, DungeonGame.getGameScreen().getHandItem().item.getName());
								DungeonGame.getGameScreen().setHandItem(null);
								return;
							}
						}
					}
					
					//if we made it this far, we have not dropped anything on the portrait but just clicked on it
					DungeonGame.getGameScreen().displayHeroWindow(heroRef);
				}
			});
			// Index 99 registers only a target, so the portrait accepts drops into the backpack
			// but cannot itself be dragged.
			addDragDrop(DungeonGame.getGameScreen().dragDrop, portraitButton, heroRef, Hero.ITEM_FIT_FREE);
			
			//health, stamina, power
			Slider healthSlider = new Slider(0, 100, 1, true, skin , "health");
			heroTable.add(healthSlider).height(100f);
			healthSlider.setTouchable(Touchable.disabled);
			hero.setHealthSlider(healthSlider);
			
			Slider staminaSlider = new Slider(0, 100, 1, true, skin , "stamina");
			heroTable.add(staminaSlider).height(100f);
			staminaSlider.setTouchable(Touchable.disabled);			
			hero.setStaminaSlider(staminaSlider);
			
			Slider powerSlider = new Slider(0, 100, 1, true, skin , "power");
			heroTable.add(powerSlider).height(100f);
			powerSlider.setTouchable(Touchable.disabled);	
			hero.setPowerSlider(powerSlider);
			
			
			Table handTable = new Table(skin);
			heroTable.add(handTable);
			Stack rightHand = new Stack();
			final ImageButton rightHandButton = new ImageButton(skin, "hand_r");
			rightHand.add(rightHandButton);
			// With an item held, the empty style replaces the hand silhouette so only the item
			// image shows.
			if (hero.getRightHandItem() != null)
				rightHandButton.setStyle(skin.get("empty", ImageButton.ImageButtonStyle.class));
			Image rightHandImage = new Image();
			rightHand.add(rightHandImage);
			Label rightHandLabel = new Label("", skin);
			rightHand.add(rightHandLabel);
			// Image and label above the button are untouchable so clicks pass through the Stack to
			// the button.
			rightHandImage.setTouchable(Touchable.disabled);
			if (hero.getRightHandItem() != null) {
				// An item whose image name has no atlas region shows the "missing" drawable
				// instead.
				if (skin.getAtlas().findRegion(hero.getRightHandItem().item.getImage()) != null)
					rightHandImage.setDrawable(skin.getDrawable(hero.getRightHandItem().item.getImage()));
				else
					rightHandImage.setDrawable(skin.getDrawable("missing"));
				// A count is shown only for stackable items.
				if (hero.getRightHandItem().item.isStackable())
					rightHandLabel.setText(Integer.toString(hero.getRightHandItem().count));
				else
					rightHandLabel.setText("");
			} else {
				rightHandLabel.setText("");
			}
			rightHandLabel.setAlignment(Align.center);
			rightHandLabel.setColor(0, 0, 0, 1);
			rightHandLabel.setTouchable(Touchable.disabled);
			handTable.add(rightHand).width(50f).height(50f);
			hero.setRightHandButton(rightHandButton, rightHandImage, rightHandLabel);
			rightHandButton.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					final ImageButton button = (ImageButton)event.getListenerActor();
					if (button.isDisabled()) return;
					
					// Delay is the hand's recovery time in seconds. Infinity disables the button
					// until a refresh makes a new one, a positive value re-enables it after that
					// many seconds, e.g. 2.5 disables it and the Timer re-enables it 2.5 seconds
					// later, and zero or less leaves it usable. A pending Timer task only touches
					// this button instance.
					float delay = heroRef.useRightHand();
					if (delay == Float.POSITIVE_INFINITY) {
						button.setDisabled(true);
					} else if (delay > 0) {
						button.setDisabled(true);
						Timer.schedule(new Timer.Task() {
								@Override
								public void run() {
									button.setDisabled(false);
								}
							}, 
						delay);
					}
				}
			});		
			// Slot 12 is the right hand, matching the isRightHandRecovering checks in addDragDrop.
			addDragDrop(DungeonGame.getGameScreen().dragDrop, rightHandButton, heroRef, Hero.ITEM_RIGHT_HAND_INDEX);
			
			
			// Left hand goes on a second row of handTable, under the right hand.
			handTable.row();
			Stack leftHand = new Stack();
			final ImageButton leftHandButton = new ImageButton(skin, "hand_l");
			leftHand.add(leftHandButton);
			if (hero.getLeftHandItem() != null)
				leftHandButton.setStyle(skin.get("empty", ImageButton.ImageButtonStyle.class));
			Image leftHandImage = new Image();
			leftHand.add(leftHandImage);
			Label leftHandLabel = new Label("", skin);
			leftHand.add(leftHandLabel);
			leftHandImage.setTouchable(Touchable.disabled);
			if (hero.getLeftHandItem() != null) {
				if (skin.getAtlas().findRegion(hero.getLeftHandItem().item.getImage()) != null)
					leftHandImage.setDrawable(skin.getDrawable(hero.getLeftHandItem().item.getImage()));
				else
					leftHandImage.setDrawable(skin.getDrawable("missing"));
				if (hero.getLeftHandItem().item.isStackable())
					leftHandLabel.setText(Integer.toString(hero.getLeftHandItem().count));
				else
					leftHandLabel.setText("");
			} else {
				leftHandLabel.setText("");
			}
			leftHandLabel.setAlignment(Align.center);
			leftHandLabel.setColor(0, 0, 0, 1);
			leftHandLabel.setTouchable(Touchable.disabled);
			handTable.add(leftHand).width(50f).height(50f);
			hero.setLeftHandButton(leftHandButton, leftHandImage, leftHandLabel);
			leftHandButton.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					final ImageButton button = (ImageButton)event.getListenerActor();
					if (button.isDisabled()) return;
					
					float delay = heroRef.useLeftHand();
					if (delay == Float.POSITIVE_INFINITY) {
						button.setDisabled(true);
					} else if (delay > 0) {
						button.setDisabled(true);
						Timer.schedule(new Timer.Task() {
								@Override
								public void run() {
									button.setDisabled(false);
								}
							}, 
						delay);
					}
				}
			});	
			// Slot 13 is the left hand.
			addDragDrop(DungeonGame.getGameScreen().dragDrop, leftHandButton, heroRef, Hero.ITEM_LEFT_HAND_INDEX);
			
			heroTable.row();
		}
		
		// clear() on the private DragAndDrop drops every source and target from the last refresh.
		positionsTable.clear();
		partyPositionsDragAndDrop.clear();
				
		// Heading spans both columns of the 2x2 position grid.
		positionsTable.add(new Label("Party positions", skin, "arial20")).colspan(2).padBottom(20f);
		positionsTable.row();
		// Labels appear only for filled positions; with three heroes the grid shows Front left,
		// Front right, then Back left alone.
		if (DungeonGame.getGameScreen().party.getPartyPositions().size() > 0) {
			positionsTable.add(new Label("Front left", skin, "arial20"));
		}
		if (DungeonGame.getGameScreen().party.getPartyPositions().size() > 1) {
			positionsTable.add(new Label("Front right", skin, "arial20"));
		}
		positionsTable.row();
		
		// Counts placed buttons. After the 2nd a row break, the back labels and another break
		// follow; after the 4th only a break. With four heroes: label row, buttons 1-2, label row,
		// buttons 3-4.
		int c = 0;
		for (Hero hero : DungeonGame.getGameScreen().party.getPartyPositions()){
			final Hero heroRef = hero; //to refer inside listener
			final ImageButton heroPositionButton = new ImageButton(hero.getImageStyle());
			positionsTable.add(heroPositionButton).width(100f).height(100f).padLeft(20f).padRight(20f).padBottom(20f);
			
			//DRAG AND DROP
			partyPositionsDragAndDrop.addSource(new Source(heroPositionButton) {
				@Override
				public Payload dragStart(InputEvent event, float x, float y, int pointer) {
					// The payload carries the Hero itself, which the target's drag and drop read
					// back.
					Payload payload = new Payload();
					
					payload.setObject(heroRef);
					Image payloadDragActor = new Image(heroRef.getImage());
					payloadDragActor.setSize(128, 128);
					payload.setDragActor(payloadDragActor);
					
					// The offset is built from the grab point, so the 128x128 image stays at the
					// spot under the pointer where the button was grabbed instead of jumping to
					// centre on it.
					partyPositionsDragAndDrop.setDragActorPosition(-x, -y+payloadDragActor.getHeight());
					return payload;
				}
			});
			partyPositionsDragAndDrop.addTarget(new Target(heroPositionButton) {
				@Override
				public void drop(Source source, Payload payload, float x, float y, int pointer) {
					// refresh() rebuilds both panels in the new order and replaces this target
					// too.
					DungeonGame.getGameScreen().party.swapPositions(heroRef, (Hero)payload.getObject());
					refresh();
				}
				
				@Override
				public boolean drag(Source source, Payload payload, float x, float y, int pointer) {
					boolean result;
					// A hero dropped on its own button is rejected in red; any other hero is
					// accepted in green.
					if (heroRef == payload.getObject()) {
						getActor().setColor(Color.RED);
						result = false;
					} else {
						getActor().setColor(Color.GREEN);
						result = true;
					}
					return result;
				}

				@Override
				public void reset(Source source, Payload payload) {
					getActor().setColor(Color.WHITE);
				}
			});
			c++;
			//new row after every second hero
			if ((c % 2) == 0) {				
				positionsTable.row();
				if (c == 2) {
					if (DungeonGame.getGameScreen().party.getPartyPositions().size() > 2) {
						positionsTable.add(new Label("Back left", skin, "arial20"));
					}
					if (DungeonGame.getGameScreen().party.getPartyPositions().size() > 3) {
						positionsTable.add(new Label("Back right", skin, "arial20"));
					}
					positionsTable.row();
				}
			}
		}
		this.pack();
	}

	/**
	 * Registers the actor as a drag source (unless invIndex is 99) and as a drop target for the
	 * hero's inventory slot invIndex on the given DragAndDrop. The payload holds the hero and
	 * slot, not the item, so drop reads the item at drop time.
	 */
	private void addDragDrop(DragAndDrop dragAndDrop, Actor actor, Hero hero, int invIndex) {
		//INV DRAG AND DROP
		//an inv item can be dragged if there is an item and hero is not frozen and item is not a weapon that is reloading
		Source source = null;
		if (invIndex != Hero.ITEM_FIT_FREE) { //only if not inventory backpack.
			source = new Source(actor) {
				@Override
				public Payload dragStart(InputEvent event, float x, float y, int pointer) {
					// Returning null here cancels the drag, so empty slots, frozen heroes and
					// recovering hands cannot start one.
					Payload payload = null;
					
					InvItem item = hero.getInvItem(invIndex);
					if (item != null && !hero.isFrozen() &&
						!(invIndex == Hero.ITEM_RIGHT_HAND_INDEX && hero.isRightHandRecovering()) && !(invIndex == Hero.ITEM_LEFT_HAND_INDEX && hero.isLeftHandRecovering()))  {
						payload = new Payload();

						payload.setObject(new InvItemPayLoad(hero, invIndex));
						payload.setDragActor(new Image(item.item.getDrawable()));
					}
					return payload;
				}
			};
			dragAndDrop.addSource(source);
		}
	
		//an item can be dropped if:  not dropping on an item of same hero of same index,
		//nothing else is in the slot OR
		//the item in the slot is of the correct type for the slots
		Target target = new Target(actor) {
			@Override
			public boolean drag(Source source, Payload payload, float x, float y, int pointer) {
				boolean result;
				// Every payload on this DragAndDrop is taken to be an InvItemPayLoad like the ones
				// built above.
				InvItemPayLoad invItemPayload = (InvItemPayLoad)payload.getObject();
				// Rejects a drop back onto its own slot, a swap whose current occupant would not
				// fit the source slot, a dragged item that does not fit here, a recovering target
				// hand and a frozen target hero. Example: a sword dragged onto a hand holding a
				// shield needs the shield to fit the sword's old slot and the sword to fit this
				// hand.
				if (	(invItemPayload.getHero() == hero && invItemPayload.getInvIndex() == invIndex) ||
						(hero.getInvItem(invIndex) != null && !hero.getInvItem(invIndex).item.fitsInvSlot(invItemPayload.getHero(), invItemPayload.getInvIndex())) || 
						!invItemPayload.getHero().getInvItem(invItemPayload.getInvIndex()).item.fitsInvSlot(hero, invIndex) ||
						(invIndex == Hero.ITEM_RIGHT_HAND_INDEX  && hero.isRightHandRecovering()) || (invIndex == Hero.ITEM_LEFT_HAND_INDEX  && hero.isLeftHandRecovering()) ||
						hero.isFrozen()
					)  {
					getActor().setColor(Color.RED);
					result = false;						
				} else {
					getActor().setColor(Color.GREEN);
					result = true;						
				}
				return result;
			}
			
			@Override
			public void reset(Source source, Payload payload) {
				// Restores the tint once the drag leaves this target or ends.
				getActor().setColor(Color.WHITE);
			}

			@Override
			public void drop(Source source, Payload payload, float x, float y, int pointer) {
				InvItemPayLoad invItemPayload = (InvItemPayLoad)payload.getObject();
				InvItem item = invItemPayload.getHero().getInvItem(invItemPayload.getInvIndex());
			
				//special case for using drinkable potions.
				if (item.item instanceof ItemPotion) {
					ItemPotion potion = (ItemPotion)item.item;
					// || stops early, so the right hand is tried only when the left one could not
					// be set recovering; the potion is drunk by this target hero whatever slot it
					// was dropped on.
					if (hero.setLeftHandRecover(5f) || hero.setRightHandRecover(5f)) {
						potion.applyDrinkEffect(item, hero);
						// The potion's source slot is refilled with "flask_00" rather than
						// emptied.
						invItemPayload.getHero().setInvItem(invItemPayload.getInvIndex(), new InvItem(Item.getItemById("flask_00"))); //leave an empty bottle in the source slot
					}
				} else {
					//auto find inv slot if backpack as destination
					int useInvIndex = invIndex;
					// Backpack drops pick the first free slot for the item; with none, return
					// comes before removal so the item stays where it was.
					if (useInvIndex == Hero.ITEM_FIT_FREE) {
						useInvIndex = hero.getFreeInvItemSlot(item.item);
						if (useInvIndex < 0) return; //don't remove the item (i.e. failed drag and drop)
					}
					
					// The source slot is emptied first so a displaced item can be put back into
					// it, making a swap. Example: a sword from hero A's right hand dropped on hero
					// B's slot holding a dagger leaves B with the sword and A's right hand with
					// the dagger.
					invItemPayload.getHero().removeInvItem(invItemPayload.getInvIndex());
					if (item.item.isStackable() && 
							hero.getInvItem(useInvIndex) != null &&
							item.item.getId() == hero.getInvItem(useInvIndex).item.getId()) {
						hero.mergeInvItem(useInvIndex, item);
					} else {
						InvItem swapItem = hero.setInvItem(useInvIndex, item);
						if (swapItem != null) {
							invItemPayload.getHero().setInvItem(invItemPayload.getInvIndex(), swapItem);
						}
					}
					// Moves within one hero's inventory are not announced.
					if (hero != invItemPayload.getHero()) {
						DungeonGame.getGameScreen().partyWindow.itemTransferred(hero, item.item.getName());
					}
				}
			}
		};		
		dragAndDrop.addTarget(target);
		
		//when drag and window goes away, we must manually remove these!
		if (source != null)
			sources.add(source);
		if (target != null)
			targets.add(target);
	}
	
	public void addAnimText(Hero hero, Type type, String text) {
		// Portrait centre moved 20 left and 20 up, plus the window's own position. Example: window
		// at (10,400), portrait at (0,120) with size 100 gives x = 10+0+50-20 = 40 and y =
		// 400+120+50+20 = 590.
		int x = (int)(this.getX() + hero.getPartyPortrait().getX() + hero.getPartyPortrait().getWidth() / 2f - 20);
		int y = (int)(this.getY() + hero.getPartyPortrait().getY() + hero.getPartyPortrait().getHeight() / 2f + 20);
			
		// y is mirrored against the stage height before conversion, because the game screen's
		// addAnimText takes screen coordinates.
		Vector2 pos = DungeonGame.getGameScreen().stage.stageToScreenCoordinates(
			new Vector2(x, DungeonGame.getGameScreen().stage.getHeight() - y)
		);
		
		DungeonGame.getGameScreen().addAnimText(pos.x, pos.y, type, text);	
	}
	
	/**
	 * Writes a log entry and floats the same amount with its wording over the portrait; the other
	 * event methods below follow the same log-plus-float pattern.
	 */
	public void damage(Hero hero, DamageType damageType, int damage) {
		DungeonGame.getGameScreen().log(hero, Type.DAMAGE, hero.getName() + " was hit for " + damage + " " + damageTypeStrings.get(damageType) + " damage."); 
		addAnimText(hero, Type.DAMAGE, damage + " " + damageTypeStrings.get(damageType));		
	}
	
	public void frozen(Hero hero) {
		DungeonGame.getGameScreen().log(hero, Type.FROZEN, hero.getName() + " has been frozen.");
		addAnimText(hero, Type.FROZEN, "Frozen");
	}
	
	public void evade(Hero hero) {
		DungeonGame.getGameScreen().log(hero, Type.EVADE, hero.getName() + " evaded the attack.");
		addAnimText(hero, Type.EVADE, "Evade");
	}
	public void block(Hero hero) {
		DungeonGame.getGameScreen().log(hero, Type.BLOCK, hero.getName() + " blocked the attack.");
		addAnimText(hero, Type.BLOCK, "Block");
	}

	public void spellFailed(Hero hero, String text) {
		DungeonGame.getGameScreen().log(hero, Type.SPELL_FAIL, hero.getName() + "'s spell fizzles.");
		// The log always says the spell fizzles; only the floating text uses the caller's text,
		// falling back to "Spell fizzles" when it is empty.
		String message = "".equals(text) ? "Spell fizzles" : text; 
		addAnimText(hero, Type.SPELL_FAIL, message);
	}

	public void spellCast(Hero hero, String name) {
		DungeonGame.getGameScreen().log(hero, Type.SPELL_CAST, hero.getName() + " casts " + name + ".");
		addAnimText(hero, Type.SPELL_CAST, "Casts " + name);
	}

	public void cure(Hero hero) {
		DungeonGame.getGameScreen().log(hero, Type.HEAL, hero.getName() + " is cured.");
		addAnimText(hero, Type.HEAL, "cured");
	}

	public void heal(Hero hero, int heal) {
		DungeonGame.getGameScreen().log(hero, Type.HEAL, hero.getName() + " regains " + heal + " health.");
		addAnimText(hero, Type.HEAL, heal + " health");
		
	}
	

	/**
	 * Errors only float text and are not logged.
	 */
	public void error(Hero hero, String text) {
		addAnimText(hero, Type.ERROR, text);		
	}
	
	public void autoPickup(Hero hero, String itemName) {
		DungeonGame.getGameScreen().log(hero, Type.PICKUP, hero.getName() + " picked up " + itemName + ".");
		addAnimText(hero, Type.PICKUP, "Picked up " + itemName);
	}
	
	public void itemTransferred(Hero hero, String itemName) {
		DungeonGame.getGameScreen().log(hero, Type.PICKUP, "Transferred " + itemName + " to " + hero.getName() + ".");
		addAnimText(hero, Type.PICKUP, "Transferred " + itemName);
	}
	
	public void rest(Hero hero) {
		DungeonGame.getGameScreen().log(hero, Type.GENERAL, hero.getName() + " rested.");
		addAnimText(hero, Type.GENERAL, "Rested");
	}
	
	public void skillUp(Hero hero, String name) {
		DungeonGame.getGameScreen().log(hero, Type.SKILL, hero.getName() + "'s " + name + " skill increased.");
		addAnimText(hero, Type.SKILL, "Skill increased\n" + name);
	}

	/**
	 * Rebuilds the top icon row from the party's current conditions; call it after those change.
	 */
	public void refreshPartyConditions() {
		partyConditions.clear();
		for (Condition condition : DungeonGame.getGameScreen().party.getConditions()) {
			partyConditions.add(new Image(condition.getImage())).width(25f).height(25f);
		}
	}
	
	/**
	 * Takes the table explicitly, such as the one refresh() stored on the hero with
	 * setConditionsTable.
	 */
	public void refreshHeroConditions(Hero hero, Table heroConditions) {
		heroConditions.clear();
		for (Condition condition : hero.getConditions()) {
			heroConditions.add(new Image(condition.getImage())).width(25f).height(25f);
		}
	}

	public boolean isExpanded() {
		return expanded;
	}

	/**
	 * Same steps as the toggle button, for callers outside the window; the button text and panel
	 * visibility follow the argument.
	 */
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
		
		if (expanded) {
			partyButton.setText("<<");
			topGroup.addActor(positionsTable);
			this.pack();
		} else {
			partyButton.setText(">>");
			topGroup.removeActor(positionsTable);
			this.pack();
		}
	}	
}
