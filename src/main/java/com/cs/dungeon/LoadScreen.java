/*
 * Shows a logo, a caption and a loading bar while queuing the textures, models, sounds and fonts
 * used elsewhere into the shared AssetManager. The logo alone is loaded synchronously so it can be
 * displayed at once; everything else loads asynchronously. Each render draws the stage, advances
 * the loader by one step and calls loadDone once the queue reports complete. A smoothed progress
 * value drives the bar. The screen is also an input processor, placed behind the stage, so the
 * back key can quit during loading.
 */
package com.cs.dungeon;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.ModelLoader;
import com.badlogic.gdx.assets.loaders.TextureLoader;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.cs.dungeon.ui.LoadingBar;

public class LoadScreen implements Screen, InputProcessor {

	/**
	 * Displayed progress; trails the manager's real progress and only eases toward it.
	 */
	private float percent;
	private Skin skin;
	private Stage stage;
	private Table table;
	private LoadingBar loadingBar;

	public LoadScreen() {

		this.skin = new Skin(Gdx.files.internal("data/ui/uiskin.json"));

		this.stage = new Stage(new ExtendViewport(800.0f, 480.0f));

		// setup the container table
		this.table = new Table();
		// Every cell gets 20 units of padding and centred content.
		this.table.defaults().pad(20.0f).center();
		this.stage.addActor(this.table);

		AssetManager manager = DungeonGame.getAssetManager();

		// Load the logo texture into the asset manager and wait for it to finish loading.
		manager.load("data/logo.png", Texture.class);
		// Blocks until the queue is empty; only the logo is queued at this point, so the get below
		// is valid.
		manager.finishLoading();

		// Add the logo
		Image image = new Image(manager.get("data/logo.png", Texture.class));
		// Scales the logo to fill the 200-unit cell height while keeping its aspect ratio.
		image.setScaling(Scaling.fillY);
		this.table.add(image).height(200.0f);
		this.table.row();

		// Add the label
		this.table.add(new Label("Loading, please wait...", this.skin, "test"));
		this.table.row();

		// Add the loading bar
		this.loadingBar = new LoadingBar(this.skin);
		// Fixed bar width of 400 virtual units, half the 800-unit minimum width.
		this.table.add(this.loadingBar).width(400.0f);

		// Setup the default texture loading and generate mipmaps
		TextureLoader.TextureParameter mipmapParam = new TextureLoader.TextureParameter();
		// A mipmap minifying filter only works with genMipMaps enabled below; Repeat wrapping lets
		// texture coordinates outside 0..1 tile.
		mipmapParam.minFilter = Texture.TextureFilter.MipMapLinearNearest;
		mipmapParam.magFilter = Texture.TextureFilter.Linear;
		mipmapParam.wrapU = Texture.TextureWrap.Repeat;
		mipmapParam.wrapV = Texture.TextureWrap.Repeat;
		mipmapParam.genMipMaps = true;

		// Setup the default model loading and generate mipmaps
		ModelLoader.ModelParameters modelParam = new ModelLoader.ModelParameters();
		// Textures that the models reference are loaded with the same mipmap and wrap settings.
		modelParam.textureParameter = mipmapParam;

		// Load textures
		manager.load("data/textures/bg_frame.png", Texture.class);
		manager.load("data/textures/bg_intro1.jpg", Texture.class);
		manager.load("data/textures/bg_intro2.jpg", Texture.class);
		manager.load("data/textures/bg_intro3.jpg", Texture.class);
		manager.load("data/textures/bg_medieval.png", Texture.class);

		// Load the UI background
		manager.load("data/ui/bg_dark.png", Texture.class);

		// Load 3D models
		manager.load("data/models/spider/spider07.g3db", Model.class, modelParam);
		manager.load("data/models/goblin/goblin03.g3db", Model.class, modelParam);
		manager.load("data/models/mushroom/mushroom00.g3db", Model.class, modelParam);
		manager.load("data/models/necromancer/necromancer02.g3db", Model.class, modelParam);
		manager.load("data/models/altar/altar00.g3db", Model.class, modelParam);
		manager.load("data/models/door/door00.g3db", Model.class, modelParam);
		manager.load("data/models/door/door03.g3db", Model.class, modelParam);
		manager.load("data/models/frame/frame00.g3db", Model.class, modelParam);
		manager.load("data/models/button/button00.g3db", Model.class, modelParam);
		manager.load("data/models/button/wallbutton00.g3db", Model.class, modelParam);
		manager.load("data/models/button/wallbutton01.g3db", Model.class, modelParam);
		// Separate textures sit in the model folders and are loaded with the mipmap settings like
		// the model textures.
		manager.load("data/models/button/wallbutton01_2.png", Texture.class, mipmapParam);
		manager.load("data/models/button/wallbutton03.png", Texture.class, mipmapParam);
		manager.load("data/models/button/wallbutton02.g3db", Model.class, modelParam);
		manager.load("data/models/button/wallbutton02_2.g3db", Model.class, modelParam);
		manager.load("data/models/checkpoint/checkpoint00.g3db", Model.class, modelParam);
		manager.load("data/models/stairs/stairs00.g3db", Model.class, modelParam);
		manager.load("data/models/treasure/chest00.g3db", Model.class, modelParam);
		manager.load("data/models/bars/bars01.g3db", Model.class, modelParam);
		manager.load("data/models/keyhole/keyhole00.g3db", Model.class, modelParam);
		manager.load("data/models/keyhole/keyhole01.png", Texture.class, mipmapParam);
		manager.load("data/models/puzzle/puzzle_border00.g3db", Model.class, modelParam);
		manager.load("data/models/puzzle/puzzle_brick00.g3db", Model.class, modelParam);
		manager.load("data/models/trap/trap01.g3db", Model.class, modelParam);
		manager.load("data/models/pillar/pillar00.g3db", Model.class, modelParam);
		manager.load("data/models/arrow/arrow00.g3db", Model.class, modelParam);
		manager.load("data/models/rock/rock00.g3db", Model.class, modelParam);
		manager.load("data/models/rock/rock00.jpg", Texture.class, mipmapParam);
		manager.load("data/models/key/key00.g3db", Model.class, modelParam);
		manager.load("data/models/key/key01.g3db", Model.class, modelParam);
		manager.load("data/models/knife/throwingknife.g3db", Model.class, modelParam);
		manager.load("data/models/scroll/scroll00.g3db", Model.class, modelParam);
		manager.load("data/models/potion/potion00.g3db", Model.class, modelParam);
		manager.load("data/models/potion/potion01.g3db", Model.class, modelParam);
		manager.load("data/models/potion/potion02.g3db", Model.class, modelParam);
		manager.load("data/models/potion/potion03.g3db", Model.class, modelParam);
		manager.load("data/models/potion/potion04.g3db", Model.class, modelParam);

		// Each name maps to an mp3 under data/sounds, e.g. "stairs" becomes
		// data/sounds/stairs.mp3.
		String[] soundNames = new String[] {
			"stairs", "foot_step1", "foot_step2", "foot_step3",
			"fem0_hurt11", "fem1_hurt3", "fem1_hurt4", "fem2_hurt3", "male2_hurt2", "male3_hurt1", "male3_hurt4", "male3_hurt5",
			"punch", "swish", "winch", "drink", "magic", "flame", "flame2", "flame3", "arc", "rock1", "rock2", "click-clunk",
			"secret1", "secret_door", "key", "fireball", "fade", "teleport", "freeze", "angels", "drag", "bang", "bow"
		};
		for (String soundName: soundNames) {
			manager.load("data/sounds/" + soundName + ".mp3", Sound.class);
		}

		// Load other stuff
		manager.load("data/ui/scroll.png", Texture.class, mipmapParam);

		// Load the main fonts
		manager.load("data/default.fnt", BitmapFont.class);
		manager.load("data/rune.fnt", BitmapFont.class);
		manager.load("data/arial20.fnt", BitmapFont.class);
		manager.load("data/test.fnt", BitmapFont.class);
		manager.load("data/arialblack32.fnt", BitmapFont.class);

		// Load skulls
		manager.load("data/textures/skull.png", Texture.class);

		// Load textures
		for (int num = 1; num < 4; num++) {
			manager.load("data/textures/ceiling_" + num + ".png", Texture.class, mipmapParam);
			manager.load("data/textures/ceiling_" + num + "_n.png", Texture.class, mipmapParam);
			manager.load("data/textures/floor_" + num + ".png", Texture.class, mipmapParam);
			manager.load("data/textures/floor_" + num + "_n.png", Texture.class, mipmapParam);
			manager.load("data/textures/wall_" + num + "_high.png", Texture.class, mipmapParam);
			manager.load("data/textures/wall_" + num + "_n_high.png", Texture.class, mipmapParam);
		}
		manager.load("data/textures/metal_1.png", Texture.class, mipmapParam);
		manager.load("data/textures/metal_1_n.png", Texture.class, mipmapParam);

		// Load door and spider textures
		manager.load("data/models/door/door02.png", Texture.class, mipmapParam);
		manager.load("data/models/door/door02.png", Texture.class, mipmapParam);
		manager.load("data/models/spider/body_g.jpg", Texture.class, mipmapParam);
		manager.load("data/models/spider/hair_g.png", Texture.class, mipmapParam);
		manager.load("data/models/spider/body_p.jpg", Texture.class, mipmapParam);
		manager.load("data/models/spider/hair_p.png", Texture.class, mipmapParam);
		manager.load("data/models/spider/body_b.jpg", Texture.class, mipmapParam);
		manager.load("data/models/spider/hair_b.png", Texture.class, mipmapParam);

	}

	@Override
	public void render(float delta) {

		GL20 gl = Gdx.gl20;
		// Covers the whole back buffer before clearing, whatever viewport was last applied.
		gl.glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

		// The stage is drawn before loading advances, so the bar from the previous frame appears
		// even while update blocks.
		this.stage.act(delta);
		this.stage.draw();

		// update loads one slice of the queue and returns true once it is empty; loadDone is
		// called on every frame in which that holds.
		if (DungeonGame.getAssetManager().update()) {
			DungeonGame.inst.loadDone();
		}

		// Moves 10% of the remaining gap toward real progress each frame, e.g. 0 toward 0.5 gives
		// 0.05, then 0.095, so the bar eases rather than jumps.
		this.percent = Interpolation.linear.apply(this.percent, DungeonGame.getAssetManager().getProgress(), 0.1f);
		// The displayed value is scaled up, e.g. a smoothed 0.5 shows as 0.535 and about 0.935
		// already reaches 1.0.
		this.loadingBar.setValue(this.percent * 1.07f);

	}

	@Override
	public void resize(int width, int height) {
		// Passing true recentres the camera; the table is then repositioned from the updated stage
		// size.
		this.stage.getViewport().update(width, height, true);
		this.table.setPosition((this.stage.getWidth() - this.table.getWidth()) / 2, (this.stage.getHeight() - this.table.getHeight()) / 2);
	}

	@Override
	public void show() {

		// The stage sees events first; whatever it does not handle falls through to this screen's
		// own methods.
		InputMultiplexer plex = new InputMultiplexer();
		plex.addProcessor(this.stage);
		plex.addProcessor(this);
		Gdx.input.setInputProcessor(plex);

	}

	@Override
	public void hide() {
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

	@Override
	public boolean keyDown(int keycode) {

		// Quits on the back key; every other key is still consumed because the method returns
		// true.
		if (keycode == Input.Keys.BACK) {
			Gdx.app.exit();
		}

		return true;

	}

	/**
	 * These events are not handled here, so returning false lets other processors keep them.
	 */
	@Override public boolean keyUp(int keycode) { return false; }
	@Override public boolean keyTyped(char character) { return false; }
	@Override public boolean touchDown(int screenX, int screenY, int pointer, int button) { return false; }
	@Override public boolean touchUp(int screenX, int screenY, int pointer, int button) { return false; }
	@Override public boolean touchDragged(int screenX, int screenY, int pointer) { return false; }
	@Override public boolean mouseMoved(int screenX, int screenY) { return false; }
	@Override public boolean scrolled(int amount) {	return false; }

}
