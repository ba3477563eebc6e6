/*
 * Draws a timed particle burst at a world position using 500 quads drawn with a texture and
 * additive blending. The quad geometry, texture and shader are static and shared: init builds them
 * and must run before any render, and dispose frees them so init can run again. The mesh carries
 * only corner offsets and a per-particle index, so all motion comes from the shader. The shader is
 * fed elapsed time, the duration, fixed shape parameters, the translated view-projection matrix
 * and the inverted camera view.
 */
package com.cs.dungeon.effects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.cs.dungeon.game.Player;

public class TeleportEffect extends ParticleSystem {
	// @off
	private static Mesh teleportMesh;
	private static ShaderProgram teleportShader;
	private static Texture teleportTex;
	/**
	 * NUM_VERT is the particle count, and each particle becomes one quad.
	 */
	private static final int NUM_VERT = 500;
	/**
	 * Holding 499 as a float keeps i / NUM_VERT_MINUS_ONE a float division, so the index spans
	 * exactly 0 to 1.
	 */
	private static final float NUM_VERT_MINUS_ONE = (NUM_VERT - 1) * 1f;
	static final Matrix4 transform = new Matrix4();

	private Vector3 position;
	private float time;
	private float duration;

	public static void dispose() {
		if (teleportTex != null) {
			teleportTex.dispose();
			teleportTex = null;
		}

		if (teleportMesh != null) {
			teleportMesh.dispose();
			teleportMesh = null;
		}

		if (teleportShader != null) {
			teleportShader.dispose();
			teleportShader = null;
		}
	}

	public static void init() {		
		// Create teleport texture
		teleportTex = new Texture( Gdx.files.internal( "data/teleport.png" ) );
		teleportTex.setFilter( Texture.TextureFilter.Linear, Texture.TextureFilter.Linear );
		
		// Create the mesh that all particles will use
		teleportMesh = new Mesh( true, NUM_VERT * 6, 0, new VertexAttribute( VertexAttributes.Usage.Position, 3, "rm_Vertex") );
		// Each particle takes 6 vertices of 3 floats, which is 18 floats, for 9000 floats in all.
		float[] verts = new float[NUM_VERT * 6 * 3];
		for ( int i = 0; i < NUM_VERT; i++ ) {
			// Each particle is two triangles, (-1,-1),(1,-1),(1,1) and (-1,-1),(1,1),(-1,1). x and
			// y are the corners and z is i/499, so particle 250 gets about 0.501.
			verts[i * 6 * 3 + 0] = -1;
			verts[i * 6 * 3 + 1] = -1;
			verts[i * 6 * 3 + 2] = i / NUM_VERT_MINUS_ONE;

			verts[i * 6 * 3 + 3] = 1;
			verts[i * 6 * 3 + 4] = -1;
			verts[i * 6 * 3 + 5] = i / NUM_VERT_MINUS_ONE;

			verts[i * 6 * 3 + 6] = 1;
			verts[i * 6 * 3 + 7] = 1;
			verts[i * 6 * 3 + 8] = i / NUM_VERT_MINUS_ONE;

			verts[i * 6 * 3 + 9] = -1;
			verts[i * 6 * 3 + 10] = -1;
			verts[i * 6 * 3 + 11] = i / NUM_VERT_MINUS_ONE;

			verts[i * 6 * 3 + 12] = 1;
			verts[i * 6 * 3 + 13] = 1;
			verts[i * 6 * 3 + 14] = i / NUM_VERT_MINUS_ONE;

			verts[i * 6 * 3 + 15] = -1;
			verts[i * 6 * 3 + 16] = 1;
			verts[i * 6 * 3 + 17] = i / NUM_VERT_MINUS_ONE;
			
		}
		teleportMesh.setVertices( verts );
		

		// Create the shader
		teleportShader = new ShaderProgram(
				Gdx.files.internal("data/shaders/teleport-vs.glsl"), 
				Gdx.files.internal("data/shaders/teleport-fs.glsl"));


		if (!teleportShader.isCompiled()) throw new GdxRuntimeException("Couldn't compile teleport shader " + teleportShader.getLog());		
	}
	
	// @on
	public TeleportEffect(float duration, Vector3 position) {
		this.duration = duration;
		// The vector is kept by reference, so later changes the caller makes to it move the
		// effect.
		this.position = position;
		this.time = 0;
	}

	/** Advances the effect's time and renders its particles as textured quads;
	 * returns false once the duration has elapsed. */
	@Override
	public boolean render(PerspectiveCamera camera, Player player) {
		// With additive blending, overlapping particles brighten each other and black adds
		// nothing.
		Gdx.gl20.glBlendFunc(GL20.GL_ONE, GL20.GL_ONE);
		
		teleportTex.bind(0);
		teleportShader.begin();

		// Unlike the slash effect, time is advanced before the uniforms are set, so the first
		// frame already includes one frame's delta.
		time += Gdx.graphics.getDeltaTime();

		// Camera combined matrix times a translation to position, placing the quads there.
		transform.set(camera.combined);
		transform.translate(position);
		teleportShader.setUniformMatrix("view_proj_matrix", transform);

		// The shared transform is reused: it now holds the inverse of the camera view, which maps
		// camera space back to world space.
		transform.set(camera.view);
		transform.inv();
		teleportShader.setUniformMatrix("view_inverse_matrix", transform);

		teleportShader.setUniformf("time_0_X", time);
		teleportShader.setUniformf("duration", duration);

		teleportShader.setUniformf("particleSystemHeight", 0.5f);
		teleportShader.setUniformf("particleSpeed", 0.15f);
		teleportShader.setUniformf("particleStartSpread", 0.15f);
		teleportShader.setUniformf("particleSpread", 0.25f);
		teleportShader.setUniformf("particleSystemShape", 0.4f );
		teleportShader.setUniformf("particleShape", 0.09f);
		teleportShader.setUniformf("particleSize", 0.03f);

		teleportMesh.render( teleportShader, GL20.GL_TRIANGLES );
		
		teleportShader.end();

		// Returns true while time is below duration. With a duration of 1 at 60 frames per second,
		// this is about 60 frames.
		return (time < duration);
	}
}
