/*
 * Turns a growing list of screen points into a particle stroke. updatePoints converts newly added
 * points into quads written straight into one shared static mesh, and render draws that mesh with
 * a time-driven shader in screen-pixel space. Gaps longer than 2 pixels are filled by
 * interpolation, and each sample becomes 10 stacked quads. The mesh and shader are shared, so init
 * must run before any instance is constructed, because the constructor clears the buffer.
 * clearPoints restarts both the stroke and the shader clock.
 */
package com.cs.dungeon.effects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.cs.dungeon.game.Player;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;

public class SpellGesture {
	private static Mesh spellMesh;
	private static ShaderProgram spellShader;
	static final Matrix4 transform = new Matrix4();

	private float time;
	/**
	 * These vectors are scratch values reused for every sample instead of being allocated per
	 * point.
	 */
	Vector2 lastPoint;
	Vector2 point;
	Vector2 delta;
	Vector2 pos;
	/**
	 * index counts the input points already consumed, and bufferIndex counts the quads written so
	 * far.
	 */
	private int index;
	private int bufferIndex;

	public static void dispose() {
		if (spellMesh != null) {
			spellMesh.dispose();
			spellMesh = null;
		}

		if (spellShader != null) {
			spellShader.dispose();
			spellShader = null;
		}
	}

	public static void init() {
		spellMesh = new Mesh(false, 60000, 0, new VertexAttribute(Usage.Position, 3, "a_position"), new VertexAttribute(Usage.TextureCoordinates, 2,
				"a_texcoord"));
		spellShader = new ShaderProgram(Gdx.files.internal("data/shaders/spell-vs.glsl"), Gdx.files.internal("data/shaders/spell-fs.glsl"));
		if (!spellShader.isCompiled()) throw new GdxRuntimeException("Couldn't compile spell shader " + spellShader.getLog());
	}

	public SpellGesture() {
		clearPoints();
	}

	public void clearPoints() {
		time = 0;
		// x starts at -100 so the first sample fails the x > 0 test in updatePoints and is added
		// without interpolation.
		lastPoint = new Vector2(-100, -100);
		point = new Vector2();
		delta = new Vector2();
		pos = new Vector2();
		index = 0;
		bufferIndex = 0;

		FloatBuffer vertices = spellMesh.getVerticesBuffer();
		((Buffer) vertices).limit(0);
	}

	public boolean updatePoints(ArrayList<Vector2> points) {
		FloatBuffer vertices = spellMesh.getVerticesBuffer();

		// Only points appended since the previous call are read, so the caller keeps one growing
		// list and calls clearPoints before starting a new one.
		for (int i = index; i < points.size(); i++) {
			point.x = points.get(i).x;
			// Flips y from top-down screen coordinates to the bottom-up space that render maps.
			point.y = Gdx.graphics.getHeight() - points.get(i).y;
			delta.set(point).sub(lastPoint);
			float len = delta.len();
			if (lastPoint.x > 0 && len > 2) {
				// A step of 2/len lays samples about 2 pixels apart starting at lastPoint. For len
				// 10, a takes 0, 0.2, 0.4, 0.6 and 0.8, giving five samples, and the new point
				// itself is left for the next segment's a = 0.
				for (float a = 0; a < 1; a += 2 / len) {
					pos.set(lastPoint);
					pos.lerp(point, a);
					// When the buffer is full this returns at once and index is not advanced.
					if (!addPoint(vertices, pos, 10)) {
						return false;
					}
				}
			} else {
				if (!addPoint(vertices, point, 10)) {
					return false;
				}
			}
			lastPoint.x = point.x;
			lastPoint.y = point.y;
		}

		index = points.size();
		return true;
	}

	private boolean addPoint(FloatBuffer vertices, Vector2 point, float SIZE) {
		// Each call needs 10 quads of 6 vertices of 5 floats, which is 300 floats, checked as
		// (bufferIndex+10)*30. In a buffer of 300000 floats, the last accepted call starts at
		// bufferIndex 9980, which allows 999 samples.
		if ((bufferIndex + 10) * 30 < vertices.capacity()) {
			((Buffer) vertices).limit((bufferIndex + 10) * 30);
			// The 10 copies share the point, but each gets z = bufferIndex/100, which rises 0.01
			// per quad. Texture coordinates sit at ±1 on the corners. SIZE is half the side, so
			// each square is 20 pixels wide.
			for (int i = 0; i < 10; i++) {
				vertices.put(point.x - SIZE);
				vertices.put(point.y - SIZE);
				vertices.put(bufferIndex / 100f);
				vertices.put(-1);
				vertices.put(-1);

				vertices.put(point.x + SIZE);
				vertices.put(point.y - SIZE);
				vertices.put(bufferIndex / 100f);
				vertices.put(-1);
				vertices.put(1);

				vertices.put(point.x + SIZE);
				vertices.put(point.y + SIZE);
				vertices.put(bufferIndex / 100f);
				vertices.put(1);
				vertices.put(1);

				vertices.put(point.x - SIZE);
				vertices.put(point.y - SIZE);
				vertices.put(bufferIndex / 100f);
				vertices.put(-1);
				vertices.put(-1);

				vertices.put(point.x + SIZE);
				vertices.put(point.y + SIZE);
				vertices.put(bufferIndex / 100f);
				vertices.put(1);
				vertices.put(1);

				vertices.put(point.x - SIZE);
				vertices.put(point.y + SIZE);
				vertices.put(bufferIndex / 100f);
				vertices.put(-1);
				vertices.put(1);
				bufferIndex++;
			}
			return true;
		} else {
			return false;
		}
	}

	public void render(OrthographicCamera camera2d, Stage stage, Player player) {
		spellShader.begin();

		time += Gdx.graphics.getDeltaTime();

		spellShader.setUniformf("time", time);
		spellShader.setUniformf("particleShape", 0.5f);
		spellShader.setUniformf("particleSystemShape", 4f);
		spellShader.setUniformf("particleSpeed", 0.5f);
		spellShader.setUniformf("particleSpread", 50f);

		transform.set(camera2d.combined);
		// Moves the origin from the camera centre to the lower-left corner, then scales pixel
		// units to stage units so the stored pixel positions line up with the stage.
		transform.translate(-camera2d.viewportWidth / 2f, -camera2d.viewportHeight / 2f, 0);
		transform.scale(stage.getWidth() / Gdx.graphics.getWidth(), stage.getHeight() / Gdx.graphics.getHeight(), 1f);
		spellShader.setUniformMatrix("view_proj_matrix", transform);
		spellMesh.render(spellShader, GL20.GL_TRIANGLES);

		spellShader.end();
	}
}
