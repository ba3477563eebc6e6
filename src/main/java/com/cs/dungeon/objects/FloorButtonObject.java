/*
 * A floor plate that uses the button model lowered to floor level and fires its trigger chain when
 * something moves onto its tile. With randomTrigger above zero, the first constructor fires it a
 * random number of times at creation. Loading restores one fixed link on level 5. disable empties
 * both target lists, and save wraps the base data in a "FloorButton" object.
 */
package com.cs.dungeon.objects;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.JsonValue;
import com.cs.dungeon.DungeonGame;
import com.cs.dungeon.game.GameSaveFile;

import java.io.IOException;
import java.util.ArrayList;

public class FloorButtonObject extends ButtonObject
{
	public FloorButtonObject(int x, int y, ArrayList<DungeonObject> triggerObjects,
			ArrayList<DungeonObject> triggerOnceObjects, Integer disableId, Integer retriggerDelay,
			int randomTrigger)
	{
		super(DungeonGame.getModelAsset("button/button00.g3db"), x, y, 0,
				triggerObjects, triggerOnceObjects, disableId, retriggerDelay);

		modelOffset = new Vector3(0, -0.49f, 0);
		
		if (randomTrigger > 0)
		{
			// Math.random() is in [0,1), so randomTrigger 5 gives 1 + [0,3), truncated to 1 to 3
			// calls.
			int r = (int)(1 + Math.random()*(randomTrigger-2));
			for (int i = 0; i < r; i++)
				callTrigger();
		}
	}
	
	public FloorButtonObject(JsonValue obj)
	{
		super(DungeonGame.getModelAsset("button/button00.g3db"), obj);
		
		// A button loaded at tile (32,1) on level 5 with no targets gets every object whose
		// trigger id is 5 on that level.
		if (DungeonGame.getGameScreen().getCurrentDungeonLevel().getLevelNum() == 5 && x == 32 && y == 1 && triggerObjects.isEmpty())
		{
			for (DungeonObject button : DungeonGame.getGameScreen().getCurrentDungeonLevel().getDungeonObjects())
			{
				if (button.getTriggerId() == 5)
					triggerObjects.add(button);
			}
		}
	}
	
	@Override
	public void save(GameSaveFile file) throws IOException
	{
		// Opens two nested objects; the two pops after super.save close them.
		file.getWriter().object().object("FloorButton");
		super.save(file);
		file.getWriter().pop().pop();
	}
	
	@Override
	public void disable()
	{
		triggerObjects.clear();
		triggerOnceObjects.clear();
	}
	
	@Override
	protected boolean moveInteract()
	{
		callTrigger();
		return true;
	}
}
