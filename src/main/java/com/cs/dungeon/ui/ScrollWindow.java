/*
 * Builds a scene2d table that shows a scroll item's symbol images in one row above a wrapped text
 * label, drawn on the game screen's scroll texture at 60% of its size. displayScroll refills the
 * symbols and text for each item shown, and a click anywhere on the window passes null to the game
 * screen's displayScrollWindow.
 */
package com.cs.dungeon.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.Align;
import com.cs.dungeon.DungeonGame;
import com.cs.dungeon.items.ItemScroll;

public class ScrollWindow extends Table {

	private Table symbols;
	private Label text;
	
	public ScrollWindow(Skin skin) {
		super(skin);

		symbols = new Table();
		add(symbols);
		row();
		
		text = new Label("", skin);
		text.setWrap(true);
		text.setColor(0.64f, 0.4f, 0.09f, 1);
		// The later colour replaces the first, so the text is drawn dark grey.
		text.setColor(.2f, .2f, .2f, 1);
		add(text).width(200);

		// Enabled rather than children-only, so a click on the background itself reaches the
		// listener below.
		setTouchable(Touchable.enabled);
		addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				DungeonGame.getGameScreen().displayScrollWindow(null);
			}
			
		});
		
		setBackground(new TextureRegionDrawable(new TextureRegion(DungeonGame.getGameScreen().scroll_texture)));
		setSize(DungeonGame.getGameScreen().scroll_texture.getWidth()*.6f, DungeonGame.getGameScreen().scroll_texture.getHeight()*.6f);		
	}

	public void displayScroll(ItemScroll item) {
		// Cleared first so images from the previously shown scroll do not stay in the row.
		symbols.clear();
		for(Drawable symbol : item.getSymbols()) {
			Image image = new Image(symbol);
			symbols.add(image);
		}
		// Text is centred under a row of symbols and left-aligned when the scroll has none.
		if(item.getSymbols().size > 0) {
			text.setAlignment(Align.center);
		} else {
			text.setAlignment(Align.left);
		}
		text.setText(item.getText());
	}

}
