/*
 * Stand-in for the old libGDX TMX API: one object group, its objects in document order.
 */
package com.badlogic.gdx.graphics.g2d.tiled;

import java.util.ArrayList;

public class TiledObjectGroup {
	public final ArrayList<TiledObject> objects = new ArrayList<TiledObject>();
}
