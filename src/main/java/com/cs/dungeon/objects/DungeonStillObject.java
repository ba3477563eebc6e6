/*
 * Gives a dungeon object a fixed 3D model and uses that model for touch hit-testing. Each render
 * projects the eight corners of the model's bounding box through the camera into a screen
 * rectangle, widens it to at least 60 pixels per axis, then draws the model in world space.
 * interactCheckScreenPos tests touches against that rectangle, so hits always follow the last
 * rendered frame.
 */
package com.cs.dungeon.objects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.JsonValue;

public abstract class DungeonStillObject extends DungeonObject
{
	/**
	 * Static scratch objects shared by every instance's render.
	 */
	static final Vector3 c = new Vector3();
	static final Matrix4 transform = new Matrix4();
	
	protected Model model;
	protected ModelInstance model_instance;
	protected BoundingBox model_bbox;
	protected Vector3 screen_min, screen_max;
	protected float modelScale;
	
	/**
	 * Both constructors call this after setting model, because it builds the instance and bounding
	 * box from it.
	 */
	private void init()
	{
		model_instance = new ModelInstance(model);
		model_bbox = new BoundingBox();
		model.calculateBoundingBox(model_bbox);
		screen_min = new Vector3();
		screen_max = new Vector3();
		modelScale = 1;
	}
	
	public DungeonStillObject(Model model, int x, int y, int dir)
	{
		super(x, y, dir);
		this.model = model;
		init();
	}
	
	public DungeonStillObject(Model model, JsonValue obj)
	{
		super(obj);
		
		this.model = model;
		init();
	}
	
	@Override
	protected boolean interactCheckScreenPos(int screenX, int screenY)
	{
		// Strict comparisons: before the first render both corners are zero, so no point passes.
		return screenX > screen_min.x && screenX < screen_max.x && screenY > screen_min.y && screenY < screen_max.y;
	}

	@Override
	public void render(PerspectiveCamera camera, ShaderProgram shader, ModelBatch model_batch, Environment environment)
	{
		transform.idt();
		// Builds the projection of the model's placement: the same translate and rotate steps used
		// for drawing below, prefixed by the camera's combined matrix.
		transform.set(camera.combined);
		transform.translate(x, 0.5f, y);
		transform.rotate(0, 1, 0, 180 - dir*90);
		transform.translate(modelOffset);
		transform.rotate(0, 1, 0, -90 + modelRotationOffset);
		// Start at opposite extremes so the first projected corner sets both bounds.
		screen_min.x = 1000000;
		screen_min.y = 1000000;
		screen_max.x = -1000000;
		screen_max.y = -1000000;
		for (int i = 0; i < 8; i++)
		{
			c.set(model_bbox.getCorners()[i]);
			// prj applies the perspective divide, leaving normalized device coordinates between -1
			// and 1.
			c.prj(transform);
			
			if (c.x > screen_max.x)
				screen_max.x = c.x;
			if (c.x < screen_min.x)
				screen_min.x = c.x;
			if (c.y > screen_max.y)
				screen_max.y = c.y;
			if (c.y < screen_min.y)
				screen_min.y = c.y;
		}
		// Maps -1..1 to 0..size: on an 800-pixel-wide screen, x = -0.5 becomes 800*0.5/2 = 200.
		screen_min.x = Gdx.graphics.getWidth()*(screen_min.x+1)/2;
		screen_min.y = Gdx.graphics.getHeight()*(screen_min.y+1)/2;
		screen_max.x = Gdx.graphics.getWidth()*(screen_max.x+1)/2;
		screen_max.y = Gdx.graphics.getHeight()*(screen_max.y+1)/2;
		
		float screen_dx = screen_max.x-screen_min.x, screen_dy = screen_max.y-screen_min.y;
		
		// widen small touch areas to at least 60 pixels
		if (screen_dx < 60)
		{
			// Grows both sides equally: a 40-pixel span moves each side out by 10, giving 60.
			screen_min.x -= (60-screen_dx)/2;
			screen_max.x += (60-screen_dx)/2;
		}
		
		if (screen_dy < 60)
		{
			screen_min.y -= (60-screen_dy)/2;
			screen_max.y += (60-screen_dy)/2;
		}
		
		// Without a model, the clip-space transform goes to the shader instead of drawing anything
		// here.
		if (model == null)
			shader.setUniformMatrix("u_projView", transform);
		else
		{
			// Rebuilt without the camera, because ModelBatch applies its own camera. The scale is
			// applied only here.
			transform.idt();
			transform.translate(x, 0.5f, y);
			transform.rotate(0, 1, 0, -dir*90 + 180);
			transform.translate(modelOffset);
			transform.rotate(0, 1, 0, -90 + modelRotationOffset);
			transform.scale(modelScale, modelScale, modelScale);
	
			model_instance.transform = transform;
			model_batch.render(model_instance, environment);
		}
	}
	
	@Override
	public void debugRect(ShapeRenderer shapeRenderer)
	{
		// Draws the touch rectangle from the last render.
		shapeRenderer.rect(screen_min.x, screen_min.y, screen_max.x-screen_min.x, screen_max.y-screen_min.y);
	}
}
