/*
 * Draws a jagged lightning bolt as a textured triangle strip whose shape is regenerated by
 * midpoint displacement about every hundredth of a second while it runs. init must run once a GL
 * context exists and before any constructor, because constructors call build on the static meshes
 * and render uses the static texture and shader; disposeAll frees them. TOP and FRONT bolts write
 * into the static lightningMesh1 and lightningMesh2, so all bolts of one type share one vertex
 * buffer. CUSTOM bolts own a mesh shaped along the vector to a target and free it in dispose.
 */
package com.cs.dungeon.effects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.cs.dungeon.game.Player;

import java.nio.FloatBuffer;

public class Lightning extends Effect {
	/** the lightning meshes **/
	private static Mesh lightningMesh1;
	private static Mesh lightningMesh2;
	private static Mesh lightningMesh3;
	/** the lightning texture **/
	private static Texture lightningTex;
	/** the lightning shader **/
	private static ShaderProgram lightningShader;

	/**
	 * Seconds the bolt lasts; render returns false once time reaches it.
	 */
	private float duration;
	/** the position of the lightning **/
	private Vector3 position;
	private float time;
	/** half the width of the lightning bolt **/
	static final float wx = 0.005f;
	private Type type;
	/**
	 * Offset from position to the target, set only by the target constructor; CUSTOM geometry runs
	 * along it.
	 */
	private Vector3 delta;
	private Mesh lightningMesh;
	/**
	 * Length of TOP and FRONT bolts; vertex pair i sits at buildLength*i/129, so the last pair
	 * stops at 128/129 of it.
	 */
	private float buildLength;
	/**
	 * Time when the next rebuild is due; starts at 0.01 and grows by 0.01 per rebuild.
	 */
	private float nextBuild;

	static Vector3 calc = new Vector3();
	/**
	 * Scratch matrix shared by all instances; render overwrites it before each use.
	 */
	final static Matrix4 transform = new Matrix4();

	/**
	 * Disposes the lightning texture, meshes and shader
	 */
	public static void disposeAll() {
		if (lightningTex != null) {
			lightningTex.dispose();
			lightningTex = null;
		}
		if (lightningMesh1 != null) {
			lightningMesh1.dispose();
			lightningMesh1 = null;
		}
		if (lightningMesh2 != null) {
			lightningMesh2.dispose();
			lightningMesh2 = null;
		}
		if (lightningMesh3 != null) {
			lightningMesh3.dispose();
			lightningMesh3 = null;
		}
		if (lightningShader != null) {
			lightningShader.dispose();
			lightningShader = null;
		}
	}

	/**
	 * Must be called when the GL context is created
	 */
	public static void init() {
		// create the lightning texture
		lightningTex = new Texture(Gdx.files.internal("data/lightning.png"));
		lightningTex.setFilter(TextureFilter.Linear, TextureFilter.Linear);

		// create the lightning shader
		lightningShader = new ShaderProgram(
				Gdx.files.internal("data/shaders/lightning-vs.glsl"),
				Gdx.files.internal("data/shaders/lightning-fs.glsl"));
		if (!lightningShader.isCompiled())
			throw new GdxRuntimeException("Couldn't compile flame shader "
					+ lightningShader.getLog());

		// create the meshes for the lightning
		lightningMesh1 = new Mesh(false, 6 * 129, 0, new VertexAttribute(
				Usage.Position, 3, "a_position"), new VertexAttribute(
				Usage.TextureCoordinates, 2, "a_texCoord0"));
		lightningMesh2 = new Mesh(false, 6 * 129, 0, new VertexAttribute(
				Usage.Position, 3, "a_position"), new VertexAttribute(
				Usage.TextureCoordinates, 2, "a_texCoord0"));
		lightningMesh3 = new Mesh(false, 6 * 129, 0, new VertexAttribute(
				Usage.Position, 3, "a_position"), new VertexAttribute(
				Usage.TextureCoordinates, 2, "a_texCoord0"));
	}

	public Lightning(float duration, Vector3 position, Type type) {
		this.duration = duration;
		this.position = position;
		this.time = 0;
		this.nextBuild = 0.01f;
		this.type = type;
		// TOP draws into the shared mesh1 and FRONT into mesh2, so a later build of another bolt
		// of the same type overwrites these vertices.
		if (type == Type.TOP) {
			this.lightningMesh = lightningMesh1;
		} else if (type == Type.FRONT) {
			this.lightningMesh = lightningMesh2;
		}
		this.buildLength = 1f;
		build();
	}

	public Lightning(float duration, Vector3 position, Vector3 target) {
		this.duration = duration;
		this.position = position;
		// cpy leaves the caller's target unchanged by sub.
		this.delta = target.cpy().sub(position);
		this.time = 0;
		this.nextBuild = 0.01f;
		this.type = Type.CUSTOM;
		this.lightningMesh = new Mesh(false, 6 * 129, 0, new VertexAttribute(
				Usage.Position, 3, "a_position"), new VertexAttribute(
				Usage.TextureCoordinates, 2, "a_texCoord0"));
		System.out.println(delta.x + "," + delta.z);
		build();
	}

	public void dispose() {
		// Only CUSTOM meshes belong to the instance; the shared meshes are freed by disposeAll.
		if (this.type == Type.CUSTOM) {
			this.lightningMesh.dispose();
		}
	}

	/**
	 * Rebuilds the bolt as a triangle strip and jitters it by midpoint
	 * displacement
	 */
	private void build() {
		FloatBuffer lightningVertices = lightningMesh.getVerticesBuffer();
		// Ten floats per step i: the left vertex at 0-4 and the right at 5-9, each x,y,z,u,v.
		lightningVertices.limit(129 * 10);

		// Lays a straight bolt first: TOP along y, FRONT along z, CUSTOM along delta with y
		// offsets of -wx and +wx.
		for (int i = 0, end = 129; i < end; i++) {
			lightningVertices.put(i * 10 + 0, -wx);

			if (lightningMesh == lightningMesh1) {
				lightningVertices.put(i * 10 + 1, buildLength * i
						/ (float) end);
				lightningVertices.put(i * 10 + 2, 0f);
			} else if (lightningMesh == lightningMesh2) {
				lightningVertices.put(i * 10 + 1, 0f);
				lightningVertices.put(i * 10 + 2, buildLength * i
						/ (float) end);
			} else {
				lightningVertices.put(i * 10 + 0, delta.x * i / (float) end);
				lightningVertices.put(i * 10 + 1, delta.y * i / (float) end - wx);
				lightningVertices.put(i * 10 + 2, delta.z * i / (float) end);
			}
			lightningVertices.put(i * 10 + 3, 0);
			lightningVertices.put(i * 10 + 4, 0);

			lightningVertices.put(i * 10 + 5, wx);
			if (lightningMesh == lightningMesh1) {
				lightningVertices.put(i * 10 + 6, buildLength * i
						/ (float) end);
				lightningVertices.put(i * 10 + 7, 0f);
			} else if (lightningMesh == lightningMesh2) {
				lightningVertices.put(i * 10 + 6, 0f);
				lightningVertices.put(i * 10 + 7, buildLength * i
						/ (float) end);
			} else {
				lightningVertices.put(i * 10 + 5, delta.x * i / (float) end);
				lightningVertices.put(i * 10 + 6, delta.y * i / (float) end
						+ wx);
				lightningVertices.put(i * 10 + 7, delta.z * i / (float) end);
			}
			lightningVertices.put(i * 10 + 8, 1);
			lightningVertices.put(i * 10 + 9, 1);
		}
		// Randomizes the start x of TOP and FRONT bolts within [-0.2-wx, 0.2-wx), right edge 0.01
		// beyond; the loop below never moves index 0 or 128, so these endpoints anchor the
		// subdivision.
		if (type != Type.CUSTOM) {
			lightningVertices.put(
					0,
					(float) (-wx + Math.random() * 0.4f - 0.2f));
			lightningVertices.put(5, lightningVertices.get(0) + 0.01f);
		}
		// TOP also shifts the start z within [-0.2, 0.2), FRONT the start y within [-0.1, 0.1),
		// moving both edges together.
		if (lightningMesh == lightningMesh1) {
			float zpos = (float) (Math.random() * 0.4f - 0.2f);
			lightningVertices.put(2, zpos);
			lightningVertices.put(7, zpos);
		} else if (lightningMesh == lightningMesh2) {
			float ypos = (float) (Math.random() * 0.2f - 0.1f);
			lightningVertices.put(1, ypos);
			lightningVertices.put(6, ypos);
		}

		// Displacement shrinks by roughness per level: 0.2, 0.09, 0.0405 and so on.
		float displace = 0.2f;
		final float roughness = 0.45f;

		// Each level halves the spacing: i=1 sets vertex 64 from 0 and 128, i=2 sets 32 and 96,
		// down to i=64 setting each odd index from its neighbours, so every inner point follows
		// coarser ones.
		for (int end = 128, i = 1; i < end; i *= 2) {
			for (int j = end / i / 2; j < end; j += end / i) {
				lightningVertices.put(j * 10 + 0, (lightningVertices
						.get((j - end / i / 2) * 10 + 0) + lightningVertices
						.get((end / i / 2 + j) * 10 + 0)) / 2);
				lightningVertices.put(j * 10 + 1, (lightningVertices
						.get((j - end / i / 2) * 10 + 1) + lightningVertices
						.get((end / i / 2 + j) * 10 + 1)) / 2);
				lightningVertices.put(j * 10 + 2, (lightningVertices
						.get((j - end / i / 2) * 10 + 2) + lightningVertices
						.get((end / i / 2 + j) * 10 + 2)) / 2);
				lightningVertices.put(j * 10 + 6, (lightningVertices
						.get((j - end / i / 2) * 10 + 6) + lightningVertices
						.get((end / i / 2 + j) * 10 + 6)) / 2);
				lightningVertices.put(j * 10 + 7, (lightningVertices
						.get((j - end / i / 2) * 10 + 7) + lightningVertices
						.get((end / i / 2 + j) * 10 + 7)) / 2);

				// Jitters the left x by up to displace either way, then puts the right edge 0.01
				// further, so the strip ends up 0.01 wide in x whatever wx is.
				lightningVertices.put(j * 10 + 0, lightningVertices
						.get(j * 10 + 0)
						+ (float) (Math.random() * displace * 2f) - displace);
				lightningVertices.put(j * 10 + 5,
						lightningVertices.get(j * 10 + 0) + 0.01f);
				// CUSTOM bolts also jitter y, keeping the right edge 0.01 above the left.
				if (type == Type.CUSTOM) {
					lightningVertices.put(j * 10 + 1, lightningVertices
							.get(j * 10 + 1)
							+ (float) (Math.random() * displace * 2f)
							- displace);
					lightningVertices.put(j * 10 + 6,
							lightningVertices.get(j * 10 + 1) + 0.01f);
				}
			}
			displace *= roughness;
		}
	}

	@Override
	public boolean render(PerspectiveCamera cam, Player player) {
		// render the lightning
		Gdx.gl20.glDisable(GL20.GL_CULL_FACE);
		Gdx.gl20.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		lightningTex.bind(0);

		lightningShader.begin();
		time += Gdx.graphics.getDeltaTime();

		transform.set(cam.combined);
		transform.translate(position);

		Vector3 viewingDirection = new Vector3(cam.position.cpy().sub(position)
				.nor());
		// TOP and FRONT bolts turn about the y axis by atan2(x, z) of the bolt-to-camera
		// direction, in degrees, to face the viewer; CUSTOM geometry already lies along delta in
		// world space.
		if (type != Type.CUSTOM)
			transform.rotate(new Vector3(0, 1, 0), (float) Math.toDegrees(Math
					.atan2(viewingDirection.x, viewingDirection.z)));
		lightningShader.setUniformMatrix("u_projView", transform);
		lightningShader.setUniformi("u_diffuseTex", 0);

		lightningMesh.render(lightningShader, GL20.GL_TRIANGLE_STRIP);

		lightningShader.end();
		// Rebuilds at most once per frame; as nextBuild grows by 0.01 each time, frames longer
		// than 0.01 s leave it behind time and the bolt rebuilds every frame.
		if (time > nextBuild) {
			build();
			nextBuild = nextBuild + 0.01f;
		}

		return time < duration ? true : false;
	}

	public enum Type {
		FRONT, TOP, CUSTOM
	}
}
