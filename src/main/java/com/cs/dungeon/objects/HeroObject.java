/*
 * A wall frame holding a hero portrait. It draws the frame model through the parent, then draws a
 * textured quad in front with the screen's texture shader, using the hero's texture or an empty
 * image. A touch from the facing opposite the frame opens the unfreeze window, and unfreeze moves
 * the hero into the party and sets heroId to -1, which empties the frame and stops further
 * interaction. The quad mesh and empty texture are static, built together on the first render
 * after startup, dispose or invalidate.
 */
package com.cs.dungeon.objects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.JsonValue;
import com.cs.dungeon.DungeonGame;
import com.cs.dungeon.game.GameSaveFile;
import com.cs.dungeon.game.Hero;

import java.io.IOException;

public class HeroObject extends DungeonStillObject
{
	/**
	 * Shared by all frames and freed by dispose.
	 */
	private static Texture emptyTexture;
	private static Mesh mirrorMesh = null;
	/**
	 * -1 marks an empty frame.
	 */
	private int heroId;
	
	/**
	 * Hides the parent's static transform with a separate matrix.
	 */
	static final Matrix4 transform = new Matrix4();
	
	public HeroObject(int x, int y, int dir, int heroId)
	{
		super(DungeonGame.getModelAsset("frame/frame00.g3db"), x, y, dir);
		
		this.heroId = heroId;
	}
	
	public HeroObject(JsonValue obj)
	{
		super(DungeonGame.getModelAsset("frame/frame00.g3db"), obj);
		
		heroId = obj.getInt("heroId");
	}
	
	public static void dispose()
	{
		if (emptyTexture != null)
		{
			emptyTexture.dispose();
			emptyTexture = null;
		}
		
		if (mirrorMesh != null)
		{
			mirrorMesh.dispose();
			mirrorMesh = null;
		}
	}
	
	@Override
	public void save(GameSaveFile file) throws IOException
	{
		file.getWriter().object().object("Hero");
		super.save(file);
		// heroId is written inside the "Hero" object, before both pops.
		file.getWriter().set("heroId", heroId).pop().pop();
	}
	
	@Override
	public boolean isWalkable()
	{
		return true;
	}
	
	@Override
	public boolean update(boolean do_tick)
	{
		return true;
	}
	
	@Override
	public void trigger()
	{
	}
	
	@Override
	public void render(PerspectiveCamera camera, ShaderProgram shader, ModelBatch model_batch, Environment environment)
	{
		super.render(camera, shader, model_batch, environment);

		// The quad uses the frame's placement with a fixed offset instead of modelOffset. The
		// camera is included because the quad is drawn with a raw shader.
		transform.idt();
		transform.set(camera.combined);
		transform.translate(x, 0.5f, y);
		transform.rotate(0, 1, 0, 180 - dir*90);
		transform.translate(0, 0, -0.5f);
		
		if (mirrorMesh == null)
		{
			// Four vertices and no indices, each holding a position and texture coordinates.
			mirrorMesh = new Mesh(true, 4, 0,  
					new VertexAttribute(Usage.Position, 3, "a_position"),
					new VertexAttribute(Usage.TextureCoordinates, 2, "a_texCoord0"));

	        float[] vertices; 
	        int idx = 0;
	        // 4 vertices times 5 floats = 20.
	        vertices = new float[4 * (3 + 2)];  

	        //left-top
	        
	        vertices[idx++] = -0.26f;
	        vertices[idx++] = 0.26f;
	        // The small z offset keeps the quad off the plane the vertices are placed in.
	        vertices[idx++] = 0.01f;
	        
	        // v grows downward: 0 at the top vertices, 1 at the bottom ones.
	        vertices[idx++] = 0;
	        vertices[idx++] = 0;
	        
	        //left-bottom
	        vertices[idx++] = -0.26f;
	        vertices[idx++] = -0.26f;
	        vertices[idx++] = 0.01f;
	        
	        vertices[idx++] = 0;
	        vertices[idx++] = 1;
	        
	        //right-bottom
	        vertices[idx++] = 0.26f;
	        vertices[idx++] = -0.26f;
	        vertices[idx++] = 0.01f;
	        
	        vertices[idx++] = 1;
	        vertices[idx++] = 1;
	        
	        //right-top
	        vertices[idx++] = 0.26f;
	        vertices[idx++] = 0.26f;
	        vertices[idx++] = 0.01f;
	      
	        vertices[idx++] = 1;
	        vertices[idx++] = 0;
	        
	        mirrorMesh.setVertices(vertices);
			
			emptyTexture = new Texture(Gdx.files.internal("data/heroes/empty.png"));
			emptyTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		}
		
		// The caller's shader is ended so the texture shader can run, then restarted at the end so
		// the caller finds it active again.
		shader.end();
		
		ShaderProgram s = DungeonGame.getGameScreen().tex_shader;
		s.begin();
		
		// An empty frame shows the empty image.
		if (heroId >= 0)
			Hero.getHero(heroId).getTexture().bind(0);
		else
			emptyTexture.bind(0);
		
		// Unit 0 matches the bind above.
		s.setUniformi("u_diffuse", 0);
		s.setUniformMatrix("u_projView", transform);
		// Top-left, bottom-left, bottom-right, top-right form a fan of two triangles around the
		// first vertex.
		mirrorMesh.render(s, GL20.GL_TRIANGLE_FAN, 0, 4);
		
		s.end();
		
		shader.begin();
	}
	
	@Override
	protected boolean interactCheckDir() { return true; }
	
	@Override
	protected boolean interact()
	{
		// Returning false for an empty frame makes the base interact return false.
		if (heroId >= 0)
		{
			DungeonGame.getGameScreen().displayUnfreezeHeroWindow(this);
			return true;
		}
		else
			return false;
	}
	
	public int getHeroId() { return heroId; }
	
	public void unfreeze()
	{
		// The frame is emptied only when addHero reports success; otherwise it keeps the hero.
		if (DungeonGame.getGameScreen().party.addHero(Hero.getHero(heroId)))
			heroId = -1;
	}
	
	public static void invalidate()
	{
		// Drops the reference without disposing it, so the next render builds a new mesh and
		// texture.
		mirrorMesh = null;
	}
}
