/*
 * A flat sign that shows a text string on a wall. At construction the text is drawn once into a
 * 512×64 offscreen framebuffer. That framebuffer's texture is then mapped onto a quad one unit
 * wide and one eighth tall, the same 8:1 ratio, so letters are not stretched. render() places the
 * quad on the tile face that dir points to and draws it with the caller's shader. Only the text is
 * saved; the texture and mesh are rebuilt from it.
 */
package com.cs.dungeon.objects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.JsonValue;
import com.cs.dungeon.DungeonGame;
import com.cs.dungeon.game.GameSaveFile;

import java.io.IOException;

public class TextObject extends DungeonObject {
	/**
	 * Shared scratch matrices, reset before each use, so no object relies on their old contents.
	 */
	private static Matrix4 matrix = new Matrix4();
	private static Matrix4 identity = new Matrix4();

	/**
	 * Owns the colour texture stored in textTexture, so it must stay alive for as long as the sign
	 * is drawn.
	 */
	private FrameBuffer frameBuffer;
	private Mesh textMesh;
	private Texture textTexture;

	String text;
	
	public TextObject(int x, int y, int dir, String text) {
		super(x, y, dir);
		this.text = text;
		
		makeTexture();
		makeMesh();
	}
	
	public TextObject(JsonValue obj) {
		super(obj);
		this.text = obj.getString("text");
		
		makeTexture();
		makeMesh();
	}

	private void makeMesh() {
		// Six unindexed vertices form two triangles. Each vertex has 3 position, 3 normal and 2
		// texture floats, 8 in all.
		textMesh = new Mesh(true, 6, 0,
		new VertexAttribute(Usage.Position, 3, "a_position"),
		new VertexAttribute(Usage.Normal, 3, "a_normal"),
		new VertexAttribute(Usage.TextureCoordinates, 2, "a_texCoord0"));
		float[] textVertices = {
			-0.5f, -0.5f / 8, 0, 1, 0, 0, 0, 0,  0.5f, -0.5f / 8, 0, 1, 0, 0, 1, 0,
			 0.5f,  0.5f / 8, 0, 1, 0, 0, 1, 1, -0.5f, -0.5f / 8, 0, 1, 0, 0, 0, 0,
			 0.5f,  0.5f / 8, 0, 1, 0, 0, 1, 1, -0.5f,  0.5f / 8, 0, 1, 0, 0, 0, 1,
		};


		textMesh.setVertices(textVertices);
	}

	private void makeTexture() {
		BitmapFont drawFont = DungeonGame.getAssetManager().get("data/arialblack32.fnt", BitmapFont.class);
		drawFont.setScale(1);
		
		SpriteBatch spriteBatch = new SpriteBatch();
		// The projection maps one unit to one framebuffer pixel, so font sizes are in pixels.
		matrix.setToOrtho2D(0, 0, 512, 64);
		spriteBatch.setProjectionMatrix(matrix);
		identity.idt();
		spriteBatch.setTransformMatrix(identity);

		frameBuffer = new FrameBuffer(Pixmap.Format.RGBA8888, 512, 64, false);

		frameBuffer.begin();
		GL20 gl = Gdx.gl20;
		gl.glEnable(GL20.GL_BLEND);
		gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		// The clear uses zero alpha, so everything except the glyphs stays transparent.
		gl.glClearColor(0, 0, 0, 0);
		gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		spriteBatch.begin();
		drawFont.setColor(1, 1, 1, 1f);
		// Rows are drawn from the top edge downward, each lowered by its own height. Each is
		// centred horizontally: a row 200 pixels wide starts at 256 - 100 = 156.
		int y = 64;
		// rows are separated by a literal backslash-n in the text
		for (String row : text.split("\\\\n")) {
			BitmapFont.TextBounds bnd = drawFont.getBounds(row);
			drawFont.draw(spriteBatch, row, 512 / 2 - bnd.width / 2, y);
			y -= bnd.height;
		}
		spriteBatch.end();
		// The batch is needed only for this one drawing, so it is freed here rather than kept per
		// object.
		spriteBatch.dispose();

		frameBuffer.end();
		// The texture belongs to frameBuffer and is used after the framebuffer has ended.
		textTexture = frameBuffer.getColorBufferTexture();
		textTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
	}
	

	public void save(GameSaveFile file) throws IOException {
		file.getWriter().object().object("Text");
		super.save(file);
		file.getWriter().set("text", text).pop().pop();
	}

	@Override
	public boolean update(boolean do_tick) {
		return true;
	}

	@Override
	protected boolean interactCheckDir() {
		return true;
	}

	@Override
	protected boolean moveInteractCheckDir() {
		return true;
	}
	
	static final Matrix4 transform = new Matrix4();
	
	@Override
	public void render(PerspectiveCamera camera, ShaderProgram shader, ModelBatch model_batch, Environment environment) {
		// Binds the text to texture unit 0 for the shader the caller has set up.
		textTexture.bind(0);
		transform.idt();
		// u_projView is the camera's combined matrix times the sign's placement. u_model below
		// repeats the same placement without the camera.
		transform.set(camera.combined);
		transform.translate(x, 0.5f, y);
		// Moves to the tile centre at mid-height, turns by 180 - dir*90 degrees (dir 1 gives 90),
		// then pushes 0.495 units out. This puts the quad just in front of the wall face.
		transform.rotate(0, 1, 0, 180-dir*90);
		transform.translate(0, 0.1f, -0.495f);
		shader.setUniformMatrix("u_projView", transform);

		transform.idt();				
		transform.translate(x, 0.5f, y);
		transform.rotate(0, 1, 0, 180-dir*90);
		transform.translate(0, 0.1f, -0.495f);
		shader.setUniformMatrix("u_model", transform);
		
		textMesh.render(shader, GL20.GL_TRIANGLES);
	}

	@Override
	public boolean isWalkable() {
		return true;
	}

	@Override
	public void trigger() {
		return;
	}
}
