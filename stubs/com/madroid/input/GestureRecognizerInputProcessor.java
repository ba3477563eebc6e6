/*
 * Stand-in for the gesture library's input processor: records one stroke of pointer 0 (raw screen
 * pixels, y down) and matches it on touchUp against the templates of its GestureRecognizer, loaded
 * from data/gestures.json. touchDown starts a new path (onStartNewGesture); touchUp ends it with
 * exactly one of onGesture(name, score) or onAbortGesture (too few points, too small, no match)
 * and leaves the path empty.
 */
package com.madroid.input;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.math.Vector2;
import com.madroid.input.gestures.TemplateGesture;

import java.util.ArrayList;

public class GestureRecognizerInputProcessor extends InputAdapter {
	private static final int MIN_POINTS = 3;
	private static final float MIN_SIZE = 16;

	public interface GestureRecognizerInputProcessorCallback {
		void onGesture(String name, float score);

		void onAbortGesture();

		void onStartNewGesture();
	}

	private final GestureRecognizerInputProcessorCallback callback;
	private final GestureRecognizer recognizer;
	private final ArrayList<Vector2> path = new ArrayList<Vector2>();
	private boolean stroke;

	public GestureRecognizerInputProcessor(GestureRecognizerInputProcessorCallback callback) {
		this.callback = callback;
		recognizer = new GestureRecognizer(Gdx.files.internal("data/gestures.json"));
	}

	public ArrayList<Vector2> getOriginalPath() {
		return path;
	}

	public GestureRecognizer getRecognizer() {
		return recognizer;
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		if (pointer != 0) {
			return false;
		}
		path.clear();
		stroke = true;
		path.add(new Vector2(screenX, screenY));
		callback.onStartNewGesture();
		return true;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		if (pointer != 0 || !stroke) {
			return false;
		}
		addPoint(screenX, screenY);
		return true;
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		if (pointer != 0) {
			return false;
		}
		if (stroke) {
			addPoint(screenX, screenY);
		}
		stroke = false;
		TemplateGesture match = null;
		if (path.size() >= MIN_POINTS && isLargeEnough()) {
			match = recognizer.recognize(path);
		}
		path.clear();
		if (match != null) {
			callback.onGesture(match.getName(), recognizer.getLastScore());
		} else {
			callback.onAbortGesture();
		}
		return true;
	}

	private void addPoint(int x, int y) {
		Vector2 last = path.isEmpty() ? null : path.get(path.size() - 1);
		if (last == null || last.x != x || last.y != y) {
			path.add(new Vector2(x, y));
		}
	}

	private boolean isLargeEnough() {
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		for (Vector2 p : path) {
			minX = Math.min(minX, p.x);
			maxX = Math.max(maxX, p.x);
			minY = Math.min(minY, p.y);
			maxY = Math.max(maxY, p.y);
		}
		return Math.max(maxX - minX, maxY - minY) >= MIN_SIZE;
	}
}
