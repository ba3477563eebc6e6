/*
 * Builds the in-game options menu: five sliders write music volume, sound volume, field of view,
 * shader quality and movement-control size straight to DungeonGame as they move, and two buttons
 * either save and quit or resume play. At construction the menu slides in from the left and
 * accepts no touches until it arrives. Resume fades the whole stage out, then saves the options,
 * refreshes the game screen's camera and quality, and hands control back through inGameMenuDone.
 * Input reaches the stage only between show and hide.
 */
package com.cs.dungeon;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeOut;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.moveBy;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.moveTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.run;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.touchable;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.cs.dungeon.game.GameSaveFile;

public class InGameMenuScreen implements Screen {

	/**
	 * Loaded per instance from the skin file and released in dispose, unlike the background
	 * texture, which stays owned by the asset manager.
	 */
	private Skin skin;
	private Stage stage;
	private Slider optionsMusic, optionsSound, optionsFOV, optionsShader, optionsUISize;

	public InGameMenuScreen() {

		this.skin = new Skin(Gdx.files.internal("data/ui/uiskin.json"));

		// Virtual size; ExtendViewport keeps at least 800x480 world units visible and extends one
		// axis to match the window's aspect ratio.
		float width = 800.0f;
		float height = 480.0f;

		this.stage = new Stage(new ExtendViewport(width, height));

		// The texture must already be loaded in the shared asset manager, as LoadScreen queues it,
		// or get fails.
		Image bg_image = new Image(DungeonGame.getAssetManager().get("data/textures/bg_medieval.png", Texture.class));
		bg_image.setAlign(Align.center);
		bg_image.setScaling(Scaling.fillX);
		this.stage.addActor(bg_image);

		Table menu = new Table(this.skin);
		menu.setBackground("dim_bg");
		// Cell defaults apply only to cells added after this call, so they reach every row below.
		menu.defaults().pad(10.0f).center();
		menu.pad(20.0f);

		// Music
		menu.add(new Label("Music volume", skin, "wood"));
		// Range 0 to 1 in steps of 0.05 gives 21 positions.
		optionsMusic = new Slider(0.0f, 1.0f, 0.05f, false, skin, "wood");
		menu.add(optionsMusic).center();
		// The value is set before the listener is attached, so this initial change does not echo
		// back into DungeonGame.
		optionsMusic.setValue(DungeonGame.getMusicVolume());
		optionsMusic.addListener(new ChangeListener() {
			public void changed(ChangeEvent event, Actor actor) {
				Slider s = (Slider) actor;
				DungeonGame.inst.setMusicVolume(s.getValue());
			}
		});
		// Empty filler keeps three cells per row, matching the value labels in the field-of-view,
		// shader and size rows.
		menu.add(new Label("", skin));
		menu.row();

		// Sound
		menu.add(new Label("Sound volume", skin, "wood"));
		optionsSound = new Slider(0.0f, 1.0f, 0.05f, false, skin, "wood");
		menu.add(optionsSound).center();
		optionsSound.setValue(DungeonGame.getSoundVolume());
		optionsSound.addListener(new ChangeListener() {
			public void changed(ChangeEvent event, Actor actor) {
				Slider s = (Slider) actor;
				DungeonGame.inst.setSoundVolume(s.getValue());
			}
		});
		menu.add(new Label("", skin));
		menu.row();

		// FOV
		menu.add(new Label("Field of view", skin, "wood")).padBottom(0.0f);
		// Whole degrees from 67 to 120.
		optionsFOV = new Slider(67.0f, 120.0f, 1.0f, false, skin, "wood");
		menu.add(optionsFOV).center();
		// Shows the rounded value, e.g. 67.4 gives "67".
		final Label fovLabel = new Label(Integer.toString(Math.round(DungeonGame.getFOV())), skin, "wood");
		optionsFOV.setValue(DungeonGame.getFOV());
		optionsFOV.addListener(new ChangeListener() {
			public void changed(ChangeEvent event, Actor actor) {
				Slider s = (Slider) actor;
				DungeonGame.inst.setFOV(s.getValue());
				fovLabel.setText(Integer.toString(Math.round(s.getValue())));
			}
		});
		menu.add(fovLabel).left();
		menu.row();

		// Shader quality
		menu.add(new Label("Shader quality", skin, "wood")).padBottom(0.0f);
		// A step of 1 on a 0 to 1 range makes a two-position switch; the listener rounds to 0 or 1
		// and labels them low or high.
		optionsShader = new Slider(0.0f, 1.0f, 1.0f, false, skin, "wood");
		menu.add(optionsShader).center();
		final Label shaderLabel = new Label(DungeonGame.getShaderQuality() == 0 ? "low" : "high", skin, "wood");
		optionsShader.setValue(DungeonGame.getShaderQuality());
		optionsShader.addListener(new ChangeListener() {
			public void changed(ChangeEvent event, Actor actor) {
				Slider s = (Slider) actor;
				int quality = Math.round(s.getValue());
				DungeonGame.inst.setShaderQuality(quality);
				shaderLabel.setText(quality == 0 ? "low" : "high");
			}
		});
		menu.add(shaderLabel).left();
		menu.row();

		// Slider UI size
		menu.add(new Label("Movement controls size", skin, "wood"));
		// Scale 1.0 to 2.0 in steps of 0.1; the label shows it as a percentage, e.g. 1.3 becomes
		// Math.round(130.0) = "130%".
		optionsUISize = new Slider(1.0f, 2.0f, 0.1f, false, skin, "wood");
		menu.add(optionsUISize).center();
		final Label uiSizeLabel = new Label(Math.round(DungeonGame.getUISize() * 100) + "%", skin, "wood");
		optionsUISize.setValue(DungeonGame.getUISize());
		optionsUISize.addListener(new ChangeListener() {
			public void changed(ChangeEvent event, Actor actor) {
				Slider s = (Slider) actor;
				DungeonGame.inst.setUISize(s.getValue());
				uiSizeLabel.setText(Math.round(s.getValue() * 100) + "%");
			}
		});
		menu.add(uiSizeLabel).left();
		menu.row();

		// Run only after the fade-out finishes; the sliders already changed the live settings, so
		// this step persists them and makes the game screen apply the new FOV and shader quality.
		final Runnable resumeGame = new Runnable() {
			@Override
			public void run() {
				DungeonGame.inst.saveOptions();
				DungeonGame.getGameScreen().updateCamera();
				DungeonGame.getGameScreen().updateQuality();
				DungeonGame.inst.inGameMenuDone();
			}
		};

		Button b = new TextButton("Save and exit", skin, "wood");
		menu.add(b).left();
		b.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Writes an EXIT-type save through the game screen before the application quits.
				DungeonGame.getGameScreen().saveGame(GameSaveFile.SaveType.EXIT);
				Gdx.app.exit();
			}
		});

		Button b1 = new TextButton("Resume game", skin, "wood");
		// Spans the slider and value columns so the two buttons sit at opposite ends of the row.
		menu.add(b1).right().colspan(2);
		b1.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Touch is disabled first so a second click during the 0.75 s fade cannot queue
				// resumeGame again.
				stage.addAction(sequence(
						touchable(Touchable.disabled),
						fadeOut(0.75f),
						run(resumeGame)));
			}
		});

		this.stage.addActor(menu);
		// Packing sizes the table to its preferred size so the width and height read below are
		// valid for centring.
		menu.pack();
		menu.setPosition(-this.stage.getWidth(), 0.0f);

		// Centred offsets, e.g. stage width 800 and menu width 500 give x = 150.
		float x = (this.stage.getWidth() - menu.getWidth()) / 2.0f;
		float y = (this.stage.getHeight() - menu.getHeight()) / 2.0f;

		// The menu starts one stage width left of its centred spot and slides right by exactly
		// that width over 0.75 s, ending at (x, y); only then may its children receive touches.
		menu.addAction(sequence(
				touchable(Touchable.disabled),
				moveTo(-this.stage.getWidth() + x, y),
				moveBy(this.stage.getWidth(), 0.0f, 0.75f, Interpolation.sine),
				touchable(Touchable.childrenOnly)));
	}

	@Override
	public void render(float delta) {
		Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
		// Uses the frame time clamped to 1/30 s, so a long frame cannot make the slide or fade
		// jump ahead.
		this.stage.act(Math.min(Gdx.graphics.getDeltaTime(), 1 / 30.0f));
		this.stage.draw();
	}

	@Override
	public void resize(int width, int height) {
		// Passing false leaves the camera where it is rather than recentring it on the new world
		// size.
		this.stage.getViewport().update(width, height, false);
	}

	@Override
	public void show() {
		// Set input processing
		Gdx.input.setInputProcessor(this.stage);
	}

	@Override
	public void hide() {
		// Clears input so the stage stops receiving events once another screen is shown.
		Gdx.input.setInputProcessor(null);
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
	}

}
