/*
 * A rotating pillar that acts as a switch. Each trigger() call sets a target direction one quarter
 * turn further on, and update() turns the model toward it with a looping drag sound. When a full
 * turn lands on goalDir, callTrigger() fires and the triggered flag is set. Calling trigger()
 * again while triggered fires callTrigger() a second time, as the pillar leaves the goal. goalDir
 * and triggered are saved; gotoDir is rebuilt from dir on load.
 */
package com.cs.dungeon.objects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.utils.JsonValue;
import com.cs.dungeon.DungeonGame;
import com.cs.dungeon.game.DungeonLevel;
import com.cs.dungeon.game.GameSaveFile;

import java.io.IOException;
import java.util.ArrayList;

public class RotatorObject extends ButtonObject {
	private float gotoDir;
	private Long soundId;
	private int goalDir;
	private boolean triggered;
	
	private void init() {
		// Setting gotoDir equal to the current facing makes update() start at rest.
		gotoDir = dir;
		modelOffset.set(0, -0.5f, 0);
	}
	
	public RotatorObject(int x, int y, int dir, ArrayList<DungeonObject> triggerObjects,
			ArrayList<DungeonObject> triggerOnceObjects,
			Integer disableId, Integer retriggerDelay) {
		super(DungeonGame.getAssetManager().get("data/models/pillar/pillar00.g3db", Model.class), x, y, dir, triggerObjects, triggerOnceObjects, disableId, retriggerDelay);
		// The pillar starts on its goal direction, so callTrigger() fires at once.
		goalDir = dir;
		triggered = true;
		callTrigger();
		init();
	}
	
	public RotatorObject(JsonValue obj) {
		super(DungeonGame.getAssetManager().get("data/models/pillar/pillar00.g3db", Model.class), obj);
		goalDir = obj.getInt("goalDir");
		triggered = obj.getBoolean("triggered");
		
		init();
	}

	public void save(GameSaveFile file) throws IOException {
		file.getWriter().object().object("Rotator");
		super.save(file);
		file.getWriter()
			.set("goalDir", goalDir)
			.set("triggered", triggered)
			.pop().pop();
	}

	public boolean update(boolean do_tick) {
		// A difference above zero turns by +1. A difference of -2 or less also turns by +1, taking
		// the short way past 3→0. For example, dir 3 and gotoDir 0 gives -3, so it steps to
		// (3+1)%4 = 0.
		if (gotoDir - dir > 0 || gotoDir - dir <= -2) {
			playSound();
			// The model turns 20 degrees per second, so one 90-degree step takes 4.5 seconds.
			modelRotationOffset -= Gdx.graphics.getDeltaTime()*20;
			if (modelRotationOffset <= -90) {
				stopSound();
				dir = (dir + 1) % 4;
				modelRotationOffset = 0;
				checkTrigger();
			}
		} else if (gotoDir - dir < 0) {
			playSound();
			modelRotationOffset += Gdx.graphics.getDeltaTime()*20;
			if (modelRotationOffset >= 90) {
				dir = (dir - 1) % 4;
				modelRotationOffset = 0;
				checkTrigger();
			}
		} else stopSound();
		return true;
	}
	
	private void stopSound() {
		if (soundId != null) {
			DungeonGame.stopSound("drag", soundId);
			soundId = null;
		}
	}
	
	private void playSound() {
		if (soundId == null) {
			soundId = DungeonGame.loopSound("drag");
		}
	}

	private void checkTrigger() {
		if (goalDir == dir) {
			triggered = true;
			callTrigger();
		}
	}
	
	public boolean isWalkable() {
		return false;
	}

	public void trigger() {
		if (triggered)
			callTrigger();
		triggered = false;
		// While the level is loading there is no animation. The direction snaps at once and the
		// goal is checked straight away.
		if (DungeonLevel.isLoadingObjects()) {
			gotoDir = dir = (dir + 1) % 4;
			checkTrigger();
		} else {
			gotoDir = (dir + 1) % 4;
		}
	}
}
