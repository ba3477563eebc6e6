/*
 * Builds and draws a dungeon level from a tiled map. loadMap turns the first map layer into four
 * static triangle meshes (walls, ceiling, floor and metal bars), each drawn with a diffuse and a
 * normal texture. The same tile grid also answers movement, pathfinding and line-of-sight queries.
 * Tile value 2 is solid; values 1, 3, 4 and 5–8 are open cells with different geometry, and cells
 * outside the grid are treated as 2 throughout. An automap is drawn either around the player with
 * a ShapeRenderer or, in FULL mode, from two cached meshes rebuilt lazily while rebuildMap is set.
 * loadMap must run before render, hitTest, findPath or checkLineOfSight, since it sets wallLayer
 * and subMeshes.
 */
package com.cs.dungeon.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g2d.tiled.TiledLayer;
import com.badlogic.gdx.graphics.g2d.tiled.TiledLoader;
import com.badlogic.gdx.graphics.g2d.tiled.TiledMap;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Pool;
import com.cs.dungeon.DungeonGame;
import com.cs.dungeon.objects.DoorObject;
import com.cs.dungeon.objects.DoorObject.DoorType;
import com.cs.dungeon.objects.DungeonObject;
import com.cs.dungeon.util.Util;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class DungeonLevelMesh {
	/**
	 * One textured, non-indexed triangle batch with 11 floats per vertex (position, normal,
	 * tangent, UV); its texture pair is looked up by surface name and texture number.
	 */
	public static class SubMesh {
		private Mesh mesh;
		private Texture texture;
		private Texture normalTexture;
		
		/**
		 * maxVertices fixes the mesh capacity. The textures are fetched first, so the asset
		 * manager must already have both PNGs loaded or construction throws.
		 */
		public SubMesh(String name, int textureNum, int maxVertices) {
			updateTexture(name, textureNum);
			
			// Zero indices, so render draws the vertices in order as plain triangles; the
			// attribute names must match the shader's inputs.
			mesh = new Mesh(true, maxVertices, 0, 
					new VertexAttribute(Usage.Position, 3, "a_position"),
					new VertexAttribute(Usage.Normal, 3, "a_normal"),
					new VertexAttribute(Usage.Generic, 3, "a_tangent"),
					new VertexAttribute(Usage.TextureCoordinates, 2, "a_texCoord0"));
		}
		
		public void dispose() {
			mesh.dispose();
		}
		
		/**
		 * The diffuse texture goes to unit 0 and the normal map to unit 1, matching the sampler
		 * uniforms; setUniformi acts on the bound program, so the caller must have begun the
		 * shader.
		 */
		public void render(ShaderProgram shader) {
			texture.bind(0);
			shader.setUniformi("u_diffuseTex", 0);

			normalTexture.bind(1);
			shader.setUniformi("u_normalTex", 1);
			
			mesh.render(shader, GL20.GL_TRIANGLES);
		}
		
		/**
		 * offset and count are in floats, not vertices, which is why loadMap passes its float
		 * counters straight through.
		 */
		public void setVertices(float[] vertices, int offset, int count) {
			mesh.setVertices(vertices, offset, count);
		}
		
		/**
		 * Builds paths such as data/textures/floor_2.png and data/textures/floor_2_n.png; only
		 * "wall" adds a _high suffix, giving wall_2_high.png and wall_2_n_high.png.
		 */
		public void updateTexture(String name, int textureNum) {
			String path = "data/textures/" + name + "_" + textureNum;
			if (name.equals("wall")) path += "_high";
			path += ".png";
			this.texture = DungeonGame.getAssetManager().get(path, Texture.class);
			
			path = "data/textures/" + name + "_" + textureNum + "_n";
			if (name.equals("wall")) path += "_high";
			path += ".png";
			this.normalTexture = DungeonGame.getAssetManager().get(path, Texture.class);
		}
	}
	
	/**
	 * Result of hitTest: found means the move is blocked, object holds the blocking object, and
	 * player is set when the player's target cell is the blocker.
	 */
	public class HitTest {
		public boolean found;
		public boolean player;
		public DungeonObject object;
	}
	
	/**
	 * SMALL draws a local window around the player; FULL draws every explored cell from the cached
	 * meshes.
	 */
	public enum MapMode {
		SMALL,
		FULL
	}
	
	/**
	 * Filled by loadMap in a fixed order (0 wall, 1 ceiling, 2 floor, 3 metal) that its
	 * setVertices calls rely on; null until the first load.
	 */
	private Array<SubMesh> subMeshes;
	/**
	 * Layer 0 of the loaded map; its tiles array is indexed [y][x] everywhere in this class.
	 */
	private TiledLayer wallLayer;
	/**
	 * Scratch matrix reused by both map drawers to hold the camera matrix plus the centring
	 * offset.
	 */
	final Matrix4 transform = new Matrix4();
	/**
	 * Shared by all instances; it is reset to identity after the compass is drawn, so later
	 * ShapeRenderer shapes are not rotated.
	 */
	private static Matrix4 compassTransform = new Matrix4();
	/**
	 * Cached FULL-mode automap: mapMesh1 holds the filled cell triangles and mapMesh2 holds the
	 * wall and bar lines.
	 */
	private Mesh mapMesh1;
	private Mesh mapMesh2;
	private MapMode mapMode;
	/**
	 * Set when the automap needs regenerating; drawMap clears it before calling rebuildMap().
	 */
	private boolean rebuildMap;
	private final int MAX_MAP_WIDTH = 50;
	private final int MAX_MAP_HEIGHT = 50;
	
	/**
	 * Reads data/maps/map_<level>.tmx and rebuilds every submesh from its first layer. It also
	 * resets the map mode to SMALL and flags the automap for rebuild. Previous submeshes are
	 * disposed first, so loading another level releases the old GPU meshes. Returns the parsed map
	 * to the caller.
	 */
	public TiledMap loadMap(int level, boolean loadObjects) {
		dispose();
		mapMode = MapMode.SMALL;
		String fileName = "data/maps/map_"+level+".tmx";
		System.out.println("Loading map "+fileName);
		int textureNum = 1;
		float WALL_REPEAT_U = 1.0f;
		float WALL_REPEAT_V = 1.0f;
		float FLOOR_REPEAT_U = 2.0f;
		float FLOOR_REPEAT_V = 2.0f;
		float CEILING_REPEAT_U = 1.0f;
		float CEILING_REPEAT_V = 1.0f;
		// Levels 3 and up switch to texture set 2 and tile the floor 4x and the ceiling 2x per
		// cell; level 6 and up only changes the set to 3 and keeps those repeats. For example,
		// level 7 uses floor_3 with UVs 0..4.
		if (level >= 3) {
			textureNum = 2;
			FLOOR_REPEAT_U = 4.0f;
			FLOOR_REPEAT_V = 4.0f;
			CEILING_REPEAT_U = 2.0f;
			CEILING_REPEAT_V = 2.0f;
		}
		if (level >= 6) {
			textureNum = 3;
		}
		TiledMap map = TiledLoader.createMap(Gdx.files.internal(fileName));
		wallLayer = map.layers.get(0);
	
		// Vertex layout: position, normal, tangent (filled in by Util.calculateTangentVectors), texCoord
		float[] verticesF = new float[map.width*map.height*16*(3+3+3+2)];
		// Each array holds up to 16 vertices per map cell at 11 floats each, shared across the
		// whole map; vF, vC, vW and vM count floats written, not vertices.
		float[] verticesC = new float[map.width*map.height*16*(3+3+3+2)];
		float[] verticesW = new float[map.width*map.height*16*(3+3+3+2)];
		float[] verticesM = new float[map.width*map.height*16*(3+3+3+2)];
		
		subMeshes = new Array<SubMesh>();
		subMeshes.add(new SubMesh("wall", textureNum, map.width*map.height*16));
		subMeshes.add(new SubMesh("ceiling", textureNum, map.width*map.height*16));
		subMeshes.add(new SubMesh("floor", textureNum, map.width*map.height*16));
		// The bars always use texture set 1, whatever the level.
		subMeshes.add(new SubMesh("metal", 1, map.width*map.height*16));
		int vF = 0;
		int vC = 0;
		int vW = 0;
		int vM = 0;
		for (int x = 0; x < map.width; x++) {
			for (int y = 0; y < map.height; y++) {
				int tile = getWallLayer().tiles[y][x];
				int tile_l, tile_r, tile_d, tile_u;
				// Neighbours outside the grid read as 2, so cells on the map border get a closing
				// wall.
				if (x > 0)
					tile_l = getWallLayer().tiles[y][x-1];
				else
					tile_l = 2;
				if (x < map.width-1)
					tile_r = getWallLayer().tiles[y][x+1];
				else
					tile_r = 2;
				if (y > 0)
					tile_u = getWallLayer().tiles[y-1][x];
				else
					tile_u = 2;
				if (y < map.height-1)
					tile_d = getWallLayer().tiles[y+1][x];
				else
					tile_d = 2;
				// Every value except 2, 0 and negatives builds geometry; values above 8 pass the
				// tile > 4 tests and get a floor and a ceiling but no bars model.
				if (tile == 1 || tile == 3 || tile == 4 || tile > 4) {
					float wallBottom = 0.0f;
					float wallTop = 1.0f;
					int wall_segments = 1;
					// Tile 3 walls run from -1 to 1 and tile 4 walls from 0 to 2; wall_segments
					// doubles the V range so these two-unit walls repeat the texture twice instead
					// of stretching it.
					if (tile == 3) {
						wallBottom = -1.0f;
						wallTop = 1.0f;
						wall_segments = 2;
					}
					if (tile == 4) {
						wallBottom = 0.0f;
						wallTop = 2.0f;
						wall_segments = 2;
					}
					Vector3 v = new Vector3();
					// The bars model is expanded through its index buffer into a plain triangle
					// list, so shared vertices are copied once per use.
					if (tile > 4 && tile <= 8) {
						Model model = DungeonGame.getModelAsset("bars/bars01.g3db");
						for (int s = 0; s < model.meshes.size; s++) {
							Mesh mesh = model.meshes.get(s);
							FloatBuffer vBuffer = mesh.getVerticesBuffer();
							ShortBuffer iBuffer = mesh.getIndicesBuffer();
							((Buffer) iBuffer).rewind();
							// vertexSize is in bytes, so dividing by 4 gives the float stride; the
							// reads take position from floats 0–2, the normal from 3–5 and UV from
							// 6–7. Absolute gets leave the vertex buffer position alone, but the
							// index buffer is read relatively and had to be rewound.
							int vertexSize = mesh.getVertexAttributes().vertexSize;
							// Position / Normal / Texture

							for (int i = 0; i < mesh.getNumIndices(); i++) {
								int idx = iBuffer.get();
								// position
								v.set(vBuffer.get(idx*vertexSize/4 + 0), vBuffer.get(idx*vertexSize/4 + 1), vBuffer.get(idx*vertexSize/4 + 2));
								// The model is first turned 90 degrees about X, then about Y by
								// 270, 180, 90 or 0 degrees for tiles 5, 6, 7 and 8; for tile 6
								// that is -(1*90)+270 = 180.
								v.rotate(90, 1, 0, 0);
								v.rotate(-(tile-5)*90 + 270, 0, 1, 0);
								// Rotated positions are offset by the cell coordinate on X and Z;
								// the height stays as modelled.
								verticesM[vM++] = x+v.x;
								verticesM[vM++] = v.y;
								verticesM[vM++] = y+v.z;
								// normal
								v.set(vBuffer.get(idx*vertexSize/4 + 3), vBuffer.get(idx*vertexSize/4 + 4), vBuffer.get(idx*vertexSize/4 + 5));
								// Normals get the same two rotations, so lighting follows the
								// turned geometry.
								v.rotate(90, 1, 0, 0);
								v.rotate(-(tile-5)*90 + 270, 0, 1, 0);
								verticesM[vM++] = v.x;
								verticesM[vM++] = v.y;
								verticesM[vM++] = v.z;
								// tangent
								vM += 3;
								// texture coords
								verticesM[vM++] = vBuffer.get(idx*vertexSize/4 + 6);
								verticesM[vM++] = vBuffer.get(idx*vertexSize/4 + 7);
							}
						}
					}
					// The floor is emitted for tiles 1, 4 and the bars, so tile 3 cells have none;
					// the ceiling below likewise skips tile 4.
					if (tile == 1 || tile == 4 || tile > 4) {
						// Floor
						verticesF[vF++] = x-0.5f;
						verticesF[vF++] = 0.0f;
						verticesF[vF++] = y-0.5f;
						verticesF[vF++] = 0.0f;
						verticesF[vF++] = 1.0f;
						verticesF[vF++] = 0.0f;
						// Three floats are left empty for the tangent, which is written only after
						// the whole array is built.
						vF += 3;
						verticesF[vF++] = 0.0f;
						verticesF[vF++] = 0.0f;
						
						verticesF[vF++] = x+0.5f;
						verticesF[vF++] = 0.0f;
						verticesF[vF++] = y+0.5f;
						verticesF[vF++] = 0.0f;
						verticesF[vF++] = 1.0f;
						verticesF[vF++] = 0.0f;
						vF += 3;
						verticesF[vF++] = FLOOR_REPEAT_U;
						verticesF[vF++] = FLOOR_REPEAT_V;
						
						verticesF[vF++] = x+0.5f;
						verticesF[vF++] = 0.0f;
						verticesF[vF++] = y-0.5f;
						verticesF[vF++] = 0.0f;
						verticesF[vF++] = 1.0f;
						verticesF[vF++] = 0.0f;
						vF += 3;
						verticesF[vF++] = FLOOR_REPEAT_U;
						verticesF[vF++] = 0.0f;
						
						verticesF[vF++] = x-0.5f;
						verticesF[vF++] = 0.0f;
						verticesF[vF++] = y-0.5f;
						verticesF[vF++] = 0.0f;
						verticesF[vF++] = 1.0f;
						verticesF[vF++] = 0.0f;
						vF += 3;
						verticesF[vF++] = 0.0f;
						verticesF[vF++] = 0.0f;
						
						verticesF[vF++] = x-0.5f;
						verticesF[vF++] = 0.0f;
						verticesF[vF++] = y+0.5f;
						verticesF[vF++] = 0.0f;
						verticesF[vF++] = 1.0f;
						verticesF[vF++] = 0.0f;
						vF += 3;
						verticesF[vF++] = 0.0f;
						verticesF[vF++] = FLOOR_REPEAT_V;
						
						verticesF[vF++] = x+0.5f;
						verticesF[vF++] = 0.0f;
						verticesF[vF++] = y+0.5f;
						verticesF[vF++] = 0.0f;
						verticesF[vF++] = 1.0f;
						verticesF[vF++] = 0.0f;
						vF += 3;
						verticesF[vF++] = FLOOR_REPEAT_U;
						verticesF[vF++] = FLOOR_REPEAT_V;
					}
					if (tile == 1 || tile == 3 || tile > 4) {
						// Ceiling
						verticesC[vC++] = x-0.5f;
						verticesC[vC++] = 1.0f;
						verticesC[vC++] = y-0.5f;
						verticesC[vC++] = 0.0f;
						verticesC[vC++] = -1.0f;
						verticesC[vC++] = 0.0f;
						vC += 3;
						verticesC[vC++] = 0.0f;
						verticesC[vC++] = 0.0f;
						
						verticesC[vC++] = x+0.5f;
						verticesC[vC++] = 1.0f;
						verticesC[vC++] = y-0.5f;
						verticesC[vC++] = 0.0f;
						verticesC[vC++] = -1.0f;
						verticesC[vC++] = 0.0f;
						vC += 3;
						verticesC[vC++] = CEILING_REPEAT_U;
						verticesC[vC++] = 0.0f;
						
						verticesC[vC++] = x+0.5f;
						verticesC[vC++] = 1.0f;
						verticesC[vC++] = y+0.5f;
						verticesC[vC++] = 0.0f;
						verticesC[vC++] = -1.0f;
						verticesC[vC++] = 0.0f;
						vC += 3;
						verticesC[vC++] = CEILING_REPEAT_U;
						verticesC[vC++] = CEILING_REPEAT_V;
						
						verticesC[vC++] = x-0.5f;
						verticesC[vC++] = 1.0f;
						verticesC[vC++] = y-0.5f;
						verticesC[vC++] = 0.0f;
						verticesC[vC++] = -1.0f;
						verticesC[vC++] = 0.0f;
						vC += 3;
						verticesC[vC++] = 0.0f;
						verticesC[vC++] = 0.0f;
						
						verticesC[vC++] = x+0.5f;
						verticesC[vC++] = 1.0f;
						verticesC[vC++] = y+0.5f;
						verticesC[vC++] = 0.0f;
						verticesC[vC++] = -1.0f;
						verticesC[vC++] = 0.0f;
						vC += 3;
						verticesC[vC++] = CEILING_REPEAT_U;
						verticesC[vC++] = CEILING_REPEAT_V;
						
						verticesC[vC++] = x-0.5f;
						verticesC[vC++] = 1.0f;
						verticesC[vC++] = y+0.5f;
						verticesC[vC++] = 0.0f;
						verticesC[vC++] = -1.0f;
						verticesC[vC++] = 0.0f;
						vC += 3;
						verticesC[vC++] = 0.0f;
						verticesC[vC++] = CEILING_REPEAT_V;
					}
					// Wall towards the left neighbour
					if (tile_l == 2) {
						// Face on the x-0.5 edge with normal +X, pointing back into the open cell;
						// its height runs from wallBottom to wallTop.
						verticesW[vW++] = x-0.5f;
						verticesW[vW++] = wallBottom;
						verticesW[vW++] = y-0.5f;
						verticesW[vW++] = 1.0f;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = 0.0f;
						vW += 3;
						verticesW[vW++] = WALL_REPEAT_U;
						verticesW[vW++] = wall_segments * WALL_REPEAT_V;
						
						verticesW[vW++] = x-0.5f;
						verticesW[vW++] = wallTop;
						verticesW[vW++] = y+0.5f;
						verticesW[vW++] = 1.0f;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = 0.0f;
						vW += 3;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = 0.0f;
						
						verticesW[vW++] = x-0.5f;
						verticesW[vW++] = wallBottom;
						verticesW[vW++] = y+0.5f;
						verticesW[vW++] = 1.0f;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = 0.0f;
						vW += 3;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = wall_segments * WALL_REPEAT_V;
						
						verticesW[vW++] = x-0.5f;
						verticesW[vW++] = wallBottom;
						verticesW[vW++] = y-0.5f;
						verticesW[vW++] = 1.0f;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = 0.0f;
						vW += 3;
						verticesW[vW++] = WALL_REPEAT_U;
						verticesW[vW++] = wall_segments * WALL_REPEAT_V;
						
						verticesW[vW++] = x-0.5f;
						verticesW[vW++] = wallTop;
						verticesW[vW++] = y-0.5f;
						verticesW[vW++] = 1.0f;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = 0.0f;
						vW += 3;
						verticesW[vW++] = WALL_REPEAT_U;
						verticesW[vW++] = 0.0f;
						
						verticesW[vW++] = x-0.5f;
						verticesW[vW++] = wallTop;
						verticesW[vW++] = y+0.5f;
						verticesW[vW++] = 1.0f;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = 0.0f;
						vW += 3;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = 0.0f;
					}
					// Wall towards the right neighbour
					if (tile_r == 2) {
						// Face on the x+0.5 edge with normal -X, spanning the same heights.
						verticesW[vW++] = x+0.5f;
						verticesW[vW++] = wallBottom;
						verticesW[vW++] = y-0.5f;
						verticesW[vW++] = -1.0f;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = 0.0f;
						vW += 3;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = wall_segments * WALL_REPEAT_V;
						
						verticesW[vW++] = x+0.5f;
						verticesW[vW++] = wallBottom;
						verticesW[vW++] = y+0.5f;
						verticesW[vW++] = -1.0f;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = 0.0f;
						vW += 3;
						verticesW[vW++] = WALL_REPEAT_U;
						verticesW[vW++] = wall_segments * WALL_REPEAT_V;
						
						verticesW[vW++] = x+0.5f;
						verticesW[vW++] = wallTop;
						verticesW[vW++] = y+0.5f;
						verticesW[vW++] = -1.0f;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = 0.0f;
						vW += 3;
						verticesW[vW++] = WALL_REPEAT_U;
						verticesW[vW++] = 0.0f;
						
						verticesW[vW++] = x+0.5f;
						verticesW[vW++] = wallBottom;
						verticesW[vW++] = y-0.5f;
						verticesW[vW++] = -1.0f;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = 0.0f;
						vW += 3;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = wall_segments * WALL_REPEAT_V;
						
						verticesW[vW++] = x+0.5f;
						verticesW[vW++] = wallTop;
						verticesW[vW++] = y+0.5f;
						verticesW[vW++] = -1.0f;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = 0.0f;
						vW += 3;
						verticesW[vW++] = WALL_REPEAT_U;
						verticesW[vW++] = 0.0f;
						
						verticesW[vW++] = x+0.5f;
						verticesW[vW++] = wallTop;
						verticesW[vW++] = y-0.5f;
						verticesW[vW++] = -1.0f;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = 0.0f;
						vW += 3;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = 0.0f;
					}
					// Wall towards the upper neighbour
					if (tile_u == 2) {
						// Face on the y-0.5 edge with normal +Z.
						verticesW[vW++] = x-0.5f;
						verticesW[vW++] = wallBottom;
						verticesW[vW++] = y-0.5f;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = 1.0f;
						vW += 3;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = wall_segments * WALL_REPEAT_V;
						
						verticesW[vW++] = x+0.5f;
						verticesW[vW++] = wallTop;
						verticesW[vW++] = y-0.5f;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = 1.0f;
						vW += 3;
						verticesW[vW++] = WALL_REPEAT_U;
						verticesW[vW++] = 0.0f;
						
						verticesW[vW++] = x-0.5f;
						verticesW[vW++] = wallTop;
						verticesW[vW++] = y-0.5f;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = 1.0f;
						vW += 3;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = 0.0f;
						
						verticesW[vW++] = x-0.5f;
						verticesW[vW++] = wallBottom;
						verticesW[vW++] = y-0.5f;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = 1.0f;
						vW += 3;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = wall_segments * WALL_REPEAT_V;
						
						verticesW[vW++] = x+0.5f;
						verticesW[vW++] = wallBottom;
						verticesW[vW++] = y-0.5f;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = 1.0f;
						vW += 3;
						verticesW[vW++] = WALL_REPEAT_U;
						verticesW[vW++] = wall_segments * WALL_REPEAT_V;
						
						verticesW[vW++] = x+0.5f;
						verticesW[vW++] = wallTop;
						verticesW[vW++] = y-0.5f;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = 1.0f;
						vW += 3;
						verticesW[vW++] = WALL_REPEAT_U;
						verticesW[vW++] = 0.0f;
					}
					// Wall towards the lower neighbour
					if (tile_d == 2) {
						// Face on the y+0.5 edge with normal -Z.
						verticesW[vW++] = x-0.5f;
						verticesW[vW++] = wallBottom;
						verticesW[vW++] = y+0.5f;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = -1.0f;
						vW += 3;
						verticesW[vW++] = WALL_REPEAT_U;
						verticesW[vW++] = wall_segments * WALL_REPEAT_V;
						
						verticesW[vW++] = x-0.5f;
						verticesW[vW++] = wallTop;
						verticesW[vW++] = y+0.5f;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = -1.0f;
						vW += 3;
						verticesW[vW++] = WALL_REPEAT_U;
						verticesW[vW++] = 0.0f;
						
						verticesW[vW++] = x+0.5f;
						verticesW[vW++] = wallTop;
						verticesW[vW++] = y+0.5f;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = -1.0f;
						vW += 3;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = 0.0f;
						
						verticesW[vW++] = x-0.5f;
						verticesW[vW++] = wallBottom;
						verticesW[vW++] = y+0.5f;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = -1.0f;
						vW += 3;
						verticesW[vW++] = WALL_REPEAT_U;
						verticesW[vW++] = wall_segments * WALL_REPEAT_V;
						
						verticesW[vW++] = x+0.5f;
						verticesW[vW++] = wallTop;
						verticesW[vW++] = y+0.5f;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = -1.0f;
						vW += 3;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = 0.0f;
						
						verticesW[vW++] = x+0.5f;
						verticesW[vW++] = wallBottom;
						verticesW[vW++] = y+0.5f;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = -1.0f;
						vW += 3;
						verticesW[vW++] = 0.0f;
						verticesW[vW++] = wall_segments * WALL_REPEAT_V;
					}
				}
				
				// Only reports unexpected values: tile 0 and negatives produce no geometry, while
				// values above 8 were still built as described above.
				if (tile < 1 || tile > 8) {
					System.out.println("Unknown map tile at "+x+","+y);
				}
			}
		}
		
		// Runs with an 11-float stride and the float count actually written, so it must come after
		// each array is complete and before the upload.
		Util.calculateTangentVectors(11, verticesF, vF);
		Util.calculateTangentVectors(11, verticesC, vC);
		Util.calculateTangentVectors(11, verticesW, vW);
		Util.calculateTangentVectors(11, verticesM, vM);
		// Counts are in floats, and each index must match the SubMesh order set up above.
		subMeshes.get(0).setVertices(verticesW, 0, vW);
		subMeshes.get(1).setVertices(verticesC, 0, vC);
		subMeshes.get(2).setVertices(verticesF, 0, vF);
		subMeshes.get(3).setVertices(verticesM, 0, vM);
		
		// The FULL automap is regenerated on the next drawMap.
		rebuildMap = true;
		
		return map;
	}
	
	/**
	 * Appends two triangles (six vertices of x, y, 0, r, g, b) covering the rectangle, 36 floats
	 * in all.
	 */
	private void rect(FloatBuffer fb, int x, int y, int width, int height, float r, float g, float b) {
		fb.put(x); fb.put(y); fb.put(0); fb.put(r); fb.put(g); fb.put(b);
		fb.put(x+width); fb.put(y); fb.put(0); fb.put(r); fb.put(g); fb.put(b);
		fb.put(x+width); fb.put(y+height); fb.put(0); fb.put(r); fb.put(g); fb.put(b);
		fb.put(x); fb.put(y); fb.put(0); fb.put(r); fb.put(g); fb.put(b);
		fb.put(x+width); fb.put(y+height); fb.put(0); fb.put(r); fb.put(g); fb.put(b);
		fb.put(x); fb.put(y+height); fb.put(0); fb.put(r); fb.put(g); fb.put(b);
	}
	
	/**
	 * Appends one GL_LINES segment as two vertices of six floats each.
	 */
	private void line(FloatBuffer fb, int x, int y, int x2, int y2, float r, float g, float b) {
		fb.put(x); fb.put(y); fb.put(0); fb.put(r); fb.put(g); fb.put(b);
		fb.put(x2); fb.put(y2); fb.put(0); fb.put(r); fb.put(g); fb.put(b);
	}
	
	/**
	 * Regenerates the FULL automap into the two cached meshes, writing only explored cells. Cells
	 * are 10 units wide and y is negated, so cell (3,2) fills x 30..40 and y -20..-10. The float
	 * position left in each buffer tells drawMap how many vertices to draw.
	 */
	private void rebuildMap() {
		if (mapMesh1 == null)
			mapMesh1 = new Mesh(false, 5000*3, 0, new VertexAttribute(Usage.Position, 3, "a_position"), new VertexAttribute(Usage.Position, 3, "a_color"));
		if (mapMesh2 == null)
			mapMesh2 = new Mesh(false, 5000*4, 0, new VertexAttribute(Usage.Position, 3, "a_position"), new VertexAttribute(Usage.Position, 3, "a_color"));
		FloatBuffer vb1 = mapMesh1.getVerticesBuffer();
		FloatBuffer vb2 = mapMesh2.getVerticesBuffer();
		((Buffer) vb1).limit(5000*3*6);
		((Buffer) vb2).limit(5000*4*6);
		((Buffer) vb1).clear();
		((Buffer) vb2).clear();
		// After clear, writing starts at position 0, so an earlier rebuild's data is overwritten
		// rather than appended.
		for (int x = 0; x < getWallLayer().getWidth(); x++) {
			for (int y = 0; y < getWallLayer().getHeight(); y++) {
				
				int tile = getWallLayer().tiles[y][x];
				int tile_l, tile_r, tile_d, tile_u;
				if (x > 0)
					tile_l = getWallLayer().tiles[y][x-1];
				else
					tile_l = 2;
				if (x < getWallLayer().getWidth()-1)
					tile_r = getWallLayer().tiles[y][x+1];
				else
					tile_r = 2;
				if (y > 0)
					tile_u = getWallLayer().tiles[y-1][x];
				else
					tile_u = 2;
				if (y < getWallLayer().getHeight()-1)
					tile_d = getWallLayer().tiles[y+1][x];
				else
					tile_d = 2;
				// Open explored cells get a grey square; tiles 3 and 4 add a dark cross whose bar
				// sits low (y+3) or high (y+6).
				if (DungeonGame.getGameScreen().getCurrentDungeonLevel().getMapExplored(x, y)) {
					if (tile != 2)
						rect(vb1, x*10, -y*10, 10, 10, 0.5f, 0.5f, 0.5f);
					if (tile == 3) {
						rect(vb1, x*10+4, -y*10+2, 2, 6, 0.2f, 0.2f, 0.2f);
						rect(vb1, x*10+3, -y*10+3, 4, 1, 0.2f, 0.2f, 0.2f);
					}
					if (tile == 4) {
						rect(vb1, x*10+4, -y*10+2, 2, 6, 0.2f, 0.2f, 0.2f);
						rect(vb1, x*10+3, -y*10+6, 4, 1, 0.2f, 0.2f, 0.2f);
					}
					// The y+1 neighbour's edge lies at -y*10 and the y-1 neighbour's at -y*10+10,
					// because rows are flipped.
					if (tile != 2) {
						if (mapShowWall(tile_l, x-1, y))
							line(vb2, x*10, -y*10, x*10, -y*10+10, 1, 1, 1);
						if (mapShowWall(tile_r, x+1, y))
							line(vb2, x*10+10, -y*10, x*10+10, -y*10+10, 1, 1, 1);
						if (mapShowWall(tile_d, x, y+1))
							line(vb2, x*10, -y*10, x*10+10, -y*10, 1, 1, 1);
						if (mapShowWall(tile_u, x, y-1))
							line(vb2, x*10, -y*10+10, x*10+10, -y*10+10, 1, 1, 1);
					}
					// Bars draw a dark line on the side they block in hitTest: tile 8 on the x-1
					// side, 6 on x+1, 7 on y+1 and 5 on y-1.
					if (tile == 8) {
						line(vb2, x*10+1, -y*10+1, x*10+1, -y*10+9, 0.2f, 0.2f, 0.2f);
					}
					else if (tile == 6) {
						line(vb2, x*10+10, -y*10+1, x*10+10, -y*10+9, 0.2f, 0.2f, 0.2f);
					}
					else if (tile == 7) {
						line(vb2, x*10+1, -y*10+1, x*10+9, -y*10+1, 0.2f, 0.2f, 0.2f);
					}
					else if (tile == 5) {
						line(vb2, x*10+1, -y*10+10, x*10+9, -y*10+10, 0.2f, 0.2f, 0.2f);
					}
				}
			}
		}
	}
	
	/**
	 * SMALL delegates to oldDrawMap. FULL rebuilds the cached meshes if flagged, centres them on
	 * the explored area and draws the player marker on top.
	 */
	public void drawMap(OrthographicCamera camera2d, Player player, Stage stage, ShapeRenderer shapeRenderer, ShaderProgram shader) {
		if (mapMode == MapMode.SMALL)
			oldDrawMap(camera2d, player, stage, shapeRenderer);
		else {
			if (rebuildMap) {
				rebuildMap = false;
				rebuildMap();
			}
			// Builds the bounding box of explored cells, scanning row by row because row widths
			// come from getMapExploredWidth.
			int exploredMinX = 1000000;
			int exploredMinY = 1000000;
			int exploredMaxX = 0;
			int exploredMaxY = 0;
			for (int y = 0; y < DungeonGame.getGameScreen().getCurrentDungeonLevel().getMapExploredHeight(); y++)
				for (int x = 0; x < DungeonGame.getGameScreen().getCurrentDungeonLevel().getMapExploredWidth(y); x++) {
					if (DungeonGame.getGameScreen().getCurrentDungeonLevel().getMapExplored(x, y)) {
						exploredMinX = Math.min(exploredMinX, x);
						exploredMinY = Math.min(exploredMinY, y);
						exploredMaxX = Math.max(exploredMaxX, x);
						exploredMaxY = Math.max(exploredMaxY, y);
					}
				}
			transform.set(camera2d.combined);
			// Integer division centres on a whole cell: explored x from 3 to 8 gives (8+3)/2 = 5,
			// a shift of -50. The y shift is positive because rows are drawn downward.
			transform.translate(-((exploredMaxX+exploredMinX)/2)*10, ((exploredMaxY+exploredMinY)/2)*10, 0);
			
			shader.begin();
			shader.setUniformMatrix("u_projView", transform);
			// The buffer position in floats divided by six floats per vertex gives the vertex
			// count that rebuildMap wrote.
			mapMesh1.render(shader, GL20.GL_TRIANGLES, 0, mapMesh1.getVerticesBuffer().position()/6);
			mapMesh2.render(shader, GL20.GL_LINES, 0, mapMesh2.getVerticesBuffer().position()/6);
			shader.end();
			
			shapeRenderer.setProjectionMatrix(transform);
			shapeRenderer.begin(ShapeType.Filled);
			// The marker appears only if the player's rounded cell is explored.
			if (DungeonGame.getGameScreen().getCurrentDungeonLevel().getMapExplored(Math.round(player.pos.x), Math.round(player.pos.y))) {
				if (player.isDrawCompass()) {
					compassTransform.idt();
					// (x+0.5)*10 and -(y-0.5)*10 are the centre of the player's cell square, so
					// pos (3,2) maps to (35,-15); the arrow is then turned by -dir*90 degrees.
					compassTransform.translate((player.pos.x + 0.5f)*10, -(player.pos.y - 0.5f)*10, 0);
					compassTransform.rotate(0, 0, 1, -player.dir*90);
					shapeRenderer.setTransformMatrix(compassTransform);
					shapeRenderer.setColor(0.25f, 0.25f, 0.8f, 1);
					// Stacked rectangles 2, 4, 6 and 8 wide form an arrowhead above a 2x4 shaft.
					shapeRenderer.rect(-1, 3, 2, 1);
					shapeRenderer.rect(-2, 2, 4, 1);
					shapeRenderer.rect(-3, 1, 6, 1);
					shapeRenderer.rect(-4, 0, 8, 1);
					shapeRenderer.rect(-1, -4, 2, 4);
					// Reset so the shapes that follow are drawn untransformed.
					compassTransform.idt();
					shapeRenderer.setTransformMatrix(compassTransform);
				} else {
					shapeRenderer.setColor(0.25f, 0.25f, 0.8f, 1);
					// Without a compass, a 4x4 square at the cell centre marks the player.
					shapeRenderer.rect((player.pos.x + 0.5f)*10-2, -(player.pos.y - 0.5f)*10-2, 4, 4);
				}
			}
			shapeRenderer.end();
		}
	}
	/**
	 * Draws the map immediately through the ShapeRenderer. Filled cells and the player marker come
	 * first, then the wall and bar lines, because one begin/end batch holds only one shape type.
	 */
	public void oldDrawMap(OrthographicCamera camera2d, Player player, Stage stage, ShapeRenderer shapeRenderer) {
		transform.set(camera2d.combined);
		int DRAW_SIZE = 50;
		// Outside SMALL mode, the view centres on the explored bounds and draws up to 50 cells
		// each way. SMALL puts the player at the origin, shifts the view by (stage width/2-60,
		// stage height/2-120) and draws only 5 cells each way.
		if (mapMode != MapMode.SMALL) {
			int exploredMinX = 1000000;
			int exploredMinY = 1000000;
			int exploredMaxX = 0;
			int exploredMaxY = 0;
			for (int y = 0; y < DungeonGame.getGameScreen().getCurrentDungeonLevel().getMapExploredHeight(); y++)
				for (int x = 0; x < DungeonGame.getGameScreen().getCurrentDungeonLevel().getMapExploredWidth(y); x++) {
					if (DungeonGame.getGameScreen().getCurrentDungeonLevel().getMapExplored(x, y)) {
						exploredMinX = Math.min(exploredMinX, x);
						exploredMinY = Math.min(exploredMinY, y);
						exploredMaxX = Math.max(exploredMaxX, x);
						exploredMaxY = Math.max(exploredMaxY, y);
					}
				}
			transform.translate(-((exploredMaxX+exploredMinX)/2)*10, ((exploredMaxY+exploredMinY)/2)*10, 0);
		} else {
			transform.translate(-player.pos.x*10, player.pos.y*10, 0);
			transform.translate(stage.getWidth()/2-60, stage.getHeight()/2-70-50, 0);
			DRAW_SIZE = 5;
		}
		shapeRenderer.setProjectionMatrix(transform);
		// The window is clamped to the map and its end is exclusive. With the player at (2.4,
		// 7.6), it covers x 0..6 and y 3..12, provided the map is that large.
		int startX = Math.max(0, Math.round(player.pos.x)-DRAW_SIZE);
		int startY = Math.max(0, Math.round(player.pos.y)-DRAW_SIZE);
		int endX = Math.min(getWallLayer().getWidth(), Math.round(player.pos.x)+DRAW_SIZE);
		int endY = Math.min(getWallLayer().getHeight(), Math.round(player.pos.y)+DRAW_SIZE);
		
		shapeRenderer.begin(ShapeType.Filled);
		for (int x = startX; x < endX; x++) {
			for (int y = startY; y < endY; y++) {
				int tile = getWallLayer().tiles[y][x];
				if (DungeonGame.getGameScreen().getCurrentDungeonLevel().getMapExplored(x, y)) {
					if (tile != 2) {
						shapeRenderer.setColor(0.5f, 0.5f, 0.5f, 1);
						shapeRenderer.rect(x*10, -y*10, 10, 10);
					}
					if (tile == 3) {
						shapeRenderer.setColor(0.2f, 0.2f, 0.2f, 1);
						shapeRenderer.rect(x*10+4, -y*10+2, 2, 6);
						shapeRenderer.rect(x*10+3, -y*10+3, 4, 1);
					}
					if (tile == 4) {
						shapeRenderer.setColor(0.2f, 0.2f, 0.2f, 1);
						shapeRenderer.rect(x*10+4, -y*10+2, 2, 6);
						shapeRenderer.rect(x*10+3, -y*10+6, 4, 1);
					}
				}
			}
		}
		// Same marker as the FULL path, in the same map coordinates.
		if (DungeonGame.getGameScreen().getCurrentDungeonLevel().getMapExplored(Math.round(player.pos.x), Math.round(player.pos.y))) {
			if (player.isDrawCompass()) {
				compassTransform.idt();
				compassTransform.translate((player.pos.x + 0.5f)*10, -(player.pos.y - 0.5f)*10, 0);
				compassTransform.rotate(0, 0, 1, -player.dir*90);
				shapeRenderer.setTransformMatrix(compassTransform);
				shapeRenderer.setColor(0.25f, 0.25f, 0.8f, 1);
				shapeRenderer.rect(-1, 3, 2, 1);
				shapeRenderer.rect(-2, 2, 4, 1);
				shapeRenderer.rect(-3, 1, 6, 1);
				shapeRenderer.rect(-4, 0, 8, 1);
				shapeRenderer.rect(-1, -4, 2, 4);
				compassTransform.idt();
				shapeRenderer.setTransformMatrix(compassTransform);
			} else {
				shapeRenderer.setColor(0.25f, 0.25f, 0.8f, 1);
				shapeRenderer.rect((player.pos.x + 0.5f)*10-2, -(player.pos.y - 0.5f)*10-2, 4, 4);
			}
		}
		shapeRenderer.end();
		// The second pass switches to line mode for walls and bars.
		shapeRenderer.begin(ShapeType.Line);
		
		shapeRenderer.setColor(1, 1, 1, 1);
		for (int x = startX; x < endX; x++) {
			for (int y = startY; y < endY; y++) {
				int tile = getWallLayer().tiles[y][x];
				int tile_l, tile_r, tile_d, tile_u;
				if (x > 0)
					tile_l = getWallLayer().tiles[y][x-1];
				else
					tile_l = 2;
				if (x < getWallLayer().getWidth()-1)
					tile_r = getWallLayer().tiles[y][x+1];
				else
					tile_r = 2;
				if (y > 0)
					tile_u = getWallLayer().tiles[y-1][x];
				else
					tile_u = 2;
				if (y < getWallLayer().getHeight()-1)
					tile_d = getWallLayer().tiles[y+1][x];
				else
					tile_d = 2;
				if (DungeonGame.getGameScreen().getCurrentDungeonLevel().getMapExplored(x, y)) {
					shapeRenderer.setColor(1, 1, 1, 1);
					if (tile != 2) {
						if (mapShowWall(tile_l, x-1, y))
							shapeRenderer.line(x*10, -y*10, x*10, -y*10+10);
						if (mapShowWall(tile_r, x+1, y))
							shapeRenderer.line(x*10+10, -y*10, x*10+10, -y*10+10);
						if (mapShowWall(tile_d, x, y+1))
							shapeRenderer.line(x*10, -y*10, x*10+10, -y*10);
						if (mapShowWall(tile_u, x, y-1))
							shapeRenderer.line(x*10, -y*10+10, x*10+10, -y*10+10);
					}
					// Bar lines use the same sides as in rebuildMap.
					shapeRenderer.setColor(0.2f, 0.2f, 0.2f, 1);
					if (tile == 8) {
						shapeRenderer.line(x*10+1, -y*10+1, x*10+1, -y*10+9);
					}
					else if (tile == 6) {
						shapeRenderer.line(x*10+10, -y*10+1, x*10+10, -y*10+9);
					}
					else if (tile == 7) {
						shapeRenderer.line(x*10+1, -y*10+1, x*10+9, -y*10+1);
					}
					else if (tile == 5) {
						shapeRenderer.line(x*10+1, -y*10+10, x*10+9, -y*10+10);
					}
				}
			}
		}
		shapeRenderer.end();
	}
	
	/**
	 * Decides whether to outline the edge toward neighbour (x, y), whose tile is passed in. A
	 * WALL-type door on an in-bounds, unexplored neighbour is outlined like a wall; otherwise only
	 * tile 2 is. Out-of-range neighbours arrive as 2 from the callers.
	 */
	private boolean mapShowWall(int tile, int x, int y) {
		boolean result = true;
		if (x >= 0 && y >= 0 && x < getWallLayer().getWidth() && y < getWallLayer().getHeight()) {
			// Check for hidden walls
			for (DungeonObject obj : DungeonGame.getGameScreen().getCurrentDungeonLevel().getDungeonObjects()) {
				if (obj instanceof DoorObject) {
					DoorObject door = (DoorObject)obj;
					if (door.getType() == DoorType.WALL && !DungeonGame.getGameScreen().getCurrentDungeonLevel().getMapExplored(x, y)) {
						if (obj.getX() == x && obj.getY() == y)
							return result;
					}
				}
			}
		}
		if (tile != 2)
			result = false;
		return result;
	}
	
	/**
	 * Returns found = false only if moving from (checkX-moveX, checkY-moveY) into (checkX, checkY)
	 * is clear. dir is 0 up, 1 right, 2 down, 3 left, or -1 for any other move, and is handed to
	 * the object walkability checks.
	 */
	public HitTest hitTest(int checkX, int checkY, int moveX, int moveY, boolean ignorePlayer) {
		HitTest hit = new HitTest();
		hit.found = true;
		
		int dir = -1;
		if (moveX == 0 && moveY == -1) // up
			dir = 0;
		else if (moveX == 1 && moveY == 0) // right
			dir = 1;
		else if (moveX == 0 && moveY == 1) // down
			dir = 2;
		else if (moveX == -1 && moveY == 0) // left
			dir = 3;
		
		// Both the target and the origin must be on the map; otherwise found stays true and the
		// move counts as blocked.
		if (checkX >= 0 && checkX < wallLayer.getWidth() && checkY >= 0 && checkY < wallLayer.getHeight() && 
				(checkX-moveX) >= 0 && (checkX-moveX) < wallLayer.getWidth() && (checkY-moveY) >= 0 && (checkY-moveY) < wallLayer.getHeight()) {
			// The move is blocked by a solid target, by bars on the target's entry side, or by
			// bars on the origin's exit side. Moving right from (3,4) to (4,4) fails if (4,4) is
			// tile 8 or (3,4) is tile 6.
			if (wallLayer.tiles[checkY][checkX] != 2 &&
					!(wallLayer.tiles[checkY][checkX] == 5 && moveY == 1) &&
					!(wallLayer.tiles[checkY][checkX] == 6 && moveX == -1) &&
					!(wallLayer.tiles[checkY][checkX] == 7 && moveY == -1) &&
					!(wallLayer.tiles[checkY][checkX] == 8 && moveX == 1) &&
					
					!(wallLayer.tiles[checkY-moveY][checkX-moveX] == 5 && moveY == -1) &&
					!(wallLayer.tiles[checkY-moveY][checkX-moveX] == 6 && moveX == 1) &&
					!(wallLayer.tiles[checkY-moveY][checkX-moveX] == 7 && moveY == 1) &&
					!(wallLayer.tiles[checkY-moveY][checkX-moveX] == 8 && moveX == -1))
			{
				for (DungeonObject obj : DungeonGame.getGameScreen().getCurrentDungeonLevel().getDungeonObjects()) {
					// An object on the target blocks if it is not walkable at all or not enterable
					// in this direction; the first match is returned.
					if (obj.getOccupiedX() == checkX && obj.getOccupiedY() == checkY) {
						if (obj.isWalkable() == false) {
							hit.object = obj;
							return hit;
						} else if (obj.isWalkableTo(dir) == false) {
							hit.object = obj;
							return hit;
						}
					}
					// Walking into walkable objects from wrong direction fails
					if (obj.getOccupiedX() == checkX-moveX && obj.getOccupiedY() == checkY-moveY) {
						if (obj.isWalkableFrom(dir) == false) {
							hit.object = obj;
							return hit;
						}
					}
				}
				// The player's target cell is tested, not the current position, so a cell being
				// walked into already counts as taken.
				if (!ignorePlayer && DungeonGame.getGameScreen().player.getTargetX() == checkX && DungeonGame.getGameScreen().player.getTargetY() == checkY) {
					hit.player = true;
					return hit;
				}
				// No wall, bars, object or player blocked the move.
				hit.found = false;
			}
		}
		
		return hit;
	}
	public TiledLayer getWallLayer() {
		return wallLayer;
	}
	/**
	 * Only the submesh meshes are released; the textures come from the asset manager and are not
	 * disposed here.
	 */
	public void dispose() {
		if (subMeshes != null) {
			for (SubMesh subMesh : subMeshes)
				subMesh.dispose();
		}
		if (mapMesh1 != null)
			mapMesh1.dispose();
		if (mapMesh2 != null)
			mapMesh2.dispose();
	}
	/**
	 * Draws wall, ceiling, floor and bars in submesh order with the caller's shader; subMeshes
	 * stays null until loadMap has run.
	 */
	public void render(ShaderProgram shader) {
		for (SubMesh subMesh : subMeshes)
			subMesh.render(shader);
	}
	public MapMode getMapMode() {
		return mapMode;
	}
	public void setMapMode(MapMode map_mode) {
		this.mapMode = map_mode;
	}
	
	/**
	 * Visited grid for one search, indexed [y][x] like the tile array; it is reused across calls
	 * while the map size stays the same.
	 */
	private boolean pathNodeVisited[][];
	private int pathGoalX, pathGoalY;
	/**
	 * Shared result of getMove; the next findPath overwrites it, so callers must copy it if they
	 * keep it.
	 */
	private static final Vector2 returnMove = new Vector2();
	/**
	 * Returns the first step (a unit X or Y move) of a depth-first route from start to goal, or a
	 * new (0,0) vector if none is found within the depth limit. Neighbours are tried
	 * nearest-to-goal first, so the route is greedy and not necessarily the shortest.
	 */
	public Vector2 findPath(int startX, int startY, int goalX, int goalY) {
		if (pathNodeVisited == null || pathNodeVisited.length != wallLayer.getHeight())
			pathNodeVisited = new boolean[wallLayer.getHeight()][];
		for (int y = 0; y < wallLayer.getHeight(); y++) {
			if (pathNodeVisited[y] == null || pathNodeVisited[y].length != wallLayer.getWidth())
				pathNodeVisited[y] = new boolean[wallLayer.getWidth()];
			for (int x = 0; x < wallLayer.getWidth(); x++)
				pathNodeVisited[y][x] = false;
		}
		// Stored in fields so PathNode comparisons and goal checks can read them without passing
		// them down.
		pathGoalX = goalX;
		pathGoalY = goalY;
		Array<PathNode> nodes = new Array<PathNode>();
		nodes.add(pathNodePool.obtain().init(startX, startY, 1, 0));
		nodes.add(pathNodePool.obtain().init(startX, startY, -1, 0));
		nodes.add(pathNodePool.obtain().init(startX, startY, 0, 1));
		nodes.add(pathNodePool.obtain().init(startX, startY, 0, -1));
		// Sorts by squared distance to the goal. With goal (5,2) and start (3,2), right (4,2)
		// scores 1, up and down score 5 and left scores 9, so right is tried first.
		nodes.sort();
		for (PathNode node : nodes) {
			if (node.checkPathNode(0)) {
				pathNodePool.freeAll(nodes);
				return node.getMove();
			}
		}
		pathNodePool.freeAll(nodes);
		return new Vector2(0, 0);
	}
	
	/**
	 * Recycles PathNode objects across the many recursive expansions.
	 */
	private Pool<PathNode> pathNodePool = new Pool<PathNode>() {
		@Override
		protected PathNode newObject() {
			return new PathNode();
		}
	};
	
	/**
	 * An inner class, so it reads wallLayer, the visited grid and the goal directly.
	 */
	public class PathNode implements Comparable<PathNode>  {
		private int x, y;
		private int moveX, moveY;
		
		/**
		 * Stores the cell reached by the move, not the start: init(3, 2, 1, 0) gives cell (4, 2)
		 * with move (1, 0).
		 */
		public PathNode init(int x, int y, int moveX, int moveY) {
			this.x = x+moveX;
			this.y = y+moveY;
			this.moveX = moveX;
			this.moveY = moveY;
			return this;
		}

		/**
		 * Marks the cell visited on entry and never clears it, so each cell is tried at most once
		 * per search. The goal is accepted before hitTest, so an occupied goal, such as one
		 * holding the player, still counts as reached. A depth over 50 ends the branch.
		 */
		private boolean checkPathNode(int depth) {
			boolean result = false;
			if (depth <= 50 && x >= 0 && y >= 0 && x < wallLayer.getWidth() && y < wallLayer.getHeight() && !pathNodeVisited[y][x]) {
				pathNodeVisited[y][x] = true;
				if (pathGoalX == x && pathGoalY == y)
					result = true;
				else if (!hitTest(x, y, moveX, moveY, false).found) {
					// Recurse the four neighbours (order by distance to goal)
					Array<PathNode> nodes = new Array<PathNode>();
					nodes.add(pathNodePool.obtain().init(x, y, 1, 0));
					nodes.add(pathNodePool.obtain().init(x, y, -1, 0));
					nodes.add(pathNodePool.obtain().init(x, y, 0, 1));
					nodes.add(pathNodePool.obtain().init(x, y, 0, -1));
					nodes.sort();
					for (PathNode node : nodes) {
						if (node.checkPathNode(depth+1)) {
							result = true;
							break;
						}
					}
					// The child nodes go back to the pool once this level is done, whether or not
					// a route was found.
					pathNodePool.freeAll(nodes);
				}
			}
			return result;
		}
		
		/**
		 * Returns the shared returnMove vector, not a new one.
		 */
		public Vector2 getMove() {
			returnMove.set(moveX, moveY);
			return returnMove;
		}

		@Override
		public int compareTo(PathNode o) {
			// Negative when this node is closer to the goal, so sorting puts the nearest node
			// first.
			return distTo(pathGoalX, pathGoalY) - o.distTo(pathGoalX, pathGoalY);
		}

		private int distTo(int pathGoalX, int pathGoalY) {
			// Squared distance is enough, since only the ordering matters.
			return (pathGoalX-x)*(pathGoalX-x) + (pathGoalY-y)*(pathGoalY-y);
		}
	}
	
	/**
	 * Shared scratch direction for checkLineOfSight.
	 */
	static Vector2 dir = new Vector2();
	/**
	 * Walks from (x, y) toward pos in unit steps, rounding to cells, and returns false at the
	 * first tile 2 met before the target cell. The target cell itself is never tested, and two
	 * points in the same cell always see each other.
	 */
	public boolean checkLineOfSight(float x, float y, Vector2 pos) {
		if (Math.round(pos.x - x) != 0 || Math.round(pos.y - y) != 0) {
			dir.set(pos.x-x, pos.y-y);
			dir.nor();
			float xc = x;
			float yc = y;
			// Each axis stops advancing once its rounded coordinate matches the target's. From
			// (1,1) to (4,1), dir is (1,0), so cells 1, 2 and 3 are tested and the loop ends at 4.
			while (Math.round(xc) != Math.round(pos.x) || Math.round(yc) != Math.round(pos.y)) {
				if (wallLayer.tiles[Math.round(yc)][Math.round(xc)] == 2)
					return false;
				if (Math.round(xc) != Math.round(pos.x))
					xc += dir.x;
				if (Math.round(yc) != Math.round(pos.y))
					yc += dir.y;
			}
		}
		return true;
	}
	/**
	 * Makes drawMap regenerate the FULL automap on its next call, such as after the explored cells
	 * change.
	 */
	public void setRebuildMap() {
		rebuildMap = true;
	}
}
