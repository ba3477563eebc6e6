/*
 * Draws a horizontal progress bar: a background drawable centred vertically in the widget, and a
 * fill built from the skin atlas's left, middle and right fill regions, cropped so its width is
 * value times the widget width. The style supplies the background and the nine-patch whose cap
 * widths decide which regions are drawn, while the skin supplies the atlas. The value changes only
 * through setValue and is read on each draw.
 */
package com.cs.dungeon.ui;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Widget;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;

public class LoadingBar extends Widget{

  private LoadingBarStyle style;
  private Skin skin;
  private float value;
  
  
  
  
  /**
   * The skin is kept because draw looks up the fill regions in its atlas.
   */
  public LoadingBar(final Skin skin) {
                this(skin.get("default", LoadingBarStyle.class));
                this.skin = skin;
  }

  public LoadingBar(Skin skin, String styleName) {
                this(skin.get(styleName, LoadingBarStyle.class));
                this.skin = skin;
  }

  private LoadingBar(LoadingBarStyle style) {
                  
                setStyle(style);
                value = 0;
  }
  
 

  public void setStyle (LoadingBarStyle style) {
		if (style == null) throw new IllegalArgumentException("style cannot be null.");
		this.style = style;
		// Invalidating the hierarchy makes parent layouts pick up the new style's sizes.
		invalidateHierarchy();
	}
  
  public LoadingBarStyle getStyle () {
	  return style;
  }
  
  
  /**
   * Nothing happens per frame; the bar changes only through setValue.
   */
  @Override
  public void act(float delta) {
                
  }
  
  
  
  @Override
public void draw(Batch batch, float parentAlpha) {
	
	Drawable bg = style.background;
	NinePatchDrawable fill = (NinePatchDrawable)style.fill;
	float x = getX();
	float y = getY();
	float width = getWidth();
	float height = getHeight();

	float offsetY = 0;
	// Centres the background vertically, truncated to whole pixels: height 30 with a background
	// min height of 20 gives offsetY 5.
	offsetY = (int)((height - bg.getMinHeight()) * 0.5f);
	
	
	bg.draw(batch, x, y + offsetY, width, bg.getMinHeight());
	
	
	
	
	
	// The fill is drawn from its left, middle and right atlas regions, cropped to the current value.
	NinePatch patch = fill.getPatch();
	// Three cases by filled pixels against the cap widths: with width 200 and caps of 10, value
	// 0.03 (6 px) draws part of the left cap, 0.5 (100 px) the full left cap plus a middle
	// reaching 100, and 0.97 (194 px) the full left cap and middle plus 4 px of the right cap.
	if (value*width < patch.getLeftWidth())
	{
		TextureAtlas.AtlasRegion region = skin.getAtlas().findRegion("bar_fill_left");
		// The U range shrinks with the drawn width, so the cap is cropped rather than squeezed: 6
		// of 10 px uses the left 60% of the region.
		batch.draw(region.getTexture(), x, y+offsetY, width*value, fill.getMinHeight(), region.getU(), region.getV(), region.getU() + ((region.getU2() - region.getU()) * width*value/patch.getLeftWidth()), region.getV2());
	}
	else if (value*width < width - fill.getPatch().getRightWidth())
	{
		TextureAtlas.AtlasRegion regionL = skin.getAtlas().findRegion("bar_fill_left");
		batch.draw(regionL.getTexture(), x, y+offsetY, fill.getPatch().getLeftWidth(), fill.getMinHeight(), regionL.getU(), regionL.getV(), regionL.getU2(), regionL.getV2());
		
		TextureAtlas.AtlasRegion regionM = skin.getAtlas().findRegion("bar_fill_mid");
		// Insetting U by half a texel keeps filtering from blending in neighbouring atlas pixels
		// at the stretched middle's edges.
		final float halfTexelWidth = .5f / regionM.getTexture().getWidth();
		batch.draw(regionM.getTexture(), x+fill.getPatch().getLeftWidth(), y+offsetY, value*width-fill.getPatch().getLeftWidth(), fill.getMinHeight(), regionM.getU()+halfTexelWidth, regionM.getV(), regionM.getU2()-halfTexelWidth, regionM.getV2());
	}
	else
	{
		TextureAtlas.AtlasRegion regionL = skin.getAtlas().findRegion("bar_fill_left");
		batch.draw(regionL.getTexture(), x, y+offsetY, fill.getPatch().getLeftWidth(), fill.getMinHeight(), regionL.getU(), regionL.getV(), regionL.getU2(), regionL.getV2());
		
		
		TextureAtlas.AtlasRegion regionM = skin.getAtlas().findRegion("bar_fill_mid");
		final float halfTexelWidth = .5f / regionM.getTexture().getWidth();
		batch.draw(regionM.getTexture(), x+fill.getPatch().getLeftWidth(), y+offsetY, width-fill.getPatch().getLeftWidth() - fill.getPatch().getRightWidth(), fill.getMinHeight(), regionM.getU()+halfTexelWidth, regionM.getV(), regionM.getU2()-halfTexelWidth, regionM.getV2());
		
		TextureAtlas.AtlasRegion regionR = skin.getAtlas().findRegion("bar_fill_right");
		final float halfTexelWidthR = .5f / regionR.getTexture().getWidth();
		// The right cap starts at width minus its own width and is cropped like the left one, by
		// the share of it the value reaches.
		batch.draw(regionR.getTexture(), x+width - fill.getPatch().getRightWidth(), y+offsetY, value*width-(width - fill.getPatch().getRightWidth()), fill.getMinHeight(), regionR.getU(), regionR.getV(), regionR.getU() + ((regionR.getU2() - regionR.getU()) * (value*width-(width - fill.getPatch().getRightWidth()))/patch.getRightWidth()), regionR.getV2());
		
	}
}

/**
 * Taken as a fraction of the width, so 0.25 fills a quarter; it is stored as given.
 */
public void setValue(float value)
{
	this.value = value;
}
  
  
  
  
  /**
   * draw reads only background and fill, and fill must be a NinePatchDrawable or the cast in draw
   * throws.
   */
  static public class LoadingBarStyle  {
                
                  public Drawable background;
                  public Drawable fillLeft;
                  public Drawable fillMid;
                  public Drawable fillRight;
                  public Drawable fill;
                

                  public LoadingBarStyle () {
                          
                  }

                  public LoadingBarStyle (Drawable background, Drawable fill, Drawable fillLeft, Drawable fillMid, Drawable fillRight) {
                          this.background = background;
                          this.fill = fill;
                          this.fillLeft = fillLeft;
                          this.fillMid = fillMid;
                          this.fillRight = fillRight;
                  }

                  /**
                   * Copies the drawable references into a new style.
                   */
                  public LoadingBarStyle (LoadingBarStyle style) {
                          this.background = style.background;
                          this.fill = style.fill;
                          this.fillLeft = style.fillLeft;
                          this.fillMid = style.fillMid;
                          this.fillRight = style.fillRight;
                  }
  }
  
}
