/*
 * The game's main class. It owns the AssetManager over the expansion file, the options, the music
 * and the one GameScreen, and moves between the screens: LoadScreen, MenuScreen, IntroScreen,
 * GameScreen, InGameMenuScreen and the end texts.
 */
package com.cs.dungeon;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g3d.Model;
import com.cs.dungeon.game.GameSaveFile;
import com.cs.dungeon.util.ArchiveFileHandleResolver;

import java.util.zip.ZipFile;

public class DungeonGame extends Game {
	public static DungeonGame inst;

	private static final String[] MUSIC = { "data/music/music_0.mp3", "data/music/music_1.mp3", "data/music/music_2.mp3" };

	private final ZipFile expansionFile;
	private ArchiveFileHandleResolver resolver;
	private AssetManager assetManager;
	private GameScreen gameScreen;
	private Preferences preferences;

	private float musicVolume;
	private float soundVolume;
	private float uiSize;
	private float fov;
	private int shaderQuality;

	private Music music;
	private int musicTrack = -1;

	/** The expansion file holds data/models and data/textures; everything else is read internally */
	public DungeonGame(ZipFile expansionFile) {
		inst = this;
		this.expansionFile = expansionFile;
	}

	@Override
	public void create() {
		inst = this;
		Gdx.input.setCatchBackKey(true);
		preferences = Gdx.app.getPreferences("dungeon");
		loadOptions();
		resolver = new ArchiveFileHandleResolver(expansionFile);
		assetManager = new AssetManager(resolver);
		gameScreen = new GameScreen();
		setScreen(new LoadScreen());
	}

	public static GameScreen getGameScreen() {
		return inst.gameScreen;
	}

	public static AssetManager getAssetManager() {
		return inst.assetManager;
	}

	public static Model getModelAsset(String name) {
		return inst.assetManager.get("data/models/" + name, Model.class);
	}

	public FileHandle getObbFileHandle(String fileName) {
		return resolver.resolve(fileName);
	}

	// Sounds are looked up by base name; unknown names (a hero without hurt sounds) play nothing
	public static void playSound(String name) {
		playSound(name, 1);
	}

	public static void playSound(String name, float volume) {
		Sound sound = inst.gameScreen.sounds.get(name);
		if (sound != null) {
			sound.play(getSoundVolume() * volume);
		}
	}

	public static long loopSound(String name) {
		return inst.gameScreen.sounds.get(name).loop(getSoundVolume());
	}

	public static void stopSound(String name, long id) {
		inst.gameScreen.sounds.get(name).stop(id);
	}

	public static float getSoundVolume() {
		return inst.soundVolume;
	}

	public static float getMusicVolume() {
		return inst.musicVolume;
	}

	public static float getUISize() {
		return inst.uiSize;
	}

	public static float getFOV() {
		return inst.fov;
	}

	public static int getShaderQuality() {
		return inst.shaderQuality;
	}

	public void setSoundVolume(float volume) {
		soundVolume = volume;
	}

	public void setMusicVolume(float volume) {
		musicVolume = volume;
		setTemporaryMusicVolume(volume);
	}

	public void setUISize(float size) {
		uiSize = size;
	}

	public void setFOV(float fov) {
		this.fov = fov;
	}

	public void setShaderQuality(int quality) {
		shaderQuality = quality;
	}

	public void saveOptions() {
		preferences.putFloat("musicVolume", musicVolume);
		preferences.putFloat("soundVolume", soundVolume);
		preferences.putFloat("uiSize", uiSize);
		preferences.putFloat("fov", fov);
		preferences.putInteger("shaderQuality", shaderQuality);
		preferences.flush();
	}

	public void loadOptions() {
		setMusicVolume(preferences.getFloat("musicVolume", 0.8f));
		soundVolume = preferences.getFloat("soundVolume", 1);
		uiSize = preferences.getFloat("uiSize", 1);
		fov = preferences.getFloat("fov", 67);
		shaderQuality = preferences.getInteger("shaderQuality", 1);
	}

	/** Keeps playing when the track already plays; a new track loops at the music volume */
	public void changeMusic(int track) {
		if (music != null && track == musicTrack) {
			return;
		}
		stopMusic();
		music = Gdx.audio.newMusic(Gdx.files.internal(MUSIC[track]));
		music.setLooping(true);
		music.setVolume(musicVolume);
		music.play();
		musicTrack = track;
	}

	public void stopMusic() {
		if (music != null) {
			music.stop();
			music.dispose();
			music = null;
		}
	}

	public void setTemporaryMusicVolume(float volume) {
		if (music != null) {
			music.setVolume(volume);
		}
	}

	public void loadDone() {
		gameScreen.init();
		setScreen(new MenuScreen());
	}

	/** Deletes the old saves, as the menu's dialog promises, before the intro */
	public void startNewGame(int difficulty, boolean hardcore, boolean autoMap) {
		GameSaveFile.deleteSaveFile(GameSaveFile.SaveType.EXIT);
		GameSaveFile.deleteSaveFile(GameSaveFile.SaveType.CHECKPOINT);
		gameScreen.initNewGame(difficulty, hardcore, autoMap);
		setScreen(new IntroScreen());
	}

	public void introDone() {
		if (getScreen() != gameScreen) {
			showGame();
		}
	}

	public void continueGame(GameSaveFile.SaveType saveType) {
		gameScreen.loadGame(saveType);
		showGame();
	}

	public void ingameMenu() {
		setScreen(new InGameMenuScreen());
	}

	public void inGameMenuDone() {
		showGame();
	}

	/** Called while the GameScreen renders: it leaves the game, which stays intact until the next one */
	public void gameOver(boolean won) {
		if (gameScreen.isHardcore()) {
			GameSaveFile.deleteSaveFile(GameSaveFile.SaveType.EXIT);
			GameSaveFile.deleteSaveFile(GameSaveFile.SaveType.CHECKPOINT);
		}
		setScreen(new MenuScreen());
	}

	public void gameCompleted() {
		setScreen(new TextScreen() {
			{
				introMusic = -1;
				introText = "You have escaped the dungeon.\n\n" +
						"Secrets found: " + gameScreen.getSecretsFound() + "\n" +
						"Monsters killed: " + gameScreen.getMonstersKilled() + "\n";
			}

			@Override
			protected void textDone() {
				setScreen(new MenuScreen());
			}
		});
	}

	/** A screen that is left is disposed before the next frame, as it is left from its own render; the GameScreen stays */
	@Override
	public void setScreen(Screen screen) {
		final Screen left = getScreen();
		super.setScreen(screen);
		if (left != null && left != gameScreen && left != screen) {
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					left.dispose();
				}
			});
		}
	}

	private void showGame() {
		gameScreen.createMovementWindow(uiSize);
		setScreen(gameScreen);
	}
}
