/*
 * Serves zip entries through libGDX's FileHandle API. The path is normalized and its entry looked
 * up once, in the constructor. read, exists, length and lastModified answer from that entry, while
 * parent, child and sibling build new handles on the same archive.
 */
package com.cs.dungeon.util;

import com.badlogic.gdx.Files.FileType;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** A file inside the expansion zip; "data//models//x" names the entry "data/models/x" */
public class ArchiveFileHandle extends FileHandle {

	private final ZipFile archive;
	private final ZipEntry entry;

	public ArchiveFileHandle(ZipFile archive, String fileName) {
		// Backslashes become slashes and runs of slashes collapse, so "data\\models\\x" also names
		// "data/models/x".
		super(fileName.replace('\\', '/').replaceAll("/+", "/"), FileType.Classpath);
		this.archive = archive;
		// A missing entry stays null: exists is then false, length and lastModified are 0, and
		// read throws.
		this.entry = archive.getEntry(path());
	}

	@Override
	public InputStream read() {
		if (entry == null) {
			throw new GdxRuntimeException("File not found in archive: " + path());
		}
		try {
			return archive.getInputStream(entry);
		} catch (IOException e) {
			throw new GdxRuntimeException("Error reading file from archive: " + path(), e);
		}
	}

	@Override
	public FileHandle parent() {
		// A path with no parent gives the handle for "".
		return new ArchiveFileHandle(archive, file.getParent() == null ? "" : file.getParent());
	}

	@Override
	public FileHandle child(String name) {
		return new ArchiveFileHandle(archive, path() + "/" + name);
	}

	@Override
	public FileHandle sibling(String name) {
		return parent().child(name);
	}

	@Override
	public boolean exists() {
		return entry != null;
	}

	@Override
	public long length() {
		return entry == null ? 0 : entry.getSize();
	}

	@Override
	public long lastModified() {
		return entry == null ? 0 : entry.getTime();
	}

	@Override
	public String toString() {
		return path();
	}
}
