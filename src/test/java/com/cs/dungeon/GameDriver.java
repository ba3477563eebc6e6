package com.cs.dungeon;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipFile;

/**
 * Starts the game once per test JVM as DesktopLauncher does (the build's expansion file, an
 * 800x480 window) and drives it through its own input processors on the render thread.
 */
public class GameDriver {
	static Class<?> firstScreen;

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
		done.await();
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
}
