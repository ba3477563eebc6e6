/*
 * Writes and reads JSON save files in the local savegame/ folder. writeSaveFile opens a temporary
 * new.json and starts its root object; callers then write through getWriter, close ends the root
 * and the stream, and finish renames the file to its slot. Reading parses a file into root, which
 * getRoot and getGameTime expose, and LATEST picks the slot with the highest saved game time.
 */
package com.cs.dungeon.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;
import com.cs.dungeon.DungeonGame;

import java.io.IOException;

public class GameSaveFile {
    public static enum SaveType
    {
        ANY, // used for saveFileExists, means if there is any of the three types of saved games
        LATEST, // used for readSaveFile; it returns the latest of some savegame, no matter the type
        CHECKPOINT,
        LEVEL,
        EXIT
    }

    private static final String path = "savegame/";

    private JsonReader reader;
    private JsonValue root;
    private JsonWriter writer;
    private String fullPath; // where the file last read or written is stored


    private static String getSaveFileName(GameSaveFile.SaveType type)
    {
        // Checkpoint and level saves share 1.json, so one overwrites the other.
        if (type == SaveType.EXIT)
            return "1_exit.json";
        else // CHECKPOINT and LEVEL
            return "1.json";
    }

    public void writeSaveFile() throws IOException {
        // Writing to new.json leaves the existing slot file intact until finish replaces it.
        FileHandle f = Gdx.files.local(path + "new.json");
        writer = new JsonWriter(f.writer(false));
        writer.setOutputType(JsonWriter.OutputType.json);
        writer.object();
    }

    public void finish(GameSaveFile.SaveType type)
    {
        fullPath = path + getSaveFileName(type);
        Gdx.files.local(path + "new.json").moveTo(Gdx.files.local(fullPath));
        // A checkpoint or level save supersedes any exit save, so the exit file is deleted.
        if (type == GameSaveFile.SaveType.CHECKPOINT || type == GameSaveFile.SaveType.LEVEL)
            GameSaveFile.deleteSaveFile(SaveType.EXIT);
    }

    public static void deleteSaveFile(GameSaveFile.SaveType type)
    {
        FileHandle f = Gdx.files.local(path + getSaveFileName(type));
        f.delete();
        // Passes the game screen the same relative path that was deleted.
        DungeonGame.getGameScreen().deleteSaveGame(path + getSaveFileName(type));
    }

    public static boolean saveFileExists(SaveType type)
    {
        // Because checkpoint and level share a name, this comes down to 1_exit.json or 1.json.
        if (type == SaveType.ANY)
            return Gdx.files.local(path + getSaveFileName(SaveType.CHECKPOINT)).exists() || Gdx.files.local(path + getSaveFileName(SaveType.EXIT)).exists() || Gdx.files.local(path + getSaveFileName(SaveType.LEVEL)).exists();
        else
            return Gdx.files.local(path + getSaveFileName(type)).exists();
    }

    public void readSaveFile(String fullPath)
    {
        this.fullPath = fullPath;
        FileHandle f = Gdx.files.local(fullPath);
        reader = new JsonReader();
        root = reader.parse(f);
    }

    public void readSaveFile(GameSaveFile.SaveType type) throws IOException {
        if (type == SaveType.LATEST)
        {
            // get the latest type of savegame
            long highestGameTime = -1;
            String bestPath = null;

            // The exit save is taken first, and a later file replaces it only with a strictly
            // higher gameTime, so ties keep it; exit at 5000 and 1.json at 7000 loads 1.json.
            if (saveFileExists(SaveType.EXIT))
            {
                bestPath = path + getSaveFileName(SaveType.EXIT);
                FileHandle f = Gdx.files.local(bestPath);
                JsonReader reader = new JsonReader();
                JsonValue root = reader.parse(f);
                JsonValue game = root.get("game");
                highestGameTime = game.getLong("gameTime");
            }
            if (saveFileExists(SaveType.LEVEL))
            {
                String checkPath = path + getSaveFileName(SaveType.LEVEL);
                FileHandle f = Gdx.files.local(checkPath);
                JsonReader reader = new JsonReader();
                JsonValue root = reader.parse(f);
                JsonValue game = root.get("game");
                if (game.getLong("gameTime") > highestGameTime)
                {
                    bestPath = checkPath;
                    highestGameTime = game.getLong("gameTime");
                }
            }
            // This reads the same 1.json as the level check, so it never changes the choice.
            if (saveFileExists(SaveType.CHECKPOINT))
            {
                String checkPath = path + getSaveFileName(SaveType.CHECKPOINT);
                FileHandle f = Gdx.files.local(checkPath);
                JsonReader reader = new JsonReader();
                JsonValue root = reader.parse(f);
                JsonValue game = root.get("game");
                if (game.getLong("gameTime") > highestGameTime)
                {
                    bestPath = checkPath;
                    highestGameTime = game.getLong("gameTime");
                }
            }
            // Parses the winner again, this time storing its root and path on this object.
            readSaveFile(bestPath);
        }
        else
            readSaveFile(path + getSaveFileName(type));
    }

    public JsonValue getRoot()
    {
        return this.root;
    }

    public JsonWriter getWriter()
    {
        return this.writer;
    }

    public void close() throws IOException {
        // Instances used only for reading have no writer, so nothing happens.
        if (this.writer != null)
        {
            // Ends the root object that writeSaveFile opened.
            this.writer.pop();
            this.writer.close();
        }
    }

    public String getFullPath()
    {
        return fullPath;
    }

    // reads the gameTime from the game-JsonValue and returns it
    // WARNING: if no file has been read (e.g. because it's a new game) an exception is thrown.
    public long getGameTime()
    {
        // Needs a root from readSaveFile that holds a game object with gameTime.
        return root.get("game").getLong("gameTime");
    }
}
