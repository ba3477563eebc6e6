/*
 * Stand-in for the old libGDX TMX API: one tile layer, raw global tile ids addressed tiles[row][column]
 * (row 0 is the top row of the TMX; 0 is an empty cell).
 */
package com.badlogic.gdx.graphics.g2d.tiled;

public class TiledLayer {
	public int[][] tiles;

	public TiledLayer(int width, int height) {
		tiles = new int[height][width];
	}

	public int getWidth() {
		return tiles.length == 0 ? 0 : tiles[0].length;
	}

	public int getHeight() {
		return tiles.length;
	}
}
