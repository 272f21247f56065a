/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.server.core.asset;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Assets by key and by index; an unknown key has index Integer.MIN_VALUE. */
public class AssetMap<T> {

    private final Map<String, Integer> indexes = new ConcurrentHashMap<>();
    private final List<T> assets = new ArrayList<>();

    public synchronized int add(String key, T asset) {
        assets.add(asset);
        indexes.put(key, assets.size() - 1);
        return assets.size() - 1;
    }

    public synchronized void clear() {
        indexes.clear();
        assets.clear();
    }

    public int getIndex(String key) {
        return indexes.getOrDefault(key, Integer.MIN_VALUE);
    }

    public synchronized T getAsset(int index) {
        return index >= 0 && index < assets.size() ? assets.get(index) : null;
    }
}
