/*
 * Drives the running game through GameDriver's static helpers: start runs it once for the class,
 * each test begins with newGame, and input arrives as key presses, taps, touches and drags. Game
 * state is read or changed inside onRender lambdas, whose values the test gets back, and waitFor
 * polls a condition within a limit. where() is compared with strings of three comma-separated
 * numbers, the last of which changes on turns.
 */
package com.cs.dungeon;

import static com.badlogic.gdx.Input.Keys.*;
import static com.cs.dungeon.GameDriver.*;
import static org.junit.Assert.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.cs.dungeon.game.GameSaveFile;
import com.cs.dungeon.game.Hero;
import com.cs.dungeon.items.Item;
import com.cs.dungeon.objects.DoorObject;
import com.cs.dungeon.objects.DungeonObject;
import com.cs.dungeon.objects.FloorButtonObject;
import com.cs.dungeon.objects.HeroObject;
import com.cs.dungeon.objects.ItemObject;
import com.cs.dungeon.objects.KeyHoleObject;
import com.cs.dungeon.objects.PuzzleObject;
import com.cs.dungeon.objects.RotatorObject;
import com.cs.dungeon.objects.TreasureChestObject;
import com.cs.dungeon.objects.WallButtonObject;
import com.cs.dungeon.ui.HeroWindow;
import com.cs.dungeon.ui.ItemContainerWindow;

import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The dungeon on level 1: moving, recruiting, items, doors and buttons, each from a new game */
public class DungeonTest {

	@BeforeClass
	public static void startGame() throws Exception {
		// One game serves every test; each test resets it with newGame instead of restarting.
		start();
	}

	@Test
	public void movesAndTurnsByKeysPadAndFlicksAndWallsAndDoorsBlock() throws Exception {
		newGame();
		assertEquals("2,2,0", where());
		// The pairs match by index: the first key leads to between[i], and the second returns to
		// 2,2,0. For example, W reaches 2,1,0, A strafes to 1,2,0, and Q turns to direction 3.
		int[][] steps = { { W, S }, { UP, DOWN }, { NUM_8, NUM_5 }, { A, D }, { LEFT, RIGHT }, { NUM_4, NUM_6 }, { Q, E }, { NUM_7, NUM_9 } };
		String[] between = { "2,1,0", "2,1,0", "2,1,0", "1,2,0", "1,2,0", "1,2,0", "2,2,3", "2,2,3" };
		for (int i = 0; i < steps.length; i++) {
			keys(steps[i][0]);
			assertEquals(between[i], where());
			keys(steps[i][1]);
			assertEquals("2,2,0", where());
		}
		// From the start, a step back is blocked, and a second step forward is blocked by the
		// wall.
		keys(S);
		assertEquals("hero door", "2,2,0", where());
		keys(W, W);
		assertEquals("wall", "2,1,0", where());

		// The first pad button steps back to the start tile; the second turns to direction 1.
		tap(padButton(0, 1), 0.5f, 0.5f);
		waitFor(() -> !game().player.isMoving(), 5);
		assertEquals("2,2,0", where());
		tap(padButton(1, 9), 0.5f, 0.5f);
		waitFor(() -> !game().player.isMoving(), 5);
		assertEquals("2,2,1", where());

		// A leftward drag turns from direction 1 back to 0, and an upward drag steps forward.
		drag(600, 200, 300, 200, 4, 15);
		waitFor(() -> !game().player.isMoving(), 5);
		assertEquals("flick left turns left", "2,2,0", where());
		drag(400, 400, 400, 100, 4, 15);
		waitFor(() -> !game().player.isMoving(), 5);
		assertEquals("flick up steps", "2,1,0", where());
		drag(400, 150, 400, 300, 15, 30);
		// A downward drag tilts the view instead of moving, read as rotX above 22.5.
		assertTrue("dragging down looks down", onRender(() -> game().player.rotX) > 22.5f);
	}

	@Test
	public void recruitsFromTheFramesRefusesAFifthAndTheHeroDoorLetsThrough() throws Exception {
		newGame();
		int[][] route = { { W }, { A }, { D, D }, { S, E } };
		// route[i] leads to the frame at frames[i]. After each resurrection, the party grows by
		// one and the frame's hero id becomes -1.
		int[][] frames = { { 2, 1 }, { 1, 1 }, { 3, 1 }, { 3, 2 } };
		for (int i = 0; i < route.length; i++) {
			keys(route[i]);
			tapObject(object(HeroObject.class, frames[i][0], frames[i][1]));
			tap("Resurrect");
			assertEquals(i + 1, (int) onRender(() -> game().party.getHeroes().size()));
			assertEquals(-1, object(HeroObject.class, frames[i][0], frames[i][1]).getHeroId());
		}
		for (Hero hero : onRender(() -> game().party.getHeroes())) {
			assertTrue(onRender(() -> hero.getPartyPortrait().isDescendantOf(game().partyWindow) && game().partyWindow.getStage() != null));
		}

		// With four heroes already in the party, resurrecting at the frame at 1,2 leaves the party
		// at 4 and the frame's hero id at 3.
		keys(E, D, D, E);
		assertEquals("1,2,3", where());
		tapObject(object(HeroObject.class, 1, 2));
		waitFor("Dalia");
		tap("Resurrect");
		assertEquals(4, (int) onRender(() -> game().party.getHeroes().size()));
		assertEquals(3, object(HeroObject.class, 1, 2).getHeroId());

		keys(Q, A);
		assertEquals("2,2,2", where());
		// Tapping the door only gives the refusal text, yet walking forward now passes it,
		// although at the start a step onto it was blocked.
		tapObject(object(DoorObject.class, 2, 2));
		assertTrue(said().contains("Won't open"));
		keys(W);
		assertEquals("2,3,2", where());
	}

	@Test
	public void itemsArePickedInspectedDroppedThrownGivenWornAndDragged() throws Exception {
		newGame();
		final Hero aldric = join(0), egon = join(4);
		// The key is picked up, inspected, dropped at 500,400, picked up again and given to Aldric
		// by tapping his portrait.
		keys(S, S, S, D, E, E);
		assertEquals("3,5,2", where());
		touch(300, 400);
		assertEquals("key_01", hand());
		tap("Iron key");
		waitFor("Fits a key hole.");
		tap("Close");
		touch(500, 400);
		assertNull(hand());
		assertEquals("key_01", object(ItemObject.class, 3, 5).getItem().item.getId());
		touch(500, 400);
		assertEquals("key_01", hand());
		tap(portrait(aldric), 0.5f, 0.5f);
		assertNull(hand());
		assertEquals("key_01", aldric.getInvItem(0).item.getId());
		assertTrue(said().contains("Picked up Iron key"));

		keys(W);
		touch(500, 400);
		assertEquals("rock_01", hand());
		// Touching the upper screen throws the rock; the lambda below waits for a rock_01
		// ItemObject beyond y 6.
		touch(400, 100);
		assertNull(hand());
		waitFor(() -> { for (DungeonObject o : game().getCurrentDungeonLevel().getDungeonObjects()) if (o.getClass() == ItemObject.class && o.getY() > 6 && ((ItemObject) o).getItem().item.getId().equals("rock_01")) return true; return false; }, 5);

		// Puts the scroll straight into the hand; tapping its name opens its text, and tapping the
		// text closes it.
		onRender(() -> { game().setHandItem(new Hero.InvItem(Item.getItemById("scroll_01"))); return null; });
		tap("Old scroll");
		tap("Beyond the doors...");
		assertNull(find("Beyond the doors..."));
		tap(portrait(egon), 0.5f, 0.5f);
		assertEquals("scroll_01", egon.getInvItem(0).item.getId());

		// Tapping a portrait with an empty hand opens that hero's sheet.
		tap(portrait(egon), 0.5f, 0.5f);
		waitFor("Egon");
		tap("Stats");
		waitFor("Armor");
		tap("Skills");
		waitFor("Hammer");
		tap("Inventory");
		int armor = egon.getArmor();
		// Armor drops by one only while the helmet is off the head slot: after the drag to slot 1
		// it is down again.
		tap(slot(Hero.ITEM_HEAD_INDEX), 0.5f, 0.5f);
		assertEquals("helmet_01", hand());
		assertEquals(armor - 1, egon.getArmor());
		tap(slot(Hero.ITEM_HEAD_INDEX), 0.5f, 0.5f);
		assertEquals(armor, egon.getArmor());
		drag(slot(Hero.ITEM_HEAD_INDEX), slot(1));
		assertEquals("helmet_01", egon.getInvItem(1).item.getId());
		assertEquals(armor - 1, egon.getArmor());
		// The sword leaves Aldric's right hand and lands in Egon's slot 2, after the scroll and
		// the helmet in 0 and 1.
		drag(handButton(aldric, 0), portrait(egon));
		assertNull(aldric.getRightHandItem());
		assertEquals("sword_01", egon.getInvItem(2).item.getId());
		tap("Close");

		tap(">>");
		waitFor("Party positions");
		// Index 1 is each hero's button in the party positions panel; dragging one onto the other
		// swaps their order.
		drag(heroButtons(aldric).get(1), heroButtons(egon).get(1));
		assertEquals(Arrays.asList(egon, aldric), onRender(() -> game().party.getPartyPositions()));
		tap("<<");
		assertFalse(game().partyWindow.isExpanded());
	}

	@Test
	public void everyDoorOpensTheWayItShouldAndTheRoomsAnswer() throws Exception {
		newGame();
		final Hero aldric = join(0);
		keys(S, S, S, S, S, S, A, E, E);
		assertEquals("1,8,2", where());
		look(200);
		tapObject(object(TreasureChestObject.class, 1, 8));
		waitFor("Close");
		TreasureChestObject chest = object(TreasureChestObject.class, 1, 8);
		// Moves the scroll from chest slot 8 to slot 10, leaving 8 empty.
		tap(chestSlot(8), 0.5f, 0.5f);
		assertEquals("scroll_01", hand());
		tap(chestSlot(10), 0.5f, 0.5f);
		assertNull(hand());
		assertNull(chest.getInvItem(8));
		assertEquals("scroll_01", chest.getInvItem(10).item.getId());
		tap("Close");

		// Health is lowered first so that the checkpoint at 4,8 can be seen to heal.
		int health = onRender(() -> { aldric.damage(Hero.DamageType.BLUNT, 5, "test"); return aldric.getHealth(); });
		keys(A, A, A);
		assertEquals("4,8,2", where());
		assertTrue(said().contains("Game Saved"));
		assertTrue(aldric.getHealth() > health);
		assertTrue(onRender(() -> GameSaveFile.saveFileExists(GameSaveFile.SaveType.CHECKPOINT)));

		keys(D, S, S, S);
		// The item picked up here goes to Aldric's slot 0; the key hole at 12,5 later takes it, so
		// that slot ends empty.
		touch(300, 400);
		tap(portrait(aldric), 0.5f, 0.5f);
		keys(A, A, Q);
		assertEquals("5,5,1", where());
		DoorObject door = object(DoorObject.class, 5, 5);
		tapObject(door);
		waitFor(() -> open(door), 5);
		tapObject(door);
		waitFor(() -> !open(door), 5);
		pause(1.2f); // closing takes 1.1 s; the door's place on screen moves until then
		// The closed door blocks the step.
		keys(W);
		assertEquals("5,5,1", where());
		tapObject(door);
		waitFor(() -> open(door), 5);
		keys(W, Q);
		look(-200);
		assertEquals("6,5,0", where());
		// Counts the pixels in a screen area that pass the near-white test.
		assertTrue("wall text", pixels(250, 120, 300, 200, (r, g, b) -> r > 200 && g > 200 && b > 200) > 50);

		keys(D);
		tapObject(object(DoorObject.class, 7, 4));
		assertTrue(said().contains("The door won't open"));

		keys(D);
		// One wall button opens the doors at both 9,4 and 9,6.
		tapObject(object(WallButtonObject.class, 8, 5));
		waitFor(() -> open(object(DoorObject.class, 9, 4)) && open(object(DoorObject.class, 9, 6)), 5);

		keys(D, D);
		DoorObject rotatorDoor = object(DoorObject.class, 11, 6);
		for (int i = 0; i < 3; i++) {
			assertFalse(open(rotatorDoor));
			tapObject(object(WallButtonObject.class, 10, 5));
			final RotatorObject pillar = object(RotatorObject.class, 11, 4);
			// Each tap turns the pillar one quarter; the target wraps, so from 3 it is (3 + 1) % 4
			// = 0. The door stays shut before each of the three taps and opens only after the
			// third.
			final int dir = (Math.round(pillar.getDir()) + 1) % 4;
			waitFor(() -> pillar.getDir() == dir, 6);
		}
		waitFor(() -> open(rotatorDoor), 5);

		keys(D, D);
		tapObject(object(KeyHoleObject.class, 12, 5));
		waitFor(() -> open(object(DoorObject.class, 13, 4)), 5);
		assertNull(aldric.getInvItem(0));

		keys(E, E);
		assertEquals("12,5,2", where());
		PuzzleObject puzzle = onRender(() -> { for (DungeonObject o : game().getCurrentDungeonLevel().getDungeonObjects()) if (o instanceof PuzzleObject) return (PuzzleObject) o; return null; });
		// Reflection reads the puzzle's private tile order and per-tile screen boxes.
		Field tiles = PuzzleObject.class.getDeclaredField("tiles"), boxes = PuzzleObject.class.getDeclaredField("screen_mins");
		tiles.setAccessible(true);
		boxes.setAccessible(true);
		onRender(() -> {
			Array<Integer> order = (Array<Integer>) tiles.get(puzzle);
			// Sets the order to 0 through 15, except index 12 holding 13 and index 13 holding -1;
			// the drag below then makes the door at 13,6 open.
			for (int i = 0; i < 16; i++) order.set(i, i);
			order.set(12, 13);
			order.set(13, -1);
			return null;
		});
		pause(0.1f);
		Vector3 tile = onRender(() -> ((Vector3[]) boxes.get(puzzle))[12].cpy());
		onRender(() -> {
			InputProcessor input = Gdx.input.getInputProcessor();
			// The boxes count y from the bottom of a 480-pixel screen, while touch events count
			// from the top; 30 pixels moves the touch inside the tile.
			int x = (int) tile.x + 30, y = 480 - (int) tile.y - 30;
			input.touchDown(x, y, 0, 0);
			// Ten moves of 10 pixels each, ending 100 pixels to the right, where the touch is
			// released.
			for (int i = 1; i <= 10; i++) input.touchDragged(x + 10 * i, y, 0);
			input.touchUp(x + 100, y, 0, 0);
			return null;
		});
		waitFor(() -> open(object(DoorObject.class, 13, 6)), 5);

		keys(A, A);
		assertEquals("14,5,2", where());
		// The door at 15,4 opens with no tap once the party stands at 14,5.
		waitFor(() -> open(object(DoorObject.class, 15, 4)), 5);
		tapObject(object(WallButtonObject.class, 14, 5));
		DoorObject secret = object(DoorObject.class, 15, 6);
		waitFor(() -> open(secret), 5);
		keys(A, W);
		assertEquals("15,6,2", where());
		assertTrue(said().contains("Secret found"));
		// Walking into the secret room counts one secret.
		assertEquals(1, (int) onRender(() -> game().getSecretsFound()));
	}

	@Test
	public void buttonsToggleOnceTriggersFireOnceAndCountedTriggersWaitForEveryButton() throws Exception {
		newGame();
		join(0);
		at(8, 5, 0);
		WallButtonObject button = object(WallButtonObject.class, 8, 5);
		DoorObject gate = object(DoorObject.class, 9, 4);
		// Each tap of this button toggles the gate, first open and then closed.
		tapObject(button);
		waitFor(() -> open(gate), 5);
		tapObject(button);
		waitFor(() -> !open(gate), 5);

		at(14, 5, 2);
		WallButtonObject secretButton = object(WallButtonObject.class, 14, 5);
		DoorObject secret = object(DoorObject.class, 15, 6);
		tapObject(secretButton);
		waitFor(() -> open(secret), 5);
		// A second tap of this button leaves the secret door open, even 1.5 s later.
		tapObject(secretButton);
		pause(1.5f);
		assertTrue(open(secret));

		// A door that needs both floor buttons at 2,7 and 3,7, built and added inside onRender.
		final DoorObject door = onRender(() -> new DoorObject(5, 7, 0, null, "closed", false));
		onRender(() -> {
			door.setTrigger(99, 2);
			game().addDungeonObject(door);
			game().addDungeonObject(new FloorButtonObject(2, 7, new ArrayList<DungeonObject>(Arrays.asList(door)), new ArrayList<DungeonObject>(), null, null, 0));
			game().addDungeonObject(new FloorButtonObject(3, 7, new ArrayList<DungeonObject>(Arrays.asList(door)), new ArrayList<DungeonObject>(), null, null, 0));
			return null;
		});
		at(1, 7, 1);
		// Standing on only the first button keeps the door shut. Stepping onto the second opens
		// it, and stepping back off closes it.
		keys(W);
		pause(2.5f);
		assertFalse(open(door));
		keys(W);
		waitFor(() -> open(door), 5);
		keys(S);
		waitFor(() -> !open(door), 5);
	}

	/** A slot button of the open chest window */
	static Actor chestSlot(final int index) throws Exception {
		// Returns null when no ItemContainerWindow is on stage; otherwise child 1 of the first one
		// holds the slots, and each slot's first child is the button.
		return onRender(() -> {
			for (Actor actor : game().stage.getActors()) {
				if (actor instanceof ItemContainerWindow) {
					Group slots = (Group) ((Group) actor).getChildren().get(1);
					return ((Group) slots.getChildren().get(index)).getChildren().get(0);
				}
			}
			return null;
		});
	}

	static Actor portrait(Hero hero) throws Exception {
		return heroButtons(hero).get(0);
	}

	/** The hero's portrait, then its button in the party positions panel */
	static List<Actor> heroButtons(final Hero hero) throws Exception {
		final List<Actor> found = new ArrayList<Actor>();
		onRender(() -> {
			collect(game().stage.getRoot(), hero, found);
			return null;
		});
		return found;
	}

	static void collect(Actor actor, Hero hero, List<Actor> found) {
		// Matches by identity of the drawable's region with the hero's image, then searches every
		// group depth-first, so the order follows the stage tree.
		if (actor instanceof ImageButton && ((ImageButton) actor).getStyle().imageUp instanceof TextureRegionDrawable
				&& ((TextureRegionDrawable) ((ImageButton) actor).getStyle().imageUp).getRegion() == hero.getImage()) found.add(actor);
		if (actor instanceof Group) for (Actor child : ((Group) actor).getChildren()) collect(child, hero, found);
	}

	/** A hand button of the party panel: 0 right, 1 left */
	static Actor handButton(Hero hero, int which) throws Exception {
		Actor portrait = hero.getPartyPortrait();
		Group table = portrait.getParent();
		// The hands group sits four cells after the portrait in the portrait's table; which picks
		// its child, and that child's first child is the button.
		Group hands = (Group) table.getChildren().get(table.getChildren().indexOf(portrait, true) + 4);
		return ((Group) hands.getChildren().get(which)).getChildren().get(0);
	}

	/** A slot button of the open hero sheet */
	static Actor slot(final int index) throws Exception {
		// Returns null without a HeroWindow; otherwise the path runs window child 1, its child 2,
		// that child's child 0, then the slot and its first child.
		return onRender(() -> {
			for (Actor actor : game().stage.getActors()) {
				if (actor instanceof HeroWindow) {
					Group right = (Group) ((Group) actor).getChildren().get(1);
					Group inventory = (Group) ((Group) right.getChildren().get(2)).getChildren().get(0);
					return ((Group) inventory.getChildren().get(index)).getChildren().get(0);
				}
			}
			return null;
		});
	}
}
