/*
 * Drives the menu screens of a game started once for the whole class, by tapping their buttons and
 * checking each screen by its texts. The options, help and about tests each wait for "Start new
 * game" at their end, so the next test finds the menu whatever order they run in.
 */
package com.cs.dungeon;

import static com.cs.dungeon.GameDriver.*;
import static org.junit.Assert.*;

import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.FileInputStream;
import java.util.Properties;

public class MenuScreenTest {

	@BeforeClass
	public static void startGame() throws Exception {
		start();
	}

	@Test
	public void loadingScreenGoesOnToTheMenu() throws Exception {
		// The game starts on the loading screen and moves on to the menu, where the door model
		// should be loaded by then.
		assertEquals(LoadScreen.class, firstScreen);
		assertTrue(DungeonGame.inst.getScreen() instanceof MenuScreen);
		assertNotNull(find("Start new game"));
		assertTrue(onRender(() -> DungeonGame.getAssetManager().isLoaded("data/models/door/door00.g3db")));
	}

	@Test
	public void continueIsHiddenWithoutASave() throws Exception {
		waitFor("Start new game");
		assertNull(find("Continue game"));
	}

	@Test
	public void optionsOkKeepsValuesAndCancelRestoresThem() throws Exception {
		tap("Options");
		Label musicLabel = waitFor("Music volume");
		// The slider is taken as the second child of the row that holds the label, so it depends
		// on that layout.
		Slider music = (Slider) musicLabel.getParent().getChildren().get(1);
		// A tap at 0.25 of the slider should set the volume to about 0.25, within 0.1.
		tap(music, 0.25f, 0.5f);
		float chosen = DungeonGame.getMusicVolume();
		assertEquals(0.25f, chosen, 0.1f);
		tap("Ok");
		Properties stored = new Properties();
		// Ok should write the volume to an XML properties file under the home directory, read back
		// here under the key "musicVolume".
		stored.loadFromXML(new FileInputStream(System.getProperty("user.home") + "/.prefs/dungeon"));
		assertEquals(chosen, Float.parseFloat(stored.getProperty("musicVolume")), 0.001f);

		tap("Options");
		waitFor("Music volume");
		tap(music, 0.9f, 0.5f);
		// The tap at 0.9 is far enough from about 0.25 that the volume must change by more than
		// 0.1.
		assertNotEquals(chosen, DungeonGame.getMusicVolume(), 0.1f);
		tap("Cancel");
		assertEquals(chosen, DungeonGame.getMusicVolume(), 0.001f);
		waitFor("Start new game");
	}

	@Test
	public void helpTipsCycleAndBackReturns() throws Exception {
		tap("Help / Tips");
		Label tip = waitFor("These tips may be helpful...");
		String first = tip.getText().toString();
		// Seven taps go from the first tip to the eighth, "Good luck", and one more wraps around
		// to the first.
		for (int i = 1; i < 8; i++) {
			tap(tip, 0.5f, 0.5f);
		}
		assertEquals("Good luck", tip.getText().toString());
		tap(tip, 0.5f, 0.5f);
		assertEquals(first, tip.getText().toString());
		tap("Back");
		waitFor("Start new game");
	}

	@Test
	public void aboutShowsTheCreditsAndBackReturns() throws Exception {
		tap("About");
		waitFor("\"Darkness is Coming\"...");
		tap("Back");
		waitFor("Start new game");
	}
}
