/*
 * Stand-in for the old libGDX TMX API: reads a TMX file with XmlReader. Supports the map size, tile
 * layers with CSV data and object groups (name, type, x, y, gid, properties, polyline); tilesets and
 * everything else are ignored. Values are kept raw: no firstgid subtraction, no flip-bit masking,
 * no change of axis. Decimal x/y are truncated.
 */
package com.badlogic.gdx.graphics.g2d.tiled;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlReader.Element;

import java.io.IOException;

public class TiledLoader {
	public static TiledMap createMap(FileHandle file) {
		Element root;
		try {
			root = new XmlReader().parse(file);
		} catch (IOException e) {
			throw new GdxRuntimeException("Error reading TMX file: " + file, e);
		}
		TiledMap map = new TiledMap();
		map.width = root.getIntAttribute("width");
		map.height = root.getIntAttribute("height");
		for (int i = 0; i < root.getChildCount(); i++) {
			Element child = root.getChild(i);
			if (child.getName().equals("layer")) {
				map.layers.add(loadLayer(child, file));
			} else if (child.getName().equals("objectgroup")) {
				map.objectGroups.add(loadObjectGroup(child));
			}
		}
		return map;
	}

	private static TiledLayer loadLayer(Element element, FileHandle file) {
		TiledLayer layer = new TiledLayer(element.getIntAttribute("width"), element.getIntAttribute("height"));
		Element data = element.getChildByName("data");
		String encoding = data == null ? null : data.getAttribute("encoding", null);
		// Only csv layer data is read here, and any other encoding throws. The libGDX loader also
		// decoded base64 data, plain or gzip- or zlib-compressed.
		if (!"csv".equals(encoding)) {
			throw new GdxRuntimeException("Unsupported layer encoding '" + encoding + "' in " + file + " (only csv)");
		}
		String[] values = data.getText().trim().split("\\s*,\\s*");
		int width = layer.getWidth();
		if (values.length != width * layer.getHeight()) {
			throw new GdxRuntimeException("Layer data size mismatch in " + file);
		}
		for (int i = 0; i < values.length; i++) {
			layer.tiles[i / width][i % width] = (int) Long.parseLong(values[i]);
		}
		return layer;
	}

	private static TiledObjectGroup loadObjectGroup(Element element) {
		TiledObjectGroup group = new TiledObjectGroup();
		for (Element e : element.getChildrenByName("object")) {
			TiledObject object = new TiledObject();
			object.name = e.getAttribute("name", null);
			object.type = e.getAttribute("type", null);
			object.x = (int) Float.parseFloat(e.getAttribute("x", "0"));
			object.y = (int) Float.parseFloat(e.getAttribute("y", "0"));
			object.gid = (int) Long.parseLong(e.getAttribute("gid", "0"));
			Element properties = e.getChildByName("properties");
			if (properties != null) {
				for (Element property : properties.getChildrenByName("property")) {
					String value = property.getAttribute("value", null);
					object.properties.put(property.getAttribute("name"), value != null ? value : property.getText());
				}
			}
			Element polyline = e.getChildByName("polyline");
			if (polyline != null) {
				object.polyline = polyline.getAttribute("points");
			}
			group.objects.add(object);
		}
		return group;
	}
}
