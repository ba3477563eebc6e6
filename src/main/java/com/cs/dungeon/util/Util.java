/*
 * Static helpers: one writes per-triangle tangent vectors into an interleaved vertex array, the
 * other writes two CSV reports on the contents of dungeon levels 1 to 10. itemReport seeds a count
 * of zero for each id in items.json, loads each level through DungeonLevel.loadMap, writes a row
 * to level_report.csv for each placed item, chest item and object of four other kinds, and finally
 * writes the totals to item_report.csv.
 */
package com.cs.dungeon.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.cs.dungeon.game.DungeonLevel;
import com.cs.dungeon.game.Hero;
import com.cs.dungeon.items.Item;
import com.cs.dungeon.objects.AltarObject;
import com.cs.dungeon.objects.CheckpointObject;
import com.cs.dungeon.objects.DungeonObject;
import com.cs.dungeon.objects.ItemObject;
import com.cs.dungeon.objects.MonsterObject;
import com.cs.dungeon.objects.SecretAreaObject;
import com.cs.dungeon.objects.TreasureChestObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class Util {
	/**
	 * Each vertex is NUM_ATTRIBUTES floats, with position at 0 to 2, tangent written at 6 to 8 and
	 * texture coordinates at 9 and 10. Vertices are read three at a time as unindexed triangles,
	 * e.g. NUM_ATTRIBUTES 11 and 66 floats give 6 vertices and two triangles, at i 0 and 3.
	 */
	public static void calculateTangentVectors(int NUM_ATTRIBUTES, float[] vertices, int vertexFloats) {	
		for(int i=0; i<vertexFloats/NUM_ATTRIBUTES; i+=3) {
			Vector3 vert1 = new Vector3(vertices[(i+0)*NUM_ATTRIBUTES+0], vertices[(i+0)*NUM_ATTRIBUTES+1], vertices[(i+0)*NUM_ATTRIBUTES+2]);
			Vector2 tex1  = new Vector2(vertices[(i+0)*NUM_ATTRIBUTES+9], vertices[(i+0)*NUM_ATTRIBUTES+10]);
			Vector3 vert2 = new Vector3(vertices[(i+1)*NUM_ATTRIBUTES+0], vertices[(i+1)*NUM_ATTRIBUTES+1], vertices[(i+1)*NUM_ATTRIBUTES+2]);
			Vector2 tex2  = new Vector2(vertices[(i+1)*NUM_ATTRIBUTES+9], vertices[(i+1)*NUM_ATTRIBUTES+10]);
			Vector3 vert3 = new Vector3(vertices[(i+2)*NUM_ATTRIBUTES+0], vertices[(i+2)*NUM_ATTRIBUTES+1], vertices[(i+2)*NUM_ATTRIBUTES+2]);
			Vector2 tex3  = new Vector2(vertices[(i+2)*NUM_ATTRIBUTES+9], vertices[(i+2)*NUM_ATTRIBUTES+10]);
			
			// sub changes vert2 and vert3 in place and returns them, which is harmless since
			// neither is read again.
			Vector3 v1= vert2.sub(vert1);
			Vector3 v2= vert3.sub(vert1);
			
			Vector2 t1= tex2.sub(tex1);
			Vector2 t2= tex3.sub(tex1);
			
			// Inverse determinant of the two texture-coordinate edges; a triangle with zero UV
			// area gives an infinite float here rather than an exception.
			float coef = 1.0f / (t1.x*t2.y - t2.x*t1.y);
		
			// Tangent is (v1 * t2.y - v2 * t1.y) scaled by coef; no bitangent is stored.
			Vector3 tangent = new Vector3(	(v1.x*t2.y + v2.x*(-t1.y))*coef, 
											(v1.y*t2.y + v2.y*(-t1.y))*coef, 
											(v1.z*t2.y + v2.z*(-t1.y))*coef);
			tangent.nor();
			
			// All three vertices of a triangle get that triangle's tangent; no averaging is done
			// between triangles.
			vertices[(i+2)*NUM_ATTRIBUTES+6] = tangent.x;
			vertices[(i+1)*NUM_ATTRIBUTES+6] = tangent.x;
			vertices[(i+0)*NUM_ATTRIBUTES+6] = tangent.x;
			
			
			vertices[(i+2)*NUM_ATTRIBUTES+7] = tangent.y;
			vertices[(i+1)*NUM_ATTRIBUTES+7] = tangent.y;
			vertices[(i+0)*NUM_ATTRIBUTES+7] = tangent.y;
			
			vertices[(i+2)*NUM_ATTRIBUTES+8] = tangent.z;
			vertices[(i+1)*NUM_ATTRIBUTES+8] = tangent.z;
			vertices[(i+0)*NUM_ATTRIBUTES+8] = tangent.z;

		}
	}
	
	public static void itemReport() {
		 // LinkedHashMap keeps the items.json order for the item report.
		 LinkedHashMap<String, Integer> totalItems = new LinkedHashMap<String, Integer>();
		 JsonValue root =(new JsonReader()).parse(Gdx.files.internal("data/heroes/items.json"));
	        for (JsonValue map : root) {
	        	String id = map.getString("id");
	        	totalItems.put(id, 0);
	        }
		FileHandle file = Gdx.files.external("level_report.csv");
		// false overwrites any earlier report; every later write passes true to append.
		file.writeString("level;itemid;secret;chest\n", false);
		for(int i = 1; i<=10;i++){
		    DungeonLevel level = DungeonLevel.loadMap(i, true);
		    for (DungeonObject object : level.getDungeonObjects()) {
		        // Exact class comparison, so subclasses of these object types are not reported.
		        if(object.getClass()==ItemObject.class){
		            ItemObject itemObject = (ItemObject)object;
		            Item item = itemObject.getItem().item;
		            // Each placed id must appear in items.json, or get returns null and unboxing
		            // it for the increment throws NullPointerException.
		            totalItems.put(item.getId(), totalItems.get(item.getId())+1);
		            file.writeString(i+";"+item.getId()+";0;0\n", true);
		        }
		        else if(object.getClass()==TreasureChestObject.class){
		            TreasureChestObject chestObject = (TreasureChestObject)object;
		            // Chest slots 0 to 17 are probed; empty slots return null and are skipped.
		            for(int j = 0; j<18;j++){
		                Hero.InvItem invItem = chestObject.getInvItem(j);
		                if(invItem!=null){
		                    Item item = invItem.item;
		                    totalItems.put(item.getId(), totalItems.get(item.getId())+1);
		                    // The secret column is 1 for a secret chest, and the chest column is
		                    // always 1 here.
		                    file.writeString(i+";"+item.getId()+";"+(chestObject.isSecret()?1:0)+";1\n", true);
		                }
		            }
		        }
		        else if(object.getClass()==MonsterObject.class){
		            // Non-item objects put their kind name in the itemid column, with fixed 0 and
		            // 1 after it.
		            file.writeString(i+";Monster;0;1\n", true);
		        }
		        else if(object.getClass()==SecretAreaObject.class){
		            file.writeString(i+";SecretArea;0;1\n", true);
		        }
		        else if(object.getClass()==AltarObject.class){
		            file.writeString(i+";Altar;0;1\n", true);
		        }
		        else if(object.getClass()==CheckpointObject.class){
		            file.writeString(i+";Checkpoint;0;1\n", true);
		        }
		    }
		}
		FileHandle file2 = Gdx.files.external("item_report.csv");
		file2.writeString("ItemId;Count\n", false);
		// Items never placed are still listed, with count 0.
		for(Map.Entry<String, Integer> entry : totalItems.entrySet()) {
		    file2.writeString(entry.getKey()+";"+entry.getValue()+"\n", true);
		}
	}
}
