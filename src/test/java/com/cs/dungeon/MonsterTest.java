package com.cs.dungeon;

import static com.cs.dungeon.GameDriver.*;
import static com.cs.dungeon.Play.*;
import static org.junit.Assert.*;

import com.cs.dungeon.effects.TeleportEffect;
import com.cs.dungeon.game.Condition;
import com.cs.dungeon.game.GameSaveFile;
import com.cs.dungeon.game.Hero;
import com.cs.dungeon.objects.DoorObject;
import com.cs.dungeon.objects.DungeonObject;
import com.cs.dungeon.objects.MonsterObject;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The end of the party runs first, so that both tests start their game from the menu */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MonsterTest {

	@BeforeClass
	public static void startGame() throws Exception {
		start();
	}

	@Test
	public void endOfThePartyInHardcoreLeavesNoSave() throws Exception {
		newGame(true, 1);
		Hero brenna = hero(1);
		// the stairs save the game
		onRender(() -> { game().nextLevel(); return null; });
		waitFor(() -> DungeonGame.inst.getScreen() == game() && game().getCurrentDungeonLevel().getLevelNum() == 2, 5);
		assertTrue(GameSaveFile.saveFileExists(GameSaveFile.SaveType.ANY));
		// poison takes her last health at the next tick, in the middle of the game screen's frame
		onRender(() -> {
			brenna.damage(Hero.DamageType.FIRE, brenna.getHealth() - 1, "test");
			brenna.addCondition(new Condition(Condition.ConditionType.POISON, 2, 6));
			return null;
		});
		waitFor(() -> DungeonGame.inst.getScreen() instanceof MenuScreen, 7);
		assertEquals("Brenna was killed by poison", brenna.getDeathReason());
		assertFalse(GameSaveFile.saveFileExists(GameSaveFile.SaveType.ANY));
		waitFor("Start new game");
		assertNull(find("Continue game"));
	}

	static boolean any(Condition.ConditionType type) {
		for (Hero hero : game().party.getHeroes()) if (hero.hasConditionType(type)) return true;
		return false;
	}

	static void rest() throws Exception {
		onRender(() -> { game().party.rest(); return null; });
	}

	@Test
	public void monstersAppearPatrolChaseAttackCastAndDie() throws Exception {
		newGame(false, 0, 1, 2, 4);

		// far from the party the goblin patrols its room: east along its path to the corner, then south
		MonsterObject goblin = monster("goblin");
		waitFor(() -> Math.round(goblin.getX()) == 14 && Math.round(goblin.getY()) == 1, 8);
		waitFor(() -> goblin.getDir() == 2, 4);
		// its death opens the door that waited for it
		DoorObject door = onRender(() -> {
			for (DungeonObject obj : game().getCurrentDungeonLevel().getDungeonObjects()) if (obj instanceof DoorObject && obj.getTriggerId() == 8) return (DoorObject) obj;
			return null;
		});
		assertEquals("CLOSED", get(door, "mode").toString());
		onRender(() -> goblin.attack(0, Hero.DamageType.FIRE, 99));
		assertTrue(goblin.isDead());
		assertEquals(1, game().getMonstersKilled());
		assertEquals("OPENING", get(door, "mode").toString());

		// the mushroom hidden two steps from the stairs comes out of the ground
		level(2);
		MonsterObject mushroom = monster("mushroom");
		waitFor(() -> "appear".equals(mushroom.getCurrentAnimId()), 3);

		// the spiders see the party, come to it and bite, the poison spider's bite poisons
		level(3);
		waitFor(() -> any(Condition.ConditionType.POISON), 15);
		assertTrue(said("piercing damage") || said("evaded the attack") || said("blocked the attack"));

		// the vortex spider appears next to the party, the frost spider's bite freezes
		rest();
		level(4);
		MonsterObject vortex = monster("spider_v");
		waitFor(() -> game().effects.stream().anyMatch(e -> e instanceof TeleportEffect), 8);
		waitFor(() -> Math.abs(vortex.getX() - game().player.pos.x) + Math.abs(vortex.getY() - game().player.pos.y) == 1, 3);
		waitFor(() -> any(Condition.ConditionType.FROZEN), 15);
		assertTrue(said("has been frozen."));

		// the necromancer casts a fireball from afar, which burns two heroes (Normal)
		rest();
		level(5);
		waitSaid("was hit for 16 burning damage.", 8);
	}
}
