/*
 * A 4x4 sliding-tile puzzle shown on a wall: tiles maps each grid cell to the tile drawn there,
 * with -1 marking the single empty cell, and tile i is in place when it sits in cell i. The tile
 * textures are cut once from one sheet and shared by every instance until dispose. render draws
 * the frame and each tile while recording each cell's screen rectangle, and interactCheckScreenPos
 * picks the touched cell from those rectangles. interact(Touch) captures the drag, slides the tile
 * into the empty neighbour on release, and presses the underlying wall button when the puzzle
 * becomes or stops being solved.
 */
package com.cs.dungeon.objects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;
import com.cs.dungeon.DungeonGame;
import com.cs.dungeon.GameScreen;
import com.cs.dungeon.game.GameSaveFile;

import java.io.IOException;
import java.util.ArrayList;

public class PuzzleObject extends WallButtonObject {
    private ModelInstance [] model_instances;
    private Vector3 [] screen_mins;
    private Vector3 [] screen_maxs;
    private Array<Integer> tiles;
    private int interact;
    private float interactOffsetX;
    private float interactOffsetY;
    private int oldScreenY;
    private int oldScreenX;
    private int deltaX;
    private int deltaY;
    /**
     * Shared across all puzzles; null until the first initPuzzle and again after dispose.
     */
    public static Texture [] textures;

    /**
     * Frees the shared textures; a later initPuzzle rebuilds them.
     */
    public static void dispose() {
        if (textures != null) {
            for (int i=0; i<textures.length; i++) {
                if (textures[i] != null) {
                    textures[i].dispose();
                    textures[i] = null;
                }
            }
        }
        textures = null;
    }
    
    public void initPuzzle() {
        if (textures == null) {
            // Slices the sheet into 256-pixel squares row by row, so texture y*4+x comes from
            // column x, row y of a 1024 by 1024 area.
            textures = new Texture[16];
            int count = 0;
            Pixmap sheet = new Pixmap(Gdx.files.internal("data/models/puzzle/puzzle00.png"));
            for (int y=0; y<4; y++) {
                for (int x=0; x<4; x++) {
                    Pixmap part = new Pixmap(256, 256, Pixmap.Format.RGBA8888);
                    part.drawPixmap(sheet, 0, 0, x*256, y*256, 256, 256);
                    textures[count++] = new Texture(part);
                    part.dispose();
                }
            }
            sheet.dispose();
        }
        this.model_instances = new ModelInstance[16];
        this.screen_mins = new Vector3[16];
        this.screen_maxs = new Vector3[16];
        for (int i=0; i<16; i++) {
            // Slot 12 belongs to the empty cell, so it holds the border frame model instead of a
            // tile.
            if (i == 12) {
                this.model_instances[i] = new ModelInstance(DungeonGame.getModelAsset("puzzle/puzzle_border00.g3db"));
                this.screen_mins[i] = new Vector3();
                this.screen_maxs[i] = new Vector3();
            } else {
                // Every other slot copies the base model and swaps its diffuse texture for that
                // tile's slice.
                this.model_instances[i] = this.model_instance.copy();
                this.screen_mins[i] = new Vector3();
                this.screen_maxs[i] = new Vector3();
                Material material = this.model_instances[i].materials.first();
                TextureAttribute attr = (TextureAttribute)material.get(TextureAttribute.Diffuse);
                attr.textureDescription.set(textures[i], Texture.TextureFilter.Linear, Texture.TextureFilter.Linear, Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
            }
        }
        this.interactOffsetY = this.interactOffsetX = 0;
        this.tiles = new Array<Integer>(16);
        // Starts with a fresh shuffle, which the JSON constructor may then replace.
        shuffleTiles();
    }
    
    public PuzzleObject(int x, int y, int dir, String type, ArrayList<DungeonObject> trigger_objects, ArrayList<DungeonObject> trigger_once_objects, Integer disable_id, Vector3 modelOffset) {
        super(x, y, dir, type, trigger_objects, trigger_once_objects, disable_id, null, modelOffset);
        initPuzzle();
    }

    public PuzzleObject(JsonValue objData) {
        super(objData);
        initPuzzle();
        if (objData.has("tiles")) {
            if (objData.get("tiles").isArray()) {
                // Saved tiles replace the shuffle only when they form an array of exactly 16
                // values; anything else keeps the fresh shuffle.
                if (objData.get("tiles").asIntArray().length == 16) {
                    this.tiles.clear();
                    for (int tile: objData.get("tiles").asIntArray()) {
                        this.tiles.add(tile);
                    }
                }
            }
        }
    } 

    @Override
    public void save(GameSaveFile save) throws IOException {
        save.getWriter().object().object("Puzzle");
        super.save(save);
        save.getWriter().array("tiles");
        for (int tile: this.tiles) {
            save.getWriter().value(tile);
        }
        // The three pops close the tiles array, the "Puzzle" object and the wrapping object.
        save.getWriter().pop()
                .pop()
                .pop();
    }

    @Override
    public void render(PerspectiveCamera camera, ShaderProgram shader, ModelBatch model_batch, Environment environment) {
        int pos = 0;
        this.modelOffset.x = 0;
        this.modelOffset.y = 0;
        // Draws the frame first, centred and just in front of the wall; the tiles keep this z.
        this.modelOffset.z = -0.499f;
        this.model_instance = this.model_instances[12];
        super.render(camera, shader, model_batch, environment);

        // X starts half a column left of the first centre, and adding 0.15 before each tile gives
        // column centres -0.225, -0.075, 0.075 and 0.225; rows step down from 0.225 by 0.15.
        this.modelOffset.x = -0.375f;
        this.modelOffset.y =  0.22500001f;
        for (int y=0; y<4; y++ ) {
            for (int x=0; x<4; x++ ) {
                this.modelOffset.x += 0.15;
                // The dragged cell gets its drag offset only for its own draw; it is subtracted
                // again so later cells keep the grid spacing.
                if (pos == this.interact) {
                    this.modelOffset.x += interactOffsetX;
                    this.modelOffset.y += interactOffsetY;
                }
                if (this.tiles.get(pos) >= 0) {
                    this.model_instance = this.model_instances[this.tiles.get(pos)];
                    super.render(camera, shader, model_batch, environment);
                    // Copies the screen rectangle the superclass render just left for this cell;
                    // the empty cell is skipped, so its rectangle keeps older values.
                    this.screen_mins[pos].set(this.screen_min);
                    this.screen_maxs[pos].set(this.screen_max);
                }
                if (pos == this.interact) {
                    this.modelOffset.x -= interactOffsetX;
                    this.modelOffset.y -= interactOffsetY;
                }
                pos++;
            }
            this.modelOffset.x = -0.375f;
            this.modelOffset.y -= 0.150f;
        }
    }

    @Override
    protected boolean interactCheckScreenPos(int screenx, int screeny) {
        // Deltas are updated on every call, captured or not, and feed the drag step in interact.
        deltaX = screenx - oldScreenX;
        deltaY = screeny - oldScreenY;
        oldScreenX = screenx;
        oldScreenY = screeny;
        // Before capture, finds the first non-empty cell whose stored rectangle contains the
        // point, using the superclass test; while captured, the chosen cell stays and any point is
        // accepted.
        if (DungeonGame.getGameScreen().getCaputeredObject() != this) {
            this.interact = -1;
            for (int i=0; i<16; i++) {
                if (this.tiles.get(i) != -1) {
                    this.screen_min.set(this.screen_mins[i]);
                    this.screen_max.set(this.screen_maxs[i]);
                    if (super.interactCheckScreenPos(screenx, screeny)) {
                        this.interact = i;
                        break;
                    }
                }
            }
            return this.interact >= 0; 
        }
        return true;
    }

    @Override
    public boolean update(boolean do_tick) {
        return true;
    }
    
    @Override
    public boolean isWalkable() {
        return true;
    }

    @Override
    public void trigger() {
        // do nothing
    }

    @Override
    protected boolean interactCheckDir() {
        return true;
    }

    @Override
    protected boolean interactCheckFront() {
        return false;
    }

    @Override
    public void debugRect(ShapeRenderer shapeRenderer) {
        // Outlines all 16 cell rectangles by loading each into screen_min and screen_max, which
        // are left holding cell 15's values.
        for (int i=0; i<16; i++) {
            this.screen_min.set(this.screen_mins[i]);
            this.screen_max.set(this.screen_maxs[i]);
            super.debugRect(shapeRenderer);
        }
    } 

    @Override
    protected boolean interact(GameScreen.Touch touch) {
        //if touch down capture.
        if (touch == GameScreen.Touch.DOWN) {
            DungeonGame.getGameScreen().captureDungeonObject(this);
        } else if (touch == GameScreen.Touch.DRAG) {
            // else if touch drag move
            interactOffsetX += deltaX/700.f;
            interactOffsetY += deltaY/700.f;
            // Dont allow moves that are not move-able 
            if ((interactOffsetX > 0) && 
                ((this.interact % 4 == 3) || ( this.tiles.get(this.interact+1) != -1 ))) {
                // A positive X offset leads to cell interact+1 and a positive Y to interact-4, the
                // row above; a drag survives only toward the empty neighbour inside the grid,
                // since every other cell holds a tile.
                interactOffsetX = 0;
            }
            if ((interactOffsetX < 0) && 
                ((this.interact % 4 == 0) || ( this.tiles.get(this.interact-1) != -1 ))) {
                interactOffsetX = 0;
            }
            if ((interactOffsetY > 0) && 
                ((this.interact < 4) || ( this.tiles.get(this.interact-4) != -1 ))) {
                interactOffsetY = 0;
            }
            if ((interactOffsetY < 0) && 
                ((this.interact > 11) || ( this.tiles.get(this.interact+4) != -1 ))) {
                interactOffsetY = 0;
            }
            // Clamp the drag offset to one tile
            interactOffsetX = Math.min(interactOffsetX, 0.15f);
            interactOffsetX = Math.max(interactOffsetX, -0.15f);
            interactOffsetY = Math.min(interactOffsetY, 0.15f);
            interactOffsetY = Math.max(interactOffsetY, -0.15f);
        } else if (touch == GameScreen.Touch.UP) {
            // else if touch up release
            if ((Math.abs(interactOffsetX) > 0.08f) || (Math.abs(interactOffsetY) > 0.08f)) {
                // Only one cell is empty and the drag checks zero every other direction, so at
                // most one of the four swaps below applies.
                int prevNumCorrectTiles = numCorrectTiles();
                // if norm(drag) > 1/2 complete move. else back to starting point
                if (interactOffsetX > 0) {
                    tiles.swap(this.interact, this.interact+1);
                }
                if (interactOffsetX < 0) {
                    tiles.swap(this.interact, this.interact-1);
                }
                if (interactOffsetY > 0) {
                    tiles.swap(this.interact, this.interact-4);
                }
                if (interactOffsetY < 0) {
                    tiles.swap(this.interact, this.interact+4);
                }
                int numCorrectTiles = numCorrectTiles();
                // Fires the button press when the count reaches 15 or leaves it; e.g. 14 to 15
                // solves the puzzle and 15 to 14 fires again. The count never exceeds 15 because
                // no tile has value 12.
                if (((numCorrectTiles == 15) || (prevNumCorrectTiles == 15)) && (numCorrectTiles != prevNumCorrectTiles)) {
                    this.interact();
                }
            }
            interactOffsetX = 0;
            interactOffsetY = 0;
            // after release, release capter.
            DungeonGame.getGameScreen().captureDungeonObject(null);
            // Clears the selection so the next touch searches for a cell again.
            this.interact = -1;
        }
        return true;
    }
    
    private int numCorrectTiles() {
        int count = 0;
        for(int i=0; i<16; i++) {
            if (this.tiles.get(i) == i) {
                count++;
            }
        }
        return count;
    }

    private void shuffleTiles() {
        // Starts solved with the blank at cell 12, then makes 100 random moves of the blank, so
        // the result can always be solved by sliding.
        this.tiles.clear();
        for (int i=0; i<16; i++) {
            if (i == 12) {
                this.tiles.add(-1);
            } else {
                this.tiles.add(i);
            }
        }
        int num = 12;
        for (int i=0; i<100; i++) {
            float rand = (float) Math.random();
            // A branch blocked by an edge falls through to the next test with the same random
            // number; e.g. rand 0.1 with the blank in the right column moves it left, while rand
            // 0.8 with the blank in the bottom row makes no move.
            if ((rand < 0.25f) && (num%4 !=3)) {
                this.tiles.swap(num, num+1);
                num = num+1;
            } else if ((rand < 0.5f) && (num%4 !=0)) {
                this.tiles.swap(num, num-1);
                num = num-1;
            } else if ((rand < 0.75f) && (num>3)) {
                this.tiles.swap(num, num-4);
                num = num-4;
            } else if (num<12) {
                this.tiles.swap(num, num+4);
                num = num+4;
            }
        }
        // Shuffles again until at most 3 tiles are already in place.
        if (numCorrectTiles()>3) {
            shuffleTiles();
        }
    }
}
