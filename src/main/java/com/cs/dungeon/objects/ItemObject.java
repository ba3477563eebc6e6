/*
 * Represents an item lying on a dungeon tile in one of four corner slots, drawn as its 3D model
 * or, when the item has none, as a flat decal on the floor. It is built from saved JSON or from an
 * inventory entry, and save writes the same keys the JSON constructor reads. Tapping its corner
 * while standing on its tile moves it into an empty hand, after which update returns false.
 * moveInteract can instead hand it straight to the hero set by setAutoPickUp.
 */
package com.cs.dungeon.objects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.decals.Decal;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.JsonValue;
import com.cs.dungeon.DungeonGame;
import com.cs.dungeon.GameScreen;
import com.cs.dungeon.game.GameSaveFile;
import com.cs.dungeon.game.Hero;
import com.cs.dungeon.items.Item;

import java.io.IOException;

public class ItemObject extends DungeonObject {

	/**
	 * Corner slot index into offsets, 0 to 3.
	 */
	protected int pos = 0;
	/**
	 * Scratch matrix shared by every instance; render rebuilds it from identity on each call
	 * before assigning it to the model instance.
	 */
	static final Matrix4 transform = new Matrix4();
	private Decal decal;
	private boolean remove;
	private ModelInstance modelInstance;
	/**
	 * Corner positions relative to the tile centre: 0 is (-x,-z), 1 (+x,-z), 2 (+x,+z), 3 (-x,+z);
	 * the y of -0.49 puts a decal just above the floor once added to z.
	 */
	private final Vector3[] offsets = new Vector3[] {
			new Vector3(-0.25f, -0.49f, -0.25f),
			new Vector3(0.25f, -0.49f, -0.25f),
			new Vector3(0.25f, -0.49f, 0.25f),
			new Vector3(-0.25f, -0.49f, 0.25f),
	};
	protected Hero.InvItem item;
	private Hero autoPickup;
	protected float z;

	public ItemObject(JsonValue obj) {
		super(obj);
		pos = obj.getInt("pos");
		final String itemId = obj.getString("itemId");
		// A missing count defaults to 1 and a missing strength to 0.
		int count = 1;
		if (obj.has("count")) {
			count = obj.getInt("count");
		}
		float strength = 0;
		if (obj.has("strength")) {
			strength = obj.getFloat("strength");
		}
		this.item = new Hero.InvItem(Item.getItemById(itemId), count, strength);
		init();
	}

	private void init() {
		remove = false;
		TextureRegion textureRegion = DungeonGame.getGameScreen().skin.getAtlas().findRegion(item.item.getImage());
		// Falls back to the "missing" atlas region when the item's image is not in the atlas.
		if (textureRegion == null) {
			textureRegion = DungeonGame.getGameScreen().skin.getAtlas().findRegion("missing");
		}
		decal = Decal.newDecal(0.25f, 0.25f, textureRegion, true);
		z = 0.5f;
		if (item.item.getModel() != null) {
			modelInstance = new ModelInstance(item.item.getModel());
			if (item.item.getMaterial() != null) modelInstance.nodes.get(0).parts.get(0).material = item.item.getMaterial();
			modelRotationOffset = item.item.getModelRotationOffset();
			// A negative rotation offset in the item data means a random yaw in (-360, 0] degrees,
			// chosen once per object.
			if (modelRotationOffset < 0) {
				modelRotationOffset = (float) (Math.random() * -360);
			}
		}
	}

	public ItemObject(Hero.InvItem item, int x, int y, int dir, int pos) {
		super(x, y, dir);
		this.item = item;
		this.pos = pos;
		init();
	}

	@Override
	public void save(GameSaveFile save) throws IOException {
		save.getWriter().object().object("Item");
		super.save(save);
		save.getWriter()
			.set("pos", this.pos)
			.set("itemId", this.item.item.getId())
			.set("count", this.item.count)
			.set("strength", this.item.strength)
			.pop()
			.pop();
	}

	@Override
	public void render(PerspectiveCamera camera, ShaderProgram shader, ModelBatch model_batch, Environment environment) {
		if (item.item.getModel() != null) {
			transform.idt();
			// Models use z alone for height while decals add the offset's y, so a model sits at
			// 0.5 and a decal at 0.01.
			transform.translate(x + offsets[pos].x, z, y + offsets[pos].z);
			// Example: dir 1 with no rotation offset gives 180 - 90 = 90 degrees about Y.
			transform.rotate(0, 1, 0, 180.f - this.dir * 90 + modelRotationOffset);
			transform.translate(item.item.getModelOffset());
			modelInstance.transform = transform;
			model_batch.render(modelInstance, environment);
		} else {
			decal.setPosition(x + offsets[pos].x, z + offsets[pos].y, y + offsets[pos].z);
			decal.setRotation(new Vector3(0, 1, 0), new Vector3(1, 0, 0));
			DungeonGame.getGameScreen().addDecal(decal);
		}
	}

	@Override
	public boolean update(boolean do_tick) {
		return !remove;
	}

	@Override
	public boolean isWalkable() {
		return true;
	}

	@Override
	public void trigger() {
	}

	@Override
	public boolean interact(GameScreen.Touch touch, Vector2 party_pos, int party_dir, Vector2 target_pos, int mx, int my) {
		// Only a release on the party's own tile in the upper half of the screen counts; the left
		// half means slot 0 and the right half slot 1 before rotating by facing.
		if (touch == GameScreen.Touch.UP && party_pos.x == x && party_pos.y == y && my < (Gdx.graphics.getHeight()/2)) {
			int checkPos = 0;
			if (mx > (Gdx.graphics.getWidth()/2)) {
				checkPos = 1;
			}
			// Example: facing 3 and tapping the right half gives (1 + 3) % 4 = 0, so only the item
			// in slot 0 responds.
			checkPos = (checkPos + party_dir)%4;
			if (checkPos == pos) {
				return interact();
			}
		}
		return false;
	}

	@Override
	protected boolean interact() {
		// Returns false and leaves the item on the floor when the hand already holds something;
		// otherwise the hand takes this item and the object flags itself for removal, which update
		// then reports.
		boolean swapped = true;
		Hero.InvItem swapItem = null;
		if (DungeonGame.getGameScreen().getHandItem() != null) {
			swapItem = DungeonGame.getGameScreen().getHandItem();
			swapped = false;
		} else {
			DungeonGame.getGameScreen().setHandItem(item);
			if (swapItem != null) {
				item = swapItem;
			} else {
				remove = true;
			}
		}
		return swapped;
	}

	public void setAutoPickUp(Hero hero) {
		autoPickup = hero;
	}

	@Override
	protected boolean moveInteract() {
		// Pickup happens only when a living hero was set and Hero.autoPickup accepts the item; the
		// method returns false either way.
		if (autoPickup != null && !autoPickup.isDead() && autoPickup.autoPickup(item)) {
			DungeonGame.getGameScreen().partyWindow.autoPickup(autoPickup, item.item.getName());
			DungeonGame.getGameScreen().removeDungeonObject(this);
		}
		return false;
	}

	public Hero.InvItem getItem() {
		return item;
	}
}
