/*
 * Drives the running game end to end through GameDriver: each test starts from the menu with
 * newGame, then acts through taps, keys and code run on the render thread, and checks screens,
 * positions, pixels and save files. The tests cover the new-game dialog and its options, stairs
 * and level loading, the in-game menu with save, exit and continue, the level-ten ending, loading
 * of all ten maps, and a save that loads back unchanged. All tests share one game instance and the
 * savegame folder and stored options on disk, so each one resets what it needs instead of relying
 * on test order.
 */
package com.cs.dungeon;

import static com.badlogic.gdx.Input.Keys.*;
import static com.cs.dungeon.GameDriver.*;
import static org.junit.Assert.*;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.JsonReader;
import com.cs.dungeon.game.DungeonLevel;
import com.cs.dungeon.game.DungeonLevelMesh.MapMode;
import com.cs.dungeon.game.GameSaveFile;
import com.cs.dungeon.game.GameSaveFile.SaveType;
import com.cs.dungeon.game.Hero;
import com.cs.dungeon.items.Item;
import com.cs.dungeon.objects.DoorObject;
import com.cs.dungeon.objects.DungeonObject;
import com.cs.dungeon.objects.ItemObject;
import com.cs.dungeon.objects.MonsterObject;
import com.cs.dungeon.objects.RotatorObject;
import com.cs.dungeon.objects.StairsDownObject;
import com.cs.dungeon.objects.StairsUpObject;
import com.cs.dungeon.objects.TreasureChestObject;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.HashMap;
import java.util.Properties;
import java.util.TreeMap;

/** New game, levels, the in-game menu with save and continue, the end */
public class GameFlowTest {

	@BeforeClass
	public static void startGame() throws Exception {
		// start returns at once when the game already runs, so this class shares one window with
		// any other test class in the same JVM.
		start();
	}

	static boolean saved(SaveType type) throws Exception {
		return onRender(() -> GameSaveFile.saveFileExists(type));
	}

	static void toMenu() throws Exception {
		onRender(() -> {
			DungeonGame.inst.setScreen(new MenuScreen());
			return null;
		});
	}

	@Test
	public void newGameAsksBeforeLosingASaveThenTypesTheIntroAndStartsAtTheStart() throws Exception {
		newGame();
		// An exit save must exist so that Start new game has a game in progress to warn about.
		onRender(() -> {
			game().saveGame(SaveType.EXIT);
			return null;
		});
		toMenu();
		tap("Start new game");
		waitFor("You have a game in progress...");
		tap("Cancel");
		waitFor("Continue game");
		assertTrue(saved(SaveType.EXIT));

		tap("Start new game");
		tap("Ok");
		Actor monsters = waitFor("Monsters");
		// The slider is taken as the actor that follows the label among its parent's children, so
		// this depends on the dialog's layout order.
		Actor slider = monsters.getParent().getChildren().get(monsters.getParent().getChildren().indexOf(monsters, true) + 1);
		// A tap at 97% of the width moves the slider to its top value, shown as Hard; 2% moves it
		// to the bottom, Easy.
		tap(slider, 0.97f, 0.5f);
		waitFor("Hard");
		tap(slider, 0.02f, 0.5f);
		waitFor("Easy");
		tap("Hardcore");
		tap("AutoMap");
		tap("Start");
		waitFor(() -> DungeonGame.inst.getScreen() instanceof IntroScreen, 10);
		// Confirming Start deletes every old save before the intro begins.
		assertFalse("old saves deleted", saved(SaveType.ANY));
		pause(3);
		// More than 20 strongly blue pixels anywhere in the window means the intro text is being
		// drawn.
		assertTrue("intro text", pixels(0, 0, 800, 480, (r, g, b) -> b > 200 && r < 60 && g > 100 && g < 180) > 20);
		click(400, 240);
		waitFor(() -> DungeonGame.inst.getScreen() == game(), 5);
		assertEquals("2,2,0", where());
		assertEquals(1, (int) onRender(() -> game().getCurrentDungeonLevel().getLevelNum()));
		// Easy, the bottom of the slider, is stored as difficulty 0.
		assertEquals(0, (int) onRender(() -> game().getMonsterDifficulty()));
		assertTrue(onRender(() -> game().isHardcore()));
		assertTrue(onRender(() -> game().party.getHeroes().isEmpty()));
		keys(W);
		touch(740, 110);
		// The touch at (740, 110) opens the map in the stairs test; here, with AutoMap switched
		// off, the title area shows no white pixels.
		assertEquals("AutoMap off: no map", 0, pixels(300, 0, 200, 40, (r, g, b) -> r > 200 && g > 200 && b > 200));
	}

	@Test
	public void stairsLeadUpAndDownThroughLoadingAndLevelsComeBackAsLeft() throws Exception {
		newGame();
		join(0);
		at(13, 5, 1);
		keys(W, W);
		assertEquals("15,5,1", where());
		final DoorObject door = object(DoorObject.class, 15, 4);
		// The stairs on cell (16, 5) are used only after the door on (15, 4) reports that it is
		// open.
		waitFor(() -> open(door), 5);
		climb(object(StairsUpObject.class, 16, 5));
		assertEquals(2, (int) onRender(() -> game().getCurrentDungeonLevel().getLevelNum()));
		assertEquals("2,2,1", where());

		keys(W);
		assertTrue(onRender(() -> game().getCurrentDungeonLevel().getMapExplored(4, 2)));
		// Baseline count of white title pixels before the map opens, so the later check measures
		// only the added level title.
		int title = pixels(300, 0, 200, 40, (r, g, b) -> r > 200 && g > 200 && b > 200);
		touch(740, 110);
		assertEquals(MapMode.FULL, onRender(() -> game().getCurrentDungeonLevel().getMesh().getMapMode()));
		assertTrue("Level 2 title", pixels(300, 0, 200, 40, (r, g, b) -> r > 200 && g > 200 && b > 200) > title + 20);
		touch(250, 150);
		assertEquals(MapMode.SMALL, onRender(() -> game().getCurrentDungeonLevel().getMesh().getMapMode()));

		// One step back and two turns face the stairs down on (1, 2).
		keys(S, Q, Q);
		climb(object(StairsDownObject.class, 1, 2));
		assertEquals(1, (int) onRender(() -> game().getCurrentDungeonLevel().getLevelNum()));
		assertEquals("15,5,3", where());
		// The door left open and the explored cells are still there, so the level returns in the
		// state it was left in.
		assertTrue(open(object(DoorObject.class, 15, 4)));
		assertTrue(onRender(() -> game().getCurrentDungeonLevel().getMapExplored(14, 5)));
	}

	/** Taps the stairs in front and passes the Loading... screen */
	static void climb(final DungeonObject stairs) throws Exception {
		// The tap and the screen check share one render call, so the Loading screen is seen before
		// a later frame replaces it; the nested calls run directly because they are already on the
		// render thread.
		assertTrue("Loading...", onRender(() -> {
			tapObject(stairs);
			return DungeonGame.inst.getScreen() instanceof LoadingMapScreen && pixels(300, 200, 200, 80, (r, g, b) -> r > 200 && g > 200 && b > 200) > 20;
		}));
		waitFor(() -> DungeonGame.inst.getScreen() == game(), 10);
		pause(0.2f);
	}

	@Test
	public void inGameMenuAppliesOptionsAndSaveAndExitThenContinueTakesTheNewestSave() throws Exception {
		newGame();
		join(1);
		// This walk passes a checkpoint, which writes a checkpoint save.
		keys(S, S, S, S, S, S, D, D);
		assertTrue(saved(SaveType.CHECKPOINT));
		keys(W, W, W, A, E, E);
		assertEquals("3,5,2", where());
		// The touch at (300, 400) picks up the key into the hand.
		touch(300, 400);
		assertEquals("key_01", hand());
		assertTrue("high quality renders", pixels(200, 100, 400, 200, (r, g, b) -> r + g + b > 60) > 1000);

		tap(topButton("gear"), 0.5f, 0.5f);
		tap(slider("Music volume"), 0.2f, 0.5f);
		tap(slider("Sound volume"), 0.3f, 0.5f);
		tap(slider("Field of view"), 0.97f, 0.5f);
		waitFor("120");
		tap(slider("Shader quality"), 0.02f, 0.5f);
		waitFor("low");
		tap(slider("Movement controls size"), 0.97f, 0.5f);
		waitFor("200%");
		// Tapping at 20% and 30% of the sliders gives volumes within 0.1 of those fractions.
		assertEquals(0.2f, DungeonGame.getMusicVolume(), 0.1f);
		assertEquals(0.3f, DungeonGame.getSoundVolume(), 0.1f);
		tap("Resume game");
		waitFor(() -> DungeonGame.inst.getScreen() == game(), 5);
		Properties stored = new Properties();
		// The options are read back from the preferences file under the user's home, which start
		// deletes so that each run begins empty.
		stored.loadFromXML(new FileInputStream(System.getProperty("user.home") + "/.prefs/dungeon"));
		assertEquals(120, Float.parseFloat(stored.getProperty("fov")), 0.5f);
		assertEquals("0", stored.getProperty("shaderQuality"));
		// 200% size shows as a scale of 2 on the movement pad.
		assertEquals(2, padButton(0, -1).getParent().getScaleX(), 0.01f);
		pause(1);
		assertTrue("low quality renders", pixels(200, 100, 400, 200, (r, g, b) -> r + g + b > 60) > 1000);

		tap(topButton("gear"), 0.5f, 0.5f);
		final Application app = Gdx.app;
		final boolean[] exited = { false };
		onRender(() -> {
			// The proxy records exit instead of ending the JVM and passes every other call to the
			// real application.
			Gdx.app = (Application) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Application.class }, (proxy, method, args) -> {
				if (method.getName().equals("exit")) return exited[0] = true;
				return method.invoke(app, args);
			});
			return null;
		});
		try {
			tap("Save and exit");
		} finally {
			// The real application is put back even if the tap fails.
			onRender(() -> Gdx.app = app);
		}
		assertTrue(exited[0]);
		assertTrue(saved(SaveType.EXIT));

		// what the program holds is forgotten, as when it starts again
		onRender(() -> {
			// The position and hand are reset in memory, so only the save on disk can bring back
			// (3, 5, 2) and the key.
			game().player.setPosition(2, 2, 0);
			game().setHandItem(null);
			return null;
		});
		toMenu();
		tap("Continue game");
		waitFor(() -> DungeonGame.inst.getScreen() == game(), 5);
		assertEquals("3,5,2", where());
		assertEquals("key_01", hand());
		assertEquals("Brenna", onRender(() -> game().party.getHeroes().get(0).getName()));
		assertTrue("the key stays taken", onRender(() -> {
			for (DungeonObject o : game().getCurrentDungeonLevel().getDungeonObjects()) if (o instanceof ItemObject && ((ItemObject) o).getItem().item.getId().equals("key_01")) return false;
			return true;
		}));
	}

	static Actor topButton(final String region) throws Exception {
		return onRender(() -> {
			for (Actor actor : game().stage.getActors()) {
				if (actor instanceof Group) {
					for (Actor child : ((Group) actor).getChildren()) {
						// The gear button is the image button whose up image is the same atlas
						// region object as the one found by that name; null if there is none.
						if (child instanceof ImageButton && ((TextureRegionDrawable) ((ImageButton) child).getStyle().imageUp).getRegion() == game().skin.getAtlas().findRegion(region)) return child;
					}
				}
			}
			return null;
		});
	}

	/** The slider beside a label of the in-game menu */
	static Actor slider(String label) throws Exception {
		// waitFor makes sure the label is on screen and touchable before its neighbour is taken.
		Actor actor = waitFor(label);
		return actor.getParent().getChildren().get(actor.getParent().getChildren().indexOf(actor, true) + 1);
	}

	@Test
	public void levelTenStairsUpEndTheGameAndReturnToTheMenu() throws Exception {
		newGame();
		join(2);
		onRender(() -> {
			// Loads level ten directly; four steps from (2, 2) facing 1 bring the party in front
			// of the stairs up on (7, 2).
			game().loadMeshMap(10, true);
			return null;
		});
		assertEquals("2,2,1", where());
		keys(W, W, W, W);
		tapObject(object(StairsUpObject.class, 7, 2));
		waitFor(() -> DungeonGame.inst.getScreen() instanceof TextScreen, 5);
		// A click on the ending text returns to the menu.
		click(400, 240);
		waitFor("Start new game");
	}

	@Test
	public void everyMapLoadsFromItsTmxWithStairsAndLevelOneHoldsEveryObjectKind() throws Exception {
		newGame();
		for (int n = 1; n <= 10; n++) {
			final int level = n;
			Map<String, Integer> kinds = onRender(() -> {
				// Each map is loaded on its own after the current level is disposed.
				game().getCurrentDungeonLevel().dispose();
				DungeonLevel map = DungeonLevel.loadMap(level, true);
				assertTrue(map.getPaths().size > 0);
				Map<String, Integer> count = new TreeMap<String, Integer>();
				for (DungeonObject o : map.getDungeonObjects()) {
					// Doors are counted per door type, for example DoorObjectGATE, so each type
					// must appear on level one.
					String kind = o.getClass().getSimpleName() + (o instanceof DoorObject ? ((DoorObject) o).getType() : "");
					count.put(kind, count.containsKey(kind) ? count.get(kind) + 1 : 1);
				}
				return count;
			});
			// Level one has no stairs down; every other level has exactly one, and every level has
			// one stairs up.
			assertEquals(level == 1 ? null : (Integer) 1, kinds.get("StairsDownObject"));
			assertEquals((Integer) 1, kinds.get("StairsUpObject"));
			if (level == 1) {
				assertEquals("2,2,0", where());
				assertEquals((Integer) 5, kinds.get("HeroObject"));
				for (String kind : new String[] { "TextObject", "DoorObjectHERO", "DoorObjectDEFAULT", "DoorObjectGATE", "DoorObjectWALL", "WallButtonObject", "FloorButtonObject",
						"PuzzleObject", "RotatorObject", "KeyHoleObject", "ItemObject", "TreasureChestObject", "CheckpointObject", "AltarObject", "TrapObject", "SecretAreaObject" }) {
					assertNotNull(kind, kinds.get(kind));
				}
			}
		}
	}

	@Test
	public void aSavedGameLoadsBackIntoTheSameSave() throws Exception {
		newGame();
		join(0);
		join(3);
		// Visiting level two and coming back makes the save hold two levels.
		at(15, 5, 1);
		onRender(() -> {
			game().nextLevel();
			return null;
		});
		waitFor(() -> DungeonGame.inst.getScreen() == game(), 10);
		keys(W);
		onRender(() -> {
			game().prevLevel();
			return null;
		});
		waitFor(() -> DungeonGame.inst.getScreen() == game(), 10);
		String[] saves = onRender(() -> {
			game().setHandItem(new Hero.InvItem(Item.getItemById("arrow_00"), 7));
			game().party.getHeroes().get(1).damage(Hero.DamageType.FIRE, 3, "test");
			// a monster caught mid-step comes back on its cell, so none walks here
			game().getCurrentDungeonLevel().getDungeonObjects().removeIf(o -> o instanceof MonsterObject);
			// Triggering doors and rotators and adding a secret chest puts state into the save
			// that differs from the map files.
			for (DungeonObject o : game().getCurrentDungeonLevel().getDungeonObjects()) if (o instanceof DoorObject || o instanceof RotatorObject) o.trigger();
			game().getCurrentDungeonLevel().getDungeonObjects().add(new TreasureChestObject(1, 4, 0, new HashMap<String, String>(), true));
			String saved = save();
			game().loadGame(SaveType.EXIT);
			// Saving, loading and saving again in one render call must give the same text once the
			// clocks are removed.
			return new String[] { saved, save() };
		});
		assertEquals(saves[0], saves[1]);
		assertEquals(2, new JsonReader().parse(saves[0]).get("levels").size);
		assertTrue(saves[0].contains("arrow_00"));
		assertTrue(object(TreasureChestObject.class, 1, 4).isSecret());

		// a checkpoint made at game time 0 is the newest save when there is no exit save
		onRender(() -> {
			GameSaveFile.deleteSaveFile(SaveType.EXIT);
			game().saveGame(SaveType.CHECKPOINT);
			FileHandle checkpoint = Gdx.files.local("savegame/1.json");
			// The checkpoint's gameTime is rewritten to 0 before Continue with LATEST picks a
			// save.
			checkpoint.writeString(checkpoint.readString().replaceAll("\"gameTime\":\\d+", "\"gameTime\":0"), false);
			DungeonGame.inst.continueGame(SaveType.LATEST);
			return null;
		});
		assertEquals("savegame/1.json", onRender(() -> game().getCurrentSaveGame().getFullPath()));
	}

	/** Saves on exit and gives the save without its clock */
	static String save() {
		game().saveGame(SaveType.EXIT);
		// The regular expression sets gameTime and lastTick to 0 and keeps each key through the $1
		// group.
		return Gdx.files.local("savegame/1_exit.json").readString().replaceAll("\"(gameTime|lastTick)\":\\d+", "\"$1\":0");
	}
}
