/*
 * Models a hero's status effect, which lasts either until a game time or for a number of ticks. It
 * changes physical damage, deals poison damage each tick, draws an icon decal beside the hero and
 * is saved to and loaded from JSON. The tick loop calls applyTickDamage and then isElapsed to
 * decide when to drop the condition. Both the timed constructor and the expiry check read the game
 * screen's clock through DungeonGame.
 */
package com.cs.dungeon.game;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.decals.Decal;
import com.badlogic.gdx.utils.JsonValue;
import com.cs.dungeon.DungeonGame;

import java.io.IOException;

public class Condition {
    public enum ConditionType
    {
        WEAKNESS,
        STRENGTH,
        POISON,
        INNER_FIRE,
        INVISIBILITY,
        FROZEN
    }

    private ConditionType type;
    private int strength;
    private int lastsTicks;
    private long lastsUntil;
    private Decal decal;

    public Condition(Condition.ConditionType type, int strength)
    {
        this.type = type;
        this.strength = strength;
        // Duration is a 10000 base plus 5000 per strength point, so strength 2 at game time 1000
        // lasts until 21000; lastsTicks stays 0.
        this.lastsUntil = DungeonGame.getGameScreen().getGameTime() + 10000 + strength*5000;
        TextureRegion textureRegion = null;
        // Only weakness, inner fire and invisibility get an icon region here; other types leave it
        // null.
        if (type == Condition.ConditionType.WEAKNESS)
            textureRegion = DungeonGame.getGameScreen().skin.getAtlas().findRegion("cond_down");
        else if (type == Condition.ConditionType.INNER_FIRE)
            textureRegion = DungeonGame.getGameScreen().skin.getAtlas().findRegion("cond_flame");
        else if (type == Condition.ConditionType.INVISIBILITY)
            textureRegion = DungeonGame.getGameScreen().skin.getAtlas().findRegion("cond_invisibility");
        this.decal = Decal.newDecal(0.25f, 0.25f, textureRegion, true);
    }

    /**
     * No decal is created and lastsUntil stays 0, so once game time is non-negative only the tick
     * count keeps this condition alive.
     */
    public Condition(Condition.ConditionType type, int strength, int lastsTicks)
    {
        this.type = type;
        this.strength = strength;
        this.lastsTicks = lastsTicks;
    }

    public Condition(JsonValue obj) {
        String type = obj.getString("type");
        // Matches the enum names that save writes; an unrecognised string leaves type null.
        if (type.equals("WEAKNESS"))
            this.type = ConditionType.WEAKNESS;
        else if (type.equals("STRENGTH"))
            this.type = ConditionType.STRENGTH;
        else if (type.equals("POISON"))
            this.type = ConditionType.POISON;
        else if (type.equals("INNER_FIRE"))
            this.type = ConditionType.INNER_FIRE;
        else if (type.equals("INVISIBILITY"))
            this.type = ConditionType.INVISIBILITY;
        else if (type.equals("FROZEN"))
            this.type = ConditionType.FROZEN;

        this.strength = obj.getInt("strength");
        this.lastsTicks = obj.getInt("lastsTicks");
        this.lastsUntil = obj.getInt("lastsUntil");
    }

    public Condition.ConditionType getType()
    {
        return type;
    }

    public int getStrength()
    {
        return strength;
    }

    public long getLastsUntil()
    {
        return this.lastsUntil;
    }

    /**
     * Poison, invisibility, inner fire and frozen have HUD icons; weakness and strength yield
     * null.
     */
    public TextureRegion getImage()
    {
        if (this.type == ConditionType.POISON)
            return DungeonGame.getGameScreen().skin.getAtlas().findRegion("cond_poison");
        else if (this.type == ConditionType.INVISIBILITY)
            return DungeonGame.getGameScreen().skin.getAtlas().findRegion("cond_invisibility");
        else if (this.type == ConditionType.INNER_FIRE)
            return DungeonGame.getGameScreen().skin.getAtlas().findRegion("cond_flame");
        else if (this.type == ConditionType.FROZEN)
            return DungeonGame.getGameScreen().skin.getAtlas().findRegion("cond_frozen");
        return null;
    }

    // adjusts the damage taken to account for this condition. Returns the adjusted value.
    public int adjustDamage(int damage, Hero.DamageType damageType) {
        // Only physical damage types are modified; poison and other types pass through unchanged.
        if (damageType == Hero.DamageType.BLUNT || damageType == Hero.DamageType.PIERCE || damageType == Hero.DamageType.SLASH)
        {
            if (this.type == ConditionType.WEAKNESS)
            {
                // The cast rounds a quarter of the damage down, but never below 1: 10 damage gives
                // 2, so weakness returns 8, and 2 damage gives 1.
                int adjustment = (int)Math.max(damage*0.25, 1);
                damage -= adjustment;
            }
            else if (this.type == ConditionType.STRENGTH)
            {
                int adjustment = (int)Math.max(damage*0.25, 1);
                damage += adjustment;
            }
            else if (this.type == ConditionType.INNER_FIRE)
            {
                // Inner fire raises physical damage exactly as strength does.
                int adjustment = (int)Math.max(damage*0.25, 1);
                damage += adjustment;
            }
        }

        return damage;
    }

    // render the decal for this condition. The x/y/z-values are from the hero
    public void render(PerspectiveCamera camera, float x, float y, float z)
    {
        decal.setPosition(x, y, z);
        // Turns the icon toward the camera before queuing it with the game screen.
        decal.lookAt(camera.position, camera.up);
        DungeonGame.getGameScreen().addDecal(decal);
    }

    // applies all the damage the condition over one game tick would deal to the given hero
    // (only needed during ticks, e.g. for poison)
    // this function is only supposed to be called during a tick.
    public void applyTickDamage(Hero hero)
    {
        // Only poison deals tick damage, equal to its strength.
        if (this.type == ConditionType.POISON) {
            hero.damage(Hero.DamageType.POISON, this.strength, "poison");
        }
        // Every type counts down, so timed conditions go below zero here.
        lastsTicks--;
    }

    // returns whether this condition has elapsed and should be deleted
    public boolean isElapsed()
    {
        // Both limits must be reached, and each constructor leaves the unused limit at 0, so in
        // effect each condition expires on the one limit it was given.
        return (lastsTicks <= 0) && (lastsUntil <= DungeonGame.getGameScreen().getGameTime());
    }

    public void save(GameSaveFile file) throws IOException {
        // Writes one object into whatever container the caller has open, then pops back out; the
        // enum is written by name.
        file.getWriter().object().set("type", this.type).set("strength", this.strength)
                .set("lastsUntil", this.lastsUntil).set("lastsTicks", this.lastsTicks).pop();
    }
}
