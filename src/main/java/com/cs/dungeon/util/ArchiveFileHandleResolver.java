/*
 * Resolves asset paths for a loader: paths under data/models/ or data/textures/ become
 * ArchiveFileHandle entries in the given zip archive, and every other path becomes an internal
 * file.
 */
package com.cs.dungeon.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;

import java.util.zip.ZipFile;

public class ArchiveFileHandleResolver implements FileHandleResolver {


	private final ZipFile archive;
	
	public ArchiveFileHandleResolver(ZipFile archive) {
		super();
		this.archive = archive;
	}

	@Override
	public FileHandle resolve(String fileName) {		
		// Only these literal prefixes, with single or doubled slashes, are routed to the archive.
		if(fileName.startsWith("data/models/")||fileName.startsWith("data//models//")
			||fileName.startsWith("data/textures/")||fileName.startsWith("data//textures//")) {
			return new ArchiveFileHandle(archive, fileName);	
		} else {
			return Gdx.files.internal(fileName);
		}
	}

}
