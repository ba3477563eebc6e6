package com.cs.dungeon.effects;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.cs.dungeon.game.Player;

public abstract class Effect {
	/**
	 * Render the effect to the screen
	 * 
	 * @param cam
	 *            the camera
	 * @param player
	 *            the player
	 * @return whether the effect is still running
	 */
	public abstract boolean render(PerspectiveCamera cam, Player player);
}
