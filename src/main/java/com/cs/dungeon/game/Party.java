/*
 * Keeps up to four heroes, their formation order and the party-wide conditions. Heroes join
 * through addHero, both at runtime and while loading a save. Each joined hero stays in heroes, but
 * only living ones take a slot in partyPositions. That slot list drives getFromDir and
 * get2FromDir, which pick the heroes exposed on a side relative to the player's facing. It also
 * drives saving, and game over when it empties. Most changes end by asking the game screen to
 * redraw the party or its conditions, so that screen must exist before a Party is used.
 */
package com.cs.dungeon.game;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;
import com.cs.dungeon.DungeonGame;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class Party {

	/**
	 * Shared by every Party and cleared at each get2FromDir call, so the array a call returns is
	 * overwritten by the next call; copy it to keep the result.
	 */
	final static Array<Hero> heroesFromDir = new Array<Hero>();
	
	/**
	 * Every joined hero, dead or alive, at most four; the list size at join time picks the hero's
	 * color.
	 */
	private ArrayList<Hero> heroes = new ArrayList<Hero>();
	/**
	 * Living heroes in formation order; the side-selection methods and save read slot meaning from
	 * these indices, and this list can be shorter than heroes.
	 */
	private ArrayList<Hero> partyPositions = new ArrayList<Hero>();
	private Array<Condition> conditions = new Array<Condition>();

	private final Color[] colors = {
			new Color(1f, 0f, 0f, 1f),
			new Color(0f, 1f, 0f, 1f),
			new Color(0f, 0f, 1f, 1f),
			new Color(1f, 1f, 0f, 1f)};

	public Party() {
	}

	public Party(GameSaveFile file) {
		load(file);
	}

	/**
	 * Refuses a fifth hero. A dead hero joins the roster but gets no formation slot.
	 */
	public boolean addHero(Hero hero) {
		if (heroes.size() >= 4)
			return false;
		hero.setColor(colors[heroes.size()]);
		heroes.add(hero);
		if (!hero.isDead())
			partyPositions.add(hero);
		DungeonGame.getGameScreen().refreshPartyWindow();
		return true;
	}
	
	public ArrayList<Hero> getHeroes() {
		return heroes;
	}

	public void preMove() {
		for (Hero hero : heroes)
			hero.footStep(true);
	}

	/** Relative to party / absolute position.
	 * @param dir Direction in terms of absolute frontwards direction
	 * @return Hero positioned from this direction. */ 
	public Hero getFromDir(int dir) {
		
		int partyDir = (int)DungeonGame.getGameScreen().player.dir;
		// For dir and facing in 0..3 the +6 keeps the sum positive, so deltaDir is 0..3; e.g. dir
		// 1 while facing 3 gives (1-3+6)%4 = 0, and dir equal to the facing gives 2.
		int deltaDir = (dir - partyDir + 6) % 4;
		// Coin flip between the two heroes exposed on that side.
		boolean useFirst = Math.random() > 0.5 ? true : false;
		
		Hero hero = null;
		// With an empty formation no branch matches and null is returned.
		if (partyPositions.size() == 1) {
			hero = partyPositions.get(0);
		}else if (partyPositions.size() == 2) {
			if (deltaDir == 0 || deltaDir == 2)
				return useFirst ? partyPositions.get(0) : partyPositions.get(1);
			else if (deltaDir == 1)
				return partyPositions.get(1);
			else if (deltaDir == 3)
				return partyPositions.get(0);
		}else if (partyPositions.size() == 3) {
			// With three heroes and deltaDir 2, slot 2 is picked half the time, and slots 0 and 1
			// a quarter each.
			if (deltaDir == 0)
				return useFirst ? partyPositions.get(0) : partyPositions.get(1);
			else if (deltaDir == 1)
				return useFirst ? partyPositions.get(1) : partyPositions.get(2);
			else if (deltaDir == 2)
				return useFirst ? (Math.random() > 0.5 ? partyPositions.get(0) : partyPositions.get(1)) : partyPositions.get(2);
			else if (deltaDir == 3)
				return useFirst ? partyPositions.get(0) : partyPositions.get(2);
		}else if (partyPositions.size() == 4) {
			if (deltaDir == 0)
				return useFirst ? partyPositions.get(0) : partyPositions.get(1);
			else if (deltaDir == 1)
				return useFirst ? partyPositions.get(1) : partyPositions.get(3);
			else if (deltaDir == 2)
				return useFirst ? partyPositions.get(2) : partyPositions.get(3);
			else if (deltaDir == 3)
				return useFirst ? partyPositions.get(0) : partyPositions.get(2);
		}
		
		return hero;
	}

	/** Relative to party / absolute position.
	 * @param dir Direction in terms of absolute frontwards direction
	 * @return Hero positions from this direction.
	 */
	public Array<Hero> get2FromDir(int dir) {

		int partyDir = (int)DungeonGame.getGameScreen().player.dir;
		int deltaDir = (dir - partyDir + 6) % 4;

		heroesFromDir.clear();
		
		// Lists the heroes exposed on that side: usually two, one for a single hero or a lone
		// flank of a two-hero formation, none for an empty formation.
		if (partyPositions.size() == 1) {
			heroesFromDir.add(partyPositions.get(0));
		}else if (partyPositions.size() == 2) {
			if (deltaDir == 0 || deltaDir == 2) {
				heroesFromDir.add(partyPositions.get(0));
				heroesFromDir.add(partyPositions.get(1));
			}else if (deltaDir == 1)
				heroesFromDir.add(partyPositions.get(1));
			else if (deltaDir == 3)
				heroesFromDir.add(partyPositions.get(0));
		}else if (partyPositions.size() == 3) {
			if (deltaDir == 0) {
				heroesFromDir.add(partyPositions.get(0));
				heroesFromDir.add(partyPositions.get(1));
			}else if (deltaDir == 1) {
				heroesFromDir.add(partyPositions.get(1));
				heroesFromDir.add(partyPositions.get(2));
			}else if (deltaDir == 2) {
				heroesFromDir.add(partyPositions.get(1));
				heroesFromDir.add(partyPositions.get(2));
			}else if (deltaDir == 3) {
				heroesFromDir.add(partyPositions.get(0));
				heroesFromDir.add(partyPositions.get(2));
			}
		}else if (partyPositions.size() == 4) {
			if (deltaDir == 0) {
				heroesFromDir.add(partyPositions.get(0));
				heroesFromDir.add(partyPositions.get(1));
			}else if (deltaDir == 1) {
				heroesFromDir.add(partyPositions.get(1));
				heroesFromDir.add(partyPositions.get(3));
			}else if (deltaDir == 2) {
				heroesFromDir.add(partyPositions.get(2));
				heroesFromDir.add(partyPositions.get(3));
			}else if (deltaDir == 3) {
				heroesFromDir.add(partyPositions.get(0));
				heroesFromDir.add(partyPositions.get(2));
			}
		}
		
		return heroesFromDir;
	}

	/**
	 * Takes the hero out of the formation only, so it stays in heroes. An unknown hero changes
	 * nothing but still runs the game-over check and the refresh.
	 */
	public void removePartyHero(Hero hero) {
		int swapPos = -1;
		for (int i=0; i<partyPositions.size(); i++) {
			if (partyPositions.get(i) == hero) {
				swapPos = i;
				break;
			}
		}
		
		if (swapPos >= 0) {
			// Gaps in the first two slots are refilled from behind: [A,B,C,D] without A becomes
			// [C,B,D], and without B becomes [A,D,C].
			if (swapPos == 0) {
				partyPositions.remove(0);
				if (partyPositions.size() > 1) {
					partyPositions.add(0, partyPositions.remove(1));
				}
			}else if (swapPos == 1) {
				partyPositions.remove(1);
				if (partyPositions.size() > 2) {
					partyPositions.add(1, partyPositions.remove(2));
				}
			}else if (swapPos == 2) {
				partyPositions.remove(2);
			}else if (swapPos == 3) {
				partyPositions.remove(3);
			}
		}
		
		// Losing the last formation member ends the game.
		if (partyPositions.size() == 0) {
			DungeonGame.inst.gameOver(false);
		}
		DungeonGame.getGameScreen().refreshPartyWindow();
	}
	
	public ArrayList<Hero> getPartyPositions() {
		return partyPositions;
	}

	/**
	 * Living heroes are written in formation order, then the dead ones. Loading re-adds them in
	 * that order, so the formation survives, but colors follow the saved order.
	 */
	public void save(GameSaveFile file) throws IOException {

		file.getWriter().array("conditions");
		for (Condition condition : conditions)
			condition.save(file);
		file.getWriter().pop();
		
		file.getWriter().array("heroes");
		for (Hero hero : partyPositions)
			hero.save(file);
		for (Hero hero : heroes)
			if (hero.isDead())
				hero.save(file);
		file.getWriter().pop();
	}

	/**
	 * Appends to the current conditions and heroes, so it expects a fresh Party such as the
	 * constructor builds. Each entry's "hero" child goes to the Hero constructor and then through
	 * addHero.
	 */
	public void load(GameSaveFile file) {

		JsonValue conditionDatas = file.getRoot().get("conditions");
		for (JsonValue conditionData : conditionDatas)
			conditions.add(new Condition(conditionData));
		
		JsonValue heroDatas = file.getRoot().get("heroes");
		for (JsonValue heroData : heroDatas) {
			Hero hero = new Hero(heroData.get("hero"));
			addHero(hero);
		}
	}

	public void rest() {
		for (Hero hero : heroes)
			hero.rest();
	}

	/**
	 * Stops at the first hero whose removeKey reports success; later heroes are not asked.
	 */
	public boolean removeKey(int key_id) {
		for (Hero hero : heroes)
			if (hero.removeKey(key_id))
				return true;
		return false;
	}

	/**
	 * Elapsed conditions are removed through the iterator during the loop. The conditions view is
	 * refreshed at most once, and only if something elapsed.
	 */
	public void update(boolean do_tick) {

		for (Hero hero : heroes)
			hero.update(do_tick);

		boolean refreshPartyWindow = false;
		for (Iterator<Condition> it = conditions.iterator(); it.hasNext(); ) {
			Condition condition = it.next();
			if (condition.isElapsed()) {
				it.remove();
				refreshPartyWindow = true;
			}
		}
		if (refreshPartyWindow)
			DungeonGame.getGameScreen().partyWindow.refreshPartyConditions();
	}

	public void addCondition(Condition.ConditionType type, int strength) {
		//If a condition of the same type is already active, remove existing instance.
		removeConditionType(type);
		
		// The same type was removed just before, so this path keeps at most one condition per
		// type.
		conditions.add(new Condition(type, strength));
		DungeonGame.getGameScreen().partyWindow.refreshPartyConditions();
	}

	public Array<Condition> getConditions() {
		return conditions;
	}

	/**
	 * Any INVISIBILITY condition hides the party.
	 */
	public boolean isVisible() {
		for (Condition condition : conditions)
			if (condition.getType() == Condition.ConditionType.INVISIBILITY)
				return false;
		return true;
	}

	public void removeConditionType(Condition.ConditionType type) {
		boolean refresh = false;
		for (Iterator<Condition> it = conditions.iterator(); it.hasNext(); ) {
			Condition condition = it.next();
			if (condition.getType() == type) {
				it.remove();
				refresh = true;
			}
		}
		if (refresh)
			DungeonGame.getGameScreen().partyWindow.refreshPartyConditions();
	}

	/**
	 * Revives every dead hero, then replaces the formation with a shallow copy of heroes, so slots
	 * return to join order and earlier swaps are lost.
	 */
	public boolean resurrect() {
		int resurrected = 0;
		for (Hero hero : heroes)
			if (hero.isDead()) {
				hero.resurrect();
				resurrected++;
			}
		if (resurrected > 0) {
			DungeonGame.playSound("angels");
			partyPositions = (ArrayList<Hero>) heroes.clone();
			DungeonGame.getGameScreen().refreshPartyWindow();
			return true;
		}
		return false;
	}
	
	/**
	 * Both heroes must be in the formation: indexOf gives -1 otherwise, and Collections.swap then
	 * throws IndexOutOfBoundsException.
	 */
	public void swapPositions(Hero hero1, Hero hero2) {

		int p1 = partyPositions.indexOf(hero1);
		int p2 = partyPositions.indexOf(hero2);
		Collections.swap(partyPositions, p1, p2);
	}
	
	/**
	 * Searches all heroes, dead ones included, and returns null when no id matches.
	 */
	public Hero getHeroById(int heroId) {
		
		for (Hero hero : heroes)
			if (hero.getId() == heroId)
				return hero;
		
		return null;
	}
	
	
}
