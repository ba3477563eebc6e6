package com.cs.dungeon;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.ScreenUtils;
import com.cs.dungeon.game.Hero;
import com.cs.dungeon.objects.DoorObject;
import com.cs.dungeon.objects.DungeonObject;
import com.cs.dungeon.objects.DungeonStillObject;
import com.cs.dungeon.ui.AnimText;

import org.lwjgl.opengl.Display;

import java.awt.Robot;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

/**
 * Starts the game once per test JVM as DesktopLauncher does (the build's expansion file, an
 * 800x480 window) and drives it through its own input processors on the render thread.
 */
public class GameDriver {
	static Class<?> firstScreen;
	static Thread renderThread;

	public static void start() throws Exception {
		if (DungeonGame.inst != null) {
			return;
		}
		// Each test JVM starts as a new user: no saves, no stored options
		delete(new File("savegame"));
		delete(new File(System.getProperty("user.home"), ".prefs"));
		LwjglApplicationConfiguration config = new LwjglApplicationConfiguration();
		config.width = 800;
		config.height = 480;
		config.forceExit = false;
		new LwjglApplication(new DungeonGame(new ZipFile(System.getProperty("obb.file"))), config);
		waitFor(() -> DungeonGame.inst.getScreen() != null, 30);
		renderThread = onRender(() -> Thread.currentThread());
		firstScreen = DungeonGame.inst.getScreen().getClass();
		waitFor(() -> DungeonGame.inst.getScreen() instanceof MenuScreen, 120);
	}

	static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) for (File child : children) delete(child);
		file.delete();
	}

	/** Runs on the render thread and waits for the result */
	public static <T> T onRender(final Callable<T> call) throws Exception {
		if (Thread.currentThread() == renderThread) return call.call();
		final Object[] result = new Object[2];
		final CountDownLatch done = new CountDownLatch(1);
		Gdx.app.postRunnable(() -> {
			try {
				result[0] = call.call();
			} catch (Throwable t) {
				result[1] = t;
			}
			done.countDown();
		});
		if (!done.await(60, TimeUnit.SECONDS)) throw new AssertionError("the render thread is stuck");
		if (result[1] instanceof Exception) throw (Exception) result[1];
		if (result[1] != null) throw new RuntimeException((Throwable) result[1]);
		@SuppressWarnings("unchecked") T t = (T) result[0];
		return t;
	}

	public static void waitFor(Callable<Boolean> condition, float seconds) throws Exception {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (!onRender(condition)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			Thread.sleep(50);
		}
	}

	public static void pause(float seconds) throws InterruptedException {
		Thread.sleep((long) (seconds * 1000));
	}

	public static Stage stage() throws Exception {
		Object screen = DungeonGame.inst.getScreen();
		Field field = screen.getClass().getDeclaredField("stage");
		field.setAccessible(true);
		return (Stage) field.get(screen);
	}

	/** The label that shows this text (or starts with it, given "text...") and that a touch at its centre reaches */
	public static Label find(final String text) throws Exception {
		return onRender(() -> find(stage().getRoot(), text));
	}

	static Label find(Actor actor, String text) throws Exception {
		String shown = actor instanceof Label ? ((Label) actor).getText().toString() : null;
		if (shown != null && (text.endsWith("...") ? shown.startsWith(text.substring(0, text.length() - 3)) : shown.equals(text))) {
			Vector2 p = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
			Stage stage = stage();
			Actor hit = p.x < 0 || p.y < 0 || p.x > stage.getWidth() || p.y > stage.getHeight() ? null : stage.hit(p.x, p.y, true);
			if (hit != null && (hit == actor || hit.isDescendantOf(actor) || actor.isDescendantOf(hit))) return (Label) actor;
		}
		if (actor instanceof Group) {
			for (Actor child : ((Group) actor).getChildren()) {
				Label found = find(child, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Waits until the text is on screen and touchable */
	public static Label waitFor(String text) throws Exception {
		waitFor(() -> find(stage().getRoot(), text) != null, 10);
		return find(text);
	}

	/** Waits until the text is on screen and touchable, then taps it */
	public static void tap(String text) throws Exception {
		tap(waitFor(text), 0.5f, 0.5f);
	}

	/** Taps the actor at a fraction of its size, as a finger would, through the input processor */
	public static void tap(final Actor actor, final float fx, final float fy) throws Exception {
		onRender(() -> {
			Vector2 p = actor.localToStageCoordinates(new Vector2(actor.getWidth() * fx, actor.getHeight() * fy));
			actor.getStage().stageToScreenCoordinates(p);
			InputProcessor input = Gdx.input.getInputProcessor();
			input.touchDown((int) p.x, (int) p.y, 0, 0);
			input.touchUp((int) p.x, (int) p.y, 0, 0);
			return null;
		});
	}

	static GameScreen game() {
		return DungeonGame.getGameScreen();
	}

	/** From the menu as a new user: Start new game (Ok when a save exists), Start, then a tap skips the intro */
	public static void newGame() throws Exception {
		if (!(DungeonGame.inst.getScreen() instanceof MenuScreen)) {
			onRender(() -> { DungeonGame.inst.setScreen(new MenuScreen()); return null; });
		}
		tap("Start new game");
		waitFor(() -> find(stage().getRoot(), "Start") != null || find(stage().getRoot(), "Ok") != null, 10);
		if (find("Ok") != null) tap("Ok");
		tap("Start");
		skipIntro();
	}

	static void skipIntro() throws Exception {
		waitFor(() -> DungeonGame.inst.getScreen() instanceof IntroScreen, 10);
		click(400, 240);
		waitFor(() -> DungeonGame.inst.getScreen() == game(), 10);
	}

	/** Presses and releases each key through the input processor and waits until the party stands still */
	public static void keys(int... keys) throws Exception {
		for (final int key : keys) {
			onRender(() -> {
				InputProcessor input = Gdx.input.getInputProcessor();
				input.keyDown(key);
				input.keyUp(key);
				return null;
			});
			waitFor(() -> !game().player.isMoving(), 5);
		}
		pause(0.1f);
	}

	/** Drags a finger down (dy > 0) or up over the view through the input processor to look down or up */
	public static void look(final int dy) throws Exception {
		onRender(() -> {
			InputProcessor input = Gdx.input.getInputProcessor();
			input.touchDown(400, 240 - dy / 2, 0, 0);
			for (int i = 1; i <= 10; i++) input.touchDragged(400, 240 - dy / 2 + dy * i / 10, 0);
			input.touchUp(400, 240 + dy / 2, 0, 0);
			return null;
		});
		pause(0.1f);
	}

	/** Puts the party on a cell, facing dir (a shortcut to where a test starts) */
	public static void at(final int x, final int y, final int dir) throws Exception {
		onRender(() -> {
			game().player.setPosition(x, y, dir);
			return null;
		});
		pause(0.2f);
	}

	/** "x,y,dir" of the party */
	public static String where() throws Exception {
		return onRender(() -> Math.round(game().player.pos.x) + "," + Math.round(game().player.pos.y) + "," + Math.round(game().player.dir));
	}

	/** A finger tap at window coordinates (y down) through the input processor */
	public static void touch(final int x, final int y) throws Exception {
		onRender(() -> {
			InputProcessor input = Gdx.input.getInputProcessor();
			input.touchDown(x, y, 0, 0);
			input.touchUp(x, y, 0, 0);
			return null;
		});
		pause(0.1f);
	}

	/** Taps where the object is drawn, at its middle unless the user interface covers that */
	public static void tapObject(DungeonObject object) throws Exception {
		Field min = DungeonStillObject.class.getDeclaredField("screen_min"), max = DungeonStillObject.class.getDeclaredField("screen_max");
		min.setAccessible(true);
		max.setAccessible(true);
		final Vector3 a = (Vector3) min.get(object), b = (Vector3) max.get(object);
		int[] p = onRender(() -> {
			for (float f : new float[] { 0.5f, 0.3f, 0.7f, 0.2f }) {
				int x = (int) (a.x + (b.x - a.x) * f), y = 480 - (int) (a.y + b.y) / 2;
				if (game().stage.hit(x, 480 - y, true) == null) return new int[] { x, y };
			}
			return null;
		});
		touch(p[0], p[1]);
	}

	@SuppressWarnings("unchecked")
	public static <T extends DungeonObject> T object(Class<T> type, int x, int y) throws Exception {
		return onRender(() -> {
			for (DungeonObject o : game().getCurrentDungeonLevel().getDungeonObjects()) {
				if (type.isInstance(o) && o.getX() == x && o.getY() == y) return (T) o;
			}
			return null;
		});
	}

	/** The floating texts on screen and the log lines, newest last */
	public static List<String> said() throws Exception {
		Field floating = GameScreen.class.getDeclaredField("animTexts"), text = AnimText.class.getDeclaredField("text"), logs = GameScreen.class.getDeclaredField("logs");
		floating.setAccessible(true);
		text.setAccessible(true);
		logs.setAccessible(true);
		return onRender(() -> {
			List<String> all = new ArrayList<String>();
			for (Object t : (List<?>) floating.get(game())) all.add((String) text.get(t));
			for (Log log : (com.badlogic.gdx.utils.Array<Log>) logs.get(game())) all.add(log.getString());
			return all;
		});
	}

	/** Drags from the middle of one actor onto the middle of another through the input processor, held long enough to drop */
	public static void drag(final Actor from, final Actor to) throws Exception {
		final Vector2[] p = onRender(() -> new Vector2[] { middle(from), middle(to) });
		onRender(() -> {
			InputProcessor input = Gdx.input.getInputProcessor();
			input.touchDown((int) p[0].x, (int) p[0].y, 0, 0);
			input.touchDragged((int) p[0].x + 20, (int) p[0].y + 20, 0);
			return null;
		});
		pause(0.4f);
		onRender(() -> {
			InputProcessor input = Gdx.input.getInputProcessor();
			input.touchDragged((int) p[1].x, (int) p[1].y, 0);
			input.touchUp((int) p[1].x, (int) p[1].y, 0, 0);
			return null;
		});
		pause(0.1f);
	}

	static Vector2 middle(Actor actor) {
		return actor.getStage().stageToScreenCoordinates(actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2)));
	}

	public static Hero join(final int id) throws Exception {
		return onRender(() -> {
			game().party.addHero(Hero.getHero(id));
			return Hero.getHero(id);
		});
	}

	public static String hand() throws Exception {
		return onRender(() -> game().getHandItem() == null ? null : game().getHandItem().item.getId());
	}

	public static boolean open(final DoorObject door) throws Exception {
		return onRender(() -> door.isWalkableFrom(Math.round(door.getDir())));
	}

	/** The pad button that moves by (x, y), or turns by x when y is 9 */
	public static ImageButton padButton(final int x, final int y) throws Exception {
		return onRender(() -> padButton(game().stage.getRoot(), x, y));
	}

	public static ImageButton padButton(Actor actor, int x, int y) {
		for (Object l : actor.getListeners()) {
			if (y == 9 && l instanceof GameScreen.TurnListener && ((GameScreen.TurnListener) l).turn == x) return (ImageButton) actor;
			if (l instanceof GameScreen.MoveListener && ((GameScreen.MoveListener) l).moveX == x && ((GameScreen.MoveListener) l).moveY == y) return (ImageButton) actor;
		}
		if (actor instanceof Group) {
			for (Actor child : ((Group) actor).getChildren()) {
				ImageButton found = padButton(child, x, y);
				if (found != null) return found;
			}
		}
		return null;
	}

	static Robot robot;

	/** Moves the real pointer over the window with the button held, in steps, as a hand does (y down) */
	public static void drag(int x0, int y0, int x1, int y1, int steps, int millis) throws Exception {
		if (robot == null) robot = new Robot();
		int wx = Display.getX(), wy = Display.getY();
		robot.mouseMove(wx + x0, wy + y0);
		robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
		for (int i = 1; i <= steps; i++) {
			robot.delay(millis);
			robot.mouseMove(wx + x0 + (x1 - x0) * i / steps, wy + y0 + (y1 - y0) * i / steps);
		}
		robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
		pause(0.3f);
	}

	public static void click(int x, int y) throws Exception {
		drag(x, y, x, y, 0, 0);
	}

	/** Renders a frame and counts the pixels of the rectangle (y down) whose RGB passes the test */
	public static int pixels(int x, int y, int w, int h, PixelTest test) throws Exception {
		byte[] p = onRender(() -> {
			DungeonGame.inst.render();
			return ScreenUtils.getFrameBufferPixels(x, 480 - y - h, w, h, false);
		});
		int n = 0;
		for (int i = 0; i < p.length; i += 4) {
			if (test.passes(p[i] & 255, p[i + 1] & 255, p[i + 2] & 255)) n++;
		}
		return n;
	}

	public interface PixelTest {
		boolean passes(int r, int g, int b);
	}
}
