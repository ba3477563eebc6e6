package com.cs.dungeon;

import static com.cs.dungeon.GameDriver.*;
import static com.cs.dungeon.Play.*;
import static org.junit.Assert.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.cs.dungeon.game.Condition;
import com.cs.dungeon.game.Hero;
import com.cs.dungeon.game.Hero.DamageType;
import com.cs.dungeon.game.MonsterType;
import com.cs.dungeon.items.Item;
import com.cs.dungeon.objects.DungeonObject;
import com.cs.dungeon.objects.ItemObject;
import com.cs.dungeon.objects.MonsterObject;
import com.cs.dungeon.objects.ProjectileObject;

import org.junit.BeforeClass;
import org.junit.Test;

public class FightTest {

	@BeforeClass
	public static void startGame() throws Exception {
		start();
	}

	static boolean lies(String itemId) {
		for (DungeonObject obj : game().getCurrentDungeonLevel().getDungeonObjects())
			if (obj.getClass() == ItemObject.class && ((ItemObject) obj).getItem().item.getId().equals(itemId)) return true;
		return false;
	}

	static void give(Hero hero, int slot, String itemId) throws Exception {
		onRender(() -> {
			if (itemId == null) hero.removeInvItem(slot);
			else hero.setInvItem(slot, new Hero.InvItem(Item.getItemById(itemId)));
			return null;
		});
	}

	@Test
	public void fightWithFistsWeaponsBowAndKnife() throws Exception {
		// Aldric (sword, shield) and Brenna (bow, arrows) in front, Corvin and Egon (halberd) behind
		newGame(false, 0, 1, 2, 4);
		Hero aldric = hero(0), brenna = hero(1), corvin = hero(2), egon = hero(4);
		level(2);
		// the mushroom hidden two steps ahead comes out of the ground; one step more and it is in reach
		MonsterObject mushroom = monster("mushroom");
		waitFor(() -> "appear".equals(mushroom.getCurrentAnimId()), 3);
		keys(Input.Keys.W);

		// an empty hand punches, even from the back row; a dagger cannot reach from there
		give(corvin, Hero.ITEM_RIGHT_HAND_INDEX, null);
		hand(corvin, true);
		assertTrue(said("a red mushroom was hit for") || said("Miss"));
		// a tap on the image that a hand style draws reaches its button
		ImageButton fist = get(corvin, "rightHandButton");
		onRender(() -> {
			ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle(fist.getStyle());
			style.imageUp = game().skin.getDrawable("slot");
			fist.setStyle(style);
			return null;
		});
		hand(corvin, true);
		assertTrue(fist.isDisabled());
		give(corvin, Hero.ITEM_LEFT_HAND_INDEX, "dagger_01");
		hand(corvin, false);
		assertTrue(said("Can't reach"));

		// the bow shoots one arrow, which flies to the mushroom and lands there; a knife is thrown the same way
		hand(brenna, true);
		assertEquals(9, brenna.getLeftHandItem().count);
		waitFor(() -> {
			for (DungeonObject obj : game().getCurrentDungeonLevel().getDungeonObjects()) if (obj instanceof ProjectileObject) return true;
			return false;
		}, 1);
		waitFor(() -> lies("arrow_00"), 3);
		give(egon, Hero.ITEM_LEFT_HAND_INDEX, "knife_01");
		hand(egon, false);
		assertNull(egon.getLeftHandItem());
		waitFor(() -> lies("knife_01"), 3);

		// sword in front and halberd (with reach) behind until the mushroom dies
		while (!mushroom.isDead()) {
			hand(aldric, true);
			if (!mushroom.isDead()) hand(egon, true);
		}
		assertEquals(1, game().getMonstersKilled());
		// sword: 1 + floor(6 * random * 0.5 + STR 14 * 0.5), halberd: 1 + floor(8 * random * 0.5 + STR 15 * 0.5), less armour 1
		for (int damage : onRender(() -> hits("slashing"))) assertTrue(damage >= 7 && damage <= 11);

		// without arrows in a hand the bow says so
		give(brenna, Hero.ITEM_LEFT_HAND_INDEX, null);
		hand(brenna, true);
		assertTrue(said("No ammo"));

		// the arrow and the knife go back to the hands that let them go once the party walks over them
		waitFor(() -> mushroom.isWalkable(), 3);
		keys(Input.Keys.W);
		assertEquals("arrow_00", brenna.getLeftHandItem().item.getId());
		assertEquals("knife_01", egon.getLeftHandItem().item.getId());
		assertTrue(said("Brenna picked up Arrow."));
	}

	/** A finger on the middle of the 3D view, through the active input processor */
	static void tapView() throws Exception {
		onRender(() -> {
			Gdx.input.getInputProcessor().touchDown(400, 240, 0, 0);
			Gdx.input.getInputProcessor().touchUp(400, 240, 0, 0);
			return null;
		});
	}

	@Test
	public void trapFiresTheDeadAreReplacedAndTheAltarBringsThemBack() throws Exception {
		newGame(false, 0, 1, 2, 4);
		Hero aldric = hero(0), brenna = hero(1), corvin = hero(2), egon = hero(4);
		// the party faces the fire trap in the corridor's side room, its front row nearly dead
		onRender(() -> {
			game().player.setPosition(7, 5, 2);
			aldric.damage(DamageType.FIRE, aldric.getHealth() - 5, "test");
			brenna.damage(DamageType.FIRE, brenna.getHealth() - 5, "test");
			return null;
		});
		// at the next tick the trap shoots a fireball, which kills one of them
		waitSaid("has been killed.", 7);
		Hero dead = aldric.isDead() ? aldric : brenna, behind = dead == aldric ? corvin : egon;
		assertTrue(said(dead.getName() + " was hit for 10 burning damage."));
		assertEquals(dead.getName() + " was killed by a fireball", dead.getDeathReason());
		// the hero behind steps up from the back row into the dead hero's place
		assertEquals(3, game().party.getPartyPositions().size());
		assertTrue(game().party.getPartyPositions().indexOf(behind) < 2);
		assertFalse(game().party.getPartyPositions().contains(dead));

		// a tap on the altar in the hall brings the dead back with a quarter of their health
		onRender(() -> { game().player.setPosition(2, 5, 3); return null; });
		Thread.sleep(200);
		tapView();
		waitSaid(dead.getName() + " has returned to life.", 2);
		assertEquals(4, game().party.getPartyPositions().size());
		assertEquals(Math.round(dead.getMaxHealth() * 0.25f), dead.getHealth());
	}

	@Test
	public void damageEvadeBlockAndConditionsFollowTheRules() throws Exception {
		newGame(false, 0, 1);
		Hero aldric = hero(0), brenna = hero(1);
		// armour takes its value off a physical blow, a quarter of it off a piercing one, nothing off
		// fire; a blow always does at least 1
		give(aldric, Hero.ITEM_CHEST_INDEX, "armor_01");
		assertEquals(2, aldric.getArmor());
		int[][] blows = { { 10, 8 }, { 10, 9 }, { 10, 10 }, { 1, 1 } };
		DamageType[] types = { DamageType.SLASH, DamageType.PIERCE, DamageType.FIRE, DamageType.BLUNT };
		for (int i = 0; i < blows.length; i++) {
			int health = aldric.getHealth(), k = i;
			onRender(() -> { aldric.damage(types[k], blows[k][0], "test"); return null; });
			assertEquals(blows[i][1], health - aldric.getHealth());
		}

		// a monster's armour: 6 against slashing takes 5 and 1 % of the rest, fire gets through whole
		MonsterObject goblin = onRender(() -> new MonsterObject(MonsterType.getMonsterTypeById("goblin"), 5, 5, 0, null));
		assertEquals(10, (int) onRender(() -> goblin.attack(0, DamageType.FIRE, 10)));
		int slash;
		do slash = onRender(() -> goblin.attack(1000, DamageType.SLASH, 10, Hero.SpecialAttack.NONE)); while (slash == 0);
		assertEquals(4, slash);

		// a hero who never learnt to dodge never evades a weak attacker, a frozen one neither evades nor
		// blocks: every blow lands
		onRender(() -> {
			aldric.rest();
			aldric.setLeftHandRecover(5);
			for (int i = 0; i < 20; i++) aldric.attack(0, DamageType.FIRE, 1, "test");
			return null;
		});
		assertEquals(aldric.getMaxHealth() - 20, aldric.getHealth());
		onRender(() -> {
			aldric.rest();
			aldric.addCondition(new Condition(Condition.ConditionType.FROZEN, 4, 2));
			for (int i = 0; i < 20; i++) aldric.attack(1000, DamageType.FIRE, 1, "test");
			return null;
		});
		assertEquals(aldric.getMaxHealth() - 20, aldric.getHealth());
		// frozen hands do nothing
		assertEquals(-1, onRender(() -> aldric.useRightHand()), 0);
		onRender(() -> aldric.removeConditionType(Condition.ConditionType.FROZEN));

		// the shield in a ready hand blocks now and then (2 / 10 * (skill + 1) / 2) and rests 3 seconds;
		// using it enough raises the Shield skill
		int[] blocks = onRender(() -> {
			int[] n = { 0, 0 };
			for (int i = 0; i < 100; i++) {
				aldric.rest();
				int health = aldric.getHealth();
				aldric.enableButtonFor(aldric.getLeftHandItem());
				aldric.attack(0, DamageType.FIRE, 1, "test");
				if (aldric.getHealth() == health) n[0]++;
				if (n[1] == 0 && aldric.getSkill("Shield") == 1) n[1] = said("Aldric's Shield skill increased.") ? 1 : -1;
			}
			return n;
		});
		assertTrue(aldric.isLeftHandRecovering());
		assertTrue("blocks " + blocks[0], blocks[0] >= 3 && blocks[0] <= 40);
		assertEquals(1, blocks[1]);
		assertEquals(1, aldric.getSkill("Shield"));

		// conditions: inner fire adds a quarter to physical damage, weakness takes it off, poison
		// hurts by its strength at each tick
		assertEquals(10, new Condition(Condition.ConditionType.INNER_FIRE, 1, 1).adjustDamage(8, DamageType.SLASH));
		assertEquals(6, new Condition(Condition.ConditionType.WEAKNESS, 1, 1).adjustDamage(8, DamageType.BLUNT));
		assertEquals(8, new Condition(Condition.ConditionType.INNER_FIRE, 1, 1).adjustDamage(8, DamageType.FIRE));
		int health = brenna.getHealth();
		onRender(() -> { brenna.addCondition(new Condition(Condition.ConditionType.POISON, 3, 6)); return null; });
		waitFor(() -> brenna.getHealth() < health, 6);
		assertEquals(3, health - brenna.getHealth());
	}
}
