/*
 * Gives each test a fresh server per start, writing the plugin's config file beforehand when one
 * is asked for. Its helpers act as the one player, read blocks and player components, and search
 * what was printed. told and count read HytaleServer.output, which start clears, so they see only
 * the lines since the latest start. await polls for effects that happen on other threads, and stop
 * runs after every test so that no server outlives its test.
 */
package de.fenmenex.lift;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.MovementSettings;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.fail;

/** Starts the stand-in server with the plugin, as its start does, and plays its player. */
abstract class LiftHarness {

    /**
     * Prefix of the plugin's block and item ids. set adds it and id removes it.
     */
    static final String P = "FenmenexLift_";

    /**
     * JUnit makes a new empty folder for each test, so config files never carry over between tests
     * but are shared by the starts within one test.
     */
    @TempDir
    Path dir;
    HytaleServer server;
    World world;

    /** Starts with this config.json, or with none when null. */
    void start(String config) throws Exception {
        // The file is written before the server starts so that the plugin finds it when it loads.
        if (config != null) {
            Files.createDirectories(configFile().getParent());
            Files.writeString(configFile(), config);
        }
        server = HytaleServer.start(dir);
        world = Universe.get().getWorld("default");
    }

    Path configFile() {
        // This path matches the data folder that HytaleServer.start builds from the manifest's
        // group and name.
        return dir.resolve("mods/Fenmenex_FenmenexLift/config.json");
    }

    @AfterEach
    void stop() {
        // Tests may call stop themselves. Clearing server turns the later @AfterEach call into a
        // no-op.
        if (server != null) server.stop();
        server = null;
    }

    void run(String... lines) throws Exception {
        // Each line waits, for up to 10 seconds, until the world thread has handled it, so its
        // direct effects are visible afterwards.
        for (String line : lines) server.perform(line);
    }

    /** Sets blocks from y upwards, at rotation 0 (door fronts face north, -z); lift ids without their prefix. */
    void set(int x, int y, int z, String... ids) {
        // y++ stacks the ids upwards from y. For example, set(0, 64, 0, "Stop", "StopUpper") fills
        // y 64 and 65.
        for (String id : ids) world.setBlock(x, y++, z, id.equals("Stone") || id.equals("Empty") ? id : P + id);
    }

    String id(int x, int y, int z) {
        return world.getBlockType(x, y, z).getId().replace(P, "");
    }

    int rot(int x, int y, int z) {
        return WorldBlocks.getRotationIndex(world, x, y, z);
    }

    <T> T component(ComponentType<EntityStore, T> type) {
        // Reads components from the first player the world lists, which is the only player that
        // start adds.
        var player = world.getEntityRef(world.getPlayerRefs().get(0).getUuid());
        return world.getEntityStore().getStore().getComponent(player, type);
    }

    Vector3d pos() {
        return component(TransformComponent.getComponentType()).getPosition();
    }

    MovementSettings movement() {
        return component(MovementManager.getComponentType()).getSettings();
    }

    Map<String, Integer> inventory() {
        return component(Player.getComponentType()).getInventory();
    }

    static boolean told(String text) {
        return HytaleServer.output().stream().anyMatch(line -> line.contains(text));
    }

    static long count(String text) {
        return HytaleServer.output().stream().filter(line -> line.contains(text)).count();
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for at most 10 seconds, then fails with every printed line so the log
        // shows why the wait timed out.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + "\n" + HytaleServer.output());
            Thread.sleep(20);
        }
    }

    /** Waits for the ride just started to end. */
    static void awaitRideEnd() throws InterruptedException {
        await("the ride to end", () -> FenmenexLift.INSTANCE.rides.isEmpty());
    }
}
