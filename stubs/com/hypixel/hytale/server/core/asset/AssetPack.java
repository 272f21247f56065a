/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.server.core.asset;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.asset.type.blockhitbox.BlockBoundingBoxes;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/** A plugin's asset pack, read from the folder or jar that holds its manifest.json. */
public final class AssetPack {

    private static Path root;

    private AssetPack() {
    }

    public static Path root() {
        return root;
    }

    /** Loads the hitboxes and the blocks of the pack beside the manifest, next to "Empty" and "Stone". */
    public static void load(URL manifest) throws Exception {
        URI uri = manifest.toURI();
        if ("jar".equals(uri.getScheme())) {
            try {
                root = FileSystems.newFileSystem(uri, Map.of()).getPath("/");
            } catch (FileSystemAlreadyExistsException e) {
                root = FileSystems.getFileSystem(uri).getPath("/");
            }
        } else {
            root = Path.of(uri).getParent();
        }
        BlockBoundingBoxes.getAssetMap().clear();
        BlockBoundingBoxes.getAssetMap().add("Full", BlockBoundingBoxes.fullCube());
        for (Path file : jsonFiles("Server/Item/Block/Hitboxes")) {
            BlockBoundingBoxes.getAssetMap().add(stem(file), BlockBoundingBoxes.read(read(file)));
        }
        BlockType.getAssetMap().clear();
        BlockType.add("Empty", JsonParser.parseString("{\"Material\": \"Empty\"}").getAsJsonObject());
        BlockType.add("Stone", JsonParser.parseString("{\"Material\": \"Solid\"}").getAsJsonObject());
        for (Path file : jsonFiles("Server/Item/Items")) {
            JsonObject item = read(file);
            if (item.has("BlockType")) BlockType.add(stem(file), item.getAsJsonObject("BlockType"));
        }
    }

    private static List<Path> jsonFiles(String folder) throws IOException {
        Path dir = root.resolve(folder);
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(f -> f.toString().endsWith(".json")).sorted().toList();
        }
    }

    private static String stem(Path file) {
        String name = file.getFileName().toString();
        return name.substring(0, name.length() - ".json".length());
    }

    private static JsonObject read(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }
}
