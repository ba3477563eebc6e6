/*
 * Plays a scrolling intro: introText is revealed one character at a time, a '$' plus one digit
 * cross-fades background images registered with addTexture, and each newline pauses and moves the
 * text up a line. render drives all of it from elapsed time in an 800x480 space that resize scales
 * to the window. Once every character is shown and the scroll passes its target, the music and
 * text fade out and the subclass's textDone() runs; a touch calls it at once. show() resets the
 * state, so each showing replays from the start.
 */
package com.cs.dungeon;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.ArrayMap;

public abstract class TextScreen implements Screen {
	protected int introMusic;
	protected String introText;

	private BitmapFont font;

	private Texture introBgTexture1;
	private float introBgTexture1Alpha;

	private Texture introBgTexture2;
	private float introBgTexture2Alpha;

	/**
	 * Target and current scroll offsets; toY drops one line height per newline and y follows it
	 * downward.
	 */
	private float toY;
	private float y;
	private String line;
	private int textPos;
	private float time;
	private boolean textDone;
	private float nextTextTime;

	private SpriteBatch spriteBatch;
	private ShapeRenderer shapeRenderer;

	/**
	 * Goes from 1 to 0 over the 2-second closing fade, scaling both the music volume and the
	 * darkening band.
	 */
	private float fade;
	private Matrix4 transform;
	private Color c1;
	private Color c2;

	private ArrayMap<Integer, String> textureNames;

	TextScreen() {
		super();
		this.transform = new Matrix4();
		this.c1 = new Color(0, 0, 0, 0);
		this.c2 = new Color(0, 0, 0, 1);
		this.spriteBatch = new SpriteBatch();
		this.shapeRenderer = new ShapeRenderer();
		this.textureNames = new ArrayMap<Integer, String>();
	}

	public void addTexture(int num, String textureName) {
		textureNames.put(num, textureName);
	}

	/** Stuff to do when we are fading out the text and exiting this screen */
	protected abstract void textDone();

	@Override
	public void render(float delta) {
		if (Gdx.input.justTouched()) {
			textDone();
		}

		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		time += Gdx.graphics.getDeltaTime();
		if (time > nextTextTime) {
			nextTextTime = time + 0.025f;
			// Characters appear only while the scroll is within one line of its target, so text
			// waits for the previous line to move up.
			if (y - font.getLineHeight() < toY) {
				if (textPos < introText.length()) {
					String c = introText.substring(textPos++, textPos);
					if (c.equals("$")) {
						// Only the one character after '$' is read, so image numbers run 0 to 9; a
						// non-digit throws NumberFormatException.
						int n = Integer.parseInt(introText.substring(textPos++, textPos));
						transitionImage(n);
					} else {
						if (c.equals("\n")) {
							nextTextTime = time + 1.0f;
							toY = toY - font.getLineHeight();
						}
						line += c;
					}
				} else {
					if (!textDone) {
						textDone = true;
					}
				}
			}
		}
		if (y > toY) {
			// Scrolls at 5 units per second; the clamp applies only while text is appearing, so
			// once done y passes toY and the fade below starts.
			y -= Gdx.graphics.getDeltaTime() * 5f;
			if (y < toY) {
				if (!textDone) {
					y = toY;
				}
			}
		}
		if (y < toY) {
			if (textDone) {
				fade -= Gdx.graphics.getDeltaTime() * 0.5f;
				DungeonGame.inst.setTemporaryMusicVolume(DungeonGame.getMusicVolume() * fade);
				if (fade < 0) {
					textDone();
					fade = 0;
				}
			}
		}

		spriteBatch.setTransformMatrix(transform);
		spriteBatch.begin();
		spriteBatch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

		if (introBgTexture1 != null && introBgTexture1Alpha > 0) {
			spriteBatch.setColor(1, 1, 1, introBgTexture1Alpha);
			// Centres the image in 800x480; a 600x400 image lands at (100, 40).
			int x = (800 - introBgTexture1.getWidth()) / 2;
			int y = (480 - introBgTexture1.getHeight()) / 2;
			spriteBatch.draw(introBgTexture1, x, y, introBgTexture1.getWidth(), introBgTexture1.getHeight());
			introBgTexture1Alpha -= Gdx.graphics.getDeltaTime() * 0.25f;
		}
		if (introBgTexture2 != null) {
			spriteBatch.setColor(1, 1, 1, introBgTexture2Alpha);
			int x = (800 - introBgTexture2.getWidth()) / 2;
			int y = (480 - introBgTexture2.getHeight()) / 2;
			spriteBatch.draw(introBgTexture2, x, y, introBgTexture2.getWidth(), introBgTexture2.getHeight());
			if (introBgTexture2Alpha < 1) {
				introBgTexture2Alpha += Gdx.graphics.getDeltaTime() * 0.25f;
				if (introBgTexture2Alpha > 1)
					introBgTexture2Alpha = 1;
			}
		}

		font.setColor(0, 0.578125f, 1, 1);
		// As y goes negative, the baseline 240 - y rises, scrolling the text upward.
		font.drawMultiLine(spriteBatch, line, 100, 240 - y);
		spriteBatch.end();

		c1.a = 1 - fade;

		Gdx.gl20.glEnable(GL20.GL_BLEND);
		shapeRenderer.setTransformMatrix(transform);
		shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
		// Band from just below the middle to the top, opaque black at the top and alpha 1 - fade
		// at the bottom, so rising lines darken and the whole band turns black as fade reaches 0.
		shapeRenderer.rect(0, 240 - font.getLineHeight(), 800, 240 + font.getLineHeight(), c1, c1, c2, c2);
		shapeRenderer.end();

		// draw the "touch to skip" text last, so it appears on top of things
		spriteBatch.begin();
		font.setColor(1, 1, 1, 1);
		String s;
		if (textDone) {
			s = "Touch to skip";
		} else {
			s = "Touch to skip";
		}
		BitmapFont.TextBounds bounds = font.getBounds(s);
		font.draw(spriteBatch, s, 800 - bounds.width - 20, 480 - bounds.height - 10);
		spriteBatch.end();
	}

	private void transitionImage(int n) {
		// The current image becomes the outgoing one with its present alpha, so an unfinished fade
		// continues; an unregistered number leaves no incoming image.
		introBgTexture1 = introBgTexture2;
		introBgTexture1Alpha = introBgTexture2Alpha;
		if (textureNames.get(n) != null) {
			introBgTexture2 = DungeonGame.getAssetManager().get(textureNames.get(n));
		} else {
			introBgTexture2 = null;
		}
		introBgTexture2Alpha = 0;
	}

	@Override
	public void resize(int width, int height) {
		// Uniform scale that fits 800x480 in the window; at 1600x1200 it is min(2, 2.5) = 2.
		float scale = Math.min((float) width / 800, (float) height / 480);
		transform.idt();
		transform.scale(scale, scale, scale);
	}

	@Override
	public void show() {
		font = DungeonGame.getAssetManager().get("data/default.fnt");
		// -1 means no change; it is reset after use, so later shows keep the current music unless
		// it is set again.
		if (introMusic != -1) {
			DungeonGame.inst.changeMusic(introMusic);
		}
		// intro screen state
		textPos = 0;
		time = nextTextTime = 0;
		toY = y = 0;
		line = "";
		textDone = false;
		introMusic = -1;
		fade = 1;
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
		// The font and textures come from the asset manager and are not disposed here.
		spriteBatch.dispose();
		shapeRenderer.dispose();
	}
}
