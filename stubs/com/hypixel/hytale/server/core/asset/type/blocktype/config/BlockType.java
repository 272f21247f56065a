/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.google.gson.JsonObject;
import com.hypixel.hytale.protocol.BlockMaterial;
import com.hypixel.hytale.server.core.asset.AssetMap;
import com.hypixel.hytale.server.core.asset.type.blockhitbox.BlockBoundingBoxes;

import java.util.HashMap;
import java.util.Map;

/**
 * A kind of block. A block with states is held again for each state under
 * "*&lt;Id&gt;_State_Definitions_&lt;State&gt;", its definition changed by that state's fields.
 */
public class BlockType {

    private static final AssetMap<BlockType> ASSETS = new AssetMap<>();

    private final String id;
    private final BlockMaterial material;
    private final String hitboxType;
    private final String interactionHitboxType;
    private final Map<String, String> stateKeys;

    private BlockType(String id, JsonObject definition, Map<String, String> stateKeys) {
        this.id = id;
        this.material = BlockMaterial.valueOf(text(definition, "Material", "Solid"));
        this.hitboxType = text(definition, "HitboxType", "Full");
        this.interactionHitboxType = text(definition, "InteractionHitboxType", hitboxType);
        this.stateKeys = stateKeys;
    }

    private static String text(JsonObject json, String key, String fallback) {
        return json.has(key) ? json.get(key).getAsString() : fallback;
    }

    public static AssetMap<BlockType> getAssetMap() {
        return ASSETS;
    }

    /** Adds the block of an item definition and one block for each of its states. */
    public static void add(String id, JsonObject definition) {
        Map<String, String> stateKeys = new HashMap<>();
        ASSETS.add(id, new BlockType(id, definition, stateKeys));
        if (!definition.has("State")) return;
        JsonObject states = definition.getAsJsonObject("State").getAsJsonObject("Definitions");
        for (String state : states.keySet()) {
            JsonObject changed = definition.deepCopy();
            changed.remove("State");
            states.getAsJsonObject(state).entrySet().forEach(e -> changed.add(e.getKey(), e.getValue()));
            String key = "*" + id + "_State_Definitions_" + state;
            stateKeys.put(state, key);
            ASSETS.add(key, new BlockType(key, changed, stateKeys));
        }
    }

    public String getId() {
        return id;
    }

    public BlockMaterial getMaterial() {
        return material;
    }

    public int getHitboxTypeIndex() {
        return BlockBoundingBoxes.getAssetMap().getIndex(hitboxType);
    }

    public String getInteractionHitboxType() {
        return interactionHitboxType;
    }

    /** The key of this block in the given state, or null if it has no such state. */
    public String getBlockKeyForState(String state) {
        return stateKeys.get(state);
    }
}
