/*
 * Base for pressable triggers. When callTrigger runs, it fires trigger on a repeating list of
 * targets and on a one-shot list that is then emptied, and it disables the objects with disableId
 * once. Targets are held as objects but saved and loaded as trigger ids, resolved through the game
 * screen. Those target objects must therefore already be registered when a button is read. With
 * retriggerDelay set, a press while a retrigger is pending only restarts the timer, and update
 * fires the repeating list again once the delay has passed.
 */
package com.cs.dungeon.objects;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.IntSet;
import com.badlogic.gdx.utils.JsonValue;
import com.cs.dungeon.DungeonGame;
import com.cs.dungeon.game.GameSaveFile;

import java.io.IOException;
import java.util.ArrayList;

public abstract class ButtonObject extends DungeonStillObject {

	protected ArrayList<DungeonObject> triggerObjects;
	protected ArrayList<DungeonObject> triggerOnceObjects;
	Integer disableId;
	Integer retriggerDelay;
	/**
	 * Game time in milliseconds of the last firing or press. Null means no delayed retrigger is
	 * pending.
	 */
	Long triggeredAt = null;
	
	public ButtonObject(Model model, int x, int y, int dir, ArrayList<DungeonObject> triggerObjects, ArrayList<DungeonObject> triggerOnceObjects, Integer disableId, Integer retriggerDelay) {
		super(model, x, y, dir);
		this.triggerObjects = triggerObjects;
		this.triggerOnceObjects = triggerOnceObjects;
		this.disableId = disableId;
		this.retriggerDelay = retriggerDelay;
	}
	
	public ButtonObject(Model model, JsonValue obj) {
		super(model, obj);
		ArrayList<DungeonObject> objs;
		
		triggerObjects = new ArrayList<DungeonObject>();
		// An IntSet drops duplicate ids, so an id listed twice still adds its objects only once.
		IntSet ids = new IntSet();
		JsonValue data;
		if (obj.has("triggerIds")) {
			data = obj.get("triggerIds");
			for (JsonValue value : data) {
				ids.add(value.getInt("id"));
			}
		}
		IntSet.IntSetIterator i = ids.iterator();
		while (i.hasNext) {
			objs = DungeonGame.getGameScreen().getDungeonObjectWithTriggerId(i.next());
			triggerObjects.addAll(objs);
		}
		triggerOnceObjects = new ArrayList<DungeonObject>();
		ids.clear();
		
		if (obj.has("triggerOnceIds")) {
			data = obj.get("triggerOnceIds");
			for (JsonValue value : data) {
				ids.add(value.getInt("id"));
			}
		}
		i = ids.iterator();
		while (i.hasNext) {
			objs = DungeonGame.getGameScreen().getDungeonObjectWithTriggerId(i.next());			
			triggerOnceObjects.addAll(objs);
		}
		if (obj.has("disableId")) this.disableId = obj.getInt("disableId");
		if (obj.has("retriggerDelay")) this.retriggerDelay = obj.getInt("retriggerDelay");
		if (obj.has("triggeredAt")) this.triggeredAt = obj.getLong("triggeredAt");
		// The offsets are read without defaults, so saved data must hold all three keys.
		modelOffset = new Vector3(obj.getFloat("modelOffsetX"), obj.getFloat("modelOffsetY"), obj.getFloat("modelOffsetZ"));
	}
	
	@Override
	public void save(GameSaveFile file) throws IOException {
		super.save(file);
		file.getWriter().array("triggerIds");
		IntSet ids = new IntSet();
		// Ids go into a set, so several targets sharing one trigger id are written as a single
		// entry; loading that id restores all of them.
		for (DungeonObject obj : this.triggerObjects) {
			ids.add(obj.getTriggerId());
		}
		IntSet.IntSetIterator i = ids.iterator();
		while (i.hasNext) {
			file.getWriter().object().set("id", i.next()).pop();
		}
		file.getWriter().pop().array("triggerOnceIds");
		ids.clear();
		for (DungeonObject obj : this.triggerOnceObjects) {
			ids.add(obj.getTriggerId());
		}
		i = ids.iterator();
		while (i.hasNext) {
			file.getWriter().object().set("id", i.next()).pop();
		}
		file.getWriter().pop();
		if (this.disableId!=null)
			file.getWriter().set("disableId", this.disableId);
		if (this.retriggerDelay!=null)
			file.getWriter().set("retriggerDelay", this.retriggerDelay);
		if (this.triggeredAt!=null)
			file.getWriter().set("triggeredAt", this.triggeredAt);		
	}
	
	@Override
	public boolean update(boolean do_tick) {
		// Fire the delayed retrigger once the configured number of seconds has passed
		if (retriggerDelay!=null && triggeredAt!=null && DungeonGame.getGameScreen().getGameTime()-triggeredAt>=(retriggerDelay*1000)) {
			for (DungeonObject obj : triggerObjects) {
				obj.trigger(this);
			}
			triggeredAt = null;
		}
		return true;
	}
	
	protected boolean callTrigger() {
		boolean triggered = false;
		// This is the first press, or no delay is configured, so everything fires now.
		if (retriggerDelay==null || triggeredAt==null) {
			triggeredAt = DungeonGame.getGameScreen().getGameTime();
			for (DungeonObject obj : triggerObjects) {
				obj.trigger(this);
				triggered = true;
			}
			for (DungeonObject obj : triggerOnceObjects) {
				obj.trigger(this);
				triggered = true;
			}
			// Emptied after the first firing, so these targets never get a second trigger from
			// this button, nor are they saved again.
			triggerOnceObjects.clear();
			if (disableId!=null) {
				for (DungeonObject obj : DungeonGame.getGameScreen().getDungeonObjectWithTriggerId(disableId)) {
					obj.disable();
					triggered = true;
				}
				// Cleared so the disabling happens only once.
				disableId = null;
			}
		} else {
			// A press while a retrigger is pending just pushes the pending time forward and
			// reports success without firing anything.
			triggeredAt = DungeonGame.getGameScreen().getGameTime();
			triggered = true;
		}
		return triggered;
	}
	
	@Override
	public boolean isWalkable() {
		return true;
	}

	@Override
	public void trigger() {

	}	
}
