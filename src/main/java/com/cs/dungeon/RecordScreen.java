/*
 * Lets the user draw gesture templates by touch, store them in the gesture recognizer and save
 * them as JSON, then switch to testing recognition against them. show() builds an input
 * multiplexer with the stage first and this screen second, then creates the recognizer processor.
 * The Record and Test buttons swap this screen and that processor in the multiplexer, so raw
 * touches either build a template or go to recognition. render draws the selected stored template,
 * the stroke in progress and the recognizer's original path every frame.
 */
package com.cs.dungeon;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.StreamUtils;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.madroid.input.GestureRecognizerInputProcessor;
import com.madroid.input.gestures.TemplateGesture;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

public class RecordScreen implements Screen, InputProcessor, GestureRecognizerInputProcessor.GestureRecognizerInputProcessorCallback {
	/**
	 * Created in show(); render and the button listeners dereference it, so they rely on show()
	 * having run first.
	 */
	private GestureRecognizerInputProcessor grip;
	private InputMultiplexer plex;

	/**
	 * Touch positions of the stroke being recorded, with y growing downward; touchDown and
	 * touchDragged append, touchUp consumes and clears, and render draws it live.
	 */
	ArrayList<Vector2> points = new ArrayList<Vector2>();
	private ShapeRenderer shapeRenderer = new ShapeRenderer();
	private SpriteBatch spriteBatch = new SpriteBatch();
	/**
	 * Index of the stored gesture that render shows; Prev and Next keep it between 0 and the
	 * gesture count minus one.
	 */
	private int displayIndex = 0;

	private Skin skin;
	private Stage stage;
	private Table t;
	private BitmapFont font;
	
	public RecordScreen() {
		super();
		this.skin = new Skin(Gdx.files.internal("data/ui/uiskin.json"));
		this.stage = new Stage(new ExtendViewport(800,480));
		this.font = new BitmapFont(Gdx.files.internal("data/default.fnt"));
		
		t = new Table();
		TextButton b = new TextButton("Record", skin);
		t.add(b);
		b.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				// Recording mode: raw touches reach this screen's touch handlers instead of the
				// recognizer.
				plex.addProcessor(RecordScreen.this);
				plex.removeProcessor(grip);
			}
		});

		TextButton b1 = new TextButton("Test", skin);
		t.add(b1);
		b1.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				plex.removeProcessor(RecordScreen.this);
				plex.addProcessor(grip);
			}
		});
		
		TextButton b2 = new TextButton("Prev", skin);
		t.add(b2);
		b2.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				if (displayIndex > 0) {
					displayIndex--;
				}
			}
		});

		TextButton b3 = new TextButton("Next", skin);
		t.add(b3);
		b3.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				// Stops at the last gesture, so with 3 stored gestures the index goes no higher
				// than 2.
				if (displayIndex < grip.getRecognizer().getGestureCount() - 1) {
					displayIndex++;
				}
			}
		});

		
		stage.addActor(t);
		t.pack();
	}


	@Override
	public void render(float delta) {
		GL20 gl = Gdx.gl20;
		gl.glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
		
		stage.act(Gdx.graphics.getDeltaTime());
		stage.draw();
		
		gl.glDisable(GL20.GL_CULL_FACE);
		gl.glDisable(GL20.GL_TEXTURE_2D);
		gl.glDisable(GL20.GL_BLEND);

		// setup a camera for our shape rendering
		OrthographicCamera camera2d = new OrthographicCamera(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		Matrix4 transform = camera2d.combined;
		// The camera is centred on the origin, so shifting by half the window size maps (0,0) to
		// the bottom-left corner and touch x values can be used directly.
		transform.translate(-Gdx.graphics.getWidth()/2, -Gdx.graphics.getHeight()/2, 0);
		shapeRenderer.setProjectionMatrix(transform);

		// render simple primitives, make sure to end the
		// renderer!
		shapeRenderer.begin(ShapeRenderer.ShapeType.Line);

		float last_x = 0;
		float last_y = 0;
		
		int i = 0;
		
		spriteBatch.begin();
		font.setColor(1, 1, 0, 1);
		if (grip.getRecognizer().getGesture(displayIndex) != null)
			font.draw(spriteBatch, grip.getRecognizer().getGesture(displayIndex).getName(), 0, 40);
		spriteBatch.end();
		
		if (grip.getRecognizer().getGesture(displayIndex) != null) {
			for (Vector2 v : grip.getRecognizer().getGesture(displayIndex).getPoints()) {
				i++;
				// Colours cycle in the order green, blue, yellow, cyan, red because i is
				// incremented before the modulo; each segment takes the colour of its end point.
				i = i % 5;
				if (i == 0) {
					shapeRenderer.setColor(1,0,0,1);
				}
				if (i == 1) {
					shapeRenderer.setColor(0,1,0,1);
				}
				if (i == 2) {
					shapeRenderer.setColor(0,0,1,1);
				}
				if (i == 3) {
					shapeRenderer.setColor(1,1,0,1);
				}
				if (i == 4) {
					shapeRenderer.setColor(0,1,1,1);
				}
	
				// last_x starts at 0, so the first point only seeds the previous position; the
				// height - y flip turns y-down touch coordinates into the y-up projection.
				if (last_x > 0) {
					shapeRenderer.line(v.x, Gdx.graphics.getHeight() - v.y, last_x, Gdx.graphics.getHeight() - last_y);
				}
				last_x = v.x;
				last_y = v.y;
			}
		}
		for (Vector2 v : points) {

			i++;
			i = i % 5;
			if (i == 0) {
				shapeRenderer.setColor(1,0,0,1);
			}
			if (i == 1) {
				shapeRenderer.setColor(0,1,0,1);
			}
			if (i == 2) {
				shapeRenderer.setColor(0,0,1,1);
			}
			if (i == 3) {
				shapeRenderer.setColor(1,1,0,1);
			}
			if (i == 4) {
				shapeRenderer.setColor(0,1,1,1);
			}

			if (last_x > 0) {
				shapeRenderer.line(v.x, Gdx.graphics.getHeight() - v.y, last_x, Gdx.graphics.getHeight() - last_y);
			}
			last_x = v.x;
			last_y = v.y;
		}
		
		shapeRenderer.setColor(0,0.5f,1,1);
		last_x = 0;
		last_y = 0;
		// The recognizer's original path is drawn in one light blue, starting again from a reset
		// previous point.
		for (Vector2 v : grip.getOriginalPath()) {
			if (last_x > 0) {
				shapeRenderer.line(v.x, Gdx.graphics.getHeight() - v.y, last_x, Gdx.graphics.getHeight() - last_y);
			}
			last_x = v.x;
			last_y = v.y;
		}

		shapeRenderer.end();
	}

	@Override
	public void resize(int width, int height) {
		stage.getViewport().update(width, height, true);
		t.setPosition(0, 0);
	}

	@Override
	public void show() {
		
		plex = new InputMultiplexer();
		plex.addProcessor(stage);
		plex.addProcessor(this);
		Gdx.input.setInputProcessor(plex);
		grip = new GestureRecognizerInputProcessor(this);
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
		stage.dispose();
		skin.dispose();
		font.dispose();
		shapeRenderer.dispose();
		spriteBatch.dispose();
	}

	@Override
	public boolean keyDown(int keycode) {
		return false;
	}

	@Override
	public boolean keyUp(int keycode) {
		return false;
	}

	@Override
	public boolean keyTyped(char character) {
		return false;
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		// Returning true consumes the touch, so processors after this one in the multiplexer do
		// not see it.
		points.add(new Vector2(screenX, screenY));
		return true;
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		TemplateGesture t = new TemplateGesture("new", points);
		// The most recently added gesture is replaced, so repeated recordings overwrite one slot
		// instead of growing the list.
		grip.getRecognizer().removeGesture(grip.getRecognizer().getGesture(grip.getRecognizer().getGestureCount() - 1));
		grip.getRecognizer().addGesture(t);

		for (int i = 0; i < grip.getRecognizer().getGestureCount(); i++) {
			System.out.println(grip.getRecognizer().getGesture(i).getName());
		}
		
        // writer(false) overwrites the file on each stroke, so only the latest template is kept on
        // disk.
        Writer w = Gdx.files.external("data/new.json").writer(false);
        try {
			// Writes an object with Name, a Points array of {X, Y} objects and a Vector array of
			// floats; the first flag puts commas only between elements.
			w.write("{\n");
			w.write("\"Name\":\"new\",\n");
			w.write("\"Points\":[\n");
			boolean first=true;
			for (Vector2 p : t.getPoints()) {
				if (!first) {
					w.write(",\n");
				}
				w.write("{\n");
				w.write("\"X\":"+p.x+",\n");
				w.write("\"Y\":"+p.y+"\n");
				w.write("}");
				first=false; 
			}
			w.write("],\n");
			w.write("\"Vector\":[\n");
			first=true; 
			for (float v : t.getVector()) {
				if (!first) {
					w.write(",\n");
				}
				w.write(Float.toString(v));
				first=false; 
			}
			w.write("]");
			w.write("}");
			w.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs even when a write throws, so the handle is released; closeQuietly swallows any
			// error from closing a second time.
			StreamUtils.closeQuietly(w);
		}
		
		// Cleared only after the template and file are built from it, ready for the next stroke.
		points.clear();
		return true;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		points.add(new Vector2(screenX, screenY));
		return true;
	}

	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		return false;
	}

	@Override
	public boolean scrolled(int amount) {
		return false;
	}
	
	@Override
	public void onGesture(String name, float score) {
		// Recognition results are only logged to standard output.
		System.out.println("Gesture "+name+" score:"+score);
	}

	@Override
	public void onAbortGesture() {}

	@Override
	public void onStartNewGesture() {}
	
}
