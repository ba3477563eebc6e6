/*
 * Shows game log lines in a scrolling list inside a dark panel, each line coloured by
 * AnimText.getColor for its log type, with a Close button that calls the game screen's
 * closeLogWindow. addLog appends one entry, keeps at most the newest 100 and scrolls to it, while
 * update rebuilds the list from a whole array.
 */
package com.cs.dungeon.ui;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.cs.dungeon.DungeonGame;
import com.cs.dungeon.Log;

public class LogWindow extends Table{
	private Table logTable;
	private ScrollPane logScroller;

	public LogWindow(Skin skin) {
		super(skin);
		setBackground(new TextureRegionDrawable(new TextureRegion(DungeonGame.getAssetManager().get("data/ui/bg_dark.png", Texture.class))));
		pad(10);
		
		logTable = new Table(skin);
		logScroller = new ScrollPane(logTable, skin);
		
		add(logScroller).width(600).height(300);
		row().padBottom(10);
		
		
		
		TextButton b = new TextButton("Close", skin, "button1");
		add(b).width(100).height(50).center().bottom().pad(10);
		b.addListener(new ClickListener(){
			public void clicked(InputEvent e, float x, float y)
			{
				DungeonGame.getGameScreen().closeLogWindow();
			}
		});
		
		pack();
	}
	
	public void addLog(Log log)
	{
		// A fresh style is made per entry because the colour differs by log type.
		Label.LabelStyle style = new Label.LabelStyle();
		style.fontColor = AnimText.getColor(log.getType(), 1f);
		style.font = DungeonGame.getAssetManager().get("data/arial20.fnt");
		Label label = new Label(log.getString(), style);
		logTable.add(label).width(580).left();
		logTable.row();
		// Drops the oldest entries first: adding the 101st entry removes the first.
		while (logTable.getChildren().size > 100)
		{
			logTable.removeActor(logTable.getChildren().first());
		}
		// removeActor leaves the emptied cell behind, so the kept entries get fresh cells
		if (logTable.getCells().size > logTable.getChildren().size)
		{
			Array<Actor> entries = new Array<Actor>(logTable.getChildren());
			logTable.clearChildren();
			for (Actor entry : entries)
			{
				logTable.add(entry).width(580).left();
				logTable.row();
			}
		}
		// Layout runs first so the new label's position is set before scrolling to it.
		logScroller.layout();
		logScroller.scrollTo(0, label.getY(), 0, label.getHeight());
	}

	public void update(Array<Log> logs) {
		// clear removes both children and cells, so the rebuild starts empty; with more than 100
		// logs only the last 100 stay.
		logTable.clear();
		for (Log log:logs)
		{
			addLog(log);
		}
	}
}
