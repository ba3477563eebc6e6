/*
 * A door on a dungeon wall that slides vertically between closed (modelOffset.y 0) and fully
 * raised (modelOffset.y 1.1) under a four-state mode. It is built either from level strings in
 * lowercase, or from saved JSON holding the enum names that save writes. interact (player clicks)
 * and trigger (level logic) only choose a target mode and speed; update then moves the offset each
 * frame and settles into OPEN or CLOSED. The walkability and exploration queries read the mode and
 * type, so a door blocks its edge until it is fully OPEN. The static init must run before a hero
 * door is built or a wall-type door is rendered, because both depend on the shared heroMaterial
 * and wallMesh.
 */
package com.cs.dungeon.objects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodePart;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.JsonValue;
import com.cs.dungeon.DungeonGame;
import com.cs.dungeon.GameScreen;
import com.cs.dungeon.game.DungeonLevel;
import com.cs.dungeon.game.DungeonLevelMesh;
import com.cs.dungeon.game.GameSaveFile;
import com.cs.dungeon.ui.AnimText;
import com.cs.dungeon.util.Util;

import java.io.IOException;

/**
 * A door on a wall in a dungeon level.
 */
public class DoorObject extends DungeonStillObject {

    /**
     * OPENING and CLOSING are transient: update moves them to OPEN or CLOSED once the offset
     * reaches its limit.
     */
    private enum DoorMode {
        OPEN,
        OPENING,
        CLOSED,
        CLOSING,
    }

    /**
     * The saved-data constructor compares these names as strings, so renaming a constant stops old
     * saves from restoring that type.
     */
    public enum DoorType {
        DEFAULT,
        HERO,
        WALL,
        GATE
    }

    /**
     * Shared by every hero door and set only in init, so it is null until init has run.
     */
    private static Material heroMaterial;
    /**
     * One mesh is shared by all WALL doors, so a texture change made while rendering one door
     * applies to all of them.
     */
    private static DungeonLevelMesh.SubMesh wallMesh;

    /**
     * Starts at 0, so the wall texture is first picked on the first render on a level whose number
     * is not 0.
     */
    private int lastLevelNum;

    /**
     * Holds modelOffset while the bump pass swaps in a temporary offset; as a field it avoids an
     * allocation every frame.
     */
    private Vector3 savedModelOffset = new Vector3();

    private DoorMode mode;
    private DoorType type;
    private boolean interactOpen;
    /**
     * Vertical speed in offset units per second of frame time: it grows while OPENING and stays
     * fixed while CLOSING.
     */
    private float speed;

    /**
     * Create a door at the given location with the given direction.
     */
    public DoorObject(int x, int y, int dir, String type, String mode, boolean interactOpen) {
        // Only the string "gate" selects door03; null and every other type use door00.
        super((type != null && type.equals("gate") ? DungeonGame.getModelAsset("door/door03.g3db")
                : DungeonGame.getModelAsset("door/door00.g3db")), x, y, dir);
        // The y component is the lift height that update animates, from 0 when closed to 1.1 when
        // open.
        this.modelOffset = new Vector3(0, 0, 0.4f);

        this.mode = DoorMode.CLOSED;
        // mode must be non-null here; "open" starts fully raised, and any other string leaves the
        // door CLOSED at y 0.
        if (mode.equals("open")) {
            this.mode = DoorMode.OPEN;
            this.modelOffset.y = 1.1f;
        }
        
        // A null type falls into the DEFAULT branch, matching the door00 model chosen above.
        if (type == null || type.equals("door")) {
            this.type = DoorType.DEFAULT;
        } else if (type.equals("hero_door")) {
            this.type = DoorType.HERO;
            // Both material slots get the shared hero material, which assumes the model has at
            // least two. Node parts are then rebound by matching material id, so parts whose id
            // equals heroMaterial's id ("Material__door00_png") draw with it.
            this.model_instance.materials.set(0, heroMaterial);
            this.model_instance.materials.set(1, heroMaterial);
            for (int i = 0; i < this.model_instance.nodes.size; ++i) {
                Node node = this.model_instance.nodes.get(i);
                for (NodePart part : node.parts) {
                    for (int j = 0; j < this.model_instance.materials.size; ++j) {
                        if (part.material.id.equals(this.model_instance.materials.get(j).id)) {
                            part.material = this.model_instance.materials.get(j);
                        }
                    }
                }
            }
        } else if (type.equals("wall") || type.equals("secret")) {
            this.type = DoorType.WALL;
        } else if (type.equals("gate")) {
            this.type = DoorType.GATE;
        } else {
            // An unrecognised string is only logged; construction goes on with the remaining
            // settings.
            System.out.println("Unknown door type '" + type + "' at " + x + "," + y);
        }

        // When false, player clicks only report that the door won't open; trigger ignores this
        // flag.
        this.interactOpen = interactOpen;
    }

    /**
     * Restore a door from saved data.
     */
    public DoorObject(JsonValue obj) {
        // The saved type is the enum name written by save, so the test here is against "GATE", not
        // "gate".
        super((obj.getString("type").equals("GATE") ? DungeonGame.getModelAsset("door/door03.g3db")
                : DungeonGame.getModelAsset("door/door00.g3db")), obj);
        String type = obj.getString("type");
        if (type.equals("DEFAULT")) {
            this.type = DoorType.DEFAULT;
        } else if (type.equals("HERO")) {
            this.type = DoorType.HERO;
            this.model_instance.materials.set(0, heroMaterial);
            this.model_instance.materials.set(1, heroMaterial);
            for (int i = 0; i < this.model_instance.nodes.size; ++i) {
                Node node = this.model_instance.nodes.get(i);
                for (NodePart part : node.parts) {
                    for (int j = 0; j < this.model_instance.materials.size; ++j) {
                        if (part.material.id.equals(this.model_instance.materials.get(j).id)) {
                            part.material = this.model_instance.materials.get(j);
                        }
                    }
                }
            }
        } else if (type.equals("WALL")) {
            this.type = DoorType.WALL;
        } else if (type.equals("GATE")) {
            this.type = DoorType.GATE;
        }
        // Optional key: when absent the flag keeps its default of false, making the door
        // unopenable by clicks.
        if (obj.has("interactOpen")) {
            this.interactOpen = obj.getBoolean("interactOpen");
        }
        // A saved OPENING or CLOSING state is restored as is, so update resumes the motion from
        // the saved offset and speed.
        String mode = obj.getString("mode");
        if (mode.equals("OPEN")) {
            this.mode = DoorMode.OPEN;
        } else if (mode.equals("OPENING")) {
            this.mode = DoorMode.OPENING;
        } else if (mode.equals("CLOSED")) {
            this.mode = DoorMode.CLOSED;
        } else if (mode.equals("CLOSING")) {
            this.mode = DoorMode.CLOSING;
        }
        // save writes no modelOffset keys itself, and JsonValue.getFloat(name) throws when a key
        // is missing, so these keys must come from the base class's save data.
        this.speed = obj.getFloat("speed");
        this.modelOffset = new Vector3(obj.getFloat("modelOffsetX"), obj.getFloat("modelOffsetY"),
                obj.getFloat("modelOffsetZ"));
    }

    @Override
    public void save(GameSaveFile file) throws IOException {
        // An outer object wraps a "Door" object; super.save must write between object("Door") and
        // the own fields, and the two pops close both levels.
        file.getWriter().object().object("Door");
        super.save(file);
        file.getWriter()
                .set("type", this.type)
                .set("interactOpen", this.interactOpen)
                .set("mode", this.mode)
                .set("speed", this.speed)
                .pop().pop();
    }

    @Override
    protected boolean interact() {
        // A click toggles the door. Closed or closing starts OPENING at speed 0.1, and open or
        // opening starts CLOSING at speed 1. A reversal mid-motion continues from the current
        // offset.
        if (this.interactOpen) {
            if (this.mode == DoorMode.CLOSING || this.mode == DoorMode.CLOSED) {
                if (this.type == DoorType.WALL) {
                    DungeonGame.playSound("secret_door");
                } else {
                    DungeonGame.playSound("winch");
                }
                this.mode = DoorMode.OPENING;
                this.speed = 0.1f;
            } else {
                if (this.type == DoorType.WALL) {
                    DungeonGame.playSound("secret_door");
                } else {
                    DungeonGame.playSound("winch");
                }
                this.mode = DoorMode.CLOSING;
                // At a constant 1 unit per second, a full close from 1.1 takes 1.1 s.
                this.speed = 1;
            }
        } else {
            DungeonGame.playSound("bang");
            DungeonGame.getGameScreen().log("The door won't open");
            // Screen centre, so the floating text appears in the middle of the view.
            int x = Gdx.graphics.getWidth() / 2;
            int y = Gdx.graphics.getHeight() / 2;
            DungeonGame.getGameScreen().addAnimText(x, y, AnimText.Type.GENERAL, "Won't open");
        }
        // Returns true even when the door is locked, so the click counts as handled either way.
        return true;
    }

    @Override
    public void trigger() {
        // Same toggle as interact but without the interactOpen check. While the level is loading
        // objects, the door jumps straight to its end state with no sound.
        if (this.mode == DoorMode.CLOSING || this.mode == DoorMode.CLOSED) {
            if (DungeonLevel.isLoadingObjects()) {
                this.mode = DoorMode.OPEN;
                this.modelOffset.y = 1.1f;
            } else {
                if (this.type == DoorType.WALL) {
                    DungeonGame.playSound("secret_door");
                } else {
                    DungeonGame.playSound("winch");
                }
                this.mode = DoorMode.OPENING;
                this.speed = 0.1f;
            }
        } else {
            if (DungeonLevel.isLoadingObjects()) {
                this.mode = DoorMode.CLOSED;
                // Loading into CLOSED also resets the lift to 0, so a door restored as open ends
                // fully down.
                this.modelOffset.y = 0;
            } else {
                if (this.type == DoorType.WALL) {
                    DungeonGame.playSound("secret_door");
                } else {
                    DungeonGame.playSound("winch");
                }
                this.mode = DoorMode.CLOSING;
                this.speed = 1;
            }
        }
    }

    @Override
    public boolean update(boolean do_tick) {
        // CLOSING is handled before OPENING; only one can hold at a time, so each call moves the
        // door at most one way.
        if (this.mode == DoorMode.CLOSING) {
            this.modelOffset.y -= Gdx.graphics.getDeltaTime() * this.speed;
            // Clamping to 0 keeps a long frame from sinking the door below its closed position.
            if (this.modelOffset.y < 0) {
                this.modelOffset.y = 0;
                this.mode = DoorMode.CLOSED;
            }
        }
        if (this.mode == DoorMode.OPENING) {
            // Opening accelerates by 0.5 per second on top of the starting 0.1, so offset ≈ 0.1t +
            // 0.25t². It reaches 1.1 after about 1.9 s.
            this.speed += Gdx.graphics.getDeltaTime() * 0.5;
            this.modelOffset.y += Gdx.graphics.getDeltaTime() * this.speed;
            if (this.modelOffset.y > 1.1f) {
                this.modelOffset.y = 1.1f;
                this.mode = DoorMode.OPEN;
            }
        }
        return true;
    }

    @Override
    public void render(PerspectiveCamera camera, ShaderProgram shader, ModelBatch model_batch, Environment environment) {
        // WALL doors never draw their model. They draw the shared wall mesh, and only in the pass
        // that uses bump_shader, so other passes draw nothing for them.
        if (this.type == DoorType.WALL) {
            // Update wall texture to match level number
            if (DungeonGame.getGameScreen().getCurrentDungeonLevel().getLevelNum() != this.lastLevelNum) {
                this.lastLevelNum = DungeonGame.getGameScreen().getCurrentDungeonLevel().getLevelNum();
                
                // Texture choice by level: levels below 3 use 1, levels 3 to 5 use 2, and 6 and
                // above use 3. For example, level 4 gives texture 2.
                int textureNum = 1;
                if (DungeonGame.getGameScreen().getCurrentDungeonLevel().getLevelNum() >= 6) {
                    textureNum = 3;
                } else if (DungeonGame.getGameScreen().getCurrentDungeonLevel().getLevelNum() >= 3) {
                    textureNum = 2;
                }
                wallMesh.updateTexture("wall", textureNum);
            }
            
            if (shader == DungeonGame.getGameScreen().bump_shader) {
                this.model = null;
                // The offset is temporarily set to (0, y − 0.5, 0) for the base render, then
                // restored so the animation state survives. An open door at y 1.1 renders with
                // 0.6.
                this.savedModelOffset.set(this.modelOffset);
                this.modelOffset.set(0, -0.5f + this.modelOffset.y, 0);
                super.render(camera, DungeonGame.getGameScreen().bump_shader, model_batch, environment);
                this.modelOffset.set(this.savedModelOffset);

                // Light position relative to the door's position and rotation
                Vector3 lightPos = new Vector3();
                // The party light is moved into the door's local frame. It is offset by the door's
                // grid position (x on X, y on Z), then rotated about Y by −(90 − dir·90): dir 0
                // gives −90°, dir 1 gives 0°, dir 2 gives 90° and dir 3 gives 180°.
                lightPos.set(DungeonGame.getGameScreen().partyLight.position);
                lightPos.sub(this.x, 0, this.y);
                lightPos = lightPos.rotate(-(90.0f - this.dir * 90.0f), 0, 1, 0);

                // Setup for drawing the wall mesh using the bump mapping shader
                DungeonGame.getGameScreen().bump_shader.setUniformf("u_lightPos", lightPos);
                // These uniforms are set after the base render and before wallMesh.render, so the
                // mesh draw uses the lighting for this door.
                DungeonGame.getGameScreen().bump_shader.setUniformf("u_ambientLight", GameScreen.ambientLight.color.r,
                        GameScreen.ambientLight.color.g, GameScreen.ambientLight.color.b);
                // The light colour is pre-multiplied by the light's intensity, so the shader
                // receives a single scaled RGB value.
                DungeonGame.getGameScreen().bump_shader.setUniformf("u_lightColor",
                        DungeonGame.getGameScreen().partyLight.color.r * DungeonGame.getGameScreen().partyLight.intensity,
                        DungeonGame.getGameScreen().partyLight.color.g * DungeonGame.getGameScreen().partyLight.intensity,
                        DungeonGame.getGameScreen().partyLight.color.b * DungeonGame.getGameScreen().partyLight.intensity);
                wallMesh.render(DungeonGame.getGameScreen().bump_shader);
            }
        } else {
            super.render(camera, shader, model_batch, environment);
        }
    }

    @Override
    public boolean isWalkable() {
        // Blocking is decided per edge by isWalkableFrom and isWalkableTo, so the door tile itself
        // always counts as walkable.
        return true;
    }

    @Override
    public boolean isWalkableFrom(int walk_dir) {
        // Leaving the door tile is blocked only through the door's own edge (walk_dir == dir).
        // That edge is open when the door is fully OPEN, or when it is a hero door and the party
        // has heroes. OPENING still blocks.
        return (this.dir != walk_dir)
                || (this.type == DoorType.HERO && !DungeonGame.getGameScreen().party.getHeroes().isEmpty())
                || this.mode == DoorMode.OPEN;
    }

    @Override
    public boolean isWalkableTo(int walk_dir) {
        // Entering from a neighbour is blocked only when moving in the direction opposite dir,
        // meaning (dir + 2) % 4; for example, a dir 0 door blocks walk_dir 2. The same hero and
        // OPEN exceptions apply.
        return ((this.dir == 0 && walk_dir != 2) || (this.dir == 1 && walk_dir != 3) || (this.dir == 2 && walk_dir != 0)
                || (this.dir == 3 && walk_dir != 1)
                || (this.type == DoorType.HERO && !DungeonGame.getGameScreen().party.getHeroes().isEmpty())
                || this.mode == DoorMode.OPEN);
    }

    @Override
    public boolean interact(GameScreen.Touch touch, Vector2 pos, int checkDir, Vector2 pos2, int screenX, int screenY) {
        boolean handled = false;
        // A click counts only on touch release. It applies either from the door tile facing dir,
        // or from the neighbouring tile pos2 (rounded) facing the opposite way.
        // interactCheckScreenPos must also accept the screen position.
        if (touch == GameScreen.Touch.UP && (pos.x == this.x && pos.y == this.y && this.dir == checkDir
                || Math.round(pos2.x) == this.x && Math.round(pos2.y) == this.y
                        && (this.dir + 2) % 4 == checkDir)) {
            if (interactCheckScreenPos(screenX, screenY)) {
                interact();
                handled = true;
            }
        }
        return handled;
    }

    public static void init() {
        // This id is the one the constructors match node parts against. The texture must already
        // be loaded, since AssetManager.get throws for an asset that is not loaded.
        heroMaterial = new Material("Material__door00_png",
                new TextureAttribute(TextureAttribute.Diffuse,
                        DungeonGame.getAssetManager().get("data/models/door/door02.png", Texture.class)));
        // Draws hero doors at 50% opacity.
        heroMaterial.set(new BlendingAttribute(true, 0.5f));

        createWallMesh();
    }

    public static void dispose() {
        heroMaterial = null;
        // wallMesh is dereferenced here, so dispose is only valid after init.
        wallMesh.dispose();
        wallMesh = null;
    }

    private static void createWallMesh() {
        float[] vertices;
        int textureNum = 1;
        float WALL_REPEAT_U = 1.0f;
        float WALL_REPEAT_V = 1.0f;
        // 24 vertices of 11 floats each: 3 position, 3 normal, 3 tangent and 2 texture
        // coordinates.
        vertices = new float[24 * 11]; // 4 faces, 2 triangles each, 11 floats per vertex
        // Starts on wall texture 1; render switches it per level number.
        wallMesh = new DungeonLevelMesh.SubMesh("wall", textureNum, vertices.length / 11);

        int wall_segments = 1;

        int v = 0;

        int x = 0;
        int y = 0;
        float wallBottom = 0.0f;
        float wallTop = 1.0f;

        // The sides enclose a box spanning ±0.5 in x and z, with y running from wallBottom (0) to
        // wallTop (1). There is no top or bottom face.
        float lx = x - 0.5f;
        float rx = x + 0.5f;
        float ty = y - 0.5f;
        float by = y + 0.5f;

        // left side
        v = addVertex(vertices, v, lx, wallBottom, ty, -1, 0, 0, WALL_REPEAT_U, wall_segments * WALL_REPEAT_V);
        v = addVertex(vertices, v, lx, wallBottom, by, -1, 0, 0, 0, wall_segments * WALL_REPEAT_V);
        v = addVertex(vertices, v, lx, wallTop, by, -1, 0, 0, 0, 0);
        v = addVertex(vertices, v, lx, wallBottom, ty, -1, 0, 0, WALL_REPEAT_U, wall_segments * WALL_REPEAT_V);
        v = addVertex(vertices, v, lx, wallTop, by, -1, 0, 0, 0, 0);
        v = addVertex(vertices, v, lx, wallTop, ty, -1, 0, 0, WALL_REPEAT_U, 0);

        // right side
        v = addVertex(vertices, v, rx, wallBottom, ty, 1, 0, 0, WALL_REPEAT_U, wall_segments * WALL_REPEAT_V);
        v = addVertex(vertices, v, rx, wallTop, by, 1, 0, 0, 0, 0);
        v = addVertex(vertices, v, rx, wallBottom, by, 1, 0, 0, 0, wall_segments * WALL_REPEAT_V);
        v = addVertex(vertices, v, rx, wallBottom, ty, 1, 0, 0, WALL_REPEAT_U, wall_segments * WALL_REPEAT_V);
        v = addVertex(vertices, v, rx, wallTop, ty, 1, 0, 0, WALL_REPEAT_U, 0);
        v = addVertex(vertices, v, rx, wallTop, by, 1, 0, 0, 0, 0);

        // back
        v = addVertex(vertices, v, lx, wallBottom, ty, 0, 0, -1, WALL_REPEAT_U, wall_segments * WALL_REPEAT_V);
        v = addVertex(vertices, v, lx, wallTop, ty, 0, 0, -1, WALL_REPEAT_U, 0);
        v = addVertex(vertices, v, rx, wallTop, ty, 0, 0, -1, 0, 0);
        v = addVertex(vertices, v, lx, wallBottom, ty, 0, 0, -1, WALL_REPEAT_U, wall_segments * WALL_REPEAT_V);
        v = addVertex(vertices, v, rx, wallTop, ty, 0, 0, -1, 0, 0);
        v = addVertex(vertices, v, rx, wallBottom, ty, 0, 0, -1, 0, wall_segments * WALL_REPEAT_V);

        // front
        v = addVertex(vertices, v, lx, wallBottom, by, 0, 0, 1, 0, 1);
        v = addVertex(vertices, v, rx, wallTop, by, 0, 0, 1, 1, 0);
        v = addVertex(vertices, v, lx, wallTop, by, 0, 0, 1, 0, 0);
        v = addVertex(vertices, v, lx, wallBottom, by, 0, 0, 1, 0, 1);
        v = addVertex(vertices, v, rx, wallBottom, by, 0, 0, 1, 1, 1);
        v = addVertex(vertices, v, rx, wallTop, by, 0, 0, 1, 1, 0);

        // Tangents are computed only after every position and texture coordinate is written, using
        // the 11-float stride and the total float count v (264).
        Util.calculateTangentVectors(11, vertices, v);
        // v counts floats, not vertices, so the whole filled array is passed.
        wallMesh.setVertices(vertices, 0, v);
    }

    /**
     * Writes one vertex (position, normal, tangent slot, texture coordinates) and returns the next index.
     * The tangent is filled in later by Util.calculateTangentVectors.
     */
    private static int addVertex(float[] vertices, int v, float px, float py, float pz, float nx, float ny,
            float nz, float u, float tv) {
        vertices[v++] = px;
        vertices[v++] = py;
        vertices[v++] = pz;
        vertices[v++] = nx;
        vertices[v++] = ny;
        vertices[v++] = nz;
        // Skips the three tangent slots, which stay zero until calculateTangentVectors fills them.
        v += 3;
        vertices[v++] = u;
        vertices[v++] = tv;
        return v;
    }

    public DoorType getType() {
        return this.type;
    }

    @Override
    public boolean canExplore(int fromX, int fromY, int toX, int toY) {
        boolean walkable = true;
        if (this.type != DoorType.HERO && this.type != DoorType.GATE && this.mode != DoorMode.OPEN) {
            if (fromX != toX || fromY != toY) {
                if (toX == x && toY == y || fromX == x && fromY == y) {
                    int checkDir = -1;
                    // A step that changes both x and y keeps checkDir at −1, so it never matches a
                    // door edge and stays explorable.
                    if (fromY == toY) {
                        if (toX > fromX) {
                            checkDir = 1;
                        } else {
                            checkDir = 3;
                        }
                    } else if (fromX == toX) {
                        if (toY > fromY) {
                            checkDir = 2;
                        } else {
                            checkDir = 0;
                        }
                    }
                    // Leaving the door tile is blocked only when the step crosses the door's edge,
                    // for example dir 1 with a +x step.
                    if (x == fromX && y == fromY) {
                        if (this.dir == checkDir) {
                            walkable = false;
                        }
                    } else {
                        // The four clauses reduce to checkDir == (dir + 2) % 4. Entering a dir 1
                        // door tile with a −x step (checkDir 3) is blocked.
                        if ((this.dir != 0 || checkDir == 2) && (this.dir != 1 || checkDir == 3)
                                && (this.dir != 2 || checkDir == 0) && (this.dir != 3 || checkDir == 1)) {
                            walkable = false;
                        }
                    }
                }
            }
        }
        return walkable;
    }
}
