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
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.cs.dungeon.game.Player;

public class FlamesFront extends ParticleSystem {

	/** the flame mesh **/
	private static Mesh flameMesh;
	/** the flame texture **/
	private static Texture flameTex;
	/** the flame shader **/
	private static ShaderProgram flameShader;

	/** the position of the flames **/
	private Vector3 position = new Vector3();
	/** the duration of the flames **/
	private float duration;
	/** the time **/
	private float time;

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

		// create a mesh for the flames
		flameMesh = new Mesh(true, 600, 0, new VertexAttribute(Usage.Position,
				3, "rm_Vertex"));
		float[] flameVertices = new float[1800];
		for (int i = 0; i < 100; i++) {
			flameVertices[i * 18 + 0] = -1;
			flameVertices[i * 18 + 1] = -1;
			flameVertices[i * 18 + 2] = i / 99f;
			flameVertices[i * 18 + 3] = 1;
			flameVertices[i * 18 + 4] = -1;
			flameVertices[i * 18 + 5] = i / 99f;
			flameVertices[i * 18 + 6] = 1;
			flameVertices[i * 18 + 7] = 1;
			flameVertices[i * 18 + 8] = i / 99f;
			flameVertices[i * 18 + 9] = -1;
			flameVertices[i * 18 + 10] = -1;
			flameVertices[i * 18 + 11] = i / 99f;
			flameVertices[i * 18 + 12] = 1;
			flameVertices[i * 18 + 13] = 1;
			flameVertices[i * 18 + 14] = i / 99f;
			flameVertices[i * 18 + 15] = -1;
			flameVertices[i * 18 + 16] = 1;
			flameVertices[i * 18 + 17] = i / 99f;
		}
		flameMesh.setVertices(flameVertices);

		// create the flame shader
		flameShader = new ShaderProgram(
				Gdx.files.internal("data/shaders/flame-vs.glsl"),
				Gdx.files.internal("data/shaders/flame-fs.glsl"));
		if (!flameShader.isCompiled())
			throw new GdxRuntimeException("Couldn't compile flame shader "
					+ flameShader.getLog());
	}

	/**
	 * Creates a new {@link FlamesFront} effect
	 * 
	 * @param duration
	 *            the duration of the flames
	 */
	public FlamesFront(float duration) {
		this.duration = duration;
		this.time = 0;
	}

	/**
	 * Renders the flames in front of the player
	 * 
	 * @param cam
	 *            the camera
	 * @return whether the flames are still burning
	 */
	@Override
	public boolean render(PerspectiveCamera cam, Player player) {
		flameTex.bind(0);
		flameShader.begin();
		Vector2 dir = new Vector2(0, 0.1f);
		dir = dir.rotate(player.dir * 90);
		position.set(player.pos.x - dir.x, 0.36f, player.pos.y - dir.y);
		time += Gdx.graphics.getDeltaTime();

		// calculate the model and view matrix
		transform.set(cam.combined);
		transform.translate(position);
		transform.rotate(0, 1, 0, 180 - player.dir * 90);
		transform.rotate(1, 0, 0, 100);
		flameShader.setUniformMatrix("view_proj_matrix", transform);

		// calculate the inverse view matrix
		transform.set(cam.view);
		transform.rotate(0, 1, 0, 180 - player.dir * 90);
		transform.rotate(1, 0, 0, 100);
		transform.inv();
		flameShader.setUniformMatrix("view_inverse_matrix", transform);

		// set the parameters
		flameShader.setUniformf("time_0_X", time);
		flameShader.setUniformf("duration", duration);
		flameShader.setUniformf("particleSystemHeight", 0.8f);
		flameShader.setUniformf("particleSpeed", 0.6f);
		flameShader.setUniformf("particleSpread", 0.12f);
		flameShader.setUniformf("particleSystemShape", 0.3f);
		flameShader.setUniformf("particleShape", 0.37f);
		flameShader.setUniformf("particleSize", 0.04f);

		// render
		flameMesh.render(flameShader, GL20.GL_TRIANGLES);
		flameShader.end();

		return time < duration;
	}

}
