/*
 * Shows a frozen hero's portrait, name, gender and skill list on a dark panel, with Resurrect and
 * Close buttons. The constructor lays the table out once, and displayHero fills it for a given
 * HeroObject, looking up its Hero by id and repacking. displayHero must run before Resurrect is
 * clicked, because that button unfreezes the object that call stored. Both buttons then pass null
 * to the game screen's displayUnfreezeHeroWindow.
 */
package com.cs.dungeon.ui;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Scaling;
import com.cs.dungeon.DungeonGame;
import com.cs.dungeon.game.Hero;
import com.cs.dungeon.objects.HeroObject;

public class UnfreezeHeroWindow extends Table{

	private Label name, gender;
	private Table skills;
	private Image image;
	private Skin skin;
	/**
	 * Stored by displayHero and read by the Resurrect listener; null until displayHero has been
	 * called.
	 */
	private HeroObject heroObject;
	
	public UnfreezeHeroWindow(Skin skin) {
		super(skin);
		
		this.skin = skin;
		setBackground(new TextureRegionDrawable(new TextureRegion(DungeonGame.getAssetManager().get("data/ui/bg_dark.png", Texture.class))));
		pad(20);
		
		image = new Image();
		add(image).width(100).height(100).padTop(20).padBottom(20);
		// Fit scaling keeps the portrait's aspect ratio inside the fixed 100 by 100 cell.
		image.setScaling(Scaling.fit);
		
		Table info = new Table();
		name = new Label("", skin, "arial20");
		info.add(name).padLeft(20).padRight(20);
		info.row();
		gender = new Label("", skin, "arial20");
		info.add(gender);
		info.row();
		
		add(info);
		row();
		
		add(new Label("Skills:", skin, "arial20")).left();
		row();
		
		skills = new Table(skin);
		add(skills).left().padBottom(20);
		row();
		
		TextButton b = new TextButton("Resurrect", skin, "button1");
		b.addListener(new ClickListener(){

			@Override
			public void clicked(InputEvent event, float x, float y) {
				heroObject.unfreeze();
				DungeonGame.getGameScreen().displayUnfreezeHeroWindow(null);
			}
			
		});
		// Both buttons expand in the same row, so the free space is split and one sits
		// bottom-left, the other bottom-right.
		add(b).left().bottom().expand().width(100).height(50);
		
		TextButton b1 = new TextButton("Close", skin, "button1");
		b1.addListener(new ClickListener(){

			@Override
			public void clicked(InputEvent event, float x, float y) {
				DungeonGame.getGameScreen().displayUnfreezeHeroWindow(null);
			}
			
		});
		add(b1).right().bottom().expand().width(100).height(50);
		
		// Sizes the window to the empty layout; displayHero packs again once real content is set.
		pack();
	}

	public void displayHero(HeroObject heroObject) {
		this.heroObject = heroObject;
		Hero hero = Hero.getHero(heroObject.getHeroId());
		
		name.setText(hero.getName());
		// A gender matching none of the three branches leaves the label with the previous hero's
		// text.
		if(hero.getGender() == Hero.Gender.UNKOWN)
			gender.setText("Unknown");
		else if(hero.getGender() == Hero.Gender.FEMALE)
			gender.setText("Female");
		else if(hero.getGender() == Hero.Gender.MALE)
			gender.setText("Male");

		image.setDrawable(new TextureRegionDrawable(hero.getImage()));
		
		// Cleared so the previous hero's skills are not listed under the new ones.
		skills.clear();
		for(Hero.Skill skill : hero.getSkills()) {
			skills.add(new Label(skill.getName(), skin, "arial20")).left();
			skills.row();
		}
		// Repacked because the name length and number of skill rows change the preferred size.
		pack();
	}

}
