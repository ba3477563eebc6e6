/*
 * Fills TextScreen's intro text, music choice and numbered background textures, and reports
 * completion to DungeonGame through introDone. The markers $1 to $4 in the text use the same
 * numbers as the addTexture keys below.
 */
package com.cs.dungeon;

public class IntroScreen extends TextScreen {

	IntroScreen() {

		// Newlines break the text into lines and blank lines separate paragraphs; the $n markers
		// sit at the start of a line.
		introText = "\nYou feel yourself drifting through nothingness.\n" +
				"All your senses are gone.\n" +
				"Everything is black and silent.\n" +
				"Thousands of questions are buzzing through your mind.\n\n" +
				"Where are you?\nHow did you get here?\n" +
				"How long have you been here?\n" +
				"Forever?\n" +
				"Is this how it feels to be dead?\n\n" +
				"Suddenly you feel a force dragging and pulling on you.\n" +
				"For the first time in as long as you can remember, you see something.\n" +
				"$1It is a faint light far away on the horizon.\n\n" +
				"$2It gets brighter and brighter, approaching exponentially faster.\n\n" +
				"$3You almost feel blinded.\n" +
				"Any time now you will surely crash into it.\n\n" +
				"$4Then everything calms down.\n" +
				"You can see clearly.\n" +
				"But it still feels like something is missing.\n" +
				"You do not have a body.\n";

		introMusic = 2;

		addTexture(1, "data/textures/bg_intro1.jpg");
		addTexture(2, "data/textures/bg_intro2.jpg");
		addTexture(3, "data/textures/bg_intro3.jpg");
		// Key 4, matching the $4 marker, is registered with a null path instead of a texture file.
		addTexture(4, null);

	}

	/**
	 * Called by TextScreen once the text has finished.
	 */
	@Override
	protected void textDone() {
		DungeonGame.inst.introDone();
	}

}
