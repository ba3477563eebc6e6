/*
 * Holds the items in one dungeon chest in 18 slots. The slots are filled either from level-map
 * keys or from a saved JSON object, and save writes them back out. Interacting opens one centred
 * ItemContainerWindow, which is built with this chest. The get, set and remove slot methods change
 * single slots, and closeItemContainerWindow removes the window so the next interaction can build
 * a new one.
 */
package com.cs.dungeon.objects;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;
import com.cs.dungeon.DungeonGame;
import com.cs.dungeon.game.GameSaveFile;
import com.cs.dungeon.game.Hero;
import com.cs.dungeon.items.Item;
import com.cs.dungeon.ui.ItemContainerWindow;

import java.io.IOException;
import java.util.HashMap;

public class TreasureChestObject extends DungeonStillObject {

    /**
     * Null while no window is open. interact creates it only when null, so repeated interactions
     * never stack windows, and closeItemContainerWindow sets it back to null.
     */
    private ItemContainerWindow itemContainerWindow;
    private boolean secret;

    // holds all the treasure items
    private Array<Hero.InvItem> contents;


    /**
     * Map keys are read in the order "item", "item2", "item3", and reading stops at the first
     * missing key. For example, a map with item, item2 and item4 loads slots 0 and 1, and item4 is
     * never read.
     */
    public TreasureChestObject(int x, int y, int dir, HashMap<String, String> map, boolean secret) {
        super(DungeonGame.getModelAsset("treasure/chest00.g3db"), x, y, dir);

        this.secret = secret;
        modelOffset.set(0, -0.49f, -0.25f);

        // 18 empty slots
        contents = new Array<>(18);
        for(int i = 0; i < 18; i++)
            contents.add(null);

        int pos = 0;
        String itemId;
        do {
            String key = "item";
            if(pos > 0) {
                key = key + (pos + 1);
            }
            itemId = map.get(key);
            if(itemId != null) {
                Item item = Item.getItemById(itemId);
                // An unknown id is logged and its slot stays null, but pos still advances, so
                // later items keep their slot numbers.
                if(item == null) {
                    System.out.println("Unknown item " + itemId + " in treasurechest at " + x + "," + y);
                } else {
                    contents.set(pos, new Hero.InvItem(item));
                }
                pos++;
            }
        } while(itemId != null);

    }

    /**
     * Restores a chest written by save. Saved items are placed from slot 0 upward in save order,
     * so gaps between occupied slots are closed on load.
     */
    public TreasureChestObject(JsonValue obj) {
        super(DungeonGame.getModelAsset("treasure/chest00.g3db"), obj);
        modelOffset.set(0, -0.49f, -0.25f);
        secret = obj.getBoolean("secret", false);

        // 18 empty slots
        contents = new Array<>(18);
        for(int i = 0; i < 18; i++)
            contents.add(null);

        int pos = 0;
        JsonValue items = obj.get("items");
        for(JsonValue value : items) {
            Item item = Item.getItemById(value.getString("itemId"));
            int count = value.getInt("itemCount");
            float strength = value.getFloat("itemStrength");
            contents.set(pos++, new Hero.InvItem(item, count, strength));
        }
    }

    /**
     * Writes an outer object, then a "TreasureChest" object holding the base data, the secret flag
     * and an "items" array. Only non-null slots are written, so slot positions are not kept.
     */
    @Override
    public void save(GameSaveFile file) throws IOException {
        file.getWriter().object().object("TreasureChest");
        super.save(file);
        file.getWriter().set("secret", secret);

        // inventory
        file.getWriter().array("items");
        for (Hero.InvItem item : contents) {
            if(item != null) {
                file.getWriter().object()
                        .set("itemId", item.item.getId())
                        .set("itemCount", item.count)
                        .set("itemStrength", item.strength)
                        .pop();
            }
        }
        // The three pops close the items array, the TreasureChest object and the outer object, in
        // that order.
        file.getWriter().pop().pop().pop();
    }

    @Override
    public boolean update(boolean do_tick) {
        return true;
    }

    @Override
    public boolean isWalkable() {
        return true;
    }

    @Override
    public void trigger() {

    }

    /**
     * Only the first interaction while closed builds and centres the window on the stage; later
     * ones just return true.
     */
    @Override
    protected boolean interact() {
        System.out.println("Open treasurechest");

        // show chest item containment window
        if(itemContainerWindow == null) {
            itemContainerWindow = new ItemContainerWindow(DungeonGame.getGameScreen().skin, this);
            itemContainerWindow.setPosition((DungeonGame.getGameScreen().stage.getWidth() - itemContainerWindow.getWidth()) / 2, (DungeonGame.getGameScreen().stage.getHeight() - itemContainerWindow.getHeight()) / 2);
            DungeonGame.getGameScreen().stage.addActor(itemContainerWindow);
        }

        return true;
    }

    /**
     * Returns the slot's item and empties the slot; an empty slot gives null and is left
     * unchanged.
     */
    public Hero.InvItem removeInvItem(int bagIndex) {
        Hero.InvItem item = contents.get(bagIndex);
        if(item == null) {
            item = null;
        } else {
            contents.set(bagIndex, null);
        }
        return item;
    }

    public Hero.InvItem getInvItem(int bagIndex) {
        return contents.get(bagIndex);
    }

    /**
     * Swaps the given item into the slot and returns the previous one, which may be null. The
     * window refresh means this needs the window to be open, or itemContainerWindow is null and
     * the call throws.
     */
    public Hero.InvItem setInvItem(int bagIndex, Hero.InvItem invItem) {
        Hero.InvItem swapInvItem = contents.get(bagIndex);
        contents.set(bagIndex, invItem);
        itemContainerWindow.refreshInvItem(bagIndex);
        return swapInvItem;
    }

    /**
     * Removes the window actor from the stage by identity and clears the field.
     */
    public void closeItemContainerWindow() {
        DungeonGame.getGameScreen().stage.getActors().removeValue(itemContainerWindow, false);
        itemContainerWindow = null;
    }

    public boolean isSecret() {
        return secret;
    }
}
