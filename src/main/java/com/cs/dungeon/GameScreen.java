/*
 * Runs the in-dungeon game as a libGDX screen. Each frame it advances game time, updates the
 * player, party and current level, then draws the level mesh, nearby objects, decals, effects,
 * floating text, the scene2d UI, the automap, the spell-gesture trail and a fade-in overlay. Input
 * normally passes through an InputMultiplexer of the stage, this class's key and touch handlers
 * and a GestureDetector; while a spell is drawn, the gesture recognizer takes over until the
 * gesture fails or aborts. The class also owns the hand item, the log list, the secret and kill
 * counters, and saving and loading, where the current level is merged with stored data for the
 * other levels. init must run before initNewGame or loadGame, and one of those must set up the
 * player and level before show or render.
 */
package com.cs.dungeon;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.decals.Decal;
import com.badlogic.gdx.graphics.g3d.decals.DecalBatch;
import com.badlogic.gdx.graphics.g3d.decals.GroupStrategy;
import com.badlogic.gdx.graphics.g3d.environment.PointLight;
import com.badlogic.gdx.graphics.g3d.utils.DefaultShaderProvider;
import com.badlogic.gdx.graphics.g3d.utils.ShaderProvider;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Align;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.cs.dungeon.effects.Effect;
import com.cs.dungeon.effects.Flames;
import com.cs.dungeon.effects.FlamesFront;
import com.cs.dungeon.effects.Lightning;
import com.cs.dungeon.effects.SlashEffect;
import com.cs.dungeon.effects.SpellGesture;
import com.cs.dungeon.effects.TeleportEffect;
import com.cs.dungeon.game.DungeonLevel;
import com.cs.dungeon.game.DungeonLevelMesh;
import com.cs.dungeon.game.GameSaveFile;
import com.cs.dungeon.game.Hero;
import com.cs.dungeon.game.MonsterType;
import com.cs.dungeon.game.Party;
import com.cs.dungeon.game.Player;
import com.cs.dungeon.game.Spells;
import com.cs.dungeon.items.Item;
import com.cs.dungeon.items.ItemScroll;
import com.cs.dungeon.objects.DoorObject;
import com.cs.dungeon.objects.DungeonObject;
import com.cs.dungeon.objects.HeroObject;
import com.cs.dungeon.objects.ItemObject;
import com.cs.dungeon.objects.MonsterObject;
import com.cs.dungeon.objects.PuzzleObject;
import com.cs.dungeon.objects.StairsDownObject;
import com.cs.dungeon.objects.StairsUpObject;
import com.cs.dungeon.objects.ThrownItemObject;
import com.cs.dungeon.ui.AnimText;
import com.cs.dungeon.ui.HeroWindow;
import com.cs.dungeon.ui.ItemContainerWindow;
import com.cs.dungeon.ui.ItemWindow;
import com.cs.dungeon.ui.LogWindow;
import com.cs.dungeon.ui.PartyWindow;
import com.cs.dungeon.ui.ScrollWindow;
import com.cs.dungeon.ui.UnfreezeHeroWindow;
import com.madroid.input.GestureRecognizerInputProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class GameScreen implements Screen, InputProcessor, GestureDetector.GestureListener,
        GestureRecognizerInputProcessor.GestureRecognizerInputProcessorCallback {
    static final boolean debug = false;

    /**
     * Shared ambient color with all-zero RGB. render puts it back into the environment every
     * frame, replacing the 0.2 ambient set in init, and the bump shader gets the same black
     * ambient term, so the party light alone lights the scene.
     */
    public static final ColorAttribute ambientLight = new ColorAttribute(ColorAttribute.AmbientLight, 0.0f, 0.0f, 0.0f, 1.0f);
    public Party party;
    public Player player;
    public PointLight partyLight;
    public ShaderProgram bump_shader;
    private ShaderProgram col_shader;
    public ShaderProgram tex_shader;
    private ShaderProgram lig_shader;
    private ShaderProgram lig_n_shader;
    private PerspectiveCamera camera;
    private Environment environment;
    private ModelBatch modelBatch;
    private SpriteBatch spriteBatch;
    private DecalBatch decalBatch;
    ShapeRenderer shapeRenderer;
    public BitmapFont font;
    public BitmapFont runeFont;
    public Skin skin;
    public Stage stage;
    public HashMap<String, Sound> sounds;

    /**
     * Seconds into the current two-second flicker segment of the party light; render restarts it
     * at 0 whenever it passes 2.
     */
    private float lightTime;
    /**
     * Start and goal of the light's jitter and tint for the current segment; render interpolates
     * from each start value to its goal.
     */
    private Vector3 lightOffset = new Vector3();
    private Vector3 lightOffsetGoal = new Vector3();
    private Vector3 lightColor = new Vector3();
    private Vector3 lightColorGoal = new Vector3();
    /**
     * Active visual effects; render draws each one and drops it once its render call returns
     * false.
     */
    public ArrayList<Effect> effects = new ArrayList<Effect>();
    private Table topTable;
    private LogWindow logWindow;
    private UnfreezeHeroWindow unfreezeHeroWindow;
    private HeroWindow heroWindow;
    private ItemWindow itemWindow;
    private ScrollWindow scrollWindow;
    public PartyWindow partyWindow;
    /**
     * Message log; log() caps it at 100 entries, and save/loadGame write and rebuild it.
     */
    private Array<Log> logs = new Array<Log>();
    /**
     * Play time in milliseconds, summed from raw frame deltas; lastTick is the last 5-second
     * boundary at which a game tick fired.
     */
    private long gameTime;
    private long lastTick;
    private int secretsFound;
    private int monstersKilled;

    /**
     * Hero and inventory item whose spell is being drawn; set in startSpellRecognizer and read
     * when the recognizer reports a result.
     */
    private Hero gestureHero;
    private Hero.InvItem gestureItem;
    /**
     * Set by pan and cleared by the gesture touchDown. touchUp reads it and resets it, so a drag
     * that pitched the view is not also handled as a tap.
     */
    private boolean hasPanned;

    public Texture scroll_texture;
    /**
     * Item carried on the cursor. Always change it through setHandItem so the handUI widgets stay
     * in sync.
     */
    private Hero.InvItem handItem;
    private Table handUI;
    private Image handUIImage;
    private Label handUILabel;
    private Label handUICount;
    private Table moveWindow;
    private SpellGesture spellGesture;
    /**
     * Gesture recognizer that replaces plex as the sole input processor while a spell is drawn;
     * plex is the normal input chain built in show.
     */
    private GestureRecognizerInputProcessor grip;
    private InputMultiplexer plex;

    private int monsterDifficulty;
    private boolean hardcore;
    private boolean autoMap;

    /**
     * Full path of the save last written or read. saveGame reads it to copy the other levels' data
     * into the next save.
     */
    private String currentSaveGame;

    /**
     * Render-pass switches checked in render; the Z key toggles renderWalls.
     */
    public boolean renderWalls = true;
    public boolean renderObjects = true;
    public boolean renderOther = true;
    private DungeonLevel currentDungeonLevel;
    /**
     * Fade-in progress from 0 to 1 after show; it scales the music volume and sets the alpha of
     * the black overlay.
     */
    private float fade;
    /**
     * When non-null, this object receives every touch event and no other object is asked; preMove
     * releases it.
     */
    private DungeonObject capturedObject;
    private ShaderProvider lowShaderProvider;
    public DragAndDrop dragDrop;

    @Override
    public void render(float delta) {
        // A tick fires at most once per frame. After a long stall, lastTick advances only 5000 per
        // frame, so missed ticks catch up over the following frames. For example, gameTime 4990
        // plus a 30 ms frame gives 5020, which exceeds 0+5000, so lastTick becomes 5000 and this
        // frame ticks.
        boolean do_tick = false;
        // Raw delta is in seconds; multiplied by 1000 it gives milliseconds. The compound
        // assignment truncates to long, so each frame's sub-millisecond remainder is dropped.
        gameTime += Gdx.graphics.getRawDeltaTime() * 1000.0f;
        if (gameTime > lastTick + 5000) { //every 5 seconds
            lastTick += 5000;
            do_tick = true;
        }

        // Fade-in lasts about one second of smoothed delta. Music volume rises with it, and rotX
        // stays at 0 so the view cannot be pitched during the fade.
        if (fade < 1.0f) {
            fade += Gdx.graphics.getDeltaTime();
            if (fade > 1.0f) {
                fade = 1.0f;
            }
            DungeonGame.inst.setTemporaryMusicVolume(fade * DungeonGame.getMusicVolume());
            player.rotX = 0;
        }

        // Caps the UI step at 1/30 s so one long frame cannot jump scene2d actions far ahead.
        stage.act(Math.min(Gdx.graphics.getDeltaTime(), 1 / 30f));

        //Update player, party and monsters
        player.update(do_tick);
        party.update(do_tick);
        currentDungeonLevel.update(do_tick);

        // Update the camera position
        camera.position.set(player.pos.x, 0.5f, player.pos.y);
        // The direction starts at +Z, is pitched by rotX about the X axis, then yawed by 180 -
        // dir*90 about Y. For example, dir 0 gives a 180° yaw, so the camera looks along -Z when
        // rotX is 0.
        camera.direction.set(new Vector3(0, 0, 1)
                .rotate(player.rotX, 1, 0, 0)
                .rotate(180 - player.dir * 90, 0, 1, 0));
        // Near and far planes are reapplied every frame; far is 12 units, so geometry beyond that
        // is clipped.
        camera.near = 0.01f;
        camera.far = 12;
        camera.update();

        //Update light
        lightTime += Gdx.graphics.getDeltaTime();
        // Every two seconds the old goal becomes the new start and a fresh random goal is picked.
        // The x and z offsets fall in [-0.25, 0.25], y in [-0.1, 0.1], and the grey tint in [0.9,
        // 1.0].
        if (lightTime > 2.0f) {
            lightOffset.set(lightOffsetGoal);
            lightColor.set(lightColorGoal);
            lightOffsetGoal.x = (float) (Math.random() - 0.5f) * 0.5f;
            lightOffsetGoal.y = (float) (Math.random() - 0.5f) * 0.2f;
            lightOffsetGoal.z = (float) (Math.random() - 0.5f) * 0.5f;
            lightColorGoal.x = lightColorGoal.y = lightColorGoal.z = 0.9f + ((float) Math.random()) * 0.1f;
            lightTime = 0;
        }
        // lightTime/2 runs from 0 to 1 over a segment, so the sine ease reaches the goal just as
        // the next segment starts. The base light height is 0.75 above the floor.
        partyLight.position.set(
                player.pos.x + Interpolation.sine.apply(lightOffset.x, lightOffsetGoal.x, lightTime / 2),
                0.75f + Interpolation.sine.apply(lightOffset.y, lightOffsetGoal.y, lightTime / 2),
                player.pos.y + Interpolation.sine.apply(lightOffset.z, lightOffsetGoal.z, lightTime / 2));
        partyLight.intensity = 1.75f;
        environment.set(ambientLight);

        // Restores viewport, clear, culling and depth state every frame, because the stage and
        // sprite drawing later in the frame change GL state.
        GL20 gl = Gdx.gl20;
        gl.glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        gl.glClearColor(0, 0, 0, 1);
        gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        gl.glEnable(GL20.GL_CULL_FACE);
        gl.glEnable(GL20.GL_DEPTH_TEST);

        //Render mesh
        if (renderWalls) {
            // The walls use the raw bump shader, not the ModelBatch. The light color is
            // premultiplied by intensity, so with a white light and intensity 1.75 each channel
            // receives 1.75.
            bump_shader.begin();
            bump_shader.setUniformf("u_lightPos", partyLight.position);
            bump_shader.setUniformf("u_ambientLight", ambientLight.color.r, ambientLight.color.g, ambientLight.color.b);
            bump_shader.setUniformf("u_lightColor", partyLight.color.r * partyLight.intensity, partyLight.color.g * partyLight.intensity, partyLight.color.b * partyLight.intensity);
            // The shared scratch matrix is loaded with the camera's combined projection-view for
            // the u_projView uniform.
            transform.set(camera.combined);
            bump_shader.setUniformMatrix("u_projView", transform);

            currentDungeonLevel.getMesh().render(bump_shader);

            //Render doors
            for (DungeonObject obj : currentDungeonLevel.getDungeonObjects()) {
                if (obj instanceof DoorObject) {
                    final DoorObject door = (DoorObject) obj;
                    if (door.getType() == DoorObject.DoorType.WALL &&
                            (Math.abs(obj.getX() - player.pos.x) + Math.abs(obj.getY() - player.pos.y) < 10) &&
                            (camera.frustum.sphereInFrustum(new Vector3(obj.getX(), 0.5f, obj.getY()), 1))) {
                        door.render(camera, bump_shader, modelBatch, environment);
                    }
                }
            }
            bump_shader.end();
        }

        int objRender = 0;
        if (renderObjects) {
            lig_shader.begin();
            lig_shader.setUniformf("u_lightPos", partyLight.position);
            // Every nearby object, doors included, goes through the ModelBatch with lig_shader.
            // The same distance and frustum test as the door pass applies.
            modelBatch.begin(camera);
            modelBatch.getRenderContext().setCullFace(GL20.GL_BACK);
            modelBatch.getRenderContext().setDepthTest(GL20.GL_LEQUAL);
            // Alpha blending plus LEQUAL depth lets transparent parts of models blend, and lets
            // surfaces at equal depth pass the test.
            modelBatch.getRenderContext().setBlending(true, GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            for (final DungeonObject obj : currentDungeonLevel.getDungeonObjects()) {
                if ((Math.abs(obj.getX() - player.pos.x) + Math.abs(obj.getY() - player.pos.y) < 10) &&
                        camera.frustum.sphereInFrustum(new Vector3(obj.getX(), 0.5f, obj.getY()), 1)) {
                    obj.render(camera, lig_shader, modelBatch, environment);
                    ++objRender;
                }
            }

            modelBatch.end();
            lig_shader.end();
        }

        if (renderOther) {
            lig_n_shader.begin();
            // add() changes the light's stored position in place, raising it 2 units for this
            // pass. The set() at the start of the next frame puts it back, so the offset does not
            // build up.
            lig_n_shader.setUniformf("u_lightPos", partyLight.position.add(0, 2, 0));
            lig_n_shader.setUniformMatrix("u_projView", camera.combined);
            // Every decal is lit as if its surface had the downward normal (0,-1,0), with an
            // identity model matrix.
            lig_n_shader.setUniformf("u_normal", new Vector3(0, -1, 0));
            transform.idt();
            lig_n_shader.setUniformMatrix("u_model", transform);
            gl.glEnable(GL20.GL_BLEND);
            gl.glEnable(GL20.GL_DEPTH_TEST);
            // Depth writes are off, so the transparent decals are tested against the scene but do
            // not hide each other. flush draws everything queued through addDecal, using
            // lig_n_shader, which the group strategy returns and which is already begun here.
            gl.glDepthMask(false);
            decalBatch.flush();
            gl.glDepthMask(true);
            lig_n_shader.end();
        }

        if (renderOther) {
            gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            // The second blend call is the one in force, so effects are drawn additively (ONE,
            // ONE).
            gl.glBlendFunc(GL20.GL_ONE, GL20.GL_ONE);
            gl.glEnable(GL20.GL_BLEND);
            gl.glEnable(GL20.GL_DEPTH_TEST);
            gl.glDepthMask(false);
            // Removing through the iterator lets finished effects drop out during the loop without
            // a ConcurrentModificationException.
            Iterator<Effect> effectIterator = effects.iterator();
            while (effectIterator.hasNext()) {
                Effect effect = effectIterator.next();
                if (!effect.render(camera, player)) {
                    effectIterator.remove();
                }
            }
            gl.glDepthMask(true);
        }

        // The UI is drawn after the 3D passes so it sits on top of the scene.
        stage.draw();

        transformText.idt();
        spriteBatch.setTransformMatrix(transformText);

        if (renderOther) {
            // The font is scaled from stage units to screen pixels for the floating texts. For
            // example, a 1600x960 screen with an 800x480 stage gives a scale of 2. It is reset to
            // 1 afterwards so other users of the font are unaffected.
            font.setScale((float) Gdx.graphics.getWidth() / stage.getWidth(), (float) Gdx.graphics.getHeight() / stage.getHeight());
            spriteBatch.begin();
            Iterator<AnimText> animTextIterator = animTexts.iterator();
            while (animTextIterator.hasNext()) {
                AnimText animText = animTextIterator.next();
                // AnimText.draw returns false once the text has expired; the text is then dropped
                // from the list.
                if (!animText.draw()) {
                    animTextIterator.remove();
                }
            }
            spriteBatch.end();
            font.setScale(1);
        }
        if (renderOther) {
            // Depth testing is off so the map overlays the scene completely; it is turned back on
            // after the map.
            gl.glDisable(GL20.GL_DEPTH_TEST);

            if (autoMap) {
                currentDungeonLevel.getMesh().drawMap(camera2dStage, player, stage, shapeRenderer, col_shader);
                if (currentDungeonLevel.getMesh().getMapMode() == DungeonLevelMesh.MapMode.FULL) {
                    // The level title is laid out in an 800x480 space and scaled uniformly by the
                    // smaller axis ratio. For example, 1280x720 gives min(1.6, 1.5) = 1.5.
                    float scale = Math.min(Gdx.graphics.getWidth() / 800f, Gdx.graphics.getHeight() / 480f);
                    transform.idt();
                    transform.scale(scale, scale, scale);
                    BitmapFont font = skin.getFont("arial20-font");
                    String s = "Level " + currentDungeonLevel.getLevelNum();
                    BitmapFont.TextBounds bounds = font.getBounds(s);

                    spriteBatch.setTransformMatrix(transform);
                    spriteBatch.begin();
                    font.draw(spriteBatch, s,
                            (800) / 2 - bounds.width / 2f, 470 - bounds.height / 2f);
                    spriteBatch.end();
                }
            }

            gl.glEnable(GL20.GL_DEPTH_TEST);
        }

        if (renderOther) {
            gl.glEnable(GL20.GL_BLEND);
            gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
            // The trail follows the recognizer's raw path. When updatePoints returns false,
            // recognition is ended through abortSpellRecognizer.
            if (!spellGesture.updatePoints(grip.getOriginalPath())) {
                abortSpellRecognizer();
            }
            spellGesture.render(camera2dStage, stage, player);
            gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

            // An identity projection makes the coordinates clip space, so the 1600x960 rectangle
            // centered on the origin covers the whole screen. Its alpha is 1 - fade; for example,
            // fade 0.25 gives a 75% black overlay.
            if (fade < 1.0f) {
                gl.glDisable(GL20.GL_DEPTH_TEST);
                transform.idt();
                shapeRenderer.setProjectionMatrix(transform);
                shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
                shapeRenderer.setColor(0.0f, 0.0f, 0.0f, 1.0f - fade);
                shapeRenderer.rect(-800, -480, 1600, 960);
                shapeRenderer.end();
                gl.glDisable(GL20.GL_BLEND);
                gl.glEnable(GL20.GL_DEPTH_TEST);
            }
        }
    }

    /**
     * Orthographic camera in stage units, used for the map and the spell trail. resize replaces
     * it, so it is null until the first resize.
     */
    private OrthographicCamera camera2dStage;

    @Override
    public void resize(int width, int height) {
        // Passing true recenters the stage camera on the new viewport.
        stage.getViewport().update(width, height, true);
        float uiScale = DungeonGame.getUISize();
        // Keeps the movement pad 25 units from the right and bottom edges, using its scaled width.
        // This overrides the position set in createMovementWindow.
        moveWindow.setPosition(stage.getWidth() - (moveWindow.getWidth() * uiScale) - 25, 25);
        camera2dStage = new OrthographicCamera(stage.getWidth(), stage.getHeight());
        camera2dStage.update();
    }

    @Override
    public void show() {
        // The stage comes first so UI widgets consume touches before the world handlers and the
        // gesture detector see them.
        plex = new InputMultiplexer();
        plex.addProcessor(stage);
        plex.addProcessor(this);
        // setup the GestureDetector and add it to the multiplexer
        plex.addProcessor(new GestureDetector(this));
        Gdx.input.setInputProcessor(plex);
        // Music is chosen for the current level, and the fade restarts from black with the volume
        // at 0.
        changeLevelMusic(currentDungeonLevel.getLevelNum());
        fade = 0;
        DungeonGame.inst.setTemporaryMusicVolume(fade * DungeonGame.getMusicVolume());
    }

    @Override
    public void hide() {
        // Clearing the processor stops input reaching this screen while another screen is shown.
        Gdx.input.setInputProcessor(null);
    }

    @Override
    public void pause() {
        // Saves as an EXIT save whenever the app is paused.
        DungeonGame.getGameScreen().saveGame(GameSaveFile.SaveType.EXIT);
    }

    @Override
    public void resume() {
    }

    @Override
    public void dispose() {
        // Releases the static resources of effect and object classes first, then the stage,
        // skin, shaders, batches and shader provider created in init.
        MonsterType.dispose();
        DoorObject.dispose();
        HeroObject.dispose();
        PuzzleObject.dispose();
        Flames.dispose();
        FlamesFront.dispose();
        Lightning.disposeAll();
        SlashEffect.dispose();
        SpellGesture.dispose();
        TeleportEffect.dispose();
        Gdx.input.setInputProcessor(null);
        stage.dispose();
        skin.dispose();
        col_shader.dispose();
        tex_shader.dispose();
        lig_shader.dispose();
        lig_n_shader.dispose();
        bump_shader.dispose();
        decalBatch.dispose();
        modelBatch.dispose();
        spriteBatch.dispose();
        shapeRenderer.dispose();
        lowShaderProvider.dispose();
    }

    /**
     * Fetches sounds, fonts and the scroll texture from the AssetManager, so those assets must
     * already be loaded. The order matters: loadTexturesAndShaders must precede updateQuality,
     * which needs lowShaderProvider; the stage must exist before the button and window builders;
     * and lig_n_shader must exist before the decal batch draws.
     */
    public void init() {
        AssetManager assets = DungeonGame.getAssetManager();

        updateCamera();
        Spells.parse();
        grip = new GestureRecognizerInputProcessor(this);

        String[] sound_names = {"stairs", "foot_step1", "foot_step2", "foot_step3",
                "fem0_hurt11", "fem1_hurt3", "fem1_hurt4", "fem2_hurt3",
                "male2_hurt2", "male3_hurt1", "male3_hurt4", "male3_hurt5",
                "punch", "swish", "winch", "drink",
                "magic", "flame", "flame2", "flame3",
                "arc", "rock1", "rock2", "click-clunk",
                "secret1", "secret_door", "key", "fireball", "fade", "teleport", "freeze", "angels", "drag", "bang", "bow"};

        // Sounds are stored by base name. Every name containing "hurt" is also registered with
        // Hero.
        sounds = new HashMap<String, Sound>();
        for (String s : sound_names) {
            sounds.put(s, assets.<Sound>get("data/sounds/" + s + ".mp3"));
            if (s.contains("hurt")) {
                Hero.addHurtSound(s);
            }
        }

        DoorObject.init();
        loadTexturesAndShaders();

        updateQuality();

        environment = new Environment();
        partyLight = new PointLight();
        // White light at the origin with intensity 2. render then moves it and sets its intensity
        // to 1.75 every frame.
        partyLight.set(1.0f, 1.0f, 1.0f, 0, 0, 0, 2);
        environment.add(partyLight);
        environment.set(new ColorAttribute(ColorAttribute.AmbientLight, 0.2f, 0.2f, 0.2f, 1.0f));

        // Every decal goes into group 0 and the hooks do nothing, so a whole flush is drawn with
        // lig_n_shader; render begins and ends that shader around the flush.
        decalBatch = new DecalBatch(new GroupStrategy() {
            @Override
            public void beforeGroup(int g, Array<Decal> contents) {
            }

            @Override
            public int decideGroup(Decal d) {
                return 0;
            }

            @Override
            public void afterGroup(int g) {
            }

            @Override
            public void afterGroups() {
            }

            @Override
            public void beforeGroups() {
            }

            @Override
            public ShaderProgram getGroupShader(int g) {
                return lig_n_shader;
            }
        });
        shapeRenderer = new ShapeRenderer();
        spriteBatch = new SpriteBatch();
        font = assets.get("data/default.fnt");
        runeFont = assets.get("data/rune.fnt");
        skin = new Skin(Gdx.files.internal("data/ui/uiskin.json"));
        // The stage uses an 800x480 minimum virtual size and extends along one axis to fit other
        // aspect ratios, so stage width or height can exceed 800 or 480.
        stage = new Stage(new ExtendViewport(800, 480));
        dragDrop = new DragAndDrop();
        // With cancelTouchFocus off, starting a drag does not cancel touch focus on the other
        // listeners.
        dragDrop.setCancelTouchFocus(false);

        createTopButtons();

        float uiScale = DungeonGame.getUISize();
        createMovementWindow(uiScale);

        unfreezeHeroWindow = new UnfreezeHeroWindow(skin);
        logWindow = new LogWindow(skin);
        heroWindow = new HeroWindow(skin);
        itemWindow = new ItemWindow(skin);
        scrollWindow = new ScrollWindow(skin);
        partyWindow = new PartyWindow(skin);

        // Tapping any part of the hand widget opens a detail view. Only an item whose class is
        // exactly ItemScroll opens the scroll window; every other item, including scroll
        // subclasses, opens the item window.
        ClickListener clickListener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (handItem != null) {
                    if (handItem.item.getClass() == ItemScroll.class) {
                        displayScrollWindow((ItemScroll) handItem.item);
                    } else {
                        displayItemWindow(handItem);
                    }
                }
            }
        };
        handUI = new Table(skin);
        handUI.defaults().pad(10);
        handUI.setBackground(skin.getDrawable("dim_bg"));
        Stack stack = new Stack();
        handUIImage = new Image();
        handUIImage.setSize(50, 50);
        stack.add(handUIImage);
        handUIImage.addListener(clickListener);
        handUICount = new Label("", skin, "arial20");
        handUICount.setAlignment(Align.center);
        handUICount.setColor(1, 1, 1, 1);
        stack.add(handUICount);
        handUICount.addListener(clickListener);
        handUI.add(stack).width(50).height(50);
        handUILabel = new Label("", skin, "arial20");
        handUI.add(handUILabel).padRight(10);
        handUILabel.addListener(clickListener);
        handUI.setVisible(false);
        handUI.pack();
        // Centered horizontally and placed 20 units below the top of the stage; setHandItem
        // repeats this after every content change.
        handUI.setPosition((stage.getWidth() - handUI.getWidth()) / 2.0f, stage.getHeight() - handUI.getHeight() - 20);
        handUI.addListener(clickListener);
        stage.addActor(handUI);

        Item.parse();
    }

    /**
     * The first call creates the pad and adds it to the stage; later calls clear and rebuild its
     * buttons. It is a 3x2 grid: turn left, forward, turn right, then strafe left, back, strafe
     * right. The move deltas match keyDown, where (0,-1) is forward.
     */
    void createMovementWindow(float uiScale) {
        if (moveWindow == null) {
            moveWindow = new Table(skin);
            moveWindow.setBackground(skin.getDrawable("dim_bg"));
            stage.addActor(moveWindow);
        } else {
            moveWindow.clear();
        }

        ImageButton button;

        moveWindow.add(button = new ImageButton(getMoveButtonStyle("arrow_turn_left")));
        button.addListener(new TurnListener(-1, button));

        moveWindow.add(button = new ImageButton(getMoveButtonStyle("arrow_up")));
        button.addListener(new MoveListener(0, -1, button));

        moveWindow.add(button = new ImageButton(getMoveButtonStyle("arrow_turn_right")));
        button.addListener(new TurnListener(1, button));

        moveWindow.row();

        moveWindow.add(button = new ImageButton(getMoveButtonStyle("arrow_left")));
        button.addListener(new MoveListener(-1, 0, button));

        moveWindow.add(button = new ImageButton(getMoveButtonStyle("arrow_down")));
        button.addListener(new MoveListener(0, 1, button));

        moveWindow.add(button = new ImageButton(getMoveButtonStyle("arrow_right")));
        button.addListener(new MoveListener(1, 0, button));

        moveWindow.pack();
        // A scene2d group ignores its scale when drawing unless transform is enabled, so
        // setTransform must come before setScale.
        moveWindow.setTransform(true);
        moveWindow.setScale(uiScale);
        moveWindow.setPosition(stage.getWidth() - moveWindow.getWidth() * uiScale, 0);
    }

    /**
     * Resets the settings, time and counters, parses hero and monster definitions, and creates a
     * fresh player and party. It also clears the hand item, texts, logs and effects, then disposes
     * any previous level before loading level 1.
     */
    public void initNewGame(int monsterDifficulty, boolean hardcore, boolean autoMap) {
        this.monsterDifficulty = monsterDifficulty;
        this.hardcore = hardcore;
        this.autoMap = autoMap;

        gameTime = lastTick = 0;
        secretsFound = 0;
        monstersKilled = 0;
        Hero.parse();
        MonsterType.parse();
        player = new Player();
        party = new Party();
        handUI.setVisible(false);
        handItem = null;
        animTexts.clear();
        logs.clear();

        effects.clear();
        spellGesture = new SpellGesture();

        int startLevel = 1;
        if (currentDungeonLevel != null)
            currentDungeonLevel.dispose();
        currentDungeonLevel = DungeonLevel.loadMap(startLevel);
        changeLevelMusic(startLevel);
    }

    /**
     * Writes the "game" object, including the hand item only when one is held, and a "logs" array
     * in which a hero-less entry gets heroId -1. The first pop closes the array and the second
     * closes the game object, leaving the writer at the root for the player, party and level
     * sections.
     */
    private void save(GameSaveFile file) throws IOException {
        file.getWriter().object("game")
                .set("monsterDifficulty", monsterDifficulty)
                .set("hardcore", hardcore)
                .set("autoMap", autoMap)
                .set("gameTime", gameTime)
                .set("lastTick", lastTick)
                .set("secretsFound", secretsFound)
                .set("monstersKilled", monstersKilled);
        if (handItem != null) {
            file.getWriter().set("handItemId", handItem.item.getId());
            file.getWriter().set("handItemCount", handItem.count);
            file.getWriter().set("handItemStrength", handItem.strength);
        }

        file.getWriter().array("logs");
        for (Log log : logs) {
            file.getWriter().object()
                    .set("gameTime", log.getGameTime())
                    .set("heroId", log.getHero() == null ? -1 : log.getHero().getId())
                    .set("type", log.getType())
                    .set("string", log.getString())
                    .pop();
        }
        file.getWriter().pop();

        file.getWriter().pop();
    }

    /**
     * Reads the settings and times from "game". The secret and kill counts are optional and
     * default to 0. The hand item is restored through setHandItem so the hand widget updates. Logs
     * are rebuilt in loadGame, not here.
     */
    private void load(GameSaveFile file) throws IOException, ClassNotFoundException {
        JsonValue map = file.getRoot().get("game");
        monsterDifficulty = map.getInt("monsterDifficulty");
        hardcore = map.getBoolean("hardcore");
        autoMap = map.getBoolean("autoMap");
        gameTime = map.getLong("gameTime");
        lastTick = map.getLong("lastTick");

        secretsFound = 0;
        monstersKilled = 0;
        if (map.has("secretsFound")) {
            secretsFound = map.getInt("secretsFound");
        }
        if (map.has("monstersKilled")) {
            monstersKilled = map.getInt("monstersKilled");
        }
        if (map.has("handItemId")) {
            setHandItem(new Hero.InvItem(Item.getItemById(map.getString("handItemId")), map.getInt("handItemCount"), map.getFloat("handItemStrength")));
        } else {
            setHandItem(null);
        }
    }

    /**
     * Recursively copies the children of a JSON node into the writer. Arrays and objects recurse
     * under their name, or unnamed when inside an array. Scalars are written as their string form.
     */
    private void writeJsonValue(JsonValue val, JsonWriter writer) throws IOException {
        for (JsonValue v = val.child; v != null; v = v.next) {
            if (v.isArray()) {
                writer.array(v.name());
                writeJsonValue(v, writer);
                writer.pop();
            } else if (v.isObject()) {
                if (v.name != null) {
                    writer.object(v.name());
                } else {
                    writer.object();
                }
                writeJsonValue(v, writer);
                writer.pop();
            } else {
                if (v.name != null) {
                    writer.set(v.name, v.asString());
                } else {
                    writer.value(v.asString());
                }
            }
        }
    }

    /**
     * Forgets the current save path when it names the deleted game, so the next saveGame does not
     * try to read merge data from it.
     */
    public void deleteSaveGame(String deleteGame) {
        if (currentSaveGame != null && currentSaveGame.equals(deleteGame)) {
            currentSaveGame = null;
        }
    }

    /**
     * Reads the previous save into memory, if one is known, before writing the new file. The new
     * file holds the game, player and party sections, the current level number, and a "levels"
     * array. That array copies every stored level except the current one, then appends the current
     * level's fresh state. For example, on level 3 with saved levels 1, 2 and 3, the output holds
     * the old 1 and 2 plus a new 3.
     */
    public void saveGame(GameSaveFile.SaveType saveType) {
        try {
            GameSaveFile currentSaveGameFile = null;
            if (currentSaveGame != null) {
                currentSaveGameFile = new GameSaveFile();
                currentSaveGameFile.readSaveFile(currentSaveGame);
            }

            GameSaveFile file = new GameSaveFile();
            file.writeSaveFile();

            save(file);
            player.save(file);
            party.save(file);

            file.getWriter().set("currentDungeonLevel", currentDungeonLevel.getLevelNum());
            file.getWriter().array("levels");
            if (currentSaveGameFile != null) {
                for (JsonValue levelData : currentSaveGameFile.getRoot().get("levels")) {
                    if (levelData.getInt("level") != currentDungeonLevel.getLevelNum()) {
                        file.getWriter().object();
                        writeJsonValue(levelData, file.getWriter());
                        file.getWriter().pop();
                    }
                }
            }
            currentDungeonLevel.save(file);
            file.getWriter().pop();

            file.close();
            file.finish(saveType);
            // The path is recorded only after a successful write; an IOException skips this line
            // and leaves the old path in place.
            currentSaveGame = file.getFullPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the music, reparses hero data, and closes all windows, the hand item, texts, logs,
     * effects and the trail before reading, so nothing from the previous game carries over. Heroes
     * are parsed before the party loads and monster types before the map loads.
     */
    public void loadGame(GameSaveFile.SaveType saveType) {
        DungeonGame.inst.stopMusic();
        Hero.parse();
        handUI.setVisible(false);
        handItem = null;
        displayHeroWindow(null);
        displayItemWindow(null);
        displayScrollWindow(null);
        displayUnfreezeHeroWindow(null);
        closeItemContainerWindows();
        animTexts.clear();
        logs.clear();

        effects.clear();
        spellGesture = new SpellGesture();

        try {
            GameSaveFile file = new GameSaveFile();
            file.readSaveFile(saveType);
            currentSaveGame = file.getFullPath();

            load(file);
            player = new Player(file);
            party = new Party();
            party.load(file);

            logs.clear();
            JsonValue game = file.getRoot().get("game");
            // Each log entry is rebuilt with its hero looked up by id in the newly loaded party;
            // the type string is turned back into an AnimText.Type.
            if (game.has("logs") && game.get("logs").isArray()) {
                JsonValue logArray = game.get("logs");
                for (JsonValue log : logArray) {
                    logs.add(new Log(log.getLong("gameTime"),
                            party.getHeroById(log.getInt("heroId")),
                            AnimText.Type.valueOf(log.getString("type")),
                            log.getString("string")));
                }
            }
            MonsterType.parse();

            Integer level = file.getRoot().getInt("currentDungeonLevel");
            // The previous level is disposed before the saved level replaces it.
            if (currentDungeonLevel != null)
                currentDungeonLevel.dispose();
            currentDungeonLevel = DungeonLevel.loadMap(level);
            changeLevelMusic(level);
            logWindow.update(logs);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void changeLevelMusic(int level) {
        // Levels below 6 use track 0 and the rest track 1; for example, level 5 plays track 0 and
        // level 6 plays track 1.
        if (level < 6) {
            DungeonGame.inst.changeMusic(0);
        } else {
            DungeonGame.inst.changeMusic(1);
        }
    }

    /**
     * Closes every item container window on the stage, for example before a move or a load.
     */
    private void closeItemContainerWindows() {
        for (Actor actor : DungeonGame.getGameScreen().stage.getActors()) {
            if (actor instanceof ItemContainerWindow) {
                ItemContainerWindow win = (ItemContainerWindow) actor;
                win.close();
            }
        }
    }

    private void loadTexturesAndShaders() {
        final AssetManager assets = DungeonGame.getAssetManager();

        scroll_texture = assets.get("data/ui/scroll.png");

        // The low-quality provider is used by updateQuality when shader quality is 0.
        lowShaderProvider = new DefaultShaderProvider(
                Gdx.files.internal("data/shaders/low-vs.glsl"),
                Gdx.files.internal("data/shaders/low-fs.glsl"));
        col_shader = new ShaderProgram(Gdx.files.internal("data/shaders/color-vs.glsl"), Gdx.files.internal("data/shaders/color-fs.glsl"));
        tex_shader = new ShaderProgram(Gdx.files.internal("data/shaders/tex-vs.glsl"), Gdx.files.internal("data/shaders/tex-fs.glsl"));
        lig_shader = new ShaderProgram(Gdx.files.internal("data/shaders/light-tex-vs.glsl"), Gdx.files.internal("data/shaders/light-tex-fs.glsl"));
        lig_n_shader = new ShaderProgram(Gdx.files.internal("data/shaders/light-n-tex-vs.glsl"), Gdx.files.internal("data/shaders/light-n-tex-fs.glsl"));
        bump_shader = new ShaderProgram(Gdx.files.internal("data/shaders/bump-vs.glsl"), Gdx.files.internal("data/shaders/bump-fs.glsl"));

        // A shader that fails to compile stops init with an exception; the light and bump shaders
        // include the compiler log in the message.
        if (!tex_shader.isCompiled()) throw new GdxRuntimeException("Couldn't compile tex shader");
        if (!col_shader.isCompiled()) throw new GdxRuntimeException("Couldn't compile color shader");
        if (!lig_shader.isCompiled())
            throw new GdxRuntimeException("Couldn't compile light shader " + lig_shader.getLog());
        if (!lig_n_shader.isCompiled())
            throw new GdxRuntimeException("Couldn't compile light n shader " + lig_n_shader.getLog());
        if (!bump_shader.isCompiled())
            throw new GdxRuntimeException("Couldn't compile bump shader " + bump_shader.getLog());

        // The effect classes are set up after the shaders, in the order dispose releases them.
        Flames.init();
        FlamesFront.init();
        Lightning.init();
        SlashEffect.init();
        SpellGesture.init();
        TeleportEffect.init();
    }

    @Override
    public boolean keyDown(int keycode) {
        // W, the up arrow and numpad 8 move forward (0,-1); S/5 move back; A/4 and D/6 strafe; Q/7
        // and E/9 turn; Z toggles the wall pass; BACK opens the in-game menu. The method returns
        // true for every key, so processors after this one in plex never receive key-down events.
        switch (keycode) {
            case Input.Keys.UP:
            case Input.Keys.W:
            case Input.Keys.NUM_8:
                player.move(0, -1, 0);
                break;
            case Input.Keys.DOWN:
            case Input.Keys.S:
            case Input.Keys.NUM_5:
                player.move(0, 1, 0);
                break;
            case Input.Keys.LEFT:
            case Input.Keys.A:
            case Input.Keys.NUM_4:
                player.move(-1, 0, 0);
                break;
            case Input.Keys.RIGHT:
            case Input.Keys.D:
            case Input.Keys.NUM_6:
                player.move(1, 0, 0);
                break;
            case Input.Keys.Q:
            case Input.Keys.NUM_7:
                player.turn(-1);
                break;
            case Input.Keys.E:
            case Input.Keys.NUM_9:
                player.turn(1);
                break;
            case Input.Keys.Z:
                renderWalls = !renderWalls;
                break;
            case Input.Keys.BACK:
                DungeonGame.inst.ingameMenu();
                break;
        }
        return true;
    }

    @Override
    public boolean keyUp(int keycode) {
        // Releasing a move key stops movement and consumes the event. Releasing a turn key stops
        // turning but falls through and returns false.
        switch (keycode) {
            case Input.Keys.UP:
            case Input.Keys.W:
            case Input.Keys.NUM_8:
            case Input.Keys.DOWN:
            case Input.Keys.S:
            case Input.Keys.NUM_5:
            case Input.Keys.LEFT:
            case Input.Keys.A:
            case Input.Keys.NUM_4:
            case Input.Keys.RIGHT:
            case Input.Keys.D:
            case Input.Keys.NUM_6:
                player.stopMove();
                return true;
            case Input.Keys.Q:
            case Input.Keys.NUM_7:
            case Input.Keys.E:
            case Input.Keys.NUM_9:
                player.stopTurn();
                break;
        }
        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        return false;
    }

    /**
     * The target square is the player position minus (0,1) rotated by dir*90. For dir 0 that is
     * one square toward -y, the same square a forward move reaches. Screen y is flipped to a
     * bottom-left origin before objects test the touch. The first object that handles it wins;
     * while an object is captured, only that object is asked.
     */
    private boolean checkObjectTouch(Touch touch, int x, int y) {
        Vector2 dir = new Vector2(0, 1);
        dir = dir.rotate(player.dir * 90);
        Vector2 pos = new Vector2(player.pos);
        pos.sub(dir);
        if (capturedObject == null) {
            for (DungeonObject dungeonObject : currentDungeonLevel.getDungeonObjects()) {
                if (dungeonObject.interact(touch, player.pos, Math.round(player.dir), pos, x, Gdx.graphics.getHeight() - y)) {
                    return true;
                }
            }
        } else {
            return capturedObject.interact(touch, player.pos, Math.round(player.dir), pos, x, Gdx.graphics.getHeight() - y);

        }
        return false;
    }

    @Override
    public boolean touchUp(int x, int y, int pointer, int button) {
        // pan keeps rotX in [0, 50], so releasing at 22.5 degrees or less snaps the view level,
        // and a steeper pitch stays.
        if (player.rotX >= -22.5 && player.rotX <= 22.5) {
            player.rotX = 0;
        }

        // Taps are ignored while the player is moving. Otherwise the first matching case wins: end
        // of a pan; closing the full map; opening the map from the minimap area; collapsing the
        // party window; an object interaction; and finally dropping or throwing the hand item.
        if (!player.isMoving()) {
            if (hasPanned == true) {
                hasPanned = false;
            } else if (getCurrentDungeonLevel().getMesh().getMapMode() == DungeonLevelMesh.MapMode.FULL) {
                getCurrentDungeonLevel().getMesh().setMapMode(DungeonLevelMesh.MapMode.SMALL);
            } else if (x > Gdx.graphics.getWidth() - Gdx.graphics.getWidth() * 120 / stage.getWidth() &&
                    y > Gdx.graphics.getHeight() * 40 / stage.getHeight() &&
                    y < Gdx.graphics.getHeight() * 180 / stage.getHeight()) {
                getCurrentDungeonLevel().getMesh().setMapMode(DungeonLevelMesh.MapMode.FULL);
            } else if (partyWindow.isExpanded()) {
                partyWindow.setExpanded(false);
            } else if (!checkObjectTouch(Touch.UP, x, y) && handItem != null) {
                // The left half of the screen picks slot 0 and the right half slot 1, rotated by
                // the facing; for example, dir 3 on the right half gives (1+3)%4 = 0. A tap in the
                // lower half drops the item on the player's square; a tap in the upper half throws
                // it forward, with the first party member as thrower, or null when the party is
                // empty.
                int itemPos = 0;
                if (x > Gdx.graphics.getWidth() / 2) {
                    itemPos = 1;
                }
                itemPos = ((int) (itemPos + player.dir)) % 4;
                if (y > Gdx.graphics.getHeight() / 2) {
                    currentDungeonLevel.addFirst(new ItemObject(handItem, (int) player.pos.x, (int) player.pos.y, 0, itemPos));
                } else {
                    Hero thrower = null;
                    if (party.getPartyPositions().size() > 0) {
                        thrower = party.getPartyPositions().get(0);
                    }
                    currentDungeonLevel.addFirst(new ThrownItemObject(handItem, (int) player.pos.x, (int) player.pos.y, (int) player.dir, itemPos, thrower));
                }
                setHandItem(null);
            }
        }
        // Not consumed, so the GestureDetector after this screen also sees the release and
        // a flick turns or steps
        return false;
    }

    @Override
    public boolean touchDown(int x, int y, int pointer, int button) {
        // Presses and drags go straight to the dungeon objects, and their result decides whether
        // the event is consumed.
        return checkObjectTouch(Touch.DOWN, x, y);
    }

    @Override
    public boolean touchDragged(int x, int y, int pointer) {
        return checkObjectTouch(Touch.DRAG, x, y);
    }

    /**
     * Touch phase passed to DungeonObject.interact.
     */
    public enum Touch {
        DOWN, UP, DRAG
    }

    /**
     * Scratch matrices reused by render to avoid allocating each frame; transformText stays
     * identity for the floating text.
     */
    private final Matrix4 transform = new Matrix4();
    private final Matrix4 transformText = new Matrix4();
    @Override
    public boolean mouseMoved(int x, int y) {
        return false;
    }

    @Override
    public boolean scrolled(int amount) {
        return false;
    }

    /**
     * Turns while its button is held and stops on release. enter and exit with a real pointer (0
     * or more) mean a finger or button slid onto or off the button; these start or stop turning
     * and pass a pointer -1 hover event to the button's ClickListener so it shows its over state.
     */
    public class TurnListener extends InputListener {
        int turn;
        ImageButton button;

        public TurnListener(int t, ImageButton b) {
            turn = t;
            button = b;
        }

        @Override
        public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
            player.turn(turn);
            return true;
        }

        @Override
        public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
            player.stopTurn();
        }

        @Override
        public void enter(InputEvent event, float x, float y, int pointer, Actor fromActor) {
            if (event.getPointer() >= 0) {
                player.turn(turn);
                button.getClickListener().enter(event, x, y, -1, fromActor);
            }
        }

        @Override
        public void exit(InputEvent event, float x, float y, int pointer, Actor toActor) {
            if (event.getPointer() >= 0) {
                player.stopTurn();
                button.getClickListener().exit(event, x, y, -1, toActor);
            }
        }
    }

    /**
     * Same pattern as TurnListener, but it moves by (moveX, moveY) while held or while a pressed
     * pointer slides over the button.
     */
    public class MoveListener extends InputListener {
        int moveX;
        int moveY;
        ImageButton button;

        public MoveListener(int x, int y, ImageButton b) {
            moveX = x;
            moveY = y;
            button = b;
        }

        @Override
        public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
            player.move(moveX, moveY, 0);
            return true;
        }

        @Override
        public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
            player.stopMove();
        }

        @Override
        public void enter(InputEvent event, float x, float y, int pointer, Actor fromActor) {
            if (event.getPointer() >= 0) {
                player.move(moveX, moveY, 0);
                button.getClickListener().enter(event, x, y, -1, fromActor);
            }
        }

        @Override
        public void exit(InputEvent event, float x, float y, int pointer, Actor toActor) {
            if (event.getPointer() >= 0) {
                player.stopMove();
                button.getClickListener().exit(event, x, y, -1, toActor);
            }
        }
    }

    /**
     * Uses the atlas region named type for the up state and type + "-over" for both the pressed
     * and hover states.
     */
    ImageButton.ImageButtonStyle getMoveButtonStyle(String type) {
        ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
        style.imageUp = new TextureRegionDrawable(skin.getAtlas().findRegion(type));
        style.imageDown = new TextureRegionDrawable(skin.getAtlas().findRegion(type + "-over"));
        style.imageOver = new TextureRegionDrawable(skin.getAtlas().findRegion(type + "-over"));
        return style;
    }

    /**
     * Before the player moves, open containers and the unfreeze window close, the party gets its
     * pre-move call, and any captured object is released and notified.
     */
    public void preMove() {
        closeItemContainerWindows();
        if (stage.getActors().contains(unfreezeHeroWindow, false)) {
            stage.getActors().removeValue(unfreezeHeroWindow, false);
        }
        party.preMove();
        if (capturedObject != null) {
            capturedObject.loseCapture();
            capturedObject = null;
        }
    }

    /**
     * The first object whose moveInteract returns true stops the loop, so only one object reacts
     * to arriving on a square. The rounded square and its four neighbours are then marked
     * explored; for example, a position of (4.6, 2.2) marks square (5,2) and its neighbours.
     */
    public void postMove() {
        for (DungeonObject dungeonObject : currentDungeonLevel.getDungeonObjects()) {
            if (dungeonObject.moveInteract(player.pos, Math.round(player.dir))) {
                break;
            }
        }

        int x = Math.round(player.pos.x);
        int y = Math.round(player.pos.y);
        currentDungeonLevel.setMapExplored(x, y, x, y);
        currentDungeonLevel.setMapExplored(x, y, x, y + 1);
        currentDungeonLevel.setMapExplored(x, y, x, y - 1);
        currentDungeonLevel.setMapExplored(x, y, x + 1, y);
        currentDungeonLevel.setMapExplored(x, y, x - 1, y);
    }

    /**
     * Redraws the hero window only if it is open and showing this same hero.
     */
    public void refreshHeroWindow(Hero hero) {
        if (stage.getActors().contains(heroWindow, false)) {
            if (heroWindow.getHero() == hero) {
                displayHeroWindow(hero);
            }
        }
    }

    /**
     * Refreshes one inventory slot, only while the hero window is open.
     */
    public void refreshHeroWindow(Hero hero, int invIndex) {
        if (stage.getActors().contains(heroWindow, false)) {
            heroWindow.refreshInvItem(hero, invIndex);
        }
    }

    /**
     * Null hides the window. A hero fills it, and it is centered only when first added, so an open
     * window keeps its position.
     */
    public void displayHeroWindow(Hero hero) {
        if (hero == null) {
            if (stage.getActors().contains(heroWindow, false)) {
                stage.getActors().removeValue(heroWindow, false);
            }
        } else {
            heroWindow.displayHero(hero);
            if (!stage.getActors().contains(heroWindow, false)) {
                heroWindow.setPosition((stage.getWidth() - heroWindow.getWidth()) / 2, (stage.getHeight() - heroWindow.getHeight()) / 2);
                stage.addActor(heroWindow);
            }
        }
    }

    /**
     * Removes the log window if it is on the stage.
     */
    public void closeLogWindow() {
        if (stage.getActors().contains(logWindow, false)) {
            stage.getActors().removeValue(logWindow, false);
        }
    }

    /**
     * Adds the log window centered, once; it is not moved if already shown.
     */
    public void displayLogWindow() {
        if (!stage.getActors().contains(logWindow, false)) {
            logWindow.setPosition((stage.getWidth() - logWindow.getWidth()) / 2, (stage.getHeight() - logWindow.getHeight()) / 2);
            stage.addActor(logWindow);
        }
    }

    @Override
    public boolean touchDown(float x, float y, int pointer, int button) {
        // Each new touch clears the pan flag. Returning false lets the detector keep tracking the
        // gesture.
        hasPanned = false;
        return false;
    }

    @Override
    public boolean tap(float x, float y, int count, int button) {
        return false;
    }

    @Override
    public boolean longPress(float x, float y) {
        return false;
    }

    @Override
    public boolean fling(float velocityX, float velocityY, int button) {
        // A horizontal flick faster than 500 px/s turns one step, and turn is followed at once by
        // stopTurn. Horizontal speed is checked first, so (-600, -1500) turns left rather than
        // moving. An upward flick faster than 1000 px/s steps forward once. Any other flick
        // returns false.
        if (velocityX > 500) {
            player.turn(1);
            player.stopTurn();
        } else if (velocityX < -500) {
            player.turn(-1);
            player.stopTurn();
        } else if (velocityY < -1000) {
            player.move(0, -1, 0);
            player.stopMove();
        } else {
            System.out.println(velocityX);
            System.out.println(velocityY);
            return false;
        }
        return true;
    }

    @Override
    public boolean pan(float x, float y, float deltaX, float deltaY) {
        // Pitch grows by half the vertical drag and is clamped to [0, 50]; for example, a 40-pixel
        // drag adds 20 degrees.
        hasPanned = true;
        player.rotX += 0.5f * deltaY;
        if (player.rotX >= 50) {
            player.rotX = 50;
        }
        if (player.rotX <= 0) {
            player.rotX = 0;
        }
        return true;
    }

    @Override
    public boolean panStop(float x, float y, int pointer, int button) {
        return false;
    }

    @Override
    public boolean zoom(float initialDistance, float distance) {
        return false;
    }

    @Override
    public boolean pinch(Vector2 initialFirstPointer, Vector2 initialSecondPointer, Vector2 firstPointer, Vector2 secondPointer) {
        return false;
    }

    /**
     * Ends recognition by feeding the recognizer a touch-up at the last path point, or at the
     * origin when the path is empty, so it completes through its own touch handling.
     */
    public void abortSpellRecognizer() {
        if (grip.getOriginalPath().size() > 0) {
            Vector2 last = grip.getOriginalPath().get(grip.getOriginalPath().size() - 1);
            grip.touchUp((int) last.x, (int) last.y, 0, 0);
        } else {
            grip.touchUp(0, 0, 0, 0);
        }
    }

    @Override
    public void onStartNewGesture() {
        spellGesture.clearPoints();
    }

    /**
     * Makes the recognizer the only input processor, so the stage, keys and gestures get nothing
     * until onGesture fails or onAbortGesture restores plex.
     */
    public void startSpellRecognizer(Hero hero, Hero.InvItem item) {
        gestureHero = hero;
        gestureItem = item;
        Gdx.input.setInputProcessor(grip);
    }

    /**
     * If performGesture returns true, nothing changes here and the recognizer keeps the input. If
     * it returns false, the trail is cleared and plex gets the input back. The hero and item are
     * copied into finals for the timer, which re-enables the item's button 2.5 seconds later.
     */
    @Override
    public void onGesture(final String name, float score) {
        if (!gestureHero.performGesture(name, gestureItem)) {
            spellGesture.clearPoints();
            final Hero hero = gestureHero;
            final Hero.InvItem item = gestureItem;
            Timer.schedule(new Timer.Task() {
                @Override
                public void run() {
                    hero.enableButtonFor(item);
                }
            }, 2.5f);
            Gdx.input.setInputProcessor(plex);
        }
    }

    /**
     * Unlike a failed gesture, an abort re-enables the button at once, reports the failure to the
     * hero and clears the gesture fields.
     */
    @Override
    public void onAbortGesture() {
        Gdx.input.setInputProcessor(plex);
        spellGesture.clearPoints();
        gestureHero.enableButtonFor(gestureItem);
        gestureHero.gestureFailed();
        gestureHero = null;
        gestureItem = null;
    }

    public Hero getGestureHero() {
        return gestureHero;
    }

    /**
     * Collects all objects on the current level with the given trigger id, in level order; the
     * list is empty when none match.
     */
    public ArrayList<DungeonObject> getDungeonObjectWithTriggerId(Integer triggerId) {
        ArrayList<DungeonObject> objs = new ArrayList<DungeonObject>();

        for (DungeonObject obj : currentDungeonLevel.getDungeonObjects()) {
            if (obj.getTriggerId() == triggerId) {
                objs.add(obj);
            }
        }
        return objs;
    }

    public void addDungeonObject(DungeonObject obj) {
        currentDungeonLevel.addDungeonObject(obj);
    }

    public void removeDungeonObject(DungeonObject obj) {
        currentDungeonLevel.removeDungeonObject(obj);
    }

    public boolean isHardcore() {
        return hardcore;
    }

    public int getMonsterDifficulty() {
        return monsterDifficulty;
    }

    public long getGameTime() {
        return gameTime;
    }

    /**
     * Saving first stores the current level's state, so it is kept in the save before
     * LoadingMapScreen switches levels.
     */
    private void gotoLevel(int gotoLevel, boolean goingUp) {
        saveGame(GameSaveFile.SaveType.LEVEL);

        DungeonGame.inst.setScreen(new LoadingMapScreen(this, gotoLevel, goingUp));
    }

    public void nextLevel() {
        int nextLevel = currentDungeonLevel.getLevelNum() + 1;
        // There are 10 levels; stepping down from level 10 gives 11, which ends the game instead
        // of loading a map.
        if (nextLevel > 10) {
            DungeonGame.inst.gameCompleted();
        } else {
            gotoLevel(nextLevel, true);
        }
    }

    public void prevLevel() {
        // Moves only while the level number is above 0, so from level 1 it goes to level 0.
        if (currentDungeonLevel.getLevelNum() > 0) {
            int prevLevel = currentDungeonLevel.getLevelNum() - 1;
            gotoLevel(prevLevel, false);
        }
    }

    public DungeonLevel getCurrentDungeonLevel() {
        return currentDungeonLevel;
    }

    public void setCurrentDungeonLevel(DungeonLevel dungeonLevel) {
        currentDungeonLevel = dungeonLevel;
    }

    public void displayItemWindow(Hero.InvItem handItem) {
        if (handItem == null) {
            if (stage.getActors().contains(itemWindow, false)) {
                stage.getActors().removeValue(itemWindow, false);
            }
        } else {
            itemWindow.displayItem(handItem);
            if (!stage.getActors().contains(itemWindow, false)) {
                itemWindow.setPosition((stage.getWidth() - itemWindow.getWidth()) / 2.0f, (stage.getHeight() - itemWindow.getHeight()) / 2.0f);
                stage.addActor(itemWindow);
            }
        }
    }

    public void displayScrollWindow(ItemScroll item) {
        if (item == null) {
            if (stage.getActors().contains(scrollWindow, false)) {
                stage.getActors().removeValue(scrollWindow, false);
            }
        } else {
            scrollWindow.displayScroll(item);
            if (!stage.getActors().contains(scrollWindow, false)) {
                scrollWindow.setPosition((stage.getWidth() - scrollWindow.getWidth()) / 2.0f, (stage.getHeight() - scrollWindow.getHeight()) / 2.0f);
                stage.addActor(scrollWindow);
            }
        }
    }

    public void displayUnfreezeHeroWindow(HeroObject heroObject) {
        if (heroObject == null) {
            if (stage.getActors().contains(unfreezeHeroWindow, false)) {
                stage.getActors().removeValue(unfreezeHeroWindow, false);
            }
        } else {
            unfreezeHeroWindow.displayHero(heroObject);
            if (!stage.getActors().contains(unfreezeHeroWindow, false)) {
                unfreezeHeroWindow.setPosition((stage.getWidth() - unfreezeHeroWindow.getWidth()) / 2, (stage.getHeight() - unfreezeHeroWindow.getHeight()) / 2);
                stage.addActor(unfreezeHeroWindow);
            }
        }
    }

    public void refreshPartyWindow() {
        partyWindow.refresh();
        partyWindow.setPosition(0, 0);
        if (!stage.getActors().contains(partyWindow, false)) {
            stage.addActor(partyWindow);
        }
    }

    public void captureDungeonObject(DungeonObject object) {
        capturedObject = object;
    }

    public DungeonObject getCaputeredObject() {
        return capturedObject;
    }

    public void secretFound() {
        secretsFound++;
    }

    public int getSecretsFound() {
        return secretsFound;
    }

    public void monsterKilled() {
        monstersKilled++;
    }

    public int getMonstersKilled() {
        return monstersKilled;
    }

    /**
     * Clears effects and disposes the old level before loading the new one. The player is placed
     * one square in front of the matching stairs and faces the stairs' direction. With goingUp
     * true, the first StairsDownObject is used; otherwise, the first StairsUpObject with a model
     * y-offset of 0. For example, stairs at (7,3) with dir 0 give an offset of (0,-1), so the
     * player is set at (7,2).
     */
    public void loadMeshMap(int loadLevel, boolean goingUp) {
        effects.clear();
        if (currentDungeonLevel != null) {
            currentDungeonLevel.dispose();
        }
        currentDungeonLevel = DungeonLevel.loadMap(loadLevel);
        changeLevelMusic(loadLevel);
        if (goingUp) {
            for (DungeonObject obj : currentDungeonLevel.getDungeonObjects()) {
                if (obj instanceof StairsDownObject) {
                    Vector2 offset = new Vector2(0, -1);
                    offset = offset.rotate(obj.getDir() * 90);
                    player.setPosition(Math.round(obj.getX() + offset.x), Math.round(obj.getY() + offset.y), Math.round(obj.getDir()));
                    break;
                }
            }
        } else {
            for (DungeonObject obj : currentDungeonLevel.getDungeonObjects()) {
                if (obj instanceof StairsUpObject &&
                        obj.getModelOffset().y == 0) {
                    Vector2 offset = new Vector2(0, -1);
                    offset = offset.rotate(obj.getDir() * 90);
                    player.setPosition(Math.round(obj.getX() + offset.x), Math.round(obj.getY() + offset.y), Math.round(obj.getDir()));
                    break;
                }
            }
        }
    }

    /**
     * Reads the current save from disk on every call; returns null when no save path is known.
     */
    public GameSaveFile getCurrentSaveGame() {
        if (currentSaveGame == null) {
            return null;
        }
        GameSaveFile savegame = new GameSaveFile();
        savegame.readSaveFile(currentSaveGame);
        return savegame;
    }

    private ArrayList<AnimText> animTexts = new ArrayList<AnimText>();

    /**
     * Draws with spriteBatch, so the caller must have begun it; render begins it while the
     * floating texts draw.
     */
    public void drawText(Color color, float screenX, float screenY, String s) {
        font.setColor(color);
        font.drawMultiLine(spriteBatch, s, screenX, screenY);
    }

    public void addAnimText(float x, float y, AnimText.Type type, String string) {
        animTexts.add(new AnimText(x, y, type, string));
    }

    /**
     * Steps through up to range squares along the negated front vector and tests each square pair
     * (pos, pos2) for a monster. For example, range 3 checks (p, p+d), (p+d, p+2d) and (p+2d,
     * p+3d). It returns the first monster hit, or null; range 0 or below checks nothing.
     */
    public MonsterObject getMonsterObjectInFront(int range) {
        Vector2 pos = player.pos.cpy();
        Vector2 dir = player.getFrontDirVec2();
        dir.x = -dir.x;
        dir.y = -dir.y;
        Vector2 pos2 = pos.cpy().add(dir);

        while (range-- > 0) {
            DungeonLevel.MonsterHit hit = currentDungeonLevel.getMonsterObjectAt(pos, pos2, player.dir);
            if (hit != null) {
                return hit.obj;
            } else {
                pos.add(dir);
                pos2.add(dir);
            }
        }
        return null;
    }

    /**
     * Checks only the player's square and the square in front.
     */
    public MonsterObject getMonsterObjectInFront() {
        Vector2 pos = player.pos;
        Vector2 pos2 = player.getPosInFront();

        DungeonLevel.MonsterHit hit = currentDungeonLevel.getMonsterObjectAt(pos, pos2, player.dir);
        return hit == null ? null : hit.obj;
    }

    public MonsterObject getMonsterObjectChain(Array<MonsterObject> chained, MonsterObject obj, int range) {
        return currentDungeonLevel.getMonsterObjectAt(chained, obj, range);
    }

    public Hero.InvItem getHandItem() {
        return handItem;
    }

    /**
     * The count shows only for stackable items. The widget is repacked and recentered because its
     * width follows the item name, and toFront keeps it above windows opened earlier.
     */
    public void setHandItem(Hero.InvItem item) {
        handItem = item;
        if (item != null) {
            handUIImage.setDrawable(item.item.getDrawable());
            handUILabel.setText(item.item.getName());
            if (item.item.isStackable()) {
                handUICount.setText(Integer.toString(item.count));
            } else {
                handUICount.setText("");
            }
            handUI.pack();
            handUI.setPosition((stage.getWidth() - handUI.getWidth()) / 2.0f, stage.getHeight() - handUI.getHeight() - 20);
            handUI.setVisible(true);
            handUI.toFront();
        } else {
            handUI.setVisible(false);
        }
    }

    /**
     * Queued decals are drawn and cleared at the next flush in render.
     */
    public void addDecal(Decal decal) {
        decalBatch.add(decal);
    }

    public void log(String string) {
        log(null, AnimText.Type.GENERAL, string);
    }

    public void log(Hero hero, AnimText.Type type, String string) {
        Log log = new Log(gameTime, hero, type, string);
        logs.add(log);
        // Keeps at most 100 entries by dropping the oldest; the log window only receives the new
        // entry.
        while (logs.size > 100) {
            logs.removeIndex(0);
        }
        logWindow.addLog(log);
    }

    /**
     * The log and menu buttons are built once. Each call places the row at the top-right corner of
     * the current stage size.
     */
    private void createTopButtons() {
        if (topTable == null) {
            topTable = new Table();
            ImageButton button;
            topTable.add(button = new ImageButton(new TextureRegionDrawable(skin.getAtlas().findRegion("text")))).width(40).padRight(10);
            button.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    displayLogWindow();
                }
            });
            topTable.add(button = new ImageButton(new TextureRegionDrawable(skin.getAtlas().findRegion("gear")))).width(40).padRight(10);
            button.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    DungeonGame.inst.ingameMenu();
                }
            });
            stage.addActor(topTable);
            topTable.pack();
        }
        topTable.setPosition(stage.getWidth() - topTable.getWidth(), stage.getHeight() - topTable.getHeight());
    }

    /**
     * Creates a new camera sized in pixels with the configured field of view; render sets its
     * position, direction and planes every frame.
     */
    public void updateCamera() {
        //Create the camera
        float w = Gdx.graphics.getWidth();
        float h = Gdx.graphics.getHeight();
        camera = new PerspectiveCamera(DungeonGame.getFOV(), w, h);
    }

    public void updateQuality() {
        // Shader quality 0 makes the ModelBatch use the low-quality shaders; any other value uses
        // the default provider.
        if (DungeonGame.getShaderQuality() == 0) {
            modelBatch = new ModelBatch(lowShaderProvider);
        } else {
            modelBatch = new ModelBatch();
        }
    }
}
