/*
 * A debug window whose buttons each act directly on the current game screen. They save and load,
 * kill monsters, toggle render passes, rest the party, print memory, switch levels, spawn effects
 * and spawn monsters in front of the player. The buttons are laid out in two table rows, and pack
 * sizes the window to fit them.
 */
package com.cs.dungeon.ui;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.cs.dungeon.DungeonGame;
import com.cs.dungeon.effects.Flames;
import com.cs.dungeon.effects.Lightning;
import com.cs.dungeon.effects.TeleportEffect;
import com.cs.dungeon.game.GameSaveFile;
import com.cs.dungeon.game.Hero;
import com.cs.dungeon.game.MonsterType;
import com.cs.dungeon.objects.DungeonObject;
import com.cs.dungeon.objects.MonsterObject;

import java.util.Iterator;

public class DebugWindow extends Window {

    public DebugWindow(Skin skin) {
        super("Debug", skin);


        // SaveTest and LoadTest both use the EXIT save type, so LoadTest reads back what SaveTest
        // wrote.
        TextButton tb = new TextButton("SaveTest", skin);
        this.add(tb).left();
        tb.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                DungeonGame.getGameScreen().saveGame(GameSaveFile.SaveType.EXIT);
            }
        });

        tb = new TextButton("LoadTest", skin);
        this.add(tb).right();
        tb.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                DungeonGame.getGameScreen().loadGame(GameSaveFile.SaveType.EXIT);
            }
        });

        // Hits the monster in front with 1000 blunt damage; the punch sound plays even when no
        // monster is there.
        tb = new TextButton("Kill", skin);
        this.add(tb).right();
        tb.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                DungeonObject obj = DungeonGame.getGameScreen().getMonsterObjectInFront();
                if(obj != null)
                    obj.attack(1000.0f, Hero.DamageType.BLUNT, 1000);
                DungeonGame.playSound("punch");
            }
        });

        // Removes monsters from the level's object list through the iterator, which avoids
        // modifying the list while looping over it. Monsters are dropped directly instead of being
        // attacked.
        tb = new TextButton("KillAll", skin);
        this.add(tb).right();
        tb.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Iterator<DungeonObject> i = DungeonGame.getGameScreen().getCurrentDungeonLevel().getDungeonObjects().iterator();
                while(i.hasNext()) {
                    DungeonObject obj = i.next();
                    if(obj instanceof MonsterObject) {
                        i.remove();
                    }
                }
            }
        });

        // Walls, Objects and Other each flip one render flag on the game screen, so a second click
        // undoes the first.
        tb = new TextButton("Walls", skin);
        this.add(tb).right();
        tb.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                DungeonGame.getGameScreen().renderWalls = !DungeonGame.getGameScreen().renderWalls;
            }
        });

        tb = new TextButton("Objects", skin);
        this.add(tb).right();
        tb.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                DungeonGame.getGameScreen().renderObjects = !DungeonGame.getGameScreen().renderObjects;
            }
        });

        tb = new TextButton("Other", skin);
        this.add(tb).right();
        tb.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                DungeonGame.getGameScreen().renderOther = !DungeonGame.getGameScreen().renderOther;
            }
        });

        // Calls rest on every hero in the party.
        tb = new TextButton("Rest", skin);
        this.add(tb).right();
        tb.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                for(Hero hero : DungeonGame.getGameScreen().party.getHeroes()) {
                    hero.rest();
                }
            }
        });

        // Runs the garbage collector first so that the free memory printed afterwards reflects
        // collected garbage; both values are in bytes.
        tb = new TextButton("Mem", skin);
        this.add(tb).right();
        tb.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                System.gc();
                System.out.println("max mem:" + Runtime.getRuntime().maxMemory());
                System.out.println("free mem:" + Runtime.getRuntime().freeMemory());
            }
        });

        // NL and PL move to the next and previous dungeon level.
        tb = new TextButton("NL", skin);
        this.add(tb).right();
        tb.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                DungeonGame.getGameScreen().nextLevel();
            }
        });

        tb = new TextButton("PL", skin);
        this.add(tb).right();
        tb.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                DungeonGame.getGameScreen().prevLevel();
            }
        });
        
        // Ends the first row; the effect and spawn buttons follow on the second row.
        row();

        // Lightning of type FRONT, placed 0.3 above the position in front of the player.
        tb = new TextButton("Lightning", skin);
        this.add(tb).right();
        tb.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                DungeonGame.getGameScreen().effects.add(new Lightning(1.0f, DungeonGame.getGameScreen().player.getFrontPos().add(0, 0.3f, 0), Lightning.Type.FRONT));
            }
        });

        // Lightning of type TOP, placed at the front position with no height offset.
        tb = new TextButton("Lightning2", skin);
        this.add(tb).right();
        tb.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                DungeonGame.getGameScreen().effects.add(new Lightning(1.0f, DungeonGame.getGameScreen().player.getFrontPos().add(0, 0.0f, 0), Lightning.Type.TOP));
            }
        });

        // Lightning between two points at height 0.5; the second point is one unit further along
        // x.
        tb = new TextButton("Lightning3", skin);
        this.add(tb).right();
        tb.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                DungeonGame.getGameScreen().effects.add(new Lightning(1.0f, DungeonGame.getGameScreen().player.getFrontPos().add(0, 0.5f, 0), DungeonGame.getGameScreen().player.getFrontPos().add(1, 0.5f, 0)));
            }
        });


        // Small flames at 0.5 above the front position, copied into a new Vector3.
        tb = new TextButton("Fire", skin);
        this.add(tb).right();
        tb.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                DungeonGame.getGameScreen().effects.add(new Flames(Flames.Type.SMALL, 5.0f, new Vector3(DungeonGame.getGameScreen().player.getFrontPos().add(0, 0.5f, 0))));
            }
        });

        // Ring flames centred on the player at height 0.3; player.pos.y is used as the world z
        // coordinate.
        tb = new TextButton("Fire2", skin);
        this.add(tb).right();
        tb.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                DungeonGame.getGameScreen().effects.add(new Flames(Flames.Type.RING, 500f, new Vector3(DungeonGame.getGameScreen().player.pos.x, 0.3f, DungeonGame.getGameScreen().player.pos.y)));
            }
        });

        // Teleport effect at 0.5 above the front position.
        tb = new TextButton("Teleport", skin);
        this.add(tb).right();
        tb.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                DungeonGame.getGameScreen().effects.add(new TeleportEffect(2.5f, DungeonGame.getGameScreen().player.getFrontPos().add(0, 0.5f, 0)));
            }
        });

        // Each spawn button adds a monster of a fixed type id on the tile in front of the player.
        // The front x and z are truncated to ints, the direction is 0 and the map argument is
        // null.
        tb = new TextButton("Mush", skin);
        this.add(tb).right();
        tb.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Vector3 front = DungeonGame.getGameScreen().player.getFrontPos();
                DungeonGame.getGameScreen().addDungeonObject(new MonsterObject(MonsterType.getMonsterTypeById("mushroom"), (int) front.x, (int) front.z, 0, null));
            }
        });

        tb = new TextButton("Gob1", skin);
        this.add(tb).right();
        tb.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Vector3 front = DungeonGame.getGameScreen().player.getFrontPos();
                DungeonGame.getGameScreen().addDungeonObject(new MonsterObject(MonsterType.getMonsterTypeById("goblin"), (int) front.x, (int) front.z, 0, null));
            }
        });

        tb = new TextButton("Gob2", skin);
        this.add(tb).right();
        tb.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Vector3 front = DungeonGame.getGameScreen().player.getFrontPos();
                DungeonGame.getGameScreen().addDungeonObject(new MonsterObject(MonsterType.getMonsterTypeById("goblin2"), (int) front.x, (int) front.z, 0, null));
            }
        });

        tb = new TextButton("SpiF", skin);
        this.add(tb).right();
        tb.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Vector3 front = DungeonGame.getGameScreen().player.getFrontPos();
                DungeonGame.getGameScreen().addDungeonObject(new MonsterObject(MonsterType.getMonsterTypeById("spider_f"), (int) front.x, (int) front.z, 0, null));
            }
        });

        // Spawns the same "mushroom" type as the Mush button.
        tb = new TextButton("SpawnM", skin);
        this.add(tb).right();
        tb.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Vector3 front = DungeonGame.getGameScreen().player.getFrontPos();
                DungeonGame.getGameScreen().addDungeonObject(new MonsterObject(MonsterType.getMonsterTypeById("mushroom"), (int) front.x, (int) front.z, 0, null));
            }
        });

        // Spawns a "necromancer" the same way.
        tb = new TextButton("SpawnN", skin);
        this.add(tb).right();
        tb.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Vector3 front = DungeonGame.getGameScreen().player.getFrontPos();
                DungeonGame.getGameScreen().addDungeonObject(new MonsterObject(MonsterType.getMonsterTypeById("necromancer"), (int) front.x, (int) front.z, 0, null));
            }
        });

        // Closes the second row before pack measures the table.
        row();

        pack();
    }

}
