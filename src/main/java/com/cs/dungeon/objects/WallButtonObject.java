/*
 * A wall-mounted button of one of three kinds, set by a type string. A standard button toggles
 * between two models, a secret button gets a level-dependent texture and a larger scale, and a
 * puzzle button uses a brick model. It is built either from level data, with lowercase type names,
 * or from a save, with enum names. Both constructors finish with init. Presses go through the
 * inherited callTrigger, and save stores the kind and the toggle state.
 */
package com.cs.dungeon.objects;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.JsonValue;
import com.cs.dungeon.DungeonGame;
import com.cs.dungeon.game.GameSaveFile;

import java.io.IOException;
import java.util.ArrayList;

public class WallButtonObject extends ButtonObject {

    private ButtonType type;

    // toggles between 0 and 1 for standard buttons
    private int state;

    /**
     * The type strings here are lowercase "secret" and "puzzle"; null or any other string gives
     * STANDARD with the wallbutton02 model. The model is chosen inline because super needs it
     * before the type field can be set.
     */
    public WallButtonObject(int x, int y, int dir, String type, ArrayList<DungeonObject> triggerObjects, ArrayList<DungeonObject> triggerOnceObjects, Integer disableId, Integer retriggerDelay, Vector3 modelOffset) {
        super(type != null && type.equals("secret") ? DungeonGame.getModelAsset("button/wallbutton01.g3db") : type != null && type.equals("puzzle") ? DungeonGame.getModelAsset("puzzle/puzzle_brick00.g3db") :  DungeonGame.getModelAsset("button/wallbutton02.g3db"), x, y, dir, triggerObjects, triggerOnceObjects, disableId, retriggerDelay);
        this.modelOffset = modelOffset;
        this.type = ButtonType.STANDARD;
        if (type != null && type.equals("secret")) this.type = ButtonType.SECRET;
        if (type != null && type.equals("puzzle")) this.type = ButtonType.PUZZLE;
        this.state = 0;

        init();
    }

    /**
     * Reads the enum names written by save. A standard button saved with state 1 gets the pressed
     * wallbutton02_2 model, so it looks the same as when it was saved.
     */
    public WallButtonObject(JsonValue obj) {
        super(obj.getString("type") != null && obj.getString("type").equals("SECRET") ? DungeonGame.getModelAsset("button/wallbutton01.g3db") : obj.getString("type") != null && obj.getString("type").equals("PUZZLE") ? DungeonGame.getModelAsset("puzzle/puzzle_brick00.g3db") :  DungeonGame.getModelAsset("button/wallbutton02.g3db"), obj);

        String type = obj.getString("type");
        this.type = ButtonType.STANDARD;
        if (type.equals("SECRET")) this.type = ButtonType.SECRET;
        if (type.equals("PUZZLE")) this.type = ButtonType.PUZZLE;
        this.state = 0;
        if(obj.has("state")) {
            state = obj.getInt("state");
        }
        if (this.type == ButtonType.STANDARD && state == 1)
            model_instance = new ModelInstance(DungeonGame.getModelAsset("button/wallbutton02_2.g3db"));

        init();
    }

    /**
     * Only secret buttons change here. Level 3 and above use wallbutton01.png and lower levels use
     * wallbutton03.png, set as the diffuse texture of the first node's first part, and the model
     * is scaled to 1.4.
     */
    private void init() {
        if(type == ButtonType.SECRET) {
            TextureAttribute t;
            if(DungeonGame.getGameScreen().getCurrentDungeonLevel().getLevelNum() >= 3) {
                t = new TextureAttribute(TextureAttribute.Diffuse, DungeonGame.getAssetManager().get("data/models/button/wallbutton01.png", Texture.class));
            } else {
                t = new TextureAttribute(TextureAttribute.Diffuse, DungeonGame.getAssetManager().get("data/models/button/wallbutton03.png", Texture.class));
            }

            // add this texture as attribute to our material
            model_instance.nodes.get(0).parts.get(0).material.set(t);


            // replace texture of first part
            model_instance.nodes.get(0).parts.get(0).material.set(t);
            modelScale = 1.4f;
        }
    }

    /**
     * Puzzle buttons add only a type field to what super writes. Other buttons wrap super's data
     * in a "WallButton" object inside an outer object, and the two pops close both.
     */
    @Override
    public void save(GameSaveFile file) throws IOException {
        if(type == ButtonType.PUZZLE) {
            super.save(file);
            file.getWriter().set("type", type);
        } else {
            file.getWriter().object().object("WallButton");
            super.save(file);
            file.getWriter().set("type", type).set("state", state).pop().pop();
        }
    }

    /**
     * Empties both lists of trigger targets, leaving the button nothing to trigger.
     */
    @Override
    public void disable() {
        triggerObjects.clear();
        triggerOnceObjects.clear();
    }

    /**
     * Reacts only when callTrigger returns true. A standard button then flips its state, 0 to 1 to
     * 0 via (state + 1) % 2, and swaps in the matching model. The click sound plays for every
     * kind.
     */
    @Override
    protected boolean interact() {
        if(callTrigger()) {
            if(type == ButtonType.STANDARD) {
                state = (state + 1) % 2;
                if (state == 0)
                    model_instance = new ModelInstance(DungeonGame.getModelAsset("button/wallbutton02.g3db"));
                else
                    model_instance = new ModelInstance(DungeonGame.getModelAsset("button/wallbutton02_2.g3db"));
            }
            DungeonGame.playSound("click-clunk");
        }
        return true;
    }

    private enum ButtonType {
        STANDARD, SECRET, PUZZLE
    }
}
