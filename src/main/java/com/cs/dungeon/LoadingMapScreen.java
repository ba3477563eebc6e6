/*
 * Shows a centred "Loading..." text on a black screen for a few frames, then loads the requested
 * level's mesh into the game screen and switches back to it. Rendering the text first puts it on
 * screen before the load in done runs. resize scales the text for the 800x480 virtual layout.
 */
package com.cs.dungeon;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;

public class LoadingMapScreen implements Screen {

	private GameScreen gameScreen;
	private int loadLevel;
	private boolean goingUp;
	private Matrix4 transform;
	private SpriteBatch spriteBatch;
	private int count;

	public LoadingMapScreen(GameScreen gameScreen, int loadLevel, boolean goingUp) {
		this.gameScreen = gameScreen;
		this.loadLevel = loadLevel;
		this.goingUp = goingUp;
		this.transform = new Matrix4();
		this.spriteBatch = new SpriteBatch();
		this.count = 0;
	}

	/**
	 * The level and direction given to the constructor are passed straight to the game screen's
	 * loader.
	 */
	private void done() {
		this.gameScreen.loadMeshMap(this.loadLevel, this.goingUp);
		DungeonGame.inst.setScreen(gameScreen);
	}

	@Override
	public void render(float delta) {

		GL20 gl = Gdx.gl20;
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

		// The font must already be in the asset manager, as LoadScreen queues it.
		BitmapFont font = DungeonGame.getAssetManager().get("data/arial20.fnt", BitmapFont.class);

		this.spriteBatch.setTransformMatrix(this.transform);
		this.spriteBatch.begin();
		BitmapFont.TextBounds textBounds = font.getBounds("Loading...");
		// Centres the text on (400, 240), the middle of the 800x480 virtual area.
		font.draw(this.spriteBatch, "Loading...", 400.0f - textBounds.width / 2, 240.0f - textBounds.height / 2);
		this.spriteBatch.end();

		// Post-increment compares before counting, so the seventh render (count 6) is the first to
		// call done.
		if (this.count++ > 5) {

			done();

		}

	}

	@Override
	public void resize(int width, int height) {

		// Uniform scale fitting 800x480 in the window, e.g. 1600x900 gives min(2.0, 1.875) =
		// 1.875.
		float scale = Math.min(width / 800.0f, height / 480.0f);
		this.transform.idt();
		this.transform.scale(scale, scale, scale);

	}

	@Override
	public void show() {
	}

	@Override
	public void hide() {
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void dispose() {
		// Only the batch this screen created is released; the game screen and font are not.
		this.spriteBatch.dispose();
	}

}
