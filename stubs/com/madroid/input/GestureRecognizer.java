/*
 * Stand-in for the gesture library's recogniser: an ordered list of templates, loaded from a JSON
 * array of {"Name":..,"Points":[{"X":..,"Y":..},..],"Vector":[..]} objects (the format RecordScreen
 * writes; Vector is recomputed from Points), and the best match of a stroke against them.
 */
package com.madroid.input;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.madroid.input.gestures.TemplateGesture;

import java.util.ArrayList;
import java.util.List;

public class GestureRecognizer {
	/** Lowest score accepted as a match. */
	public static final float THRESHOLD = 0.75f;

	private final ArrayList<TemplateGesture> gestures = new ArrayList<TemplateGesture>();
	private float lastScore;

	public GestureRecognizer(FileHandle templates) {
		for (JsonValue t : new JsonReader().parse(templates)) {
			ArrayList<Vector2> points = new ArrayList<Vector2>();
			for (JsonValue p : t.get("Points")) {
				points.add(new Vector2(p.getFloat("X"), p.getFloat("Y")));
			}
			gestures.add(new TemplateGesture(t.getString("Name"), points));
		}
	}

	public int getGestureCount() {
		return gestures.size();
	}

	public TemplateGesture getGesture(int index) {
		return index >= 0 && index < gestures.size() ? gestures.get(index) : null;
	}

	public void addGesture(TemplateGesture gesture) {
		gestures.add(gesture);
	}

	public void removeGesture(TemplateGesture gesture) {
		gestures.remove(gesture);
	}

	/** Returns the best template scoring at least THRESHOLD, or null; its score is then getLastScore(). */
	public TemplateGesture recognize(List<Vector2> stroke) {
		TemplateGesture candidate = new TemplateGesture(null, stroke), best = null;
		lastScore = 0;
		for (TemplateGesture t : gestures) {
			float score = candidate.score(t);
			if (score > lastScore) {
				lastScore = score;
				best = t;
			}
		}
		return lastScore >= THRESHOLD ? best : null;
	}

	public float getLastScore() {
		return lastScore;
	}
}
