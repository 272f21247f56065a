/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.server.core.asset.type.blockhitbox;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.server.core.asset.AssetMap;
import org.joml.Vector3d;

/** A block's hitbox: one or more boxes within the block. */
public class BlockBoundingBoxes {

    private static final AssetMap<BlockBoundingBoxes> ASSETS = new AssetMap<>();

    private final Box[] boxes;

    private BlockBoundingBoxes(Box[] boxes) {
        this.boxes = boxes;
    }

    public static AssetMap<BlockBoundingBoxes> getAssetMap() {
        return ASSETS;
    }

    public static BlockBoundingBoxes fullCube() {
        return new BlockBoundingBoxes(new Box[]{new Box(new Vector3d(0, 0, 0), new Vector3d(1, 1, 1))});
    }

    /** {"Boxes": [{"Min": [x, y, z], "Max": [x, y, z]}, ...]} */
    public static BlockBoundingBoxes read(JsonObject json) {
        JsonArray list = json.getAsJsonArray("Boxes");
        Box[] boxes = new Box[list.size()];
        for (int i = 0; i < boxes.length; i++) {
            JsonObject box = list.get(i).getAsJsonObject();
            boxes[i] = new Box(vector(box.get("Min")), vector(box.get("Max")));
        }
        return new BlockBoundingBoxes(boxes);
    }

    private static Vector3d vector(JsonElement json) {
        JsonArray a = json.getAsJsonArray();
        return new Vector3d(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble());
    }

    /** The boxes turned by that many quarter turns about the vertical axis: each turn moves north (-z) to west (-x). */
    public BlockBoundingBoxes get(int rotation) {
        int turns = ((rotation % 4) + 4) % 4;
        Box[] out = new Box[boxes.length];
        for (int i = 0; i < boxes.length; i++) {
            Vector3d a = new Vector3d(boxes[i].min), b = new Vector3d(boxes[i].max);
            for (int t = 0; t < turns; t++) {
                a.set(a.z, a.y, 1 - a.x);
                b.set(b.z, b.y, 1 - b.x);
            }
            out[i] = new Box(new Vector3d(a).min(b), new Vector3d(a).max(b));
        }
        return new BlockBoundingBoxes(out);
    }

    public boolean hasDetailBoxes() {
        return boxes.length > 1;
    }

    public Box[] getDetailBoxes() {
        return boxes;
    }

    /** The smallest box around all boxes. */
    public Box getBoundingBox() {
        Vector3d min = new Vector3d(boxes[0].min), max = new Vector3d(boxes[0].max);
        for (Box box : boxes) {
            min.min(box.min);
            max.max(box.max);
        }
        return new Box(min, max);
    }
}
