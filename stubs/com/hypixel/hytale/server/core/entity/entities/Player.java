/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.TreeMap;

/** A player's game state: its open page and its inventory (item id to count). */
public class Player {

    private static final ComponentType<EntityStore, Player> TYPE = new ComponentType<>();

    private final PageManager pageManager;
    private final Map<String, Integer> inventory = new TreeMap<>();

    public Player(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public static ComponentType<EntityStore, Player> getComponentType() {
        return TYPE;
    }

    public PageManager getPageManager() {
        return pageManager;
    }

    public synchronized Map<String, Integer> getInventory() {
        return new TreeMap<>(inventory);
    }

    public static void giveItem(ItemStack stack, Ref<EntityStore> ref, Store<EntityStore> store) {
        Player player = store.getComponent(ref, TYPE);
        synchronized (player) {
            player.inventory.merge(stack.getItemId(), stack.getQuantity(), Integer::sum);
        }
    }
}
