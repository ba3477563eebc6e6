/*
 * Stand-in for the old libGDX TMX API: one map object with its raw TMX values. x/y are the pixel
 * attributes as written (y down from the top, not flipped or corrected), gid is the raw global id
 * (0 if none), polyline is the raw "points" attribute of its <polyline> (null if none); name and
 * type may be null.
 */
package com.badlogic.gdx.graphics.g2d.tiled;

import java.util.HashMap;

public class TiledObject {
	public String name, type, polyline;
	public int x, y, gid;
	public final HashMap<String, String> properties = new HashMap<String, String>();
}
