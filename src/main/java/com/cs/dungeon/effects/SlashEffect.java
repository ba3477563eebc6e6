/*
 * Draws a brief white streak across the view, placed according to the damage type and whether pos
 * is even or odd. One tapered ribbon mesh and its shader are static and shared by every instance,
 * so init must run before any instance renders, and dispose frees them so init can run again. Each
 * instance keeps only its own timer and random vertical offset. render draws one frame and returns
 * true while the elapsed time is below the 0.1 second duration.
 */
package com.cs.dungeon.effects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.cs.dungeon.game.Hero;
import com.cs.dungeon.game.Player;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class SlashEffect extends Effect {
	private static Mesh mesh;
	private static ShaderProgram shader;
	private static final Matrix4 transform = new Matrix4();
	/**
	 * Together with WY this sets how the ribbon narrows: half-width is
	 * WY*(0.25*(29-i)*BUILD_LENGTH+1), which is 0.165 at i=0 and 0.02 at i=29.
	 */
	private static final float BUILD_LENGTH = 1.0f;
	private static final float WY = 0.02f;

	private int pos;
	private float time;
	private float duration;
	private float offsetY;
	private Hero.DamageType damageType;

	public static void dispose() {
		if (mesh != null) {
			mesh.dispose();
			mesh = null;
		}

		if (shader != null) {
			shader.dispose();
			shader = null;
		}
	}

	public static void init() {
		shader = new ShaderProgram(Gdx.files.internal("data/shaders/slash-vs.glsl"), Gdx.files.internal("data/shaders/slash-fs.glsl"));
		if (!shader.isCompiled()) throw new GdxRuntimeException("Couldn't compile slash shader " + shader.getLog());

		mesh = new Mesh(false, 60, 0, new VertexAttribute(Usage.Position, 3, "a_position"), new VertexAttribute(Usage.ColorUnpacked, 4, "a_color"));
		FloatBuffer vertices = mesh.getVerticesBuffer();
		((Buffer) vertices).limit((mesh.getVertexSize() / 4) * 60);
		// Each step writes a bottom and a top vertex at x = i/29 along a sine curve, so as a
		// triangle strip the pairs form a ribbon from x 0 to 1. Bottom vertices are fully
		// transparent black and top vertices are white at 0.85 alpha.
		for (int i = 0; i < 30; i++) {
			vertices.put(1.0f * i / (30 - 1));
			vertices.put((float) (Math.sin(i / 9.2f) * 0.15f - WY * (0.25f * (30 - 1 - i) * BUILD_LENGTH + 1.0f)));
			vertices.put(0);
			vertices.put(0);
			vertices.put(0);
			vertices.put(0);
			vertices.put(0);

			vertices.put(1.0f * i / (30 - 1));
			vertices.put((float) (Math.sin(i / 9.2f) * 0.15f + WY * (0.25f * (30 - 1 - i) * BUILD_LENGTH + 1.0f)));
			vertices.put(0);
			vertices.put(1);
			vertices.put(1);
			vertices.put(1);
			vertices.put(0.85f);
		}
	}

	public SlashEffect(int pos, int side, Hero.DamageType damageType) {
		this.pos = pos;
		this.damageType = damageType;
		this.duration = 0.1f;
		this.time = 0;
		// Offset in [0, 0.2), added to the final translation in render.
		this.offsetY = (float) (Math.random() * 0.2f);
	}

	@Override
	public boolean render(PerspectiveCamera camera, Player player) {
		Gdx.gl20.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

		shader.begin();

		// Matrix4 rotate, scale and translate post-multiply, so calls made later act first on the
		// vertices. The final mirror therefore flips the ribbon in its own space before any other
		// step.
		transform.idt();
		if (damageType == Hero.DamageType.BLUNT) {
			if (pos % 2 == 0) {
				transform.rotate(0, 0, 1, -90);
				transform.scale(1.7f, 0.5f, 1f);
				transform.translate(0.2f, 0, 0);
			} else {
				transform.rotate(0, 0, 1, 90);
				transform.scale(1.7f, 0.5f, 1f);
				transform.translate(-0.4f, 0, 0);
			}
		}
		
		if (damageType == Hero.DamageType.PIERCE) {
			if (pos % 2 == 0) {
				transform.translate(-0.3f, -0.6f, 0);
				transform.rotate(0, 0, 1, 80);
				transform.scale(0.5f, 0.25f, 1f);
			} else {
				transform.translate(0.3f, -0.5f, 0);
				transform.rotate(0, 0, 1, -80);
				transform.scale(0.5f, 0.25f, 1f);
			}
		}
		// Even pos shifts x by -0.8 and odd pos by +1.0 (-0.8 + 1.8).
		transform.translate(-0.8f + (pos % 2) * 1.8f, -0.4f + offsetY, 0);
		if (damageType != Hero.DamageType.BLUNT) {
			transform.scale(1.5f, 1f, 1f);
		}
		if (pos % 2 == 1) {
			transform.scale(-1f, 1f, 1f);
		}
		shader.setUniformMatrix("u_projView", transform);
		// u_time is progress from 0 toward 1. time is advanced only after drawing, so the first
		// frame draws with 0.
		shader.setUniformf("u_time", time / duration);
		mesh.render(shader, GL20.GL_TRIANGLE_STRIP);

		shader.end();

		time += Gdx.graphics.getDeltaTime();

		return (time < duration);
	}
}
