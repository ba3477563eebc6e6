/*
 * Runs one monster as a per-frame state machine over the dungeon grid. update() reads the player,
 * the party and the level mesh from the game screen and uses them to choose and advance a Mode:
 * spotting, chasing, patrolling, turning, melee, fireball casting and teleporting. Modes tied to
 * one-shot animations (APPEAR, DRAW_WEAPON, ATTACK, CASTSPELL) are returned to WAIT by
 * animationFinished(), and render() picks looping animations from the current mode. Hits from
 * heroes enter through attack(float, ...), pass through armor reduction in damage(), and death()
 * fires the trigger objects once no living monster still holds them. Both constructors must set
 * position and skin before init(), because init() locates the patrol path from the current tile.
 */
package com.cs.dungeon.objects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodePart;
import com.badlogic.gdx.graphics.g3d.utils.AnimationController;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;
import com.cs.dungeon.DungeonGame;
import com.cs.dungeon.effects.TeleportEffect;
import com.cs.dungeon.game.Condition;
import com.cs.dungeon.game.DungeonLevelMesh;
import com.cs.dungeon.game.GameSaveFile;
import com.cs.dungeon.game.Hero;
import com.cs.dungeon.game.MonsterType;
import com.cs.dungeon.game.Party;
import com.cs.dungeon.game.Path;
import com.cs.dungeon.game.Player;
import com.cs.dungeon.ui.AnimText;

import java.io.IOException;
import java.util.ArrayList;

// TODO never adjacent for more than 1 consecutive turn
// TODO support running animation (coolness factor awsome!). for ogre set turn animation to defult non-weapon red animation
public class MonsterObject extends DungeonAnimatedObject {
	private MonsterType monsterType;
	protected Mode mode;
	private boolean hasSeenPlayer;
	/**
	 * Seconds left before the next WAIT decision, counted down at the end of update(). In DEAD it
	 * is the corpse timer: 15 at death, the corpse sinks below 5, becomes walkable below 13 and is
	 * removed at 0.
	 */
	protected float waitTime;
	/**
	 * Tile distance left in the current step. A nonzero value means a step is in progress, and
	 * getOccupiedX/Y add it so the destination tile already counts as occupied.
	 */
	private float moveX, moveY;
	private Path path;
	/**
	 * pathIndex is the last patrol coord reached and nextPathIndex the one being walked to. Both
	 * wrap to 0 past the path's end.
	 */
	private int pathIndex, nextPathIndex;
	/**
	 * Patrol target tile. It stays null until WAIT picks one, and stuckWait() resets it to null
	 * after resyncing the indices.
	 */
	private Path.Coord pathCoord;
	private int turn; // -1 or 1 (left or right)
	/**
	 * dir at the moment the turn began; TURN ends once dir has moved more than one unit (90
	 * degrees) from it.
	 */
	private float startTurnDir;
	protected boolean weaponDrawn;
	private int health;
	/**
	 * Fireball in flight during a cast; each update re-anchors it to the hand node until the cast
	 * ends or the monster dies.
	 */
	private ProjectileSpellObject spellProjectile;
	Vector2 fireBallOffset = new Vector2();
	/**
	 * Count of consecutive blocked step attempts; a successful step resets it to 0.
	 */
	private int stuckWait;
	private int debugStartPosX, debugStartPosY;
	protected boolean shouldAttack;
	private MonsterType.MonsterAbility castSpell;
	/**
	 * Seconds until the damage sound may play again, so it plays at most about once per second.
	 */
	private float damageSoundWait;
	/**
	 * Objects triggered on death, provided no other living monster also holds them.
	 */
	private ArrayList<DungeonObject> triggerObjects;
	private Array<Condition> conditions;

	/**
	 * WAIT is the decision hub. Every other mode eventually returns to it through modeWait(),
	 * except DEAD.
	 */
	protected enum Mode {
		HIDDEN, APPEAR, WAIT, MOVE, TURN, DRAW_WEAPON, ATTACK, DEAD, CASTSPELL, TELEPORT
	}

	/**
	 * Resets combat state from the type and picks the starting mode. It must run after x and y are
	 * final, because it looks up the patrol path at (int) x, (int) y.
	 */
	private void init() {
		stuckWait = 0;
		damageSoundWait = 0;
		health = monsterType.getHealth();
		conditions = new Array<Condition>();
		shouldAttack = monsterType.getShouldAttack();

		// Models without a draw animation start armed, so attack() never enters DRAW_WEAPON for
		// them.
		if (!modelInfo.hasDrawWeapon)
			weaponDrawn = true;

		// see what path we have fallen on
		for (Path path : DungeonGame.getGameScreen().getCurrentDungeonLevel().getPaths()) {
			// A negative index means the tile is not on this path. The first path that contains
			// the tile wins.
			int index = path.getPathIndex((int) x, (int) y);
			if (index >= 0) {
				this.path = path;
				this.pathIndex = index;
				break;
			}
		}

		if (modelInfo.hasAppear) {
			mode = Mode.HIDDEN;
		} else {
			// Zero wait makes the first update() take a WAIT decision at once.
			modeWait(0);
		}

		if (health <= 0)
			mode = Mode.DEAD;

		// Kept only for the debugid() log label.
		debugStartPosX = (int) x;
		debugStartPosY = (int) y;
	}

	public MonsterObject(MonsterType monsterType, int x, int y, int dir, ArrayList<DungeonObject> triggerObjects) {
		super(monsterType.getModelInfo(), x, y, dir);
		this.monsterType = monsterType;
		// Skin first so the model's materials are final before anything renders; init() does not
		// read triggerObjects, so assigning them afterwards is fine.
		applySkin(monsterType);
		init();
		this.triggerObjects = triggerObjects;
	}

	// TODO check other objects arn't here

	public MonsterObject(MonsterType monsterType, JsonValue obj) {
		super(monsterType.getModelInfo(), obj);
		this.monsterType = monsterType;
		applySkin(monsterType);

		// The key may be missing, JSON null or the literal text "null". save() writes only the
		// first trigger object's id, and loading collects every object carrying that id.
		if (obj.has("triggerIds") && obj.getString("triggerIds") != null && !obj.getString("triggerIds").equals("null")) {
			Integer triggerId = obj.getInt("triggerIds");
			triggerObjects = new ArrayList<DungeonObject>();
			triggerObjects.addAll(DungeonGame.getGameScreen().getDungeonObjectWithTriggerId(triggerId));
		}
		if (obj.has("hasSeenPlayer")) {
			this.hasSeenPlayer = obj.getBoolean("hasSeenPlayer");
		}

		// Snaps the restored pose to whole tiles. moveX and moveY start at zero here, so the
		// monster resumes standing on a tile.
		x = Math.round(x);
		y = Math.round(y);
		dir = Math.round(dir);
		init();

		// Saved health overrides the type's full health set by init(). A dead monster goes
		// straight to DEAD with a zero timer, so its next update() returns false, and it is posed
		// on the final frame of "die".
		if (obj.has("health"))
			this.health = obj.getInt("health");
		if (health <= 0) {
			mode = Mode.DEAD;
			waitTime = 0;
			setAnimationLastKeyframe("die");
		}
	}

	/**
	 * Replaces each model material whose id matches a skin material. It then repoints every node
	 * part to the replacing material by id, because NodePart keeps its own material reference and
	 * is not updated by changing the materials array.
	 */
	private void applySkin(MonsterType monsterType) {
		if (monsterType.getSkin() != null) {
			for (int i = 0; i < monsterType.getSkin().size; i++) {
				for (int j = 0; j < modelInstance.materials.size; j++) {
					if (monsterType.getSkin().get(i).id.equals(modelInstance.materials.get(j).id)) {
						modelInstance.materials.set(j, monsterType.getSkin().get(i));
					}
				}
			}
			for (int i = 0; i < modelInstance.nodes.size; i++) {
				Node node = modelInstance.nodes.get(i);
				for (NodePart part : node.parts) {
					for (int j = 0; j < modelInstance.materials.size; j++) {
						if (part.material.id.equals(modelInstance.materials.get(j).id)) {
							part.material = modelInstance.materials.get(j);
						}
					}
				}
			}
		}
	}

	@Override
	public void save(GameSaveFile file) throws IOException {
		// Wraps the superclass fields and this class's fields in a nested "Monster" object; the
		// two pops close both levels.
		file.getWriter().object().object("Monster");
		super.save(file);
		file.getWriter().set("MonsterTypeId", monsterType.getId()).set("health", health).set("hasSeenPlayer", hasSeenPlayer);
		file.getWriter().set("triggerIds",
				triggerObjects == null || triggerObjects.size() <= 0 ? null : triggerObjects.get(0).getTriggerId());
		file.getWriter().pop().pop();
	}

	// returns true if still alive
	@Override
	public boolean update(boolean do_tick) {
		// A hidden monster's animation does not advance until it appears.
		if (mode != Mode.HIDDEN)
			super.update(do_tick);

		// Health at zero outside DEAD returns early and skips the state machine and the timers.
		if (health <= 0 && mode != Mode.DEAD) {
			System.out.println("Killing unkillable monster");
			return true;
		}

		for (int i = 0; i < conditions.size; i++) {
			if (conditions.get(i).getLastsUntil() <= DungeonGame.getGameScreen().getGameTime()) {
				// Steps back one index because removeIndex shifts the later conditions down.
				conditions.removeIndex(i);
				i--;
			}
		}

		boolean hasPlayerLineOfSight;
		Player player = DungeonGame.getGameScreen().player;
		Party party = DungeonGame.getGameScreen().party;
		// Manhattan distance on rounded offsets, e.g. player at (5,3) and monster at (3,4) gives 2
		// + 1 = 3.
		int playerTaxiDistance = Math.abs(Math.round(player.pos.x - x)) + Math.abs(Math.round(player.pos.y - y));

		DungeonLevelMesh currentDungeonLevelMesh = DungeonGame.getGameScreen().getCurrentDungeonLevel().getMesh();

		switch (mode) {
		case HIDDEN: {
			// Spotting from hiding needs only distance, not line of sight.
			if (playerTaxiDistance <= monsterType.getSpotDistance()) {
				// Directions are 0 = -y, 1 = +x, 2 = +y, 3 = -x. The value stays -1 when the
				// player shares neither row nor column.
				int need_dir = -1;
				if (player.pos.y == y) {
					if (player.pos.x > x)
						need_dir = 1;
					else
						need_dir = 3;
				} else if (player.pos.x == x) {
					if (player.pos.y > y)
						need_dir = 2;
					else
						need_dir = 0;
				}
				if (need_dir >= 0)
					dir = need_dir;

				appear();
			}
			break;
		}
		// These modes only wait for animationFinished() to return them to WAIT.
		case APPEAR:
		case DRAW_WEAPON:
		case ATTACK:
			break;
		case TELEPORT:
			// Runs after the 1.5 s delay set when the teleport was chosen, then waits 0.1 s
			// whether or not a free tile was found.
			if (waitTime <= 0) {
				MonsterType.MonsterAbility teleport = monsterType.getAbility(MonsterType.MonsterAbilityType.TELEPORT);
				tryTeleport(player, teleport);
				modeWait(0.1f);
			}
			break;
		case WAIT: {
			if (waitTime <= 0) {
				int need_dir = -1;
				if (player.pos.y == y) {
					if (player.pos.x > x)
						need_dir = 1;
					else
						need_dir = 3;
				} else if (player.pos.x == x) {
					if (player.pos.y > y)
						need_dir = 2;
					else
						need_dir = 0;
				}

				// check line of sight to player
				hasPlayerLineOfSight = currentDungeonLevelMesh.checkLineOfSight(x, y, player.pos);
				// Losing interest needs only distance, so the chase continues without line of
				// sight until the player is beyond chase distance.
				if (hasSeenPlayer && playerTaxiDistance > monsterType.getChaseDistance()) {
					hasSeenPlayer = false;
				}

				if (!hasSeenPlayer && hasPlayerLineOfSight && monsterType.getSpotDistance() >= playerTaxiDistance) {
					hasSeenPlayer = true;
				}

				MonsterType.MonsterAbility fireball = monsterType.getAbility(MonsterType.MonsterAbilityType.FIREBALL);
				// A fireball takes priority over melee. It needs taxi distance 4 or less, the
				// monster facing the player along a shared row or column, and a visible party.
				if (shouldAttack && fireball != null && fireball.canUse() && hasPlayerLineOfSight && playerTaxiDistance < 5
						&& dir == need_dir && party.isVisible()) {
					fireball.use();
					mode = Mode.CASTSPELL;
					castSpell = fireball;
					startAnimation("spell");
					// The 1.11 s cast time is also handed to the projectile.
					waitTime = 1.11f;

					// Launch offset for facing 0, rotated by 90 degrees per direction step.
					fireBallOffset.set(-0.1f, -0.6f);
					fireBallOffset.rotate(dir * 90.0f);
					
					float dist = DungeonGame.getGameScreen().player.pos.dst(x, y);
					float volume = 1;
					// Full volume within 5 units, then falls off, e.g. dist 6 gives 1/(6-4) = 0.5.
					if (dist > 5)
						volume = 1/(dist-4);
					DungeonGame.playSound("fireball", volume);
					
					// Difficulty 1 gives hit size 2, difficulty 2 gives 4, and any other value
					// gives 1.
					int hitSize = 1;
					if (DungeonGame.getGameScreen().getMonsterDifficulty() == 1)
						hitSize = 2;
					if (DungeonGame.getGameScreen().getMonsterDifficulty() == 2)
						hitSize = 4;
					DungeonGame.getGameScreen().addDungeonObject(
							spellProjectile = new ProjectileSpellObject(Hero.DamageType.FIRE, castSpell.strength * 4, hitSize,
									waitTime, (int) x + fireBallOffset.x, (int) y + fireBallOffset.y, (int) dir, 0, null, this));
				} else if (shouldAttack && hasPlayerLineOfSight && playerTaxiDistance == 1 && party.isVisible()) {
					if (dir == need_dir) {
						// Probes from the player's tile with the monster-to-player step and
						// strikes only if the probe reports the player. Otherwise it waits 0.5 s
						// and rechecks.
						DungeonLevelMesh.HitTest hit = currentDungeonLevelMesh.hitTest(Math.round(player.pos.x), Math.round(player.pos.y),
								Math.round(player.pos.x) - Math.round(x), Math.round(player.pos.y) - Math.round(y), false);
						if (hit.player)
							attack();
						else
							modeWait(0.5f); // target movement
					} else {
						turn(need_dir);
					}
					
				} else if (hasPlayerLineOfSight || hasSeenPlayer) {
					// Chasing applies from 2 tiles up to chase distance; adjacent targets are
					// handled by the melee branch above.
					if (playerTaxiDistance > 1 && playerTaxiDistance <= monsterType.getChaseDistance() && party.isVisible()) {
						MonsterType.MonsterAbility teleport = monsterType.getAbility(MonsterType.MonsterAbilityType.TELEPORT);
						boolean teleported = false;

						// Teleport also needs line of sight and the player within
						// teleport.strength tiles.
						if (hasPlayerLineOfSight && teleport != null && teleport.canUse()
								&& playerTaxiDistance <= teleport.strength) {
							DungeonGame.playSound("teleport");
							teleport.use();
							modeWait(1.5f);
							mode = Mode.TELEPORT;
							teleported = true;

							DungeonGame.getGameScreen().effects.add(new TeleportEffect(2, new Vector3(x, 0.5f, y)));
						}

						if (!teleported) {
							Integer move_need_dir;
							Vector2 target = currentDungeonLevelMesh.findPath(Math.round(x), Math.round(y),
									Math.round(player.pos.x), Math.round(player.pos.y));
							moveX = target.x;
							moveY = target.y;

							// A zero step from findPath means no move is available, so it retries
							// after 0.2 s.
							if (moveX == 0 && moveY == 0) {
								modeWait(0.2f);
								break;
							}

							move_need_dir = null;
							if (moveY < 0)
								move_need_dir = 0;
							if (moveX > 0)
								move_need_dir = 1;
							if (moveY > 0)
								move_need_dir = 2;
							if (moveX < 0)
								move_need_dir = 3;

							if (dir == move_need_dir) {
								stopAnimation();
								// TODO If we are moving next to player, instantly attack!!
								mode = Mode.MOVE;
							} else {
								// Turning clears the step, so MOVE starts only once facing the
								// right way; the next WAIT recomputes the path.
								moveX = 0;
								moveY = 0;
								turn(move_need_dir);
							}
						}
					} else {
						// follow patrol path
						if (path != null) {
							// check for this first
							if (pathCoord != null && (pathCoord.getX() != (int) x || pathCoord.getY() != (int) y)) {
								mode = Mode.MOVE;

							} else {
								// Advances to the next patrol coord, wrapping, e.g. with 4 coords
								// index 3 goes to 0.
								nextPathIndex = pathIndex + 1;
								if (nextPathIndex >= path.getNumCoords())
									nextPathIndex = 0;
								pathCoord = path.getCoord(nextPathIndex);
								mode = Mode.MOVE;
							}
						}
					}
				} else {
					// With no path the monster stays in WAIT with an expired timer and re-decides
					// on every update.
					if (path != null) {
						// check for this first
						if (pathCoord != null && (pathCoord.getX() != (int) x || pathCoord.getY() != (int) y)) {
							mode = Mode.MOVE;
						} else {
							nextPathIndex = pathIndex + 1;
							if (nextPathIndex >= path.getNumCoords())
								nextPathIndex = 0;
							pathCoord = path.getCoord(nextPathIndex);
							mode = Mode.MOVE;
						}
					}
				}
			}
			break;
		}
		case MOVE: {
			// With no step pending, MOVE heads for pathCoord along the row or column it shares
			// with the current tile: it turns first, then probes the next tile and steps only if
			// the tile is free.
			if (moveX == 0 && moveY == 0) {
				// hit target?
				if (pathCoord != null && pathCoord.getX() == (int) x) {
					if (pathCoord.getY() > (int) y) {
						final int need_dir = 2;
						if (dir == need_dir) {
							DungeonLevelMesh.HitTest hit = currentDungeonLevelMesh.hitTest((int) x, (int) y + 1, 0, 1, false);
							if (!hit.found) {
								moveY = 1;
								stuckWait = 0;
								stopAnimation();
							} else {
								// Blocked, so it waits 1 s and, after repeated blocks, resyncs to
								// the patrol path.
								stuckWait();
							}
						} else {
							turn(need_dir);
						}
					} else if (pathCoord.getY() < (int) y) {
						final int need_dir = 0;
						if (dir == need_dir) {
							DungeonLevelMesh.HitTest hit = currentDungeonLevelMesh.hitTest((int) x, (int) y - 1, 0, -1, false);
							if (!hit.found) {
								moveY = -1;
								stuckWait = 0;
								stopAnimation();
							} else {
								stuckWait();
							}
						} else {
							turn(need_dir);
						}
					} else {
						// duplicate, force next
						pathIndex = nextPathIndex;
						System.out.println("Monster " + debugid() + " reached path coord (dup)");
						modeWait(0);
					}
				} else if (pathCoord != null && pathCoord.getY() == (int) y) {
					if (pathCoord.getX() > (int) x) {
						final int need_dir = 1;
						if (dir == need_dir) {
							DungeonLevelMesh.HitTest hit = currentDungeonLevelMesh.hitTest((int) x + 1, (int) y, 1, 0, false);
							if (!hit.found) {
								moveX = 1;
								stuckWait = 0;
								stopAnimation();
							} else {
								stuckWait();
							}
						} else {
							turn(need_dir);
						}
					} else if (pathCoord.getX() < (int) x) {
						final int need_dir = 3;
						if (dir == need_dir) {
							DungeonLevelMesh.HitTest hit = currentDungeonLevelMesh.hitTest((int) x - 1, (int) y, -1, 0, false);
							if (!hit.found) {
								moveX = -1;
								stuckWait = 0;
								stopAnimation();
							} else {
								stuckWait();
							}
						} else {
							turn(need_dir);
						}
					}
				} else {
					// A pathCoord that shares neither row nor column cannot be walked straight, so
					// the monster waits 1 s.
					modeWait(1);
				}
			} else {
				float signMoveX = Math.signum(moveX);
				float signMoveY = Math.signum(moveY);
				// Moves at most 1/30 tile per update because the delta is capped, so a tile takes
				// at least 30 updates.
				x += Math.min(Gdx.graphics.getDeltaTime(), 0.033333335f) * signMoveX;
				y += Math.min(Gdx.graphics.getDeltaTime(), 0.033333335f) * signMoveY;
				moveX -= Math.min(Gdx.graphics.getDeltaTime(), 0.033333335f) * signMoveX;
				moveY -= Math.min(Gdx.graphics.getDeltaTime(), 0.033333335f) * signMoveY;

				// The step ends once each axis remainder has crossed or reached zero; the position
				// is then snapped to the tile to drop float drift.
				if ((signMoveX != Math.signum(moveX) || Math.signum(moveX) == 0)
						&& (signMoveY != Math.signum(moveY) || Math.signum(moveY) == 0)) {
					x = Math.round(x);
					y = Math.round(y);
					moveX = 0;
					moveY = 0;

					if (pathCoord != null && pathCoord.getX() == (int) x && pathCoord.getY() == (int) y)
						pathIndex = nextPathIndex;

					for (DungeonObject obj : DungeonGame.getGameScreen().getCurrentDungeonLevel().getDungeonObjects()) {
						// Each level object may react to the monster arriving, for example by
						// killing it; a death returns false straight away.
						obj.checkMonsterEnter(this);

						if (isDead())
							return false;
					}

					modeWait(monsterType.getWaitTimeMove());
				}
			}
			break;
		}
		case TURN: {
			// Rotates by the capped delta per update. For example, dir 0 turning -1 passes -1,
			// wraps to about 2.98 and rounds to 3; dir 3 turning +1 reaches about 4.02 and gives 4
			// % 4 = 0.
			dir += turn * Math.min(Gdx.graphics.getDeltaTime(), 0.033333335f);
			if (Math.abs(dir - startTurnDir) > 1) {
				if (dir < 0)
					dir += 4;
				dir = Math.round(dir) % 4; // fix inaccuracies
				modeWait(monsterType.getWaitTimeTurn());
			}
			break;
		}
		case DEAD:
			if (waitTime <= 0) {
				return false;
			} else if (waitTime < 5.0f) {
				// The corpse sinks only during the last 5 of its 15 seconds.
				z -= Gdx.graphics.getDeltaTime() * 0.1f;
			}
			break;
			
		case CASTSPELL:
			if (waitTime < 0) {
				// Releases the projectile so it stops following the hand. The large wait keeps
				// CASTSPELL idle until animationFinished() switches to WAIT.
				spellProjectile = null;
				
				//be done!
				waitTime = 1000000;
			}
			break;
		default:
			break;

		}

		if (spellProjectile != null) {
			Vector2 offset = new Vector2(0, -0.1f);
			offset.rotate(dir * 90.0f);
			
			// Positions the projectile at this named hand node: node z, scaled, gives the height;
			// the node offset, rotated by facing, is subtracted from the monster's tile position.
			Matrix4 spellPositionMatrix = modelInstance.getNode("NecromancerLFinger01").globalTransform;
			Vector3 spellPosition = new Vector3(0, 0, 0);
			spellPositionMatrix.getTranslation(spellPosition);
			spellProjectile.setH(0.5f + spellPosition.z * modelInfo.modelScale);
			spellPosition.rotate(-dir * 90, 0, 1, 0);
			spellProjectile.x = (this.x + offset.x - (spellPosition.x * modelInfo.modelScale));
			spellProjectile.y = (this.y + offset.y - (spellPosition.z * modelInfo.modelScale));
		}

		// update timers
		if (waitTime > 0) {
			// Timers use the raw, uncapped delta, unlike movement and turning.
			waitTime -= Gdx.graphics.getRawDeltaTime();
		}
		if (damageSoundWait > 0) {
			damageSoundWait -= Gdx.graphics.getRawDeltaTime();
		}
		return true;
	}

	/**
	 * Tries the four tiles around the player's target tile. The tile behind the player comes
	 * first, then the two sides, then the front, and each candidate faces the player's tile.
	 */
	private boolean tryTeleport(Player player, MonsterType.MonsterAbility teleport) {
		if (player.dir == 0) {
			if (tryTeleport(player, player.getTargetX(), player.getTargetY() + 1, 0))
				return true;

			if (tryTeleport(player, player.getTargetX() - 1, player.getTargetY(), 1))
				return true;

			if (tryTeleport(player, player.getTargetX() + 1, player.getTargetY(), 3))
				return true;

			if (tryTeleport(player, player.getTargetX(), player.getTargetY() - 1, 2))
				return true;
		} else if (player.dir == 1) {
			if (tryTeleport(player, player.getTargetX() - 1, player.getTargetY(), 1))
				return true;

			if (tryTeleport(player, player.getTargetX(), player.getTargetY() - 1, 2))
				return true;

			if (tryTeleport(player, player.getTargetX(), player.getTargetY() + 1, 0))
				return true;

			if (tryTeleport(player, player.getTargetX() + 1, player.getTargetY(), 3))
				return true;
		} else if (player.dir == 2) {
			if (tryTeleport(player, player.getTargetX(), player.getTargetY() - 1, 2))
				return true;

			if (tryTeleport(player, player.getTargetX() - 1, player.getTargetY(), 1))
				return true;

			if (tryTeleport(player, player.getTargetX() + 1, player.getTargetY(), 3))
				return true;

			if (tryTeleport(player, player.getTargetX(), player.getTargetY() + 1, 0))
				return true;
		} else if (player.dir == 3) {
			if (tryTeleport(player, player.getTargetX() + 1, player.getTargetY(), 3))
				return true;

			if (tryTeleport(player, player.getTargetX(), player.getTargetY() - 1, 2))
				return true;

			if (tryTeleport(player, player.getTargetX(), player.getTargetY() + 1, 0))
				return true;

			if (tryTeleport(player, player.getTargetX() - 1, player.getTargetY(), 1))
				return true;
		}
		return false;
	}

	private boolean tryTeleport(Player player, float x, float y, float dir) {
		boolean teleported = false;
		DungeonLevelMesh currentDungeonLevelMesh = DungeonGame.getGameScreen().getCurrentDungeonLevel().getMesh();
		// A zero step probes only the tile itself; the monster moves there only when nothing is
		// found.
		DungeonLevelMesh.HitTest hit = currentDungeonLevelMesh.hitTest(Math.round(x), Math.round(y), 0, 0, false);
		if (!hit.found) {
			System.out.println("Teleported to " + x + "," + y + "," + dir);
			this.x = x;
			this.y = y;
			this.dir = dir;
			teleported = true;
		}
		return teleported;
	}

	private void stuckWait() {
		stuckWait++;
		// Resyncs from the sixth consecutive block on. It scans the segments after nextPathIndex
		// with wrap-around (with 4 coords and next = 2: segments 3-0, 0-1, 1-2) for one containing
		// the current tile.
		if (stuckWait > 5) {
			for (int checkPathIndex = nextPathIndex + 1; checkPathIndex != nextPathIndex; checkPathIndex++) {
				if (checkPathIndex >= path.getNumCoords()) {
					checkPathIndex = 0;
					if (checkPathIndex == nextPathIndex)
						break;
				}

				int checkPathIndex2 = checkPathIndex + 1;
				if (checkPathIndex2 >= path.getNumCoords())
					checkPathIndex2 = 0;

				if (path.isOnPath((int) x, (int) y, checkPathIndex, checkPathIndex2)) {
					pathIndex = checkPathIndex;
					nextPathIndex = checkPathIndex2;
					// With pathCoord cleared, WAIT sets nextPathIndex to pathIndex + 1 and heads
					// for the end of the found segment.
					pathCoord = null;
					break;
				}
			}
		}
		modeWait(1);
	}

	private String debugid() {
		return "(" + debugStartPosX + "," + debugStartPosY + ")";
	}

	/**
	 * Picks the shorter rotation: 3 to 0 turns +1, 0 to 3 turns -1, and otherwise the sign of the
	 * difference. A 180-degree change takes two TURN passes with a WAIT between.
	 */
	private void turn(int need_dir) {
		if (Math.round(dir) == 3 && need_dir == 0)
			turn = 1;
		else if (Math.round(dir) == 0 && need_dir == 3)
			turn = -1;
		else if (dir > need_dir)
			turn = -1;
		else
			turn = 1;

		stopAnimation();
		startTurnDir = dir;
		mode = Mode.TURN;
	}

	private void appear() {
		mode = Mode.APPEAR;
		startAnimation("appear");
	}

	private void drawWeapon() {
		mode = Mode.DRAW_WEAPON;
		startAnimation("draw_weapon");
	}

	private void attack() {
		// An unarmed monster draws its weapon first; the WAIT after DRAW_WEAPON re-runs the melee
		// check and strikes then.
		if (!weaponDrawn)
			drawWeapon();
		else {
			mode = Mode.ATTACK;
			monsterType.playAttackSound();
			startAnimation("attack");

			// can we get an attack in?
			Hero hero = DungeonGame.getGameScreen().party.getFromDir((int) dir);
			if (hero != null) {
				Hero.DamageType damageType = monsterType.getDamageType();
				// Rolls minDamage plus a rounded share of randDamage, e.g. min 3 and rand 4 give 3
				// to 7. Each active condition then adjusts the value in turn.
				int damage = (int) (monsterType.getMinDamage() + Math.round(Math.random() * monsterType.getRandDamage()));
				for (Condition condition : conditions) {
					damage = condition.adjustDamage(damage, damageType);
				} 
				hero.attack(monsterType.getAttackSkill(), damageType, damage, monsterType.getName());

				MonsterType.MonsterAbility poison = monsterType.getAbility(MonsterType.MonsterAbilityType.POISON);
				if (poison != null && poison.canUse()) {
					poison.use();
					hero.addCondition(new Condition(Condition.ConditionType.POISON, poison.strength, 6));
				}

				MonsterType.MonsterAbility freeze = monsterType.getAbility(MonsterType.MonsterAbilityType.FREEZE);
				if (freeze != null && freeze.canUse()) {
					freeze.use();
					DungeonGame.playSound("freeze");
					DungeonGame.getGameScreen().partyWindow.frozen(hero);
					hero.addCondition(new Condition(Condition.ConditionType.FROZEN, freeze.strength, 2));
				}
			}
		}
	}

	private void modeWait(float time) {
		waitTime = time;
		mode = Mode.WAIT;
		// Stops one-shot animations so render() can start the idle or combat idle loop.
		if (animating && getCurrentAnimId() != "idle" && getCurrentAnimId() != "combat_idle")
			stopAnimation();
	}

	@Override
	public void animationFinished(AnimationController.AnimationDesc animation) {
		if (mode == Mode.DEAD) {
			System.out.println("animationFinished DEAD");
			if (modelInfo.animationSplitData != null) {
				setAnimationLastKeyframe("die");
			}
			stopAnimation();
		} else if (mode == Mode.CASTSPELL) {
			System.out.println("animationFinished SPELL");
			modeWait(1);
		} else if (mode == Mode.ATTACK) {
			System.out.println("animationFinished ATTACK");
			modeWait(monsterType.getWaitTimeAttack());
		} else if (mode == Mode.APPEAR) {
			System.out.println("animationFinished APPEAR");
			modeWait(monsterType.getWaitTimeAppear());
		} else if (mode == Mode.DRAW_WEAPON) {
			System.out.println("animationFinished DRAW_WEAPON");
			weaponDrawn = true;
			holdWeapon = true;
			modeWait(monsterType.getWaitTimeDrawWeapon());
		} else if (mode == Mode.WAIT) {
			stopAnimation();
		}
	}

	@Override
	public int attack(float attack, Hero.DamageType damageType, int damage, Hero.SpecialAttack specialAttack) {
		if (health <= 0)
			return 0;
		// player is hitting us!
		int x = Gdx.graphics.getWidth() / 2;
		int y = Gdx.graphics.getHeight() / 2;
		// For example, defense 10 and attack 4 give 0.10 + 0.16 * 10 / (1 + 5) ≈ 0.367. A negative
		// attack counts as 0, making the divisor 1.
		final float evadeChance = 0.10f + (0.16f * (monsterType.getDefenseSkill() / (1.0f + (attack < 0 ? 0 : attack + 1))));
		System.out.println("Defense " + monsterType.getDefenseSkill() + " hero attack " + (attack < 0 ? 0 : attack + 1) + " evade chance " + evadeChance);
		// Dark, fire and lightning damage can never be evaded.
		if (damageType != Hero.DamageType.DARK && damageType != Hero.DamageType.FIRE && damageType != Hero.DamageType.LIGHTNING
				&& Math.random() < evadeChance) {
			DungeonGame.getGameScreen().addAnimText(x, y, AnimText.Type.EVADE, "Miss");

			// The dodge is queued while an attack, draw or cast animation plays and played at once
			// otherwise; it is skipped when something is already queued.
			if (getQueuedAnimation() == null) {
				if (mode == Mode.ATTACK || mode == Mode.DRAW_WEAPON || mode == Mode.CASTSPELL)
					queueAnimation("dodge");
				else
					actionAnimation("dodge");
			}
		} else {
			damage = damage(damageType, damage);
			String damageTypeString = DungeonGame.getGameScreen().partyWindow.damageTypeStrings.get(damageType);
			String specialAttackString = Hero.getSpecialAttackString(specialAttack);
			if (specialAttackString != "")
				specialAttackString = " " + specialAttackString;
			DungeonGame.getGameScreen().addAnimText(x, y, AnimText.Type.DAMAGE, damage + " " + damageTypeString + specialAttackString);
			DungeonGame.getGameScreen().log(null, AnimText.Type.GENERAL,
					monsterType.getName() + " was hit for " + damage + " " + damageTypeString + specialAttackString + " damage.");

			// On a killing blow death() has already set DEAD, so 0 is returned and no hit
			// animation plays.
			if (mode == Mode.DEAD)
				return 0;

			if (mode == Mode.ATTACK || mode == Mode.DRAW_WEAPON || mode == Mode.CASTSPELL)
				queueAnimation("hit");
			else
				actionAnimation("hit");
			return damage;
		}
		return 0;
	}

	/**
	 * Only blunt, pierce and slash damage meet armor. Armor up to 5 is subtracted flat. Above 5,
	 * damage loses 5 and then a share a/100 * e^(-a/700) of the rest, where a = armor - 5. E.g.
	 * armor 25 and damage 20: 15 - 15 * 0.194 ≈ 12.08, truncated to 12.
	 */
	private int performArmorReduction(Hero.DamageType damageType, int orgDamage) {
		int damage = orgDamage;
		float armor = 0;
		if (damageType == Hero.DamageType.BLUNT)
			armor = monsterType.getBluntArmor();
		else if (damageType == Hero.DamageType.PIERCE)
			armor = monsterType.getPiercingArmor();
		else if (damageType == Hero.DamageType.SLASH)
			armor = monsterType.getSlashingArmor();

		if (armor <= 5)
			damage -= armor;
		else {
			armor -= 5;
			if (armor > 0) {
				float absorbPercent = (float) ((armor / 100.0f) * Math.exp(-armor / 700.0));
				damage -= 5;
				damage -= damage * (absorbPercent);
			}
		}
		if (damage <= 0)
			damage = 0;
		// Any positive hit deals at least 1, e.g. damage 2 against armor 3.
		if (damage <= 1 && orgDamage > 0)
			damage = 1;

		return damage;
	}

	private int damage(Hero.DamageType damageType, int damage) {
		damage = performArmorReduction(damageType, damage);
		if (damage > 0) {
			if (damageSoundWait <= 0) {
				monsterType.playDamageSound();
				damageSoundWait = 1;
			}

			// TODO battle cry, scream, groan
			health -= damage;
			if (health <= 0) {
				death();
			}
		} else {
			damage = 0;
		}
		return damage;
	}

	/**
	 * Removes a fireball still in flight and counts the kill. Each trigger object fires only if no
	 * other non-dead monster holds it; this monster is already DEAD, so it is excluded.
	 */
	private void death() {
		conditions.clear();
		monsterType.playDeathSound();
		startAnimation("die");
		mode = Mode.DEAD;
		waitTime = 15;
		if (spellProjectile != null) {
			DungeonGame.getGameScreen().removeDungeonObject(spellProjectile);
			spellProjectile.removeEffect();
			spellProjectile = null;
		}
		DungeonGame.getGameScreen().monsterKilled();

		if (triggerObjects != null) {
			for (DungeonObject obj : triggerObjects) {
				boolean found_alive = false;
				for (DungeonObject obj2 : DungeonGame.getGameScreen().getCurrentDungeonLevel().getDungeonObjects()) {
					if (obj2 instanceof MonsterObject) {
						MonsterObject monster = (MonsterObject) obj2;
						if (monster.triggerObjects != null && monster.triggerObjects.contains(obj) && monster.mode != Mode.DEAD) {
							found_alive = true;
							break;
						}
					}
				}

				if (!found_alive)
					obj.trigger();
			}
		}

	}

	public boolean isDead() {
		return mode == Mode.DEAD;
	}

	@Override
	public boolean isWalkable() {
		// The corpse blocks the tile for its first 2 seconds only.
		return mode == Mode.DEAD && waitTime < 13;
	}

	@Override
	public void trigger() {
	}

	@Override
	public int getOccupiedX() {
		// Includes the pending step, e.g. x 3.4 with moveX 0.6 occupies tile 4.
		return Math.round(x + moveX);
	}

	@Override
	public int getOccupiedY() {
		return Math.round(y + moveY);
	}

	public void addCondition(Condition.ConditionType type, int strength) {
		conditions.add(new Condition(type, strength));
	}

	@Override
	public void render(PerspectiveCamera camera, ShaderProgram shader, ModelBatch model_batch, Environment environment) {
		// Hidden monsters are not drawn. When nothing is animating, a looping animation is chosen
		// from the mode, and the conditions are drawn above the model's scaled top.
		if (mode != Mode.HIDDEN) {
			// TODO queue if already animating
			if (!animating && mode != Mode.DEAD) {
				if (mode == Mode.MOVE)
					startAnimation("walk_forward");
				else if (mode == Mode.TURN) {
					if (modelInfo.hasTurning) {
						if (turn > 0)
							startAnimation("walk_right");
						else
							startAnimation("walk_left");
					} else
						startAnimation("walk_forward");
				} else if (weaponDrawn && modelInfo.hasCombatIdle)
					startAnimation("combat_idle");
				else
					startAnimation("idle");
			}

			super.render(camera, shader, model_batch, environment);

			for (Condition c : conditions) { 
				c.render(camera, x, bbox.getMax().y * modelInfo.modelScale, y);
			}
		}
	}
}
