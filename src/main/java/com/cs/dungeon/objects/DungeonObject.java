/*
 * Base type for things placed on the dungeon grid. It holds a position, a facing, an object id, an
 * optional trigger id and a model offset, and gives subclasses do-nothing defaults for attacks,
 * walk checks and interaction. Touches reach an object through interact and moveInteract, which
 * check tile, facing and screen area before calling the protected hooks a subclass overrides.
 * trigger(DungeonObject) collects distinct callers until triggerCount is reached and then calls
 * the abstract trigger(). save writes each field under the key that the JsonValue constructor
 * reads back.
 */
package com.cs.dungeon.objects;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;
import com.cs.dungeon.GameScreen;
import com.cs.dungeon.game.GameSaveFile;
import com.cs.dungeon.game.Hero;

import java.io.IOException;

public abstract class DungeonObject
{
	/**
	 * Shared by all instances: each object built from ints takes the next value. Objects loaded
	 * from JSON take their saved id and leave the counter unchanged.
	 */
	private static int nextObjectId = 0;
	
	/**
	 * A single shared vector returned by getPos, so the next getPos call on any object overwrites
	 * it. Copy it to keep it.
	 */
	private static Vector2 pos = new Vector2();
	/**
	 * Scratch vectors for dist and dist2, so those calls allocate nothing.
	 */
	private final static Vector2 p1 = new Vector2(), p2 = new Vector2();
	
	/**
	 * dir is taken modulo 4 in the facing checks, so it holds 0 to 3.
	 */
	protected float x, y, dir;
	
	/**
	 * -1 means the object has no trigger id.
	 */
	private int triggerId;
	private int objectId;
	
	protected Vector3 modelOffset;
	protected float modelRotationOffset;
	
	//this is the number of objects that should trigger this object in order
	//for it to actually trigger.
	private int triggerCount;
	/**
	 * Ids of the distinct objects that have triggered this one so far. It is used only when
	 * triggerCount is not 1.
	 */
	private Array<Integer> triggeredBy = new Array<Integer>();
	
	public DungeonObject(int x, int y, int dir)
	{
		this.x = x;
		this.y = y;
		this.dir = dir;
		
		// triggerCount is left at 0 here.
		this.triggerId = -1;
		objectId = (nextObjectId++);
		
		modelOffset = new Vector3(0, 0, -0.5f);
		modelRotationOffset = 0;
	}
	
	public DungeonObject(JsonValue obj)
	{
		objectId = obj.getInt("objectId");
		x = obj.getFloat("x");
		y = obj.getFloat("y");
		dir = obj.getFloat("dir");
		
		// A missing key and the string "null" both mean there is no trigger. In that case
		// triggerCount and triggeredBy are not read.
		if (obj.get("triggerId") != null && !obj.getString("triggerId").equals("null"))
		{
			triggerId = obj.getInt("triggerId");
			
			// A missing count defaults to 1, so a single caller fires the trigger.
			if (obj.get("triggerCount") != null && !obj.getString("triggerCount").equals("null"))
				triggerCount = obj.getInt("triggerCount");
			else
				triggerCount = 1;
			
			if (obj.get("triggeredBy") != null)
			{
				JsonValue values = obj.get("triggeredBy");
				for (JsonValue val : values)
					triggeredBy.add(val.asInt());
			}
		}
		else
			triggerId = -1;

		modelOffset = new Vector3(0, 0, -0.5f);
		// Each saved component replaces the matching default in the vector built above.
		modelOffset.x = obj.getFloat("modelOffsetX");
		modelOffset.y = obj.getFloat("modelOffsetY");
		modelOffset.z = obj.getFloat("modelOffsetZ");
		modelRotationOffset = 0;
	}
	
	public int attack(float hitChance, Hero.DamageType damageType, int minDamage) 
	{ 
		return attack(hitChance, damageType, minDamage, Hero.SpecialAttack.NONE); 
	}
	
	public int attack(float hitChance, Hero.DamageType damageType, int minDamage, Hero.SpecialAttack specialAttack) { return 0; }
	
	public void checkMonsterEnter(MonsterObject monsterObject) { }
	
	public boolean isWalkableTo(int dir) { return true; }
	public boolean isWalkableFrom(int dir) { return true; }
	
	public void save(GameSaveFile file) throws IOException
	{
		file.getWriter()
			.set("objectId", objectId)
			.set("x", x)
			.set("y", y)
			.set("triggerId", triggerId)
			.set("triggerCount", triggerCount)
			.set("dir", dir)
			.set("modelOffsetX", modelOffset.x)
			.set("modelOffsetY", modelOffset.y)
			.set("modelOffsetZ", modelOffset.z);
		
		// The list is written only for counts above 1, because with a count of 1 trigger never
		// fills it.
		if (triggerCount > 1)
		{
			file.getWriter().array("triggeredBy");
			for (Integer objectId : triggeredBy)
				file.getWriter().value(objectId);
			file.getWriter().pop();
		}
	}
	
	public abstract boolean update(boolean do_tick);
	
	public abstract void render(PerspectiveCamera camera, ShaderProgram shader, ModelBatch modelBatch, Environment environment);

	public boolean interact(GameScreen.Touch touch, Vector2 worldPos, int selected_dir, Vector2 front, int screenX, int screenY)
	{
		// The target tile is worldPos, or the front tile when interactCheckFront is true, each
		// rounded. The facing check needs selected_dir opposite dir, e.g. dir 1 needs 3. The hooks
		// run only after every earlier test passes. interact() is tried only on an UP touch, and
		// only when interact(touch) returns false.
		return ((!interactCheckFront() && Math.round(worldPos.x) == Math.round(x) && Math.round(worldPos.y) == Math.round(y)) ||
				(interactCheckFront() && Math.round(front.x) == Math.round(x) && Math.round(front.y) == Math.round(y))) &&
				(!interactCheckDir() || selected_dir == (dir+2)%4) &&
				interactCheckScreenPos(screenX, screenY) &&
				(interact(touch) || (touch == GameScreen.Touch.UP && interact()));
	}

	protected boolean interactCheckScreenPos(int screenX, int screenY) { return true; }
	protected boolean interactCheckDir() { return true; }
	protected boolean interactCheckFront() { return false; }
	
	public boolean moveInteract(Vector2 worldPos, int selected_dir)
	{
		// Unlike interact, this compares exact float positions without rounding, and it skips the
		// facing check unless moveInteractCheckDir is overridden.
		return worldPos.x == x && worldPos.y == y &&
				(!moveInteractCheckDir() || selected_dir == (dir+2)%4) &&
				moveInteract();
	}
	
	protected boolean moveInteractCheckDir() { return false; }
	protected boolean interact() { return false; }
	protected boolean interact(GameScreen.Touch touch) { return false; }
	protected boolean moveInteract() { return false; }
	
	public Vector2 getPos() { return pos.set(x, y); }
	public float getX() { return x; } 
	public float getY() { return y; } 
	public float getDir() { return dir; } 
	/**
	 * The cast truncates toward zero.
	 */
	public int getOccupiedX() { return (int)x; } 
	public int getOccupiedY() { return (int)y; } 
	public void setTrigger(int triggerId, int triggerCount) { this.triggerId = triggerId; this.triggerCount = triggerCount; }
	public int getTriggerId() { return triggerId; }
	
	/**
	 * Example with triggerCount 2: A adds [A] and nothing fires. B makes [A,B] and fires. A again
	 * finds the list full, fires again and removes A, leaving [B]. With a count of 1 it fires each
	 * time and the list stays untouched.
	 */
	public void trigger(DungeonObject trigerer)
	{
		if (triggerCount == 1)
			trigger();
		else if (!triggeredBy.contains(trigerer.objectId, false))
		{
			triggeredBy.add(trigerer.objectId);
			if (triggeredBy.size == triggerCount)
				trigger();
		}
		else
		{
			if (triggeredBy.size == triggerCount)
				trigger();
			triggeredBy.removeValue(trigerer.objectId, false);
		}
	}
	
	public abstract void trigger();
	
	public abstract boolean isWalkable();

	public void debugRect(ShapeRenderer shapeRenderer) { }
	
	public void disable() { }
	public boolean canExplore(int from_x, int from_y, int to_x, int to_y) { return true; }
	/**
	 * Sends an UP touch to the touch hook only, not to interact().
	 */
	public void loseCapture() { interact(GameScreen.Touch.UP); }
	
	/**
	 * The squared distance skips the square root.
	 */
	public float dist2(DungeonObject target) { p1.set(x, y); p2.set(target.x, target.y); return p1.dst2(p2); }
	public float dist(DungeonObject target) { p1.set(x, y); p2.set(target.x, target.y); return p1.dst(p2); }
	
	public Vector3 getModelOffset() { return modelOffset; }
}
