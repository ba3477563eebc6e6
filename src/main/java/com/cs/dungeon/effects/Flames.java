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

public class Flames extends ParticleSystem {
	/** vertex count for our flame mesh **/
	private static final int NUM_VERT = 500;
	/** vertex count for our flame mesh minus 1 **/
	private static final float NUM_VERT_MINUS_ONE = 499f;

	/** the flame mesh **/
	private static Mesh flameMesh;
	/** the flame texture **/
	private static Texture flameTex;
	/** the flame shader **/
	private static ShaderProgram flameShader;

	/** the position of the flames **/
	private Vector3 position;
	/** the type of flames **/
	private Type type;
	/** the duration of the flames **/
	private float duration;
	/** the flames x, y and z rotations **/
	private float rotX, rotY, rotZ;
	/** the time **/
	private float time;
	/** the size of the flames **/
	private float size;

	/** temporary matrix **/
	final static Matrix4 transform = new Matrix4();

	/**
	 * Disposes the flame texture, mesh and shader
	 */
	public static void dispose() {
		if (flameTex != null) {
			flameTex.dispose();
			flameTex = null;
		}
		if (flameMesh != null) {
			flameMesh.dispose();
			flameMesh = null;
		}
		if (flameShader != null) {
			flameShader.dispose();
			flameShader = null;
		}
	}

	/**
	 * Must be called when the GL context is created
	 */
	public static void init() {
		flameTex = new Texture(Gdx.files.internal("data/flame.png"));
		flameTex.setFilter(TextureFilter.Linear, TextureFilter.Linear);

		flameMesh = new Mesh(true, 3000, 0, new VertexAttribute(Usage.Position,
				3, "rm_Vertex"));
		float[] flameVertices = new float[9000];
		for (int i = 0; i < NUM_VERT; i++) {
			flameVertices[i * 18 + 0] = -1;
			flameVertices[i * 18 + 1] = -1;
			flameVertices[i * 18 + 2] = i / NUM_VERT_MINUS_ONE;
			flameVertices[i * 18 + 3] = 1;
			flameVertices[i * 18 + 4] = -1;
			flameVertices[i * 18 + 5] = i / NUM_VERT_MINUS_ONE;
			flameVertices[i * 18 + 6] = 1;
			flameVertices[i * 18 + 7] = 1;
			flameVertices[i * 18 + 8] = i / NUM_VERT_MINUS_ONE;
			flameVertices[i * 18 + 9] = -1;
			flameVertices[i * 18 + 10] = -1;
			flameVertices[i * 18 + 11] = i / NUM_VERT_MINUS_ONE;
			flameVertices[i * 18 + 12] = 1;
			flameVertices[i * 18 + 13] = 1;
			flameVertices[i * 18 + 14] = i / NUM_VERT_MINUS_ONE;
			flameVertices[i * 18 + 15] = -1;
			flameVertices[i * 18 + 16] = 1;
			flameVertices[i * 18 + 17] = i / NUM_VERT_MINUS_ONE;
		}
		flameMesh.setVertices(flameVertices);

		flameShader = new ShaderProgram(
				Gdx.files.internal("data/shaders/flame-vs.glsl"),
				Gdx.files.internal("data/shaders/flame-fs.glsl"));
		if (!flameShader.isCompiled())
			throw new GdxRuntimeException("Couldn't compile flame shader "
					+ flameShader.getLog());
	}

	/**
	 * Creates a new {@link Flames} effect
	 * 
	 * @param type
	 *            the type of flames
	 * @param duration
	 *            the duration of the flames
	 * @param x
	 *            the x position
	 * @param y
	 *            the y position
	 * @param z
	 *            the z position
	 * @param rotX
	 *            the rotation around the x-axis in degree
	 * @param rotY
	 *            the rotation around the y-axis in degree
	 * @param rotZ
	 *            the rotation around the z-axis in degree
	 */
	public Flames(Type type, float duration, float x, float y, float z,
			float rotX, float rotY, float rotZ) {
		this.type = type;
		this.duration = duration;
		this.position = new Vector3(x, y, z);
		this.time = 0;
		this.rotX = rotX;
		this.rotY = rotY;
		this.rotZ = rotZ;
		this.size = 1;
	}

	public Flames(Type type, float duration, Vector3 position) {
		this.type = type;
		this.duration = duration;
		this.position = position;
		this.time = 0;
		this.rotX = 0;
		this.rotY = 0;
		this.rotZ = 0;
		this.size = 1;
	}

	/**
	 * Renders the flames
	 * 
	 * @param cam
	 *            the camera
	 * @return whether the flames are still burning
	 */
	@Override
	public boolean render(PerspectiveCamera cam, Player player) {
		Gdx.gl20.glBlendFunc(GL20.GL_ONE, GL20.GL_ONE);

		flameTex.bind(0);
		flameShader.begin();
		time += Gdx.graphics.getDeltaTime();

		// calculate the model matrix
		transform.set(cam.combined);
		transform.translate(position);
		transform.rotate(1, 0, 0, rotX);
		transform.rotate(0, 1, 0, rotY);
		transform.rotate(0, 0, 1, rotZ);
		transform.scale(size, size, size);
		flameShader.setUniformMatrix("view_proj_matrix", transform);

		// calculate the inverse view matrix
		transform.set(cam.view);
		transform.rotate(1, 0, 0, rotX);
		transform.rotate(0, 1, 0, rotY);
		transform.rotate(0, 0, 1, rotZ);
		transform.inv();
		flameShader.setUniformMatrix("view_inverse_matrix", transform);

		// set the parameters
		flameShader.setUniformf("time_0_X", time);
		flameShader.setUniformf("duration", duration);
		if (type == Type.SMALL) {
			flameShader.setUniformf("particleSystemHeight", 0.55f);
			flameShader.setUniformf("particleSpeed", 0.6f);
			flameShader.setUniformf("particleStartSpread", 0);
			flameShader.setUniformf("particleSpread", 0.1f);
			flameShader.setUniformf("particleSystemShape", 0.37f);
			flameShader.setUniformf("particleShape", 0.1f);
			flameShader.setUniformf("particleSize", 0.05f);
		} else if (type == Type.RING) {
			flameShader.setUniformf("particleSystemHeight", 0.25f);
			flameShader.setUniformf("particleSpeed", 1f);
			flameShader.setUniformf("particleStartSpread", 0.6f);
			flameShader.setUniformf("particleSpread", 0.1f);
			flameShader.setUniformf("particleSystemShape", 0.1f);
			flameShader.setUniformf("particleShape", 0.1f);
			flameShader.setUniformf("particleSize", 0.1f);
		}

		// render
		flameMesh.render(flameShader, GL20.GL_TRIANGLES);
		flameShader.end();

		return time < duration;
	}

	/**
	 * Set position
	 */
	public void setPosition(float x, float y, float z) {
		this.position.x = x;
		this.position.y = y;
		this.position.z = z;
	}

	/**
	 * Set size
	 */
	public void setSize(float s) {
		this.size = s;
	}

	public enum Type {
		SMALL, RING
	}

}
