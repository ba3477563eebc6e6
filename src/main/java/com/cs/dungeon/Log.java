/*
 * Holds one log entry: a game time, a hero, an AnimText type and a message. getGameTime returns
 * the Long as Object, so callers must cast it.
 */
package com.cs.dungeon;

import com.cs.dungeon.game.Hero;
import com.cs.dungeon.ui.AnimText;

public class Log {

	private Long gameTime;
	private Hero hero;
	private AnimText.Type type;
	private String string;

	public Log(Long gameTime, Hero hero, AnimText.Type type, String string) {
		this.gameTime = gameTime;
		this.hero = hero;
		this.type = type;
		this.string = string;
	}

	public Object getGameTime() {
		return gameTime;
	}

	public Hero getHero() {
		return hero;
	}

	public AnimText.Type getType() {
		return type;
	}

	public String getString() {
		return string;
	}

}
