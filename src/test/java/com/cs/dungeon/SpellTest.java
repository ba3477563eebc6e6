package com.cs.dungeon;

import static com.cs.dungeon.GameDriver.*;
import static com.cs.dungeon.Play.*;
import static org.junit.Assert.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.cs.dungeon.effects.Flames;
import com.cs.dungeon.effects.FlamesFront;
import com.cs.dungeon.effects.TeleportEffect;
import com.cs.dungeon.game.Condition;
import com.cs.dungeon.game.Hero;
import com.cs.dungeon.game.MonsterType;
import com.cs.dungeon.game.Spells;
import com.cs.dungeon.objects.DungeonObject;
import com.cs.dungeon.objects.MonsterObject;
import com.cs.dungeon.objects.ProjectileSpellObject;

import com.madroid.input.GestureRecognizerInputProcessor;

import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

public class SpellTest {

	@BeforeClass
	public static void startGame() throws Exception {
		start();
	}

	@Test
	public void drawSymbolsToCastBrewAndDrink() throws Exception {
		newGame(false, 2, 3);
		Hero corvin = hero(2), dalia = hero(3);

		// a known symbol casts: the orb hands the screen to the recognizer, the stroke is the spell
		hand(corvin, true);
		draw("hline");
		assertTrue(said("Corvin casts Fire bolt."));
		assertEquals(corvin.getMaxPower() - 6, corvin.getPower());
		waitFor(() -> {
			for (DungeonObject obj : game().getCurrentDungeonLevel().getDungeonObjects()) if (obj instanceof ProjectileSpellObject) return true;
			return false;
		}, 2);

		// a stroke that is no symbol fizzles and gives the hand back at once
		hand(corvin, true);
		draw(Arrays.asList(new Vector2(100, 100), new Vector2(150, 100), new Vector2(150, 150), new Vector2(50, 150),
				new Vector2(50, 50), new Vector2(200, 50), new Vector2(200, 200), new Vector2(0, 200)));
		assertTrue(said("Corvin's spell fizzles."));
		assertFalse(Play.<Button>get(corvin, "rightHandButton").isDisabled());
		assertFalse(Gdx.input.getInputProcessor() instanceof GestureRecognizerInputProcessor);

		// too little power says so and spends nothing
		while (corvin.getPower() >= 12) onRender(() -> Spells.spells.get("Fire ring").checkSpellCast(corvin.getRightHandItem(), corvin));
		int power = corvin.getPower();
		hand(corvin, true);
		draw("circle");
		assertTrue(said("Not enough power"));
		assertEquals(power, corvin.getPower());

		// the empty flask brews a healing potion as strong as the alchemist's intelligence
		hand(dalia, true);
		draw("triangle");
		assertEquals("potion_health_01", dalia.getRightHandItem().item.getId());
		assertEquals(13, dalia.getRightHandItem().strength, 0);

		// a potion is drunk by a tap on its hand, which keeps the empty flask
		hand(dalia, false);
		assertTrue(said("Dalia regains 4 health."));
		assertEquals("flask_00", dalia.getLeftHandItem().item.getId());

		// or dragged onto a hero's portrait: that hero drinks it
		drag(get(dalia, "rightHandButton"), corvin.getPartyPortrait());
		assertTrue(said("Corvin regains 10 health."));
		assertEquals("flask_00", dalia.getRightHandItem().item.getId());

		// poison is cured by an antidote brewed with a two-symbol chain (an adept's spell)
		onRender(() -> { dalia.addCondition(new Condition(Condition.ConditionType.POISON, 2, 6)); return null; });
		train(dalia, "Alchemy");
		hand(dalia, true);
		draw("zigzag");
		assertEquals("flask_00", dalia.getRightHandItem().item.getId());
		assertTrue(Gdx.input.getInputProcessor() instanceof GestureRecognizerInputProcessor);
		draw("triangle");
		assertEquals("potion_antidote_01", dalia.getRightHandItem().item.getId());
		hand(dalia, true);
		assertTrue(said("Dalia is cured."));
		assertFalse(dalia.hasConditionType(Condition.ConditionType.POISON));
	}

	@Test
	public void aSpellWithoutRequirementsOrChainParticlesStillCasts() throws Exception {
		newGame(false, 2);
		Hero corvin = hero(2);
		Spells.Spell mend = onRender(() -> new Spells.Spell(new JsonReader().parse("{\"name\":\"Mend\",\"gesture\":\"v\",\"healOthers\":1}")));
		assertTrue(onRender(() -> mend.checkSpellCast(corvin.getRightHandItem(), corvin)));
		MonsterObject[] spiders = { spawn("spider", 2, 1), spawn("spider", 1, 1) };
		Spells.Spell arc = onRender(() -> new Spells.Spell(new JsonReader().parse(
				"{\"name\":\"Arc\",\"gesture\":\"v\",\"attack\":{\"range\":3,\"chain\":2,\"baseDamage\":3,\"damageType\":\"lightning\"}}")));
		onRender(() -> arc.checkSpellCast(corvin.getRightHandItem(), corvin));
		assertEquals(2, (int) onRender(() -> hits("lightning").size()));
		kill(spiders);
	}

	/** Every particle vertex of the effect's mesh carries a number from 0 for the first to 1 for the last */
	static void numbered(Class<?> effect, String meshField) throws Exception {
		Field field = effect.getDeclaredField(meshField);
		field.setAccessible(true);
		Mesh mesh = (Mesh) field.get(null);
		float[] v = onRender(() -> {
			float[] vertices = new float[mesh.getNumVertices() * 3];
			mesh.getVertices(vertices);
			return vertices;
		});
		assertEquals(0, v[2], 0);
		assertEquals(1, v[v.length - 1], 0);
		for (int i = 2; i < v.length; i += 3) assertTrue(v[i] >= 0 && v[i] <= 1);
	}

	/** What onGesture does with each recognised symbol, on the render thread; true while a chain waits */
	static boolean gesture(Hero hero, Hero.InvItem item, String... names) throws Exception {
		return onRender(() -> {
			boolean waiting = false;
			for (String name : names) waiting = hero.performGesture(name, item);
			return waiting;
		});
	}

	static MonsterObject spawn(String type, int x, int y) throws Exception {
		MonsterObject monster = onRender(() -> {
			MonsterObject m = new MonsterObject(MonsterType.getMonsterTypeById(type), x, y, 2, null);
			game().addDungeonObject(m);
			return m;
		});
		waitFor(() -> game().getCurrentDungeonLevel().getDungeonObjects().contains(monster), 2);
		return monster;
	}

	/** Ends the test's props with a bolt of lightning */
	static void kill(MonsterObject... monsters) throws Exception {
		onRender(() -> {
			for (MonsterObject m : monsters) m.attack(0, Hero.DamageType.LIGHTNING, 99);
			return null;
		});
	}

	@Test
	public void aSpellNeedsItsWholeSequenceItsSkillItsItemAndPower() throws Exception {
		newGame(false, 2, 0);
		Hero corvin = hero(2), aldric = hero(0);
		Hero.InvItem orb = corvin.getRightHandItem();
		int power = corvin.getPower();
		// a chain's first symbol waits for the next; a symbol no spell goes on with ends it silently
		assertTrue(gesture(corvin, orb, "zigzag"));
		assertFalse(gesture(corvin, orb, "square"));
		assertFalse(said("fizzles"));
		// an apprentice cannot cast a two-symbol chain, a journeyman can
		assertFalse(gesture(corvin, orb, "zigzag", "vline"));
		assertTrue(said("Corvin's spell fizzles."));
		train(corvin, "Lightning magic");
		assertFalse(gesture(corvin, orb, "zigzag", "vline"));
		assertTrue(said("Corvin casts Chain lightning."));
		assertEquals(power - 12, corvin.getPower());
		// the wrong item or a missing skill fizzles, and spends no power
		assertFalse(gesture(corvin, orb, "triangle"));
		assertFalse(gesture(aldric, orb, "vline"));
		assertTrue(said("Aldric's spell fizzles."));
		assertFalse(said("casts Brew"));
		assertEquals(power - 12, corvin.getPower());
	}

	@Test
	public void spellEffects() throws Exception {
		newGame(false, 2, 3, 0);
		Hero corvin = hero(2), dalia = hero(3), aldric = hero(0);
		Hero.InvItem orb = corvin.getRightHandItem(), flask = dalia.getRightHandItem();
		train(corvin, "Lightning magic");
		train(dalia, "Dark magic");
		train(dalia, "Alchemy");
		// lightning hits the spider in front of the party (at 2,2 facing north) and jumps to the two
		// beside it: INT 14 * 0.2 * (3 + 2 * skill 1 + 2 * (skill 1 + 1) * random) each
		MonsterObject[] spiders = { spawn("spider", 2, 1), spawn("spider", 1, 1), spawn("spider", 3, 1) };
		gesture(corvin, orb, "zigzag", "vline");
		List<Integer> lightning = onRender(() -> hits("lightning"));
		assertEquals(3, lightning.size());
		for (int damage : lightning) assertTrue(damage >= 14 && damage <= 25);
		kill(spiders);

		// dark magic on the goblin in front: weakness, then drain life, which costs 2 health and heals half the damage done
		keys(Input.Keys.E);
		MonsterObject goblin = spawn("goblin2", 3, 2);
		gesture(dalia, flask, "zigzag", "v");
		assertEquals(Condition.ConditionType.WEAKNESS, Play.<Array<Condition>>get(goblin, "conditions").first().getType());
		onRender(() -> { dalia.damage(Hero.DamageType.FIRE, 15, "test"); return null; });
		int daliaHealth = dalia.getHealth();
		gesture(dalia, flask, "zigzag", "caret");
		assertEquals(daliaHealth - 2 + onRender(() -> hits("darkness")).get(0) / 2, dalia.getHealth());

		// fire: a burst on the tile in front, a bolt that flies to the first monster on its way,
		// a ring that burns what stands around the party at the next tick
		gesture(corvin, orb, "v");
		assertEquals(1, (int) onRender(() -> hits("burning").size()));
		// the fire and teleport particles are numbered 0 to 1 for their shaders
		numbered(Flames.class, "flameMesh");
		numbered(FlamesFront.class, "flameMesh");
		numbered(TeleportEffect.class, "teleportMesh");
		kill(goblin);
		keys(Input.Keys.E);
		spiders[0] = spawn("spider", 2, 4);
		gesture(corvin, orb, "hline");
		waitFor(() -> hits("burning").size() == 2, 3);
		spiders[1] = spawn("spider", 1, 2);
		gesture(corvin, orb, "circle");
		waitFor(() -> hits("burning").size() > 2, 6);
		kill(spiders);

		// healing mist heals the others, not the caster
		onRender(() -> {
			game().party.rest();
			corvin.damage(Hero.DamageType.FIRE, 15, "test");
			aldric.damage(Hero.DamageType.FIRE, 15, "test");
			return null;
		});
		daliaHealth = dalia.getHealth();
		gesture(dalia, flask, "zigzag", "circle");
		assertEquals(corvin.getMaxHealth() - 5, corvin.getHealth());
		assertEquals(aldric.getMaxHealth() - 5, aldric.getHealth());
		assertEquals(daliaHealth, dalia.getHealth());

		// party conditions: inner fire, and invisibility until someone uses a hand
		gesture(corvin, orb, "caret");
		gesture(dalia, flask, "square");
		assertEquals(2, game().party.getConditions().size);
		assertFalse(onRender(() -> game().party.isVisible()));
		hand(aldric, true);
		assertTrue(onRender(() -> game().party.isVisible()));
		assertEquals(Condition.ConditionType.INNER_FIRE, game().party.getConditions().first().getType());
	}
}
