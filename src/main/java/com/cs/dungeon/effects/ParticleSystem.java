package com.cs.dungeon.effects;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.cs.dungeon.game.Player;

public abstract class ParticleSystem extends Effect {
	/**
	 * Render the particles to the screen
	 * 
	 * @param cam
	 *            the camera
	 * @param player
	 *            the player
	 * @return whether the particle system is still running
	 */
	@Override
	public abstract boolean render(PerspectiveCamera cam, Player player);
}
