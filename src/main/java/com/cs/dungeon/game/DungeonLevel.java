/*
 * Builds and holds one dungeon floor: its game objects, the grid of explored tiles, the wall mesh
 * and the path polylines. `loadMap` picks the source. If the current save game has an entry for
 * the level, objects come from that JSON; otherwise they are built from the Tiled object layer,
 * with map properties resolved into triggers. During play, `update` ticks every object and applies
 * queued additions and removals only after the pass. `save` writes the level number, the
 * serialized explored grid and each object's own JSON. `getMonsterObjectAt` answers movement, hit
 * and chain-target queries against walls, doors and monsters.
 */
package com.cs.dungeon.game;

import com.badlogic.gdx.graphics.g2d.tiled.TiledMap;
import com.badlogic.gdx.graphics.g2d.tiled.TiledObject;
import com.badlogic.gdx.graphics.g2d.tiled.TiledObjectGroup;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Base64Coder;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.JsonValue;
import com.cs.dungeon.DungeonGame;
import com.cs.dungeon.items.Item;
import com.cs.dungeon.objects.AltarObject;
import com.cs.dungeon.objects.CheckpointObject;
import com.cs.dungeon.objects.DoorObject;
import com.cs.dungeon.objects.DungeonObject;
import com.cs.dungeon.objects.FloorButtonObject;
import com.cs.dungeon.objects.HeroObject;
import com.cs.dungeon.objects.ItemObject;
import com.cs.dungeon.objects.KeyHoleObject;
import com.cs.dungeon.objects.MonsterObject;
import com.cs.dungeon.objects.PuzzleObject;
import com.cs.dungeon.objects.RotatorObject;
import com.cs.dungeon.objects.SecretAreaObject;
import com.cs.dungeon.objects.StairsDownObject;
import com.cs.dungeon.objects.StairsUpObject;
import com.cs.dungeon.objects.TextObject;
import com.cs.dungeon.objects.TrapObject;
import com.cs.dungeon.objects.TreasureChestObject;
import com.cs.dungeon.objects.WallButtonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Iterator;

public class DungeonLevel {
	/**
	 * True only while `loadObjects` runs, so other code can tell map-driven construction apart
	 * from objects created during play; it is static, so it reflects whichever level is loading.
	 */
	private static boolean loadingObjects = false;
	private int level;
	private ArrayList<DungeonObject> dungeonObjects;
	/**
	 * Objects queued by `addDungeonObject` and `removeDungeonObject`; they are merged into
	 * `dungeonObjects` only at the end of `update`, so the main list never changes while it is
	 * being iterated there.
	 */
	private ArrayList<DungeonObject> addDungeonObjects;
	private ArrayList<DungeonObject> removeDungeonObjects;
	/**
	 * Indexed `[y][x]`, rows first; a tile becomes true only through `setMapExplored`.
	 */
	private boolean mapExplored[][];
	private DungeonLevelMesh mesh;
	private Array<Path> paths;
	
	/**
	 * A single shared result reused by every `getMonsterObjectAt(Vector2, Vector2, float)` call,
	 * so a returned hit is overwritten by the next query and must be read before then.
	 */
	private static MonsterHit monsterhit = new MonsterHit();

	/**
	 * Fresh-level constructor; the level registers itself as the game screen's current level
	 * before any object is built, then fills its object list from the Tiled object group.
	 */
	public DungeonLevel(int level, int tilesWidth, int tilesHeight, TiledObjectGroup objectGroup, DungeonLevelMesh mesh, Array<Path> paths) {
		this.level = level;
		addDungeonObjects = new ArrayList<DungeonObject>();
		removeDungeonObjects = new ArrayList<DungeonObject>();
		dungeonObjects = new ArrayList<DungeonObject>();

		mapExplored = new boolean[tilesHeight][tilesWidth];
		
		this.mesh = mesh;
		this.paths = paths;

		DungeonGame.getGameScreen().setCurrentDungeonLevel(this);

		loadObjects(objectGroup);
	}
	
	/**
	 * Save-game constructor; the width and height keys only size a placeholder grid, which
	 * `loadSaveGameObjects` then replaces with the deserialized one, and the level number also
	 * comes from there.
	 */
	public DungeonLevel(JsonValue map, DungeonLevelMesh mesh, Array<Path> paths) throws ClassNotFoundException, IOException {
		addDungeonObjects = new ArrayList<DungeonObject>();
		removeDungeonObjects = new ArrayList<DungeonObject>();
		dungeonObjects = new ArrayList<DungeonObject>();
		
		mapExplored = new boolean[Integer.parseInt(map.getString("mapExploredHeight"))][Integer.parseInt(map.getString("mapExploredWidth"))];

		this.mesh = mesh;
		this.paths = paths;
		
		DungeonGame.getGameScreen().setCurrentDungeonLevel(this);

		loadSaveGameObjects(map);
	}
	
	public void dispose() {
		mesh.dispose();
	}

	/**
	 * Objects are handled in the object group's order, and every trigger lookup scans only objects
	 * already added, so a button, monster or key hole must come after the objects it targets. The
	 * `trigger_id` of each object is set at the end of its own iteration, so later objects can
	 * find it.
	 */
	public void loadObjects(TiledObjectGroup objectGroup) {
		loadingObjects = true;
		
		Player player = DungeonGame.getGameScreen().player;
		
		// Add objects
		for (TiledObject object : objectGroup.objects) {
			// Pixel position to tile, rounding to nearest: x 96 gives tile 3, and x 80 (2.5 tiles)
			// also gives 3, since `Math.round` rounds halves up.
			int x = Math.round(object.x / 32f);
			int y = Math.round(object.y / 32f);
			
			DungeonObject obj = null;

			if (object.gid == 17) {
				// Heroes
				int dir = Integer.parseInt(object.properties.get("dir"));
				int id = Integer.parseInt(object.properties.get("id"));
				obj = new HeroObject(x, y, dir, id);
				dungeonObjects.add(obj);
			} else if (object.gid == 18) {
				// Player start position
				player.setPosition(x, y, Integer.parseInt(object.properties.get("dir")));
			} else if (object.gid == 19) {
				// Text
				int dir = Integer.parseInt(object.properties.get("dir"));
				String text = object.properties.get("text");
				obj = new TextObject(x, y, dir, text);
				dungeonObjects.add(obj);
			} else if (object.gid == 20) {
				// Doors
				int dir = Integer.parseInt(object.properties.get("dir"));
				String type = object.type;
				String mode = "closed";
				boolean interactOpen = false;
				if (object.properties.containsKey("mode")) {
					mode = object.properties.get("mode");
				}
				if (object.properties.containsKey("interact_open")) {
					if (Integer.parseInt(object.properties.get("interact_open")) > 0) {
						interactOpen = true;
					}
				}
				obj = new DoorObject(x, y, dir, type, mode, interactOpen);
				dungeonObjects.add(obj);
			} else if (object.gid == 21) {
				// Monster
				int dir = 0;
				if (object.properties.containsKey("dir")) {
					dir = Integer.parseInt(object.properties.get("dir"));
				}
				ArrayList<DungeonObject> triggerObjects = new ArrayList<DungeonObject>();
				if (object.properties.containsKey("trigger")) {
					int trigger = Integer.parseInt(object.properties.get("trigger"));
					// A negative `trigger` value never matches, so the list stays empty and the
					// warning below is printed.
					for (DungeonObject tobj : dungeonObjects) {
						if (trigger >= 0 && tobj.getTriggerId() == trigger) {
							triggerObjects.add(tobj);
						}
					}
					if (triggerObjects.size() == 0) {
						System.out.println("No triggerobjects found at " + x + "," + y);
					}
				}
				// The object's type overrides its name as the monster id; a missing or unknown id
				// falls back to "spider" instead of failing.
				String monsterType = object.name;
				if (object.type != null) {
					monsterType = object.type;
				}
				if (monsterType == null || MonsterType.getMonsterTypeById(monsterType) == null) {
					System.out.println("Missing monstertype at " + x + " " + y);
					monsterType = "spider";
				}
				obj = new MonsterObject(MonsterType.getMonsterTypeById(monsterType), x, y, dir, triggerObjects);
				dungeonObjects.add(obj);
			} else if (object.gid == 22 || object.gid == 24 || object.gid == 32 || object.gid == 34) {
				// Buttons
				ArrayList<DungeonObject> triggerObjects = new ArrayList<DungeonObject>();
				ArrayList<DungeonObject> triggerOnceObjects = new ArrayList<DungeonObject>();
				int counter = 0;
				// Reads trigger/trigger_once, then trigger2/trigger_once2, ... until neither is present
				while(true) {
					counter++;
					String triggerKey = "trigger";
					String triggerOnceKey = "trigger_once";
					int trigger = -1;
					int trigger_once = -1;
					if (counter > 1) {
						triggerKey += counter;
						triggerOnceKey += counter;
					}
					if (object.properties.containsKey(triggerKey)) {
						trigger = Integer.parseInt(object.properties.get(triggerKey));
					}
					if (object.properties.containsKey(triggerOnceKey)) {
						trigger_once = Integer.parseInt(object.properties.get(triggerOnceKey));
					}
					for (DungeonObject tobj : dungeonObjects) {
						// An object whose id matches both the plain and the once id of the same
						// pair lands only in `triggerObjects`, because of the else-if.
						if (trigger >= 0 && tobj.getTriggerId() == trigger) {
							triggerObjects.add(tobj);
						} else if (trigger_once >= 0 && tobj.getTriggerId() == trigger_once) {
							triggerOnceObjects.add(tobj);
						}
					}
					if(trigger == -1 && trigger_once == -1) {
						break;
					}
				}
				if (triggerObjects.size() == 0 && triggerOnceObjects.size() == 0) {
					System.out.println("No triggerobjects found at " + x + "," + y);
				}
				// Default model offset (0, 0, -0.5); only x and y can be overridden by the map,
				// and only wall buttons and puzzles receive it.
				Vector3 modelOffset = new Vector3(0, 0, -0.5f);
				if (object.properties.containsKey("offset_x")) {
					modelOffset.x = Float.parseFloat(object.properties.get("offset_x"));
				}
				if (object.properties.containsKey("offset_y")) {
					modelOffset.y = Float.parseFloat(object.properties.get("offset_y"));
				}
				// Left null when absent, so the button constructors can tell "no disable target"
				// and "no retrigger delay" from any real value.
				Integer disableId = null;
				if (object.properties.containsKey("disable")) {
					disableId = Integer.parseInt(object.properties.get("disable"));
				}
				Integer retriggerDelay = null;
				if (object.properties.containsKey("retrigger_delay")) {
					retriggerDelay = Integer.parseInt(object.properties.get("retrigger_delay"));
				}

				int dir = 0;
				if (object.properties.containsKey("dir")) {
					dir = Integer.parseInt(object.properties.get("dir"));
				}

				int random_trigger = 0;
				if (object.properties.containsKey("random_trigger")) {
					random_trigger = Integer.parseInt(object.properties.get("random_trigger"));
				}

				if (object.gid == 22) {
					// Floor Buttons
					obj = new FloorButtonObject(x, y, triggerObjects, triggerOnceObjects, disableId, retriggerDelay, random_trigger);
					dungeonObjects.add(obj);
				} else if (object.gid == 24) {
					// Wall Buttons
					obj = new WallButtonObject(x, y, dir, object.type, triggerObjects, triggerOnceObjects, disableId, retriggerDelay, modelOffset);
					dungeonObjects.add(obj);
				} else if (object.gid == 32) {
					// Puzzle Buttons
					obj = new PuzzleObject(x, y, dir, "puzzle", triggerObjects, triggerOnceObjects, disableId, modelOffset);
					dungeonObjects.add(obj);
				} else if (object.gid == 34) {
					// Rotator
					obj = new RotatorObject(x, y, dir, triggerObjects, triggerOnceObjects, disableId, retriggerDelay);
					dungeonObjects.add(obj);
				}
			} else if (object.gid == 23) {
				// Item
				int dir = 0;
				int pos = 0;
				if (object.properties.containsKey("dir")) {
					dir = Integer.parseInt(object.properties.get("dir"));
				}
				if (object.properties.containsKey("pos")) {
					pos = Integer.parseInt(object.properties.get("pos"));
				}
				String itemId = object.properties.get("item_id");
				Item item = Item.getItemById(itemId);
				if (item == null) {
					System.out.println("Unable to lookup item '" + itemId + "'");
				} else {
					int count = 1;
					// Only the stackable item with id "arrow_00" is placed as a stack of two; every
					// other item gets a count of 1.
					if (item.isStackable() && itemId.equals("arrow_00")) {
						count = 2;
					}
					obj = new ItemObject(new Hero.InvItem(item, count), x, y, dir, pos);
					dungeonObjects.add(obj);
				}
			} else if (object.gid == 25) {
				// Checkpoint
				obj = new CheckpointObject(x, y);
				dungeonObjects.add(obj);
			} else if (object.gid == 26) {
				// Stairs Up
				int dir = 0;
				if (object.properties.containsKey("dir")) {
					dir = Integer.parseInt(object.properties.get("dir"));
				}
				int z = 0;
				if (object.properties.containsKey("z")) {
					z = Integer.parseInt(object.properties.get("z"));
				}
				obj = new StairsUpObject(x, y, dir, z);
				dungeonObjects.add(obj);
			} else if (object.gid == 27) {
				// Stairs Down
				int dir = 0;
				if (object.properties.containsKey("dir")) {
					dir = Integer.parseInt(object.properties.get("dir"));
				}
				obj = new StairsDownObject(x, y, dir);
				dungeonObjects.add(obj);
			} else if (object.gid == 28) {
				// Chest
				int dir = 0;
				boolean secret = false;
				if (object.properties.containsKey("dir")) {
					dir = Integer.parseInt(object.properties.get("dir"));
				}
				// Only the exact type "secret" marks a chest as secret; all of the chest's map
				// properties are handed to it unchanged.
				if (object.type != null && object.type.equals("secret")) {
					secret = true;
				}
				obj = new TreasureChestObject(x, y, dir, object.properties, secret);
				dungeonObjects.add(obj);
			} else if (object.gid == 29) {
				// Secret area
				obj = new SecretAreaObject(x, y);
				dungeonObjects.add(obj);
			} else if (object.gid == 30) {
				// Key hole
				int dir = 0;
				if (object.properties.containsKey("dir")) {
					dir = Integer.parseInt(object.properties.get("dir"));
				}
				int key_id = 0;
				if (object.properties.containsKey("key_id")) {
					key_id = Integer.parseInt(object.properties.get("key_id"));
				}
				int trigger = -1;
				int trigger_once = -1;
				if (object.properties.containsKey("trigger")) {
					trigger = Integer.parseInt(object.properties.get("trigger"));
				}
				if (object.properties.containsKey("trigger_once")) {
					trigger_once = Integer.parseInt(object.properties.get("trigger_once"));
				}
				ArrayList<DungeonObject> triggerObjects = new ArrayList<DungeonObject>();
				ArrayList<DungeonObject> triggerOnceObjects = new ArrayList<DungeonObject>();
				// A key hole reads only the unnumbered trigger pair, unlike buttons, which also
				// read numbered pairs.
				for (DungeonObject tobj : dungeonObjects) {
					if (trigger >= 0 && tobj.getTriggerId() == trigger) {
						triggerObjects.add(tobj);
					} else if (trigger_once >= 0 && tobj.getTriggerId() == trigger_once) {
						triggerOnceObjects.add(tobj);
					}
				}
				obj = new KeyHoleObject(x, y, dir, key_id, triggerObjects, triggerOnceObjects);
				dungeonObjects.add(obj);
			} else if (object.gid == 31) {
				// Altar
				int dir = 0;
				if (object.properties.containsKey("dir")) {
					dir = Integer.parseInt(object.properties.get("dir"));
				}
				obj = new AltarObject(x, y, dir);
				dungeonObjects.add(obj);
			} else if (object.gid == 33) {
				// Trap
				int dir = 0;
				if (object.properties.containsKey("dir")) {
					dir = Integer.parseInt(object.properties.get("dir"));
				}
				obj = new TrapObject(x, y, dir);
				dungeonObjects.add(obj);
			} else {
				System.out.println("Unknown object type " + object.gid + " at " + x + "," + y);
			}
			
			if (obj != null) {
				// Defaults are trigger id -1 and trigger count 1. The monster and button lookups
				// skip negative trigger values, so an object left at -1 is not picked up by any
				// later "trigger" value.
				int triggerId = -1;
				int triggerCount = 1;
				if (object.properties.containsKey("trigger_id")) {
					triggerId = Integer.parseInt(object.properties.get("trigger_id"));
				}
				if (object.properties.containsKey("trigger_count")) {
					triggerCount = Integer.parseInt(object.properties.get("trigger_count"));
				}
				obj.setTrigger(triggerId, triggerCount);
			}
		}
		
		loadingObjects = false;
	}
	
	private void loadSaveGameObjects(JsonValue map) throws IOException, ClassNotFoundException {
		String mapExploredString = map.getString("mapExplored");
		ByteArrayInputStream bais = new ByteArrayInputStream(Base64Coder.decode(mapExploredString));
		// Resolution of classes is restricted to `boolean[][]` and `boolean[]` (JVM names "[[Z"
		// and "[Z"); any other class in the stream fails with `InvalidClassException` before it is
		// loaded.
		ObjectInputStream ois = new ObjectInputStream(bais) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				if (!"[[Z".equals(name) && !"[Z".equals(name)) {
					throw new InvalidClassException(name, "Unexpected class in explored map data");
				}
				return super.resolveClass(desc);
			}
		};
	    mapExplored = (boolean[][]) ois.readObject();
	    
	    level = Integer.parseInt(map.getString("level"));
	    
	    JsonValue objs = map.get("objects");
	    for (JsonValue obj : objs) {
	    	// Each entry must be a JSON object with exactly one child, whose name is the object
	    	// type and whose value holds the data; any other shape is skipped silently.
	    	if(obj.size != 1) {
	    		continue;
	    	}
	    	JsonValue objData = obj.get(0);
	    	String type = objData.name();
	    	
	    	if(type.equals("Hero")) {
	    		dungeonObjects.add(new HeroObject(objData));
	    	} else if(type.equals("Door")) {
	    		dungeonObjects.add(new DoorObject(objData));
	    	} else if(type.equals("FloorButton")) {
	    		dungeonObjects.add(new FloorButtonObject(objData));
	    	} else if(type.equals("WallButton")) {
	    		dungeonObjects.add(new WallButtonObject(objData));
	    	} else if(type.equals("Item")) {
	    		dungeonObjects.add(new ItemObject(objData));
	    	} else if(type.equals("Text")) {
	    		dungeonObjects.add(new TextObject(objData));
	    	} else if(type.equals("Monster")) {
	    		// The monster type is looked up from "monsterTypeId" before construction and is
	    		// passed even if the lookup returns null.
	    		MonsterType monsterType = MonsterType.getMonsterTypeById(objData.getString("monsterTypeId"));
	    		dungeonObjects.add(new MonsterObject(monsterType, objData));
	    	} else if(type.equals("Checkpoint")) {
	    		dungeonObjects.add(new CheckpointObject(objData));
	    	} else if(type.equals("StairsUp")) {
	    		dungeonObjects.add(new StairsUpObject(objData));
	    	} else if(type.equals("StairsDown")) {
	    		dungeonObjects.add(new StairsDownObject(objData));
	    	} else if(type.equals("TreasureChest")) {
	    		dungeonObjects.add(new TreasureChestObject(objData));
	    	} else if(type.equals("SecretArea")) {
	    		dungeonObjects.add(new SecretAreaObject(objData));
	    	} else if(type.equals("KeyHole")) {
	    		dungeonObjects.add(new KeyHoleObject(objData));
	    	} else if(type.equals("Altar")) {
	    		dungeonObjects.add(new AltarObject(objData));
	    	} else if(type.equals("Puzzle")) {
	    		dungeonObjects.add(new PuzzleObject(objData));
	    	} else if(type.equals("Trap")) {
	    		dungeonObjects.add(new TrapObject(objData));
	    	} else if(type.equals("Projectile")) {
	    		// Projectiles are not restored
	    	} else if(type.equals("Rotator")) {
	    		dungeonObjects.add(new RotatorObject(objData));
	    	} else if(type.equals("AreaSpell")) {
	    		// Area spells are not restored
	    	} else {
	    		// Unknown type names abort the whole level load instead of being skipped, unlike
	    		// malformed entries above.
	    		throw new GdxRuntimeException("Unknown object type " + type);
	    	}
	    }
	}
	
	/**
	 * Writes one JSON object: level, the explored grid as Base64 of Java serialization, its size,
	 * and an "objects" array that each object fills itself. The two pops close the array and then
	 * the object, in that order. Width is taken from row 0, so a zero-height grid would fail here.
	 */
	public void save(GameSaveFile file) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    ObjectOutputStream oos = new ObjectOutputStream(baos);
	    oos.writeObject(mapExplored);
	    char[] out = Base64Coder.encode(baos.toByteArray());
	    
	    file.getWriter().object()
	    .set("level", level)
	    .set("mapExplored", new String(out))
	    .set("mapExploredWidth", getMapExploredWidth(0))
	    .set("mapExploredHeight", getMapExploredHeight())
	    	.array("objects");
	    
	    for(DungeonObject obj : dungeonObjects) {
	    	obj.save(file);
	    }
	    file.getWriter().pop();
	    file.getWriter().pop();
	}

	/**
	 * Objects whose `update` returns false are dropped at once through the iterator. Then queued
	 * additions are appended and queued removals applied, so an object both added and removed in
	 * the same tick ends up absent.
	 */
	public void update(boolean do_tick) {
		Iterator<DungeonObject> i = dungeonObjects.iterator();
		while (i.hasNext()) {
			DungeonObject obj = i.next();
			if (!obj.update(do_tick)) {
				i.remove();
			}
		}
		
		dungeonObjects.addAll(addDungeonObjects);
		dungeonObjects.removeAll(removeDungeonObjects);
		addDungeonObjects.clear();
		removeDungeonObjects.clear();
	}

	public void addDungeonObject(DungeonObject obj) {
		addDungeonObjects.add(obj);
	}

	public void removeDungeonObject(DungeonObject obj) {
		removeDungeonObjects.add(obj);
	}

	/**
	 * Inserts immediately at index 0, bypassing the pending lists, so the item comes before all
	 * other objects in iteration order.
	 */
	public void addFirst(ItemObject itemObject) {
		dungeonObjects.add(0, itemObject);
	}

	public ArrayList<DungeonObject> getDungeonObjects() {
		return dungeonObjects;
	}

	public int getLevelNum() {
		return level;
	}

	/**
	 * Takes x and y in that order but indexes the row first; there is no bounds check here.
	 */
	public boolean getMapExplored(int x, int y) {
		return mapExplored[y][x];
	}
	
	public int getMapExploredHeight() {
		return mapExplored.length;
	}
	
	public int getMapExploredWidth(int y) {
		return mapExplored[y].length;
	}

	/**
	 * The mesh is flagged for a rebuild on every call, even when the tile is out of range or
	 * vetoed. Any single object whose `canExplore` returns false for the step from (fromX, fromY)
	 * vetoes marking the tile.
	 */
	public void setMapExplored(int fromX, int fromY, final int x, final int y) {
		mesh.setRebuildMap();

		if (y < 0 || x < 0 || y >= getMapExploredHeight() || x >= getMapExploredWidth(y)) {
			return;
		}

		for (DungeonObject obj : dungeonObjects) {
			if (!obj.canExplore(fromX, fromY, x, y)) {
				return;
			}
		}

		mapExplored[y][x] = true;
	}

	public static boolean isLoadingObjects() {
		return loadingObjects;
	}

	public DungeonLevelMesh getMesh() {
		return mesh;
	}

	public Array<Path> getPaths() {
		return paths;
	}

	public static DungeonLevel loadMap(int loadLevel) {
		return loadMap(loadLevel, false);
	}

	/**
	 * With `forceObjectLoad` the save game is ignored and objects are rebuilt from the map, even
	 * if this level was saved before.
	 */
	public static DungeonLevel loadMap(int loadLevel, boolean forceObjectLoad) {
		DungeonLevelMesh mesh = new DungeonLevelMesh();
		JsonValue saveGameObjects = null;
		
		GameSaveFile saveGame = DungeonGame.getGameScreen().getCurrentSaveGame();
		if(!forceObjectLoad && saveGame != null && saveGame.getRoot().has("levels")) {
			JsonValue levelsData = saveGame.getRoot().get("levels");
			// The loop does not stop at the first match, so if several entries carry the same
			// level number, the last one is used.
			for(JsonValue levelData : levelsData) {
				if(levelData.has("level") && levelData.getInt("level") == loadLevel) {
					saveGameObjects = levelData;
				}
			}
		}
		
		// The second argument is true only when no saved state was found for this level.
		TiledMap map = mesh.loadMap(loadLevel, saveGameObjects == null);

		// Load path layer
		TiledObjectGroup objectGroup = map.objectGroups.get(0);

		Array<Path> paths = new Array<Path>();
		for (TiledObject object : objectGroup.objects) {
			// Each polyline point is an integer offset from the object's origin. Tiles use floor,
			// not round: origin x 64 with offset 40 gives 104 / 32 = 3.25, so tile 3.
			String[] coords = object.polyline.split(" ");
			Path path = new Path();
			for(String s : coords) {
				String[] coord = s.split(",");
				path.add(path.new Coord(
					(int)Math.floor(( object.x + Integer.parseInt(coord[0]) ) / 32f),
					(int)Math.floor(( object.y + Integer.parseInt(coord[1]) ) / 32f)
				));
			}
			paths.add(path);
		}

		DungeonLevel level;
		
		if(saveGameObjects != null) {
			try {
				level = new DungeonLevel(saveGameObjects, mesh, paths);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				level = null;
			} catch (IOException e) {
				e.printStackTrace();
				level = null;
			}
		} else {
			level = new DungeonLevel(loadLevel, map.width, map.height, map.objectGroups.get(1), mesh, paths);
		}
		if (level == null) mesh.dispose();

		return level;
	}

	/**
	 * Returns null when the move is free. It returns the shared hit with `blocked` set when `to`
	 * is off the wall layer, its wall tile holds 2, or a door stops the move. Otherwise it returns
	 * the shared hit with `obj` set to the first living monster found at `to`.
	 */
	public MonsterHit getMonsterObjectAt(Vector2 from, Vector2 to, float dir) {
		monsterhit.blocked = false;
		monsterhit.obj = null;

		if (Math.round(to.x) < 0 || Math.round(to.y) < 0 || Math.round(to.x) >= mesh.getWallLayer().getWidth() ||
				Math.round(to.y) >= mesh.getWallLayer().getHeight() || mesh.getWallLayer().tiles[Math.round(to.y)][Math.round(to.x)] == 2) {
			monsterhit.blocked = true;
			return monsterhit;
		}
		
		for (DungeonObject obj : getDungeonObjects()) {
			// Doors are checked in a full pass before monsters, so a door blocks even when a
			// monster stands in the same tile. Exact class comparison also means subclasses of
			// `DoorObject` are not treated as doors.
			if (obj.getClass() == DoorObject.class) {
				DoorObject door = (DoorObject) obj;

				// A door on the starting tile is checked for leaving in direction `dir`, and a
				// door on the target tile for entering in that direction; either refusal blocks.
				if (Math.round(from.x) == Math.round(obj.getX()) && Math.round(from.y) == Math.round(obj.getY()) && !door.isWalkableFrom(Math.round(dir))) {
					monsterhit.blocked = true;
					return monsterhit;
				}
				if (Math.round(to.x) == Math.round(obj.getX()) && Math.round(to.y) == Math.round(obj.getY()) && !door.isWalkableTo(Math.round(dir))) {
					monsterhit.blocked = true;
					return monsterhit;
				}
			}
		}

		for (DungeonObject obj : getDungeonObjects()) {
			if (obj.getClass() == MonsterObject.class) {
				if (Math.round(to.x) == Math.round(obj.getX()) && Math.round(to.y) == Math.round(obj.getY())) {
					MonsterObject monster = (MonsterObject) obj;
					if (!monster.isDead()) {
						monsterhit.obj = monster;
						return monsterhit;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Picks the nearest living monster within `range` that is not already in `chained` (identity
	 * comparison) and is in line of sight of `chainObj`. It returns null if there is none. Because
	 * `chainObj` is normally in `chained`, it excludes itself.
	 */
	public MonsterObject getMonsterObjectAt(Array<MonsterObject> chained, MonsterObject chainObj, int range) {
		MonsterObject closestMonster = null;
		float closestMonsterDistance = 0f;

		float fromX = chainObj.getX();
		float fromY = chainObj.getY();

		for (DungeonObject obj : getDungeonObjects()) {
			if (obj.getClass() == MonsterObject.class) {
				MonsterObject monster = (MonsterObject) obj;
				if (monster.isDead() || chained.contains(monster, true)) {
					continue;
				}

				float distance = chainObj.dist(monster);
				if (distance <= range && mesh.checkLineOfSight(fromX, fromY, monster.getPos())
						&& (closestMonster == null || distance < closestMonsterDistance)) {
					closestMonsterDistance = distance;
					closestMonster = monster;
				}
			}
		}
		return closestMonster;
	}

	/**
	 * `blocked` and `obj` are not meant to be set together; each query resets both before filling
	 * at most one of them.
	 */
	public static class MonsterHit {
		public boolean blocked;
		public MonsterObject obj;
	}

}
