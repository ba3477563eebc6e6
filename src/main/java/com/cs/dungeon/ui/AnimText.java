/*
 * Floating text that is drawn each frame, rising faster and faster and fading out over two
 * seconds. draw returns false once the time is used up, so the caller can drop the text.
 */
package com.cs.dungeon.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.cs.dungeon.DungeonGame;

public class AnimText {

    float x;
    float y;
    Type type;
    String text;
    /**
     * Seconds left to show; it also drives the fade.
     */
    float timeout = 2f;
    float speed;


    public AnimText(float x, float y, Type type, String text) {
        this.x = x;
        this.y = y;
        this.type = type;
        this.text = text;
        speed = 10;
    }

    /**
     * Draws at the current position, then moves up by speed times the frame time. speed starts at
     * 10 and gains 40 per second, so it is 50 after one second.
     */
    public boolean draw() {
        // fade out during the last second
        float alpha = Math.min(1, timeout);
        Color color = getColor(type, alpha);

        DungeonGame.getGameScreen().drawText(color, x, y, text);
        y += Gdx.graphics.getDeltaTime() * speed;
        speed += Gdx.graphics.getDeltaTime() * 40.0f;  // accelerate upwards
        timeout -= Gdx.graphics.getDeltaTime();
        return !(timeout < 0);
    }

    /**
     * Builds a new Color for each call. Errors, damage and failed spells are red; evade, block and
     * heal are green; a cast is yellow and a pickup is blue; SECRET and FROZEN have their own RGB
     * values; every other type, including GENERAL and SKILL, is white.
     */
    public static Color getColor(Type type, float alpha) {
        Color color;
        if(type == Type.ERROR || type == Type.DAMAGE || type == Type.SPELL_FAIL) {
            color = new Color(0.8f, 0.125f, 0.125f, alpha);
        } else if(type == Type.EVADE || type == Type.BLOCK || type == Type.HEAL) {
            color = new Color(0.25f, 0.8f, 0.25f, alpha);
        } else if(type == Type.SPELL_CAST) {
            color = new Color(1.0f, 1.0f, 0.0f, alpha);
        } else if(type == Type.PICKUP) {
            color = new Color(0.25f, 0.5f, 1f, alpha);
        } else if(type == Type.SECRET) {
            color = new Color(176.0f/255.0f, 91.0f/255.0f, 255.0f/255.0f, alpha);
        } else if(type == Type.FROZEN) {
            color = new Color(1.0f/255.0f, 217.0f/255.0f, 252.0f/255.f, alpha);
        } else {
            color = new Color(1.0f, 1.0f, 1.0f, alpha);
        }
        return color;
    }

    public enum Type {
        ERROR, DAMAGE, EVADE, BLOCK, SPELL_CAST, SPELL_FAIL, HEAL, PICKUP, GENERAL, SKILL, SECRET, FROZEN
    }
}
