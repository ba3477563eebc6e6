/*
 * Builds the main menu screen as a Scene2D stage holding seven tables (main, new-game
 * confirmation, new-game settings, options, help, about, exit), of which one is in view at a time.
 * Every table except the main one starts parked one stage width off to the left. transition()
 * slides the current table out to the left, and only after that slide ends does it center the
 * target table, slide it in from the left and make it currentMenu. Starting or continuing a game
 * fades the whole stage out with touch disabled, then hands control to DungeonGame.inst. Input
 * reaches the stage first and then this screen, which reacts only to the Back key.
 */
package com.cs.dungeon;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.cs.dungeon.game.GameSaveFile;
import com.cs.dungeon.game.GameSaveFile.SaveType;

/**
 * Acts both as the libGDX screen and as the fallback input processor behind the stage.
 */
public class MenuScreen implements Screen, InputProcessor {

	/**
	 * Loaded in the constructor and disposed in dispose(); every style name used below ("wood",
	 * "wood-small", "dim_bg", "arial20-font") must exist in it.
	 */
	private Skin skin;
	/**
	 * Its width and height serve as the off-screen offset for every slide, so panels always start
	 * and end exactly one stage width to the left.
	 */
	private Stage stage;
	
	/**
	 * The slide-in and slide-out motions use these curves; the fade-outs before starting or
	 * continuing a game use only TRANSITION_OUT_TIME.
	 */
	private final Interpolation TRANSITION_IN_INTERPOLATION = Interpolation.sine;
	private final Interpolation TRANSITION_OUT_INTERPOLATION = Interpolation.sine;
	private static final float TRANSITION_IN_TIME = 0.75f;
	private static final float TRANSITION_OUT_TIME = 0.75f;
	
	private Table menuMain;
	/**
	 * Kept as a field so show() can hide it when no save file exists.
	 */
	private TextButton continueButton;
	
	private Table menuConfirmNewGame;
	
	private Table menuNewGame;
	/**
	 * Holds 0, 1 or 2 and is rounded to an int level when a new game starts.
	 */
	private Slider difficulty;
	private CheckBox hardcore;
	private CheckBox automap;

	private Table menuOptions;
	/**
	 * These three sliders are refreshed from DungeonGame each time Options is opened, so they show
	 * the current settings rather than the last dragged position.
	 */
	private Slider optionsMusic;
	private Slider optionsSound;
	private Slider optionsUISize;
	
	/**
	 * Shown in array order by tapping the help frame; the first entry is the intro text shown on
	 * opening, and after the last one the display wraps back to it.
	 */
	private static final String[] helpTips = new String[] {
		"These tips may be helpful if you are new to this kind of game.\n\nTap here to view next tip.",
		"In the first stage of the game you will need to pick up to 4 heroes." +
		"Try to make a balanced team which fits your playstyle.\n\n" +
		"Warriors are good at absorbing damage and dealing consistent damage. " +
		"Wizards are good at dealing burst damage. It is very useful to have " +
		"someone with alchemy skill for healing.",
		"The first two heroes are in the front row and the last two heroes are behind them. " +
		"Put the damage absoring heroes up front. Most melee weapons are not usable from the back row.\n\n" +
		"Heroes in the back row are not immune, they may be attacked if the party is attacked from the sides or the back. " +
		"If a hero in the front row dies the first hero in the back row will be moved up.",
		"You can pick up items from the ground. First pan the view down. " +
		"Then tap on the item. The item you are currently holding is displayed at the top of the screen. " +
		"Tap an item you are holding to inspect it. Tap on a hero to transfer an item you are holding to that hero. " +
		"Tap the bottom of the view screen to put an item you are holding back on the ground. " +
		"Tap the top of the view screen to throw an item you are holding. ",
		"To use an item tap on the item in the heroes hand. Using a weapon will perform an attack " +
		"with the weapon. Using a focus orb will begin to cast a spell. Draw the symbol for the spell " +
		"to continue. Use an empty flask to create a potion. Creating potions is similiar to spellcasting.\n\n" +
		"You can quickly move an item between heroes by dragging it to another players hand. To quickly drink " +
		"a potion you can drag a potion to a hero. The hero will drink it if a hand is available for use.",
		"Its best to avoid being hit. Use rooms, cooridors and positioning to your advantage.\n\n" +
		"Back up if your weapons are not ready for another strike.\n\n" +
		"When using ranged weapons you can normally retrieve it after use but there " +
		"is a chance it will be broken.",
		"When casting spells its important to start drawing the symbol at the correct spot and continue drawing in the right direction. " +
		"Check the symbols on scrolls carefully.\n\n" +
		"As your heroes magic skills increases feel free to experiment. If a spell symbol stays on the screen after drawing it you can chain the spell" +
		" with another symbol to make something more powerful.",
		"Good luck",
	};
	/**
	 * Only ever incremented; the shown index is taken modulo the array length, so with eight tips
	 * the value 7 shows "Good luck" and 8 shows index 0 again.
	 */
	private int currentHelpTips;
	private Table menuHelp;
	
	private Table menuAbout;
	
	private Table menuExit;
	
	/**
	 * The table that the next transition() slides out; it is reassigned only once that outgoing
	 * slide has finished.
	 */
	private Table currentMenu;
	
	public MenuScreen () {
		skin = new Skin(Gdx.files.internal("data/ui/uiskin.json"));
		// Virtual size is 800x480; ExtendViewport can widen one side to fit the window's aspect
		// ratio, so getWidth() may exceed 800.
		stage = new Stage(new ExtendViewport(800, 480));
		
		// Plain white text style for the long wrapped texts and the credits.
		final Label.LabelStyle labelStyle = new Label.LabelStyle();
		labelStyle.font = skin.getFont("arial20-font");
		labelStyle.fontColor = new Color(1f, 1f, 1f, 1f);
				
		// Fetched from the asset manager, so it must already be loaded before this screen is
		// built; dispose() here does not release it.
		Texture bgMedievalTex = DungeonGame.getAssetManager().get("data/textures/bg_medieval.png", Texture.class);
		Image bg = new Image(bgMedievalTex);
		bg.setAlign(Align.center);
		// Scales the image to fill the stage width, keeping its aspect ratio.
		bg.setScaling(Scaling.fillX);
		stage.addActor(bg);
		
		// Run only after the fade-out ends, so the game switch happens with the menu already
		// invisible.
		final Runnable continueGame = new Runnable() {
			@Override
			public void run() {
				DungeonGame.inst.continueGame(SaveType.LATEST);
			}
		};
		
		menuMain = new Table();
		menuMain.defaults().pad(10).center();
		
		continueButton = new TextButton("Continue game", skin, "wood");
		menuMain.add(continueButton);
		continueButton.addListener(new ClickListener() {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				// The added ClickListener is guarded explicitly, so a disabled button starts
				// nothing.
				if (!continueButton.isDisabled()) {
					// Touch is disabled first so a second tap during the 0.75 s fade cannot queue
					// another continue; the action sits on the stage root, so the whole screen
					// fades.
					stage.addAction(Actions.sequence(
							Actions.touchable(Touchable.disabled),
							Actions.fadeOut(TRANSITION_OUT_TIME),
							Actions.run(continueGame)));					
				}
			}					
		});
		
		menuMain.row();
		TextButton b = new TextButton("Start new game", skin, "wood");
		menuMain.add(b);
		b.addListener(new ClickListener() {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				// Any existing save leads to the warning panel first; with none, the settings
				// panel opens directly.
				if (GameSaveFile.saveFileExists(SaveType.ANY)) {
					transition(menuConfirmNewGame);					
				} else {
					transition(menuNewGame);					
				}
			}					
		});
				
		// The extra top padding separates Options, Help and About from the two game-start buttons.
		menuMain.row().padTop(50);
		b = new TextButton("Options", skin, "wood");
		menuMain.add(b);
		b.addListener(new ClickListener() {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				// Setting these values also fires their ChangeListeners, which push the same
				// values back to DungeonGame.
				optionsMusic.setValue(DungeonGame.getMusicVolume());
				optionsSound.setValue(DungeonGame.getSoundVolume());
				optionsUISize.setValue(DungeonGame.getUISize());
				transition(menuOptions);
			}					
		});

		menuMain.row();
		b = new TextButton("Help / Tips", skin, "wood");
		menuMain.add(b);
		b.addListener(new ClickListener() {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				transition(menuHelp);
			}					
		});
		
		menuMain.row();
		b = new TextButton("About", skin, "wood");
		menuMain.add(b);
		b.addListener(new ClickListener() {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				transition(menuAbout);
			}					
		});
		menuMain.pack();
		
		menuConfirmNewGame = new Table(skin);
		menuConfirmNewGame.defaults().pad(20).center();
		// Named drawable from the skin that darkens the background behind this panel.
		menuConfirmNewGame.setBackground("dim_bg");
		
		Table t = new Table(skin);
		Label l = new Label("You have a game in progress. If you start a new game that game will be lost.\n\n" +
				"Are you sure you want to delete your old save game?", labelStyle);
		// A fixed cell width of 400 gives the wrapped label a width to break lines against.
		t.add(l).width(400);
		l.setWrap(true);
		// Spans both columns so the text sits over the Ok and Cancel buttons side by side.
		menuConfirmNewGame.add(t).colspan(2);
		menuConfirmNewGame.row();
		
		b = new TextButton("Ok", skin, "wood");
		menuConfirmNewGame.add(b);
		b.addListener(new ClickListener() {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				// Ok only moves on to the settings panel; nothing is deleted at this step.
				transition(menuNewGame);			
			}					
		});
		
		b = new TextButton("Cancel", skin, "wood");
		menuConfirmNewGame.add(b);
		b.addListener(new ClickListener() {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				transition(menuMain);									
			}					
		});
		
		menuConfirmNewGame.pack();
		// Parked one stage width to the left, where transition() expects a hidden panel to be.
		menuConfirmNewGame.setPosition(-stage.getWidth(), 0);
			
		menuNewGame = new Table(skin);
		menuNewGame.setBackground("dim_bg");
		menuNewGame.defaults().pad(20).center();
		
		Table menuNewGameDifficulty = new Table(skin);
		menuNewGameDifficulty.defaults().pad(10).center();
		menuNewGameDifficulty.add(new Label("Difficulty settings", skin, "wood")).colspan(2);
		menuNewGameDifficulty.row();
		
		t = new Table();
		t.defaults().pad(10).center();

		// Shared by the three "?" buttons, which each overwrite its text; Start and Back reset it
		// to a single space so the next visit shows no stale hint.
		final Label helpLabel = new Label(" ", skin, "wood");
		helpLabel.setWrap(true);
		
		t.add(new Label("Monsters", skin, "wood")).right().padBottom(0);
		// Range 0 to 2 in steps of 1, horizontal, giving the three levels Easy, Normal and Hard.
		difficulty = new Slider(0, 2, 1, false, skin, "wood");
		t.add(difficulty).left().padBottom(0);
		
		b = new TextButton("?", skin, "wood-small");
		t.add(b).padBottom(0);
		b.addListener(new ClickListener() {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				helpLabel.setText("A higher difficulty makes monsters stronger.");
			}					
		});
			
		t.row();
		
		// Empty filler in the first column keeps difficultyLabel directly under the slider.
		t.add(new Label("", skin, "wood")).pad(0);
		final Label difficultyLabel = new Label("Normal", skin, "wood");
		t.add(difficultyLabel).center().pad(0);
		
		// Set before the listener is attached, so no change event fires and the label's initial
		// "Normal" already matches.
		difficulty.setValue(1);
		difficulty.addListener(new ChangeListener() {
			@Override
			public void changed (ChangeEvent event, Actor actor) {
				// Exact float comparison works because the step of 1 snaps the value to 0, 1 or 2;
				// any other value falls through to "Unknown".
				if (difficulty.getValue() == 0) difficultyLabel.setText("Easy");
				else if (difficulty.getValue() == 1) difficultyLabel.setText("Normal");
				else if (difficulty.getValue() == 2) difficultyLabel.setText("Hard");
				else difficultyLabel.setText("Unknown");
			}					
		});
		
		menuNewGameDifficulty.add(t).colspan(2);
		menuNewGameDifficulty.row();
		
		// Hardcore mode
		hardcore = new CheckBox("Hardcore", skin, "wood");
		// Gap between the check box image and its text.
		hardcore.getLabelCell().padLeft(20f);
		menuNewGameDifficulty.add(hardcore);
		b = new TextButton("?", skin, "wood-small");
		menuNewGameDifficulty.add(b);
		b.addListener(new ClickListener() {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				helpLabel.setText("If all heroes die the save game will be deleted.");
			}					
		});
		
		// Automap options		
		menuNewGameDifficulty.row();
		automap = new CheckBox("AutoMap", skin, "wood");
		menuNewGameDifficulty.add(automap);
		b = new TextButton("?", skin, "wood-small");
		menuNewGameDifficulty.add(b);
		b.addListener(new ClickListener() {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				helpLabel.setText("A map is drawn as you explore the dungeons.");
			}					
		});
				
		menuNewGameDifficulty.row();
		// The fixed width of 420 lets the hint text wrap, and colspan 2 spans the check box and
		// "?" columns.
		menuNewGameDifficulty.add(helpLabel).width(420).colspan(2);
		
		automap.getLabelCell().padLeft(20f);
		// New games default to AutoMap on and Hardcore off.
		automap.setChecked(true);
		
		menuNewGame.add(menuNewGameDifficulty).colspan(2).padBottom(10);
		menuNewGame.row();
		
		b = new TextButton("Start", skin, "wood");
		menuNewGame.add(b);
		final Runnable newGame = new Runnable() {
			@Override
			public void run() {
				// Rounds the slider float to the int level, e.g. 2.0f becomes 2; the two flags are
				// read at the moment the fade ends.
				DungeonGame.inst.startNewGame(Math.round(difficulty.getValue()), hardcore.isChecked(), automap.isChecked());	
			}
		};
		b.addListener(new ClickListener() {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				helpLabel.setText(" ");
				// Same fade-then-run pattern as Continue, with touch blocked for the whole fade.
				stage.addAction(Actions.sequence(
						Actions.touchable(Touchable.disabled),
						Actions.fadeOut(TRANSITION_OUT_TIME),
						Actions.run(newGame)));
			}					
		});
		
		b = new TextButton("Back", skin, "wood");
		menuNewGame.add(b);
		b.addListener(new ClickListener() {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				helpLabel.setText(" ");
				transition(menuMain);			
			}					
		});
		
		menuNewGame.pack();
		menuNewGame.setPosition(-stage.getWidth(), 0);
		
		menuOptions = new Table(skin);
		menuOptions.defaults().pad(10).center();
		menuOptions.setBackground("dim_bg");

		menuOptions.add(new Label("Music volume", skin, "wood"));
		// Volume from 0 to 1 in 0.05 steps, giving 21 positions.
		optionsMusic = new Slider(0.0f, 1.0f, 0.05f, false, skin, "wood");
		menuOptions.add(optionsMusic).left();
		optionsMusic.setValue(DungeonGame.getMusicVolume());
		optionsMusic.addListener(new ChangeListener() {
			@Override
			public void changed (ChangeEvent event, Actor actor) {
				Slider s = ((Slider)actor);
				// Applied live while dragging; only the Ok button calls saveOptions.
				DungeonGame.inst.setMusicVolume(s.getValue());
			}					
		});
		
		menuOptions.row();
		menuOptions.add(new Label("Sound volume", skin, "wood"));
		optionsSound = new Slider(0.0f, 1.0f, 0.05f, false, skin, "wood");
		menuOptions.add(optionsSound).left();
		optionsSound.setValue(DungeonGame.getSoundVolume());
		optionsSound.addListener(new ChangeListener() {
			@Override
			public void changed (ChangeEvent event, Actor actor) {
				Slider s = ((Slider)actor);
				DungeonGame.inst.setSoundVolume(s.getValue());
			}					
		});
		
		menuOptions.row();
		menuOptions.add(new Label("Movement controls size", skin, "wood"));
		// Scale from 1.0 to 2.0 in 0.1 steps; unlike the volume sliders, it gets its value only
		// when Options is opened.
		optionsUISize = new Slider(1.0f, 2.0f, 0.1f, false, skin, "wood");
		menuOptions.add(optionsUISize).left();
		optionsUISize.addListener(new ChangeListener() {
			@Override
			public void changed (ChangeEvent event, Actor actor) {
				Slider s = ((Slider)actor);
				DungeonGame.inst.setUISize(s.getValue());
			}					
		});
		
		menuOptions.row();
		b = new TextButton("Ok", skin, "wood");
		menuOptions.add(b).pad(20);
		b.addListener(new ClickListener() {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				// Persists the values that were already applied live by the sliders.
				DungeonGame.inst.saveOptions();
				transition(menuMain);				
			}					
		});
		
		b = new TextButton("Cancel", skin, "wood");
		menuOptions.add(b).pad(20);
		b.addListener(new ClickListener() {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				// Calls loadOptions instead of saveOptions before returning to the main panel.
				DungeonGame.inst.loadOptions();
				transition(menuMain);				
			}					
		});
		
		menuOptions.pack();
		menuOptions.setPosition(-stage.getWidth(), 0);
	
		menuHelp = new Table();
		menuHelp.defaults().pad(10).center();
		
		Table helpTable = new Table(skin);
		// Framed background texture, again taken from the asset manager; pad(50) keeps the text
		// inside the frame border.
		helpTable.setBackground(new TextureRegionDrawable(new TextureRegion(DungeonGame.getAssetManager().get("data/textures/bg_frame.png", Texture.class))));
		helpTable.pad(50);
		
		currentHelpTips = 0;
		
		final Label helpTipsLabel = new Label(helpTips[0], labelStyle);
		helpTipsLabel.setWrap(true);
		// Fixed 440x260 cell so tips of different lengths wrap to the same box without resizing
		// the frame.
		helpTable.add(helpTipsLabel).width(440).height(260);
		
		// A Table only passes touches to its children by default; enabling it makes the whole
		// frame tappable for the next tip.
		helpTable.setTouchable(Touchable.enabled);
		helpTable.addListener(new ClickListener() {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				// Pre-increments the counter before the modulo, so the first tap shows index 1.
				helpTipsLabel.setText(helpTips[++currentHelpTips % helpTips.length]);
			}					
		});
		
		menuHelp.add(helpTable).width(540).height(360);
		menuHelp.row();
		b = new TextButton("Back", skin, "wood");
		menuHelp.add(b);
		b.addListener(new ClickListener() {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				transition(menuMain);
			}					
		});
		// Aligns the contents to the bottom of the table, shifted right by 50.
		menuHelp.bottom().padLeft(50);
		menuHelp.pack();
		menuHelp.setPosition(-stage.getWidth(), 0);

		// Credits panel: three headings, each with one line beneath, and a Back button.
		menuAbout = new Table(skin);
		menuAbout.defaults().pad(10).center();
		menuAbout.setBackground("dim_bg");
		
		Table menuAboutText = new Table();
		menuAboutText.add(new Label("Game", labelStyle));
		menuAboutText.row();
		menuAboutText.add(new Label("Alex Rowan", labelStyle));
		menuAboutText.row().padTop(20);
		menuAboutText.add(new Label("Music", labelStyle));
		menuAboutText.row();
		menuAboutText.add(new Label("\"Darkness is Coming\" by Kevin MacLeod (incompetech.com)", labelStyle));
		menuAboutText.row().padTop(20);
		menuAboutText.add(new Label("Models", labelStyle));
		menuAboutText.row();
		menuAboutText.add(new Label("Spider by ModelMaker77 (blendswap.com)", labelStyle));
		menuAbout.add(menuAboutText);
		menuAbout.row();
		
		b = new TextButton("Back", skin, "wood");
		menuAbout.add(b).pad(20);
		b.addListener(new ClickListener() {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				transition(menuMain);				
			}					
		});
		
		menuAbout.pack();
		menuAbout.setPosition(-stage.getWidth(), 0);
		
		menuExit = new Table(skin);
		menuExit.defaults().pad(10).center();
		menuExit.setBackground("dim_bg");
		
		b = new TextButton("Exit game", skin, "wood");
		menuExit.add(b).pad(20);
		b.addListener(new ClickListener() {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				// Asks the platform application to quit.
				Gdx.app.exit();				
			}					
		});
		
		menuExit.row();
		b = new TextButton("Back", skin, "wood");
		menuExit.add(b).pad(20);
		b.addListener(new ClickListener() {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				transition(menuMain);				
			}					
		});
		
		menuExit.pack();
		menuExit.setPosition(-stage.getWidth(), 0);
		
		// Order of addition is draw order, so later tables draw over earlier ones if they overlap
		// mid-slide.
		stage.addActor(menuMain);
		stage.addActor(menuNewGame);
		stage.addActor(menuConfirmNewGame);
		stage.addActor(menuOptions);
		stage.addActor(menuHelp);
		stage.addActor(menuAbout);
		stage.addActor(menuExit);
		
		// Centered position for the main panel, computed from its packed size.
		float x = (stage.getWidth() - menuMain.getWidth()) / 2;
		float y = (stage.getHeight() - menuMain.getHeight()) / 2;
		// Opening slide-in: jump one stage width left of center, slide right by one stage width,
		// then allow touches only on children so the table area itself does not catch taps.
		menuMain.addAction(Actions.sequence(
				Actions.touchable(Touchable.disabled),
				Actions.moveTo(-stage.getWidth() + x, y),
				Actions.moveBy(stage.getWidth(), 0, TRANSITION_IN_TIME, TRANSITION_IN_INTERPOLATION),
				Actions.touchable(Touchable.childrenOnly)));
		
		currentMenu = menuMain;
	}
	
	/**
	 * Transitions out currentMenu and transitions in newMenu
	 */
	private void transition(final Table newMenu) {
		// Touch is turned off first so the outgoing panel cannot be clicked while it leaves; the
		// incoming slide is queued only when the outgoing one ends.
		currentMenu.addAction(Actions.sequence(
				Actions.touchable(Touchable.disabled),
				Actions.moveBy(-stage.getWidth(), 0, TRANSITION_OUT_TIME, TRANSITION_OUT_INTERPOLATION),
				Actions.run(new Runnable() {
					@Override
					public void run() {
						// Computed when the slide-in begins, using the stage size and the target's
						// packed size at that moment.
						float x = (stage.getWidth() - newMenu.getWidth()) / 2;
						float y = (stage.getHeight() - newMenu.getHeight()) / 2;
						newMenu.addAction(Actions.sequence(
								Actions.touchable(Touchable.disabled),
								Actions.moveTo(-stage.getWidth() + x, y),
								Actions.moveBy(stage.getWidth(), 0, TRANSITION_IN_TIME, TRANSITION_IN_INTERPOLATION),
								Actions.touchable(Touchable.childrenOnly)));
						// Reassigned here rather than at call time, so until the outgoing slide
						// ends, currentMenu still refers to the panel that is leaving.
						currentMenu = newMenu;
					}
				})));
	}
	
	@Override
	public void render(float delta) {
		Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
		// Uses the global frame delta capped at 1/30 s, so a long frame such as one after resuming
		// cannot jump a slide or fade to its end.
		stage.act(Math.min(Gdx.graphics.getDeltaTime(), 1 / 30f));
		stage.draw();

	}

	@Override
	public void resize(int width, int height) {
		// false leaves the camera where it is instead of recentering it on the virtual area.
		stage.getViewport().update(width, height, false);

	}

	@Override
	public void show() {
		// The stage comes first so widgets take touches and keys; events it does not handle fall
		// through to this screen's handlers.
		InputMultiplexer plex = new InputMultiplexer();
		plex.addProcessor(stage);
		plex.addProcessor(this);
		Gdx.input.setInputProcessor(plex);
		
		// Hidden when no save of any type exists; a hidden button keeps its table cell, so the
		// layout does not shift.
		continueButton.setVisible(GameSaveFile.saveFileExists(SaveType.ANY));
	}

	@Override
	public void hide() {
		// Stops this screen's stage and handlers receiving input once another screen takes over.
		Gdx.input.setInputProcessor(null);

	}

	@Override
	public void pause() {}

	@Override
	public void resume() {}

	@Override
	public void dispose() {
		// Releases only the stage and the skin loaded in the constructor.
		stage.dispose();
		skin.dispose();
	}

	@Override
	public boolean keyDown(int keycode) {
		// The Back key slides the exit panel in from whichever panel is current; every key is
		// reported as handled.
		if (keycode == Input.Keys.BACK) {
			transition(menuExit);
		}
		return true;
	}

	@Override
	public boolean keyUp(int keycode) {
		// Key releases, typed characters and all pointer events are reported as unhandled; the
		// stage ahead of this screen in the multiplexer already has them.
		return false;
	}

	@Override
	public boolean keyTyped(char character) {
		return false;
	}

	/**
	 * Touches are handled by the stage's widgets, so this fallback ignores them.
	 */
	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		return false;
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		return false;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		return false;
	}

	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		return false;
	}

	/**
	 * Scrolling has no effect on the menu.
	 */
	@Override
	public boolean scrolled(int amount) {
		return false;
	}

}
