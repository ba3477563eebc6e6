/*
 * A wall button that takes a numbered key from the party to fire its linked objects, and uses a
 * different texture for key id 1. Both constructors load the same keyhole model and call init once
 * key_id is settled. save nests key_id under "KeyHole" after the button fields.
 */
package com.cs.dungeon.objects;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.utils.JsonValue;
import com.cs.dungeon.DungeonGame;
import com.cs.dungeon.game.GameSaveFile;

import java.io.IOException;
import java.util.ArrayList;

public class KeyHoleObject extends ButtonObject {
    private int key_id;

    public KeyHoleObject(int x, int y, int dir, int key_id, ArrayList<DungeonObject> trigger_objects, ArrayList<DungeonObject> trigger_once_objects) {
        super(DungeonGame.getModelAsset("keyhole/keyhole00.g3db"), x, y, dir, trigger_objects, trigger_once_objects, null, null);
        this.modelOffset.add(0, 0, 0);
        this.key_id = key_id;
        init();
    }


    public KeyHoleObject(JsonValue objData) {
        super(DungeonGame.getModelAsset("keyhole/keyhole00.g3db"),objData);
        this.modelOffset.add(0, 0, 0);
        this.key_id = objData.getInt("key_id");
        // On level 10, keyholes outside row 10 take key id 1.
        if ((DungeonGame.getGameScreen().getCurrentDungeonLevel().getLevelNum() == 10) && (y != 10)) {
            this.key_id = 1;
        }
        // init runs after the level-10 override so the texture matches the final key id.
        init();
    }

    private void init() {
        // Only key id 1 changes the look: its first node's first part gets keyhole01.png as
        // diffuse texture, while any other id keeps the model's own texture.
        if (this.key_id == 1) {
            this.model_instance.nodes.get(0).parts.get(0).material.set(new TextureAttribute(TextureAttribute.Diffuse, DungeonGame.getAssetManager().get("data/models/keyhole/keyhole01.png", Texture.class)));
        }
    }

    @Override
    public void save(GameSaveFile save) throws IOException {
        save.getWriter().object().object("KeyHole");
        super.save(save);
        save.getWriter()
                .set("key_id", this.key_id)
                .pop()
                .pop();
    }
    @Override
    protected boolean interact() {
        // The trigger-list check comes first, so no key is taken when nothing is linked; removeKey
        // is tried only when at least one list is non-empty.
        if (((this.triggerObjects.size() > 0) || (this.triggerOnceObjects.size() > 0)) && DungeonGame.getGameScreen().party.removeKey(key_id)) {
            for (DungeonObject obj: this.triggerObjects) {
                obj.trigger(this);
            }
            for (DungeonObject obj: this.triggerOnceObjects) {
                obj.trigger(this);
            }
            // Clearing the once list makes later keys fire only triggerObjects, and when that list
            // is empty later attempts take no key. The method returns true whether or not a key
            // was used.
            this.triggerOnceObjects.clear();
            DungeonGame.playSound("key");
        }
        return true;
    }
}
