/*
 * Stand-in for the gesture library's template: a name, a copy of the raw points (screen pixels,
 * y down) and the normalised vector used for matching. The vector is the stroke, lightly smoothed,
 * resampled to POINTS equally spaced points, moved to its centroid and scaled into a unit box (with
 * the aspect kept when the stroke is thin, such as a line), flattened as x0,y0,x1,y1,... Not
 * rotation invariant: direction and start point matter.
 */
package com.madroid.input.gestures;

import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;
import java.util.List;

public class TemplateGesture {
	public static final int POINTS = 32;
	/** Below this ratio of the short to the long side the stroke keeps its aspect when scaled. */
	private static final float THIN = 0.3f;

	private final String name;
	private final ArrayList<Vector2> points = new ArrayList<Vector2>();
	private final float[] vector;

	public TemplateGesture(String name, List<Vector2> points) {
		this.name = name;
		for (Vector2 p : points) {
			this.points.add(new Vector2(p));
		}
		vector = normalise(this.points);
	}

	public String getName() {
		return name;
	}

	public ArrayList<Vector2> getPoints() {
		return points;
	}

	public float[] getVector() {
		return vector;
	}

	/** Score in 0..1 (1 = identical): one minus the average point distance over half the unit box diagonal. */
	public float score(TemplateGesture other) {
		float sum = 0;
		for (int i = 0; i < vector.length; i += 2) {
			sum += Vector2.len(vector[i] - other.vector[i], vector[i + 1] - other.vector[i + 1]);
		}
		float average = sum / POINTS;
		return Math.max(0, 1 - average / (0.5f * (float) Math.sqrt(2)));
	}

	private static float[] normalise(ArrayList<Vector2> points) {
		float[] v = new float[POINTS * 2];
		if (points.isEmpty()) {
			return v;
		}
		// smooth out jitter: each inner point becomes the average of itself and its neighbours
		ArrayList<Vector2> raw = new ArrayList<Vector2>();
		for (int i = 0; i < points.size(); i++) {
			Vector2 p = new Vector2(points.get(i));
			if (i > 0 && i < points.size() - 1) {
				p.add(points.get(i - 1)).add(points.get(i + 1)).scl(1 / 3f);
			}
			raw.add(p);
		}
		float length = 0;
		for (int i = 1; i < raw.size(); i++) {
			length += raw.get(i).dst(raw.get(i - 1));
		}
		// resample to POINTS points equally spaced along the stroke
		float step = length / (POINTS - 1), walked = 0;
		int segment = 1;
		for (int n = 0; n < POINTS; n++) {
			float target = n * step;
			while (segment < raw.size() - 1 && walked + raw.get(segment).dst(raw.get(segment - 1)) < target) {
				walked += raw.get(segment).dst(raw.get(segment - 1));
				segment++;
			}
			Vector2 a = raw.get(Math.max(0, segment - 1)), b = raw.get(Math.min(segment, raw.size() - 1));
			float d = a.dst(b), t = d > 0 ? Math.min(1, (target - walked) / d) : 0;
			v[n * 2] = a.x + (b.x - a.x) * t;
			v[n * 2 + 1] = a.y + (b.y - a.y) * t;
		}
		// move to the centroid, scale into a unit box
		float cx = 0, cy = 0, minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		for (int i = 0; i < v.length; i += 2) {
			cx += v[i] / POINTS;
			cy += v[i + 1] / POINTS;
			minX = Math.min(minX, v[i]);
			maxX = Math.max(maxX, v[i]);
			minY = Math.min(minY, v[i + 1]);
			maxY = Math.max(maxY, v[i + 1]);
		}
		float w = maxX - minX, h = maxY - minY, size = Math.max(Math.max(w, h), 1e-6f);
		boolean thin = Math.min(w, h) < THIN * size;
		float sx = thin ? size : w, sy = thin ? size : h;
		for (int i = 0; i < v.length; i += 2) {
			v[i] = (v[i] - cx) / sx;
			v[i + 1] = (v[i + 1] - cy) / sy;
		}
		return v;
	}
}
