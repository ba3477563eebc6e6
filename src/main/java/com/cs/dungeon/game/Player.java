/*
 * Moves the viewpoint one cell at a time and turns it in quarter steps, animating each action in
 * update. move and turn start an action when idle and record the input for later. update advances
 * the action each frame and snaps it to a whole value once it crosses one. It then replays the
 * recorded input, so held keys chain steps. dir counts quarter turns 0..3 and is fractional only
 * mid-turn.
 */
package com.cs.dungeon.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.JsonValue;
import com.cs.dungeon.DungeonGame;

import java.io.IOException;

public class Player {

	/**
	 * Shared scratch vectors: methods returning them hand back the same object, overwritten by the
	 * next call from any Player.
	 */
	final static Vector2 frontPos = new Vector2(0,-1);
	final static Vector2 frontDir2 = new Vector2(0,1);
	final static Vector3 frontDir3 = new Vector3(0,0,1);
	
	public Vector2 pos;
	public float dir;
	private int turn;
	private Vector2 move;
	private int targetX, targetY;
	private boolean moving;

	private float moveSpeed = 1.75f;
	private float turnSpeed = 1.5f;

	/**
	 * Last requested input, replayed when a step or turn ends; zeros stop the chain.
	 */
	private int nextMoveX, nextMoveY, nextTurn;
	
	public float rotX = 0;
	
	private void init() {
		pos = new Vector2(0, 0);
		move = new Vector2(0, 0);
		dir = 0;
		turn = 0;
		moving = false;
	}

	public Player() {
		init();
	}

	public Player(GameSaveFile file) {
		init();
		load(file);
	}

	/**
	 * All-zero input is ignored and leaves the queue as it was. A turn wins over a step when both
	 * are given, and while busy the input is only queued.
	 */
	public void move(int moveX, int moveY, int turn) {
		if (moveX != 0 || moveY != 0 || turn != 0) {
			nextMoveX = moveX;
			nextMoveY = moveY;
			nextTurn = turn;

			if (!moving && turn != 0) {
				this.turn = turn;
				moving = true;
			}else if (!moving) {
				move.x = moveX;
				move.y = moveY;
				// Rotating the local step by dir quarter turns makes it absolute, and rounding
				// strips float error: (0,1) at dir 1 comes out near (-1,0) and rounds to (-1,0).
				move = move.rotate(dir * 90);
				move.x = Math.round(move.x);
				move.y = Math.round(move.y);
				moving = true;

				int checkX = Math.round(pos.x + move.x);
				int checkY = Math.round(pos.y + move.y);
				
				// A hit cancels the step with no animation and no preMove.
				if (DungeonGame.getGameScreen().getCurrentDungeonLevel().getMesh().
						hitTest(checkX, checkY, Math.round(move.x), Math.round(move.y), true).found) {
					move.x = 0;
					move.y = 0;
					moving = false;
				}else {
					// Position is whole while idle, so truncating gives the neighbouring cell.
					targetX = (int) (pos.x + move.x);
					targetY = (int) (pos.y + move.y);	
					DungeonGame.getGameScreen().preMove();
				}
			}
		}
	}

	public void stopMove() {
		nextMoveX = nextMoveY = nextTurn = 0;
	}
	
	public void stopTurn() {
		nextTurn = 0;
	}
	
	/**
	 * A step ends when pos crosses a whole number: floor changes going up, ceil going down. At
	 * speed 1.75 a cell takes about 0.57 s; from x 2 moving +1, x passes 3.0 and snaps to targetX
	 * 3.
	 */
	public void update(boolean do_tick) {

		if (moving) {
			float delta = Gdx.graphics.getDeltaTime();
			if (move.x != 0) {
				float startX = pos.x;
				pos.x += move.x * delta * moveSpeed;
				if (move.x > 0 && Math.floor(pos.x) != Math.floor(startX)) {
					pos.x = targetX;
					move.x = 0;
					DungeonGame.getGameScreen().postMove();
					// moving is cleared before move is called so the queued input can start the
					// next action at once.
					moving = false;
					move(nextMoveX, nextMoveY, nextTurn);
				}else if (move.x < 0 && Math.ceil(pos.x) != Math.ceil(startX)) {
					pos.x = targetX;
					move.x = 0;
					DungeonGame.getGameScreen().postMove();
					moving = false;
					move(nextMoveX, nextMoveY, nextTurn);
				}
			}
			if (move.y != 0) {
				float startY = pos.y;
				pos.y += move.y * delta * moveSpeed;
				if (move.y > 0 && Math.floor(pos.y) != Math.floor(startY)) {
					pos.y = targetY;
					move.y = 0;
					DungeonGame.getGameScreen().postMove();
					moving = false;
					move(nextMoveX, nextMoveY, nextTurn);
				}else if (move.y < 0 && Math.ceil(pos.y) != Math.ceil(startY)) {
					pos.y = targetY;
					move.y = 0;
					DungeonGame.getGameScreen().postMove();
					moving = false;
					move(nextMoveX, nextMoveY, nextTurn);
				}
			}
			if (turn != 0) {
				float startDir = dir;
				dir += turn * delta * turnSpeed;
				// Turning right, dir passing 1.0 from 0.x snaps to 1, and reaching 4 wraps to 0.
				if (turn > 0 && Math.floor(dir) != Math.floor(startDir)) {
					dir = (float) Math.floor(dir);
					if (dir > 3)
						dir = 0;
					turn = 0;
					moving = false;
					move(nextMoveX, nextMoveY, nextTurn);
				}else if (turn < 0 && Math.ceil(dir) != Math.ceil(startDir)) {
					// Turning left from 0, dir drops until its ceil becomes -1, snaps to -1, then
					// wraps to 3.
					dir = (float) Math.ceil(dir);
					if (dir < 0)
						dir = 3;
					turn = 0;
					moving = false;
					move(nextMoveX, nextMoveY, nextTurn);
				}
			}
		}
	}

	/**
	 * Unlike move, this keeps any queued step and, while busy, leaves the current action running.
	 */
	public void turn(int turn) {
		nextTurn = turn;
		if (!moving) {
			this.turn = turn;
			moving = true;
		}
	}
	
	public boolean isMoving() {
		return moving;
	}

	/**
	 * Returns the shared frontPos: pos plus the unit step ahead, e.g. dir 0 at (4,4) gives (4,3).
	 */
	public Vector2 getPosInFront() {
		frontPos.set(0, -1).rotate(dir * 90);

		return frontPos.add(pos);
	}

	public int getTargetX() {
		return targetX;
	}

	public int getTargetY() {
		return targetY;
	}

	public boolean isDrawCompass() {
		return true;
	}
	
	/**
	 * Teleports without touching moving or the queued input.
	 */
	public void setPosition(int x, int y, int dir) {
		pos.x = targetX = x;
		pos.y = targetY = y;
		this.dir = dir;
	}
	
	/**
	 * Casting truncates, so a save mid-step or mid-turn stores the truncated position and facing.
	 */
	public void save(GameSaveFile file) throws IOException {
		file.getWriter().object("player").object("position")
			.set("x", (int)pos.x)
			.set("y", (int)pos.y)
			.set("dir", (int)dir)
			.pop().pop();
	}

	public void load(GameSaveFile file) {
		JsonValue positionData = file.getRoot().get("player").get("position");
		targetX = (int) (pos.x = positionData.getInt("x"));
		targetY = (int) (pos.y = positionData.getInt("y"));
		dir = positionData.getInt("dir");
	}

	/**
	 * pos minus the rotated (0,1) is the same cell as getPosInFront, returned as a new Vector3
	 * with grid y on z and height 0.
	 */
	public Vector3 getFrontPos() {
		getFrontDirVec2();
		return new Vector3(pos.x - frontDir2.x, 0 , pos.y - frontDir2.y);
	}
	
	public Vector2 getFrontDirVec2() {
		return frontDir2.set(0, 1).rotate(dir * 90);
	}
	
	/**
	 * Rotates about the y axis by dir quarter turns.
	 */
	public Vector3 getFrontDirVec3() {
		return frontDir3.set(0, 0, 1).rotate(dir * 90, 0, 1, 0);
	}
	
}
