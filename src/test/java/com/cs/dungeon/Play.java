package com.cs.dungeon;

import static com.cs.dungeon.GameDriver.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.cs.dungeon.game.GameSaveFile;
import com.cs.dungeon.game.Hero;
import com.cs.dungeon.objects.DungeonObject;
import com.cs.dungeon.objects.HeroObject;
import com.cs.dungeon.objects.MonsterObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A player's hands on a game in progress: new game, frames, keys, hand buttons, drawing symbols */
public class Play {
	/**
	 * A new game (Normal) with the heroes of these ids woken through their frames' window. From the
	 * menu it goes through its buttons; from a game in progress it does what the menu's Start does.
	 * The intro is ended as a tap on it ends it.
	 */
	static void newGame(boolean hardcore, int... heroIds) throws Exception {
		if (DungeonGame.inst.getScreen() instanceof MenuScreen) {
			tap("Start new game");
			if (GameSaveFile.saveFileExists(GameSaveFile.SaveType.ANY)) tap("Ok");
			waitFor("Start");
			if (hardcore) tap("Hardcore");
			tap("Start");
		} else {
			onRender(() -> { DungeonGame.inst.startNewGame(1, hardcore, true); return null; });
		}
		waitFor(() -> DungeonGame.inst.getScreen() instanceof IntroScreen, 10);
		onRender(() -> { DungeonGame.inst.introDone(); return null; });
		waitFor(() -> DungeonGame.inst.getScreen() == game(), 10);
		for (int id : heroIds) {
			onRender(() -> {
				for (DungeonObject obj : game().getCurrentDungeonLevel().getDungeonObjects())
					if (obj instanceof HeroObject && ((HeroObject) obj).getHeroId() == id) game().displayUnfreezeHeroWindow((HeroObject) obj);
				return null;
			});
			tap("Resurrect");
		}
	}

	static Hero hero(int id) {
		return game().party.getHeroById(id);
	}

	/** Taps the hero's hand button once it is ready again */
	static void hand(Hero hero, boolean right) throws Exception {
		Button button = get(hero, right ? "rightHandButton" : "leftHandButton");
		waitFor(() -> !button.isDisabled(), 8);
		tap(button, 0.5f, 0.5f);
	}

	/** Draws a gesture template's stroke (or any points, in template units) on the screen, one finger */
	static void draw(String name) throws Exception {
		JsonValue points = null;
		for (JsonValue t : new JsonReader().parse(Gdx.files.internal("data/gestures.json")))
			if (t.getString("Name").equals(name)) points = t.get("Points");
		List<Vector2> stroke = new ArrayList<Vector2>();
		for (JsonValue p : points) stroke.add(new Vector2(p.getFloat("X"), p.getFloat("Y")));
		draw(stroke);
	}

	static void draw(List<Vector2> stroke) throws Exception {
		onRender(() -> {
			InputProcessor input = Gdx.input.getInputProcessor();
			input.touchDown(x(stroke.get(0)), y(stroke.get(0)), 0, 0);
			for (int i = 1; i < stroke.size(); i++)
				for (int k = 1; k <= 4; k++) {
					Vector2 p = stroke.get(i - 1).cpy().lerp(stroke.get(i), k / 4f);
					input.touchDragged(x(p), y(p), 0);
				}
			Vector2 last = stroke.get(stroke.size() - 1);
			input.touchUp(x(last), y(last), 0, 0);
			return null;
		});
	}

	private static int x(Vector2 p) {
		return (int) (250 + p.x * 1.5f);
	}

	private static int y(Vector2 p) {
		return (int) (80 + p.y * 1.2f);
	}

	/** Puts the party on the level as its stairs do, in front of the stairs down */
	static void level(int n) throws Exception {
		onRender(() -> { game().loadMeshMap(n, true); return null; });
	}

	static MonsterObject monster(String type) throws Exception {
		return onRender(() -> {
			for (DungeonObject obj : game().getCurrentDungeonLevel().getDungeonObjects())
				if (obj instanceof MonsterObject && type.equals(get(get(obj, "monsterType"), "id"))) return (MonsterObject) obj;
			return null;
		});
	}

	/** Uses a skill as often as an apprentice needs to become a journeyman */
	static void train(Hero hero, String skill) throws Exception {
		onRender(() -> {
			for (int i = 0; i <= 30; i++) hero.useSkill(skill);
			return null;
		});
	}

	/** Whether the log or a floating text holds this text */
	static boolean said(String text) throws Exception {
		for (String line : GameDriver.said()) if (line.contains(text)) return true;
		return false;
	}

	static void waitSaid(String text, float seconds) throws Exception {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (!said(text)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("never said: " + text);
			Thread.sleep(50);
		}
	}

	/** The damage of every "was hit for N <kind> damage" line a monster logged (on the render thread) */
	static List<Integer> hits(String kind) {
		List<Integer> hits = new ArrayList<Integer>();
		for (Log log : Play.<Array<Log>>get(game(), "logs")) {
			Matcher m = Pattern.compile("was hit for (\\d+) " + kind).matcher(log.getString());
			if (m.find() && log.getHero() == null) hits.add(Integer.parseInt(m.group(1)));
		}
		return hits;
	}

	/** A private field of the object or one of its classes */
	@SuppressWarnings("unchecked")
	static <T> T get(Object o, String name) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		throw new RuntimeException("no field " + name);
	}
}
