/*
 * Stand-in for the old libGDX TMX API (gone from every served release): a map read by TiledLoader.
 * width/height are the map size in tiles; layers and objectGroups are in TMX document order.
 */
package com.badlogic.gdx.graphics.g2d.tiled;

import java.util.ArrayList;

public class TiledMap {
	public int width, height;
	public final ArrayList<TiledLayer> layers = new ArrayList<TiledLayer>();
	public final ArrayList<TiledObjectGroup> objectGroups = new ArrayList<TiledObjectGroup>();
}
