/*
 * Holds an ordered list of grid points treated as a closed loop of straight segments and finds
 * which segment a cell lies on. Only segments that share an x or a y match cells between their
 * ends.
 */
package com.cs.dungeon.game;

import java.util.ArrayList;

public class Path {

	/**
	 * Inner rather than static, so a Coord is created through a Path instance, as path.new
	 * Coord(x, y).
	 */
	public class Coord {
		
		private int x;
		private int y;
		
		public Coord(int x, int y) {
			this.x = x;
			this.y = y;
		}
		
		public int getX() {
			return x;
		}
		
		public int getY() {
			return y;
		}
		
	}
	
	private ArrayList<Coord> coords = new ArrayList<Coord>();
	
	public void add(Coord coord) {
		coords.add(coord);
	}
	
	public Coord getCoord(int index) {
		return coords.get(index);
	}
	
	public int getNumCoords() {
		return coords.size();
	}
		
	/**
	 * Segment i runs from coord i to coord i+1, and the last one wraps to coord 0. A cell matches
	 * if it equals the segment's start, or lies strictly between ends that share its x or y. For
	 * the loop (0,0),(0,3),(3,3): (0,2) gives 0, (2,3) gives 1, and (1,1), on the diagonal back,
	 * gives -1. An empty path gives -1.
	 */
	public int getPathIndex(int x, int y) {
		
		for (int i=0; i<coords.size(); i++) {
			Coord c1 = coords.get(i);
			Coord c2 = i < coords.size() - 1 ? coords.get(i+1) : coords.get(0);
			if (c1.getX() == x && c1.getY() == y ||
				c1.getX() == x && c2.getX() == x && ((c1.getY() < y && c2.getY() > y) || (c1.getY() > y && c2.getY() < y)) ||
				c1.getY() == y && c2.getY() == y && ((c1.getX() < x && c2.getX() > x) || (c1.getX() > x && c2.getX() < x)))
				return i;	
		}
		
		return -1;
	}
	
	/**
	 * Same test between any two coords: index2's own cell matches only if it equals index1's. Both
	 * indices must exist.
	 */
	public boolean isOnPath(int x, int y, int index1, int index2) {
		
		Coord c1 = coords.get(index1);
		Coord c2 = coords.get(index2);
		if (
			c1.getX() == x && c1.getY() == y ||
			c1.getX() == x && c2.getX() == x && ((c1.getY() < y && c2.getY() > y) || (c1.getY() > y && c2.getY() < y)) ||
			c1.getY() == y && c2.getY() == y && ((c1.getX() < x && c2.getX() > x) || (c1.getX() > x && c2.getX() < x)))
			return true;
		
		return false;
	}
	
}
