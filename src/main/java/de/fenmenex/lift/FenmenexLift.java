package de.fenmenex.lift;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.protocol.ChangeVelocityType;
import com.hypixel.hytale.protocol.MovementSettings;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blockhitbox.BlockBoundingBoxes;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractWorldCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Lift plugin: a column of shaft blocks with two-block-high stop doors at any floor.
 *
 * Clicking a door carries the player along the column to another door: with two
 * doors directly to the other one, with more doors through a destination menu.
 * The start and destination doors are held open during the ride and close again
 * once nobody stands in them. The older lift block column (a door at each end)
 * is still supported.
 */
public class FenmenexLift extends JavaPlugin {

    static final String BLOCK_ID = "FenmenexLift_Block";
    static final String DOOR_LOWER_ID = "FenmenexLift_DoorLower";
    static final String DOOR_UPPER_ID = "FenmenexLift_DoorUpper";
    /** legacy single door id, still recognised as part of a lift column */
    static final String LEGACY_DOOR_ID = "FenmenexLift_Door";

    // ---- multi-door lift: doors may stand anywhere in a shaft column ----
    static final String SHAFT_ID = "FenmenexLift_Shaft";
    static final String STOP_ID = "FenmenexLift_Stop";
    static final String STOP_UPPER_ID = "FenmenexLift_StopUpper"; // upper half above a stop
    // variants used for the topmost block of a column
    static final String SHAFT_TOP_ID = "FenmenexLift_ShaftTop";
    static final String STOP_UPPER_TOP_ID = "FenmenexLift_StopUpperTop";
    static final int MAX_DOORS = 20;
    static FenmenexLift INSTANCE;
    /** cardinal directions: 0=N(-z) 1=E(+x) 2=S(+z) 3=W(-x) */
    static final int[][] CARDINALS = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
    static final int NO_BREAK_PARTICLES = 4;
    static final double PLAYER_HEIGHT = 1.85;
    static final double CEIL_GAP = 0.02;

    /**
     * Maps a cardinal (0=N, 1=E, 2=S, 3=W) to a block rotation index: N->0, E->3, S->2, W->1. Only
     * 1 and 3 swap, so the mapping is its own inverse. The double modulo accepts negative input,
     * e.g. -1 becomes 3 (W) and maps to 1.
     */
    static int cardinalToRot(int c) { return switch ((c % 4 + 4) % 4) { case 0 -> 0; case 1 -> 3; case 2 -> 2; default -> 1; }; }
    /**
     * The same table as cardinalToRot, because that mapping is self-inverse. Keep both in step if
     * either ever changes.
     */
    static int rotToCardinal(int r) { return switch ((r % 4 + 4) % 4) { case 0 -> 0; case 1 -> 3; case 2 -> 2; default -> 1; }; }

    /** rotations captured when a lift block is placed, applied by the next normalize; keyed "world:x,y,z" */
    final java.util.Map<String, Integer> pendingRot = new java.util.concurrent.ConcurrentHashMap<>();

    static String posKey(String world, int x, int y, int z) { return world + ":" + x + "," + y + "," + z; }

    // ---- config (config.json in the plugin data folder, auto-created) ----
    private static final com.google.gson.Gson GSON_CFG = new com.google.gson.GsonBuilder()
            .setPrettyPrinting().disableHtmlEscaping().create();
    private static final long TICK_MS = 50;
    double rideSpeed = 4.5;              // blocks/sec up/down the shaft
    double enterSpeed = 3.0;             // blocks/sec when pulling you in / pushing you out
    int maxColumnHeight = 128;
    long maxRideMs = 60_000;             // emergency brake: never ride longer than this
    int rotationOffset = 0;              // 0-3 extra quarters: set if doors open from the wrong side
    double exitClearance = 0.45;         // lift this far above floor level on arrival (capped by the ceiling)
    boolean testCommands = false;        // enables /glift test - hidden debug, off by default

    static final String CONFIG_INFO =
        "rideSpeed = blocks per second up/down, " +
        "enterSpeed = blocks per second when the lift pulls you in and pushes you out, " +
        "maxColumnHeight = how many blocks a lift column may have, " +
        "maxRideMs = emergency brake: a ride longer than this (ms) is ended and normal physics takes over, " +
        "rotationOffset = 0-3 quarter turns if the door front ever points the wrong way, " +
        "exitClearance = how far above floor level you are lifted before stepping out (capped by the ceiling), " +
        "testCommands = true enables /glift test (headless checks only, leave false).";

    // ---- ride state ----
    final java.util.Map<UUID, Ride> rides = new java.util.concurrent.ConcurrentHashMap<>();

    public FenmenexLift(@Nonnull JavaPluginInit init) {
        super(init);
    }

    @Override
    protected void setup() {
        loadConfig();
        getEntityStoreRegistry().registerSystem(new LiftPlaceSystem());
        getEntityStoreRegistry().registerSystem(new LiftBreakSystem());
        getEntityStoreRegistry().registerSystem(new LiftUseSystem());
        INSTANCE = this;
        getCommandRegistry().registerCommand(new GliftCommand());
    }

    @Override
    protected void shutdown() {
        // Every ride is marked finished before any task is cancelled. A tick already queued on a
        // world thread then returns at its finished check instead of acting on a cleared map.
        for (Ride r : rides.values()) r.finished = true;
        // cancel(false) does not interrupt a tick that is already running. That tick is stopped by
        // the finished flag set above.
        for (Ride r : rides.values()) if (r.task != null) r.task.cancel(false);
        rides.clear();
    }

    private java.io.File getConfigFile() {
        java.io.File dir;
        // Falls back to a fixed relative folder when the data directory cannot be resolved. The
        // result then depends on the server's working directory.
        try { dir = getDataDirectory().toFile(); } catch (Throwable ignored) { dir = new java.io.File("plugins/FenmenexLift"); }
        dir.mkdirs();
        java.io.File f = new java.io.File(dir, "config.json");
        if (!f.exists()) {
            // carry over a config from the fixed plugins/FenmenexLift location - never
            // copy a file onto itself
            java.io.File legacy = new java.io.File("plugins/FenmenexLift/config.json");
            // Comparing absolute paths stops a file being copied onto itself when the data
            // directory already is plugins/FenmenexLift. Files.copy does not overwrite, so an
            // existing config.json is never replaced.
            if (legacy.exists() && !legacy.getAbsoluteFile().equals(f.getAbsoluteFile())) {
                try { java.nio.file.Files.copy(legacy.toPath(), f.toPath()); } catch (Exception ignored) {}
            }
        }
        return f;
    }

    private void loadConfig() {
        java.io.File f = getConfigFile();
        // A missing file is written with the current defaults, so an admin can find and edit every
        // key.
        if (!f.exists()) { saveConfig(); return; }
        try (java.io.Reader r = new java.io.FileReader(f)) {
            com.google.gson.JsonObject o = GSON_CFG.fromJson(r, com.google.gson.JsonObject.class);
            // An empty file parses to null. Defaults are kept, and the file is left unrewritten in
            // that case only.
            if (o == null) return;
            if (o.has("rideSpeed")) rideSpeed = o.get("rideSpeed").getAsDouble();
            if (o.has("enterSpeed")) enterSpeed = o.get("enterSpeed").getAsDouble();
            if (o.has("maxColumnHeight")) maxColumnHeight = o.get("maxColumnHeight").getAsInt();
            if (o.has("maxRideMs")) maxRideMs = o.get("maxRideMs").getAsLong();
            // Reduced to 0..3 even for negative input, e.g. -1 -> 3 and 6 -> 2.
            if (o.has("rotationOffset")) rotationOffset = ((o.get("rotationOffset").getAsInt() % 4) + 4) % 4;
            if (o.has("exitClearance")) exitClearance = o.get("exitClearance").getAsDouble();
            if (o.has("testCommands")) testCommands = o.get("testCommands").getAsBoolean();
        } catch (Exception e) {
            // A file that does not parse, or a value of the wrong type, is left as the admin wrote
            // it. The keys read before the error keep their values, the rest their defaults.
            getLogger().atWarning().log("config.json not rewritten, it could not be read: " + e);
            return;
        }
        // Rewrites the file so keys missing from an older config appear with their values, and the
        // _info text stays current.
        saveConfig();
    }

    private void saveConfig() {
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("_info", CONFIG_INFO);
        o.addProperty("rideSpeed", rideSpeed);
        o.addProperty("enterSpeed", enterSpeed);
        o.addProperty("maxColumnHeight", maxColumnHeight);
        o.addProperty("maxRideMs", maxRideMs);
        o.addProperty("rotationOffset", rotationOffset);
        o.addProperty("exitClearance", exitClearance);
        o.addProperty("testCommands", testCommands);
        try (java.io.Writer w = new java.io.FileWriter(getConfigFile())) {
            GSON_CFG.toJson(o, w);
        } catch (Exception ignored) {}
    }

    // ---- geometry helpers ----

    static boolean isLiftId(String id) {
        // Legacy-column ids. A column is any contiguous stack of these, whatever mix of halves it
        // holds.
        return BLOCK_ID.equals(id) || DOOR_LOWER_ID.equals(id) || DOOR_UPPER_ID.equals(id) || LEGACY_DOOR_ID.equals(id);
    }

    static boolean isDoorId(String id) {
        return DOOR_LOWER_ID.equals(id) || DOOR_UPPER_ID.equals(id) || LEGACY_DOOR_ID.equals(id);
    }

    static boolean isNewLiftId(String id) {
        // Multi-door column ids. Both top variants count, so a column's topmost block is still
        // part of it.
        return isShaftId(id) || STOP_ID.equals(id) || isUpperId(id);
    }

    static boolean isShaftId(String id) {
        return SHAFT_ID.equals(id) || SHAFT_TOP_ID.equals(id);
    }

    static boolean isUpperId(String id) {
        return STOP_UPPER_ID.equals(id) || STOP_UPPER_TOP_ID.equals(id);
    }

    /** strips a leading '*' and any "_State_Definitions_..." state suffix */
    static String baseId(String id) {
        if (id == null) return null;
        String t = id.startsWith("*") ? id.substring(1) : id;
        int i = t.indexOf("_State_Definitions_");
        // i > 0 rather than >= 0, so an id that begins with the suffix itself is returned
        // unchanged rather than cut to "".
        return i > 0 ? t.substring(0, i) : t;
    }

    String blockIdAt(World world, int x, int y, int z) {
        return baseId(rawBlockIdAt(world, x, y, z));
    }

    /** full block id including any state suffix, or null */
    String rawBlockIdAt(World world, int x, int y, int z) {
        try {
            BlockType bt = WorldBlocks.getBlockType(world, x, y, z);
            // Null on any failure, e.g. an unloaded chunk. Callers treat null as "not a lift
            // block".
            return bt == null ? null : bt.getId();
        } catch (Exception e) {
            return null;
        }
    }

    static boolean isPassable(World world, int x, int y, int z) {
        try {
            BlockType bt = WorldBlocks.getBlockType(world, x, y, z);
            // Counts a block as passable when it is absent, has id "Empty", or has the Empty
            // material. On error it answers "blocked", so a ride never starts towards an unknown
            // front.
            return bt == null || "Empty".equals(bt.getId()) || bt.getMaterial() == com.hypixel.hytale.protocol.BlockMaterial.Empty;
        } catch (Exception e) {
            return false;
        }
    }

    /** hold counts per door position: a held door is never closed */
    final java.util.Map<String, Integer> doorHolds = new java.util.concurrent.ConcurrentHashMap<>();

    static final long DOOR_CLOSE_POLL_MS = 250;
    // a closing door stops waiting for a clear doorway after this long
    static final long DOOR_CLOSE_GIVE_UP_MS = 600_000;

    /** opens or closes both halves of a stop door by switching them between their
     *  base id and the "Opened" state variant, keeping each block's rotation */
    void setDoorOpen(World world, int x, int baseY, int z, boolean open) {
        // Handles both halves, baseY and baseY + 1. A half that is not a stop or upper id is
        // skipped, so a half-broken door still switches its remaining half.
        for (int y = baseY; y <= baseY + 1; y++) {
            String raw = rawBlockIdAt(world, x, y, z);
            String base = baseId(raw);
            if (base == null || (!STOP_ID.equals(base) && !isUpperId(base))) continue;
            String target = base; // closed = plain base id
            if (open) {
                try {
                    // The "Opened" state key is looked up on the base asset each time, so the
                    // state suffix is never built by hand.
                    BlockType bt = BlockType.getAssetMap().getAsset(BlockType.getAssetMap().getIndex(base));
                    String generated = bt == null ? null : bt.getBlockKeyForState("Opened");
                    // A block type without an "Opened" state stays closed, and the other half is
                    // still tried.
                    if (generated == null) continue; // no such state: leave it closed
                    target = generated;
                } catch (Exception e) { continue; }
            }
            // Already in the wanted state: no rewrite, which avoids needless block updates and
            // keeps rotation untouched.
            if (target.equals(raw)) continue;
            int rot = 0;
            // The current rotation is read before the switch and written back, because a plain set
            // would reset it to 0. That would turn the door's open face.
            try { rot = rotationIndexAt(world, x, y, z); } catch (Exception ignored) {}
            setBlockWithRotation(world, x, y, z, target, rot);
        }
    }

    /** whether either half of a door is in its "_State_Definitions_Opened" state */
    boolean isDoorOpen(World world, int x, int y, int z) {
        String a = rawBlockIdAt(world, x, y, z);
        String b = rawBlockIdAt(world, x, y + 1, z);
        // Either half being open counts as open. A half-switched door is then still closed by
        // closeDoorWhenClear.
        return (a != null && a.endsWith("_State_Definitions_Opened"))
                || (b != null && b.endsWith("_State_Definitions_Opened"));
    }

    /** hold = open a door and count the hold; a release closes it once no hold
     *  remains and nobody stands in the doorway */
    void holdDoor(World world, int x, int y, int z) {
        // Holds are counted per door position, so two rides using the same door keep it open until
        // both release it.
        doorHolds.merge(posKey(world.getName(), x, y, z), 1, Integer::sum);
        setDoorOpen(world, x, y, z, true);
    }

    void releaseDoor(World world, int x, int y, int z) {
        String k = posKey(world.getName(), x, y, z);
        // Decrements the count and removes the key at 1 or less. An absent key stays absent, so a
        // duplicate release cannot go negative.
        doorHolds.computeIfPresent(k, (key, v) -> v <= 1 ? null : v - 1);
        // The close is attempted at once and then polled until the doorway is clear or the give-up
        // deadline (10 minutes) passes.
        closeDoorWhenClear(world, x, y, z, System.currentTimeMillis() + DOOR_CLOSE_GIVE_UP_MS);
    }

    void closeDoorWhenClear(World world, int x, int y, int z, long deadline) {
        // A door that gained a new hold since the release is left open, and polling stops. The
        // later release starts a fresh poll.
        if (doorHolds.containsKey(posKey(world.getName(), x, y, z))) return;
        if (!isDoorOpen(world, x, y, z)) return;
        // Checks the two cells of the door (y and y + 1).
        if (!playerInCells(world, x, y, z, 2)) {
            setDoorOpen(world, x, y, z, false);
            return;
        }
        // After the deadline an occupied door simply stays open. No further close is attempted
        // until another release or click.
        if (System.currentTimeMillis() > deadline) return;
        // Polls on the scheduler but reads and writes blocks only on the world thread.
        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> world.execute(() -> {
            try { closeDoorWhenClear(world, x, y, z, deadline); } catch (Exception ignored) {}
        }), DOOR_CLOSE_POLL_MS, TimeUnit.MILLISECONDS);
    }

    /** any player hitbox overlapping the given number of cells upward from (x,y,z).
     *  On error "yes", so a door is never closed on a player. */
    boolean playerInCells(World world, int x, int y, int z, int cells) {
        try {
            var store = world.getEntityStore().getStore();
            for (var pr : world.getPlayerRefs()) {
                var ref = world.getEntityRef(pr.getUuid());
                if (ref == null || !ref.isValid()) continue;
                var tc = store.getComponent(ref, TransformComponent.getComponentType());
                if (tc == null) continue;
                var p = tc.getPosition();
                // The player box is taken as 0.75 wide (±0.375 around the position) and
                // PLAYER_HEIGHT high from the feet. Touching edges do not count, because the
                // comparisons are strict.
                if (p.x() + 0.375 > x && p.x() - 0.375 < x + 1
                        && p.z() + 0.375 > z && p.z() - 0.375 < z + 1
                        && p.y() < y + cells && p.y() + PLAYER_HEIGHT > y) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            // "Occupied" on error, so a failing lookup only delays closing.
            return true;
        }
    }

    /** front cardinal of a door (its open face), or null */
    int[] doorFront(World world, int x, int y, int z) {
        try {
            int rot = rotationIndexAt(world, x, y, z);
            // rotationOffset is removed from the stored rotation before mapping, the inverse of
            // the (cardinal + offset) written on place. E.g. offset 1 and stored rot 0: (0 - 1) ->
            // 3 -> cardinal 1 (E).
            return CARDINALS[rotToCardinal(((rot - rotationOffset) % 4 + 4) % 4)];
        } catch (Exception e) {
            return null;
        }
    }

    /** the two blocks in front of a door must be passable for the player */
    boolean doorFrontFree(World world, int x, int y, int z) {
        int[] f = doorFront(world, x, y, z);
        // Null front (rotation unreadable) counts as blocked.
        return f != null
                && isPassable(world, x + f[0], y, z + f[1])
                && isPassable(world, x + f[0], y + 1, z + f[1]);
    }

    // ---- multi-door column: shafts plus stop doors ----

    boolean isNewLiftType(World world, int x, int y, int z) {
        String id = blockIdAt(world, x, y, z);
        return id != null && isNewLiftId(id);
    }

    /** contiguous shaft column containing (x,y,z); null if (x,y,z) is not part of one */
    int[] newColumnRange(World world, int x, int y, int z) {
        if (!isNewLiftType(world, x, y, z)) return null;
        int bottom = y, top = y, n = 0;
        // Each direction scans at most maxColumnHeight blocks, so a column may reach up to 2 *
        // maxColumnHeight + 1 blocks around the start position.
        while (n < maxColumnHeight && isNewLiftType(world, x, bottom - 1, z)) { bottom--; n++; }
        n = 0;
        while (n < maxColumnHeight && isNewLiftType(world, x, top + 1, z)) { top++; n++; }
        // [bottomY, topY], both inclusive.
        return new int[]{bottom, top};
    }

    /** bottom y of each door (a stop directly under its upper half), bottom-up */
    java.util.List<Integer> stopsOf(World world, int x, int z, int[] range) {
        java.util.List<Integer> out = new java.util.ArrayList<>();
        if (range == null) return out;
        for (int y = range[0]; y <= range[1]; y++) {
            // A door counts only when a stop has an upper half (either variant) directly above it.
            // A stop without one is not listed, which handleNewUse reports as an incomplete door.
            if (STOP_ID.equals(blockIdAt(world, x, y, z))
                    && isUpperId(blockIdAt(world, x, y + 1, z))) {
                out.add(y);
            }
        }
        return out;
    }

    /** applies captured place rotations, removes upper halves without a stop below,
     *  adds missing upper halves and picks the top variants for the topmost block */
    void normalizeNewColumn(World world, int x, int y, int z) {
        int[] range = newColumnRange(world, x, y, z);
        if (range == null) return;
        for (int ny = range[0]; ny <= range[1]; ny++) {
            // pass 1: rotations, stranded uppers, missing uppers
            String id = blockIdAt(world, x, ny, z);
            if (id == null) continue;
            String below = blockIdAt(world, x, ny - 1, z);
            int rot = 0;
            // remove() consumes the captured place rotation, so it is applied exactly once, on the
            // first normalize that reaches this position.
            Integer pe = pendingRot.remove(posKey(world.getName(), x, ny, z));
            if (pe != null) rot = pe; else try { rot = rotationIndexAt(world, x, ny, z); } catch (Exception ignored) {}
            // An upper half counts as stranded unless a plain STOP sits right below it. It is
            // emptied and skipped before any rotation rewrite.
            if (isUpperId(id) && !STOP_ID.equals(below)) {
                // upper half without its stop: remove it
                WorldBlocks.setBlock(world, x, ny, z, "Empty");
                continue;
            }
            // Rewrites only positions with a pending rotation. Other blocks keep their rotation,
            // which is then reused for a new upper half.
            if (pe != null) setBlockWithRotation(world, x, ny, z, id, rot);
            // a stop gets its upper half with the same rotation
            if (STOP_ID.equals(id) && isAir(world, x, ny + 1, z)) {
                setBlockWithRotation(world, x, ny + 1, z, STOP_UPPER_ID, rot);
            }
        }
        // pass 2: the topmost shaft/upper block uses its "top" variant, all others the plain one
        range = newColumnRange(world, x, y, z);
        if (range == null) return;
        for (int ny = range[0]; ny <= range[1]; ny++) {
            String id = blockIdAt(world, x, ny, z);
            String want = id;
            if (isShaftId(id)) {
                // Only the block at range[1] gets a top variant. Adding a block above demotes the
                // old top back to the plain id on this pass.
                want = ny == range[1] ? SHAFT_TOP_ID : SHAFT_ID;
            } else if (isUpperId(id)) {
                want = ny == range[1] ? STOP_UPPER_TOP_ID : STOP_UPPER_ID;
            }
            // Rewrites only on a change, keeping the block's current rotation.
            if (!want.equals(id)) {
                int rot = 0;
                try { rot = rotationIndexAt(world, x, ny, z); } catch (Exception ignored) {}
                setBlockWithRotation(world, x, ny, z, want, rot);
            }
        }
    }

    /**
     * The 120 ms delay lets the place or break finish first, so the normalize sees the new block
     * state. The work runs on the world thread.
     */
    void scheduleNormalizeNew(World world, int x, int y, int z) {
        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> world.execute(() -> {
            try { normalizeNewColumn(world, x, y, z); } catch (Exception ignored) {}
        }), 120, TimeUnit.MILLISECONDS);
    }

    // ---- multi-door use: door entry, menu, rides ----

    /** click handler for shaft/stop blocks (called with the event cancelled) */
    void handleNewUse(World world, ArchetypeChunk<EntityStore> chunk, int entityIdx,
                      Store<EntityStore> store, Vector3i hit, String baseId, PlayerRef pref) {
        // A click during an active ride is ignored, so a rider never gets two overlapping rides.
        if (rides.containsKey(pref.getUuid())) return; // no re-use mid-ride
        if (isShaftId(baseId)) {
            pref.sendMessage(Message.raw("This is the shaft - click one of the lift doors."));
            return;
        }
        // A click on a stop uses its own y; a click on an upper half uses the block below as the
        // door's base.
        int stopY = STOP_ID.equals(baseId) ? hit.y : hit.y - 1; // clicked the stop block itself?
        int[] col = newColumnRange(world, hit.x, stopY, hit.z);
        java.util.List<Integer> stops = stopsOf(world, hit.x, hit.z, col);
        // idx is the clicked door's 0-based position counted from the bottom.
        int idx = stops.indexOf(stopY);
        if (idx < 0) {
            pref.sendMessage(Message.raw("This door is incomplete - break it and place it again where the block above it is free."));
            return;
        }
        // close any open door of this column that nobody holds or stands in
        for (int sy : stops) {
            closeDoorWhenClear(world, hit.x, sy, hit.z, System.currentTimeMillis() + DOOR_CLOSE_GIVE_UP_MS);
        }
        if (stops.size() < 2) {
            pref.sendMessage(Message.raw("This lift has only one door - place another lift door in the shaft column."));
            return;
        }
        if (stops.size() == 2) {
            // With two doors the other door is stops.get(1 - idx). Its 1-based number is 2 - idx:
            // a click on door 1 (idx 0) rides to door 2, and a click on door 2 rides to door 1.
            startNewRide(world, chunk.getReferenceTo(entityIdx), pref, hit.x, stopY, hit.z, stops.get(1 - idx), 2 - idx);
            return;
        }
        // Columns with exactly two doors are never limited here.
        if (stops.size() > MAX_DOORS) {
            pref.sendMessage(Message.raw("A lift can have at most " + MAX_DOORS + " doors."));
            return;
        }
        var player = chunk.getComponent(entityIdx, Player.getComponentType());
        Ref<EntityStore> pr = chunk.getReferenceTo(entityIdx);
        if (player == null) return;
        // A copy is handed to the menu, so the page keeps its own list.
        var stopsList = new java.util.ArrayList<>(stops);
        // The page is opened on a later world-thread task rather than inside the event handler.
        world.execute(() -> {
            try {
                player.getPageManager().openCustomPage(pr, store,
                        new LiftMenuPage(this, pref, world.getName(), hit.x, hit.z, stopsList, idx));
            } catch (Throwable ignored) {}
        });
    }

    /** menu button handler: target door may have been broken meanwhile */
    void rideFromMenu(UUID player, String worldName, int x, int z, int fromY, int destY) {
        // Runs from the menu, possibly long after the page opened. The column is therefore re-read
        // here rather than trusted from the page's list.
        World w = Universe.get().getWorld(worldName);
        if (w == null) return;
        w.execute(() -> {
            try {
                if (rides.containsKey(player)) return;
                PlayerRef pref = Universe.get().getPlayer(player);
                Ref<EntityStore> pr = w.getEntityRef(player);
                if (pref == null || pr == null || !pr.isValid()) return;
                int[] col = newColumnRange(w, x, fromY, z);
                java.util.List<Integer> stops = stopsOf(w, x, z, col);
                // The destination is checked against the live column. A door broken while the menu
                // was open is reported, not ridden to.
                if (!stops.contains(destY)) {
                    pref.sendMessage(Message.raw("That door is gone - click the lift again."));
                    return;
                }
                // Passes the destination's 1-based door number, counted from the bottom, for the
                // blocked message.
                startNewRide(w, pr, pref, x, fromY, z, destY, stops.indexOf(destY) + 1);
            } catch (Exception ignored) {}
        });
    }

    void startNewRide(World world, Ref<EntityStore> playerRef, PlayerRef pref,
                      int x, int fromY, int z, int destY, int destDoorNum) {
        // The destination front is checked before anything changes, so a blocked target leaves the
        // start door and the player untouched.
        if (!doorFrontFree(world, x, destY, z)) {
            pref.sendMessage(Message.raw("Door " + destDoorNum + " is blocked - the two blocks in front of it must be free."));
            return;
        }
        int[] front = doorFront(world, x, fromY, z);
        // The start door's rotation is unreadable, so there is no ride and no message.
        if (front == null) return;
        try {
            var store = world.getEntityStore().getStore();
            var tc = store.getComponent(playerRef, TransformComponent.getComponentType());
            if (tc != null) {
                double dx = tc.getPosition().x() - (x + 0.5);
                double dz = tc.getPosition().z() - (z + 0.5);
                // The player's offset from the column centre, projected on the door front, must be
                // at least 0.5 blocks. This keeps the player in front of the door, not beside or
                // behind it. If the position cannot be read, the check is skipped.
                if (dx * front[0] + dz * front[1] < 0.5) {
                    pref.sendMessage(Message.raw("Step in front of the lift door to use it."));
                    return;
                }
            }
        } catch (Exception ignored) {}
        // The ride is registered and its tick scheduled first; the multi-door fields below are set
        // afterwards. The first tick runs only after TICK_MS (50 ms) and on the world thread, so
        // it sees them filled in.
        Ride r = startRide(world, playerRef, pref, x, fromY, z, destY);
        r.multi = true;
        r.frontX = front[0];
        r.frontZ = front[1];
        r.doorX = x;
        r.doorZ = z;
        r.startDoorY = fromY;
        holdDoor(world, x, fromY, z);
        // startHeld records this hold, so the start door is released exactly once, either on
        // entering the column or in endRideInWorld.
        r.startHeld = true;
    }

    // ---- legacy lift block column ----

    private boolean isFreeForExit(World world, int x, int y, int z) {
        return isAir(world, x, y, z) || isLiftType(world, x, y, z) || isNewLiftType(world, x, y, z);
    }

    boolean isLiftType(World world, int x, int y, int z) {
        try {
            BlockType bt = WorldBlocks.getBlockType(world, x, y, z);
            return bt != null && isLiftId(bt.getId());
        } catch (Exception e) {
            return false;
        }
    }

    /** contiguous lift column containing (x,y,z): [bottomY, topY]; null if that position is not part of one */
    int[] columnRange(World world, int x, int y, int z) {
        if (!isLiftType(world, x, y, z)) return null;
        int bottom = y, top = y, n = 0;
        while (n < maxColumnHeight && isLiftType(world, x, bottom - 1, z)) { bottom--; n++; }
        n = 0;
        while (n < maxColumnHeight && isLiftType(world, x, top + 1, z)) { top++; n++; }
        return new int[]{bottom, top};
    }

    /** retags a legacy column: with 4+ blocks the two bottom and two top blocks become
     *  lower/upper door halves, everything else plain lift blocks; captured place
     *  rotations are applied */
    void normalizeColumn(World world, int x, int y0, int z) {
        int[] rng = columnRange(world, x, y0, z);
        if (rng == null) return;
        int total = rng[1] - rng[0] + 1;
        for (int y = rng[0]; y <= rng[1]; y++) {
            String target;
            if (total < 4) target = BLOCK_ID;
            else if (y == rng[0] || y == rng[1] - 1) target = DOOR_LOWER_ID;
            else if (y == rng[0] + 1 || y == rng[1]) target = DOOR_UPPER_ID;
            else target = BLOCK_ID;
            try {
                BlockType bt = WorldBlocks.getBlockType(world, x, y, z);
                if (bt == null) continue;

                int rot = 0;
                Integer pe = pendingRot.remove(posKey(world.getName(), x, y, z));
                if (pe != null) rot = pe;
                else try { rot = rotationIndexAt(world, x, y, z); } catch (Exception ignored) {}
                // identity change OR a pending place: rewrite with the captured rotation
                if (!target.equals(bt.getId()) || pe != null) {
                    setBlockWithRotation(world, x, y, z, target, rot);
                }
            } catch (Exception ignored) {}
        }
    }

    /** set a block with an explicit rotation; falls back to a plain set when the chunk isn't in memory */
    void setBlockWithRotation(World world, int x, int y, int z, String id, int rot) {
        try {
            int idx = BlockType.getAssetMap().getIndex(id);
            // MIN_VALUE marks an id unknown to the asset map. Nothing is written then.
            if (idx == Integer.MIN_VALUE) return;
            var newType = BlockType.getAssetMap().getAsset(idx);
            if (WorldBlocks.getChunkIfInMemory(world, com.hypixel.hytale.math.util.ChunkUtil.indexChunkFromBlock(x, z)) == null) {
                // An unloaded chunk gets a plain set. The rotation is lost there, so the block
                // stands with its default rotation.
                WorldBlocks.setBlock(world, x, y, z, id);
                return;
            }
            // Rotation is reduced to 0..3. NO_BREAK_PARTICLES is passed as the set flags.
            WorldBlocks.setBlock(world, x, y, z, idx, newType, ((rot % 4) + 4) % 4, 0,
                    NO_BREAK_PARTICLES);
        } catch (Exception ignored) {}
    }

    void scheduleNormalize(World world, int x, int y, int z) {
        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> world.execute(() -> {
            try {
                normalizeColumn(world, x, y, z);
            } catch (Exception ignored) {}
        }), 120, TimeUnit.MILLISECONDS);
    }

    static boolean isAir(World world, int x, int y, int z) {
        try {
            BlockType bt = WorldBlocks.getBlockType(world, x, y, z);
            // Unlike isPassable this looks at the id only, so a non-"Empty" block with Empty
            // material is not air. On error it answers "not air".
            return bt == null || "Empty".equals(bt.getId());
        } catch (Exception e) {
            return false;
        }
    }

    // ---- ride ----

    static final int[][] DIRS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    static class Ride {
        /**
         * Key into rides. It is removed from there only by endRideInWorld or shutdown.
         */
        UUID playerUuid;
        World world;
        Ref<EntityStore> playerRef;
        // phases: 0 enter (glide to the column center), 1 vertical,
        //         2 exit (walk out the destination door, time bounded)
        double cx, cz;
        int destY;
        int phase = 0;
        double exitDirX, exitDirZ;
        long startMs;
        long exitStartMs;
        double exitTargetY;                       // height to reach before walking out
        /**
         * Written on the scheduler thread in startRide and read in endRideInWorld on the world
         * thread, hence volatile.
         */
        volatile ScheduledFuture<?> task;
        /**
         * Checked both before and after the hop to the world thread. Once true, no further tick
         * does anything.
         */
        volatile boolean finished = false;
        // original movement settings while they are frozen
        boolean movementCaptured = false;
        float origBaseSpeed;
        float origJumpForce;
        com.hypixel.hytale.protocol.FlyMode origFly;
        // ---- multi-door rides, unset on the legacy path ----
        boolean multi;            // ride between stop doors of a shaft column
        boolean startHeld;        // start door is held open
        boolean destHeld;         // destination door is held open
        int frontX, frontZ;       // front direction of the start door
        int doorX, doorZ;         // column x/z
        int startDoorY;           // y of the start door
    }

    private void captureMovement(Store<EntityStore> store, Ride r) {
        // Captures only once per ride, so a repeat call cannot save the already frozen zeros as
        // "original".
        if (r.movementCaptured) return;
        MovementManager mm = store.getComponent(r.playerRef, MovementManager.getComponentType());
        PlayerRef pref = store.getComponent(r.playerRef, PlayerRef.getComponentType());
        if (mm == null || pref == null) return;
        MovementSettings set = mm.getSettings();
        // Mass 0 skips the capture, and movementCaptured stays false, so the next tick tries
        // again.
        if (set == null || set.mass == 0) return;
        r.origBaseSpeed = set.baseSpeed;
        r.origJumpForce = set.jumpForce;
        r.origFly = set.fly;
        // Zero walk speed and jump, and flying disabled, so the player cannot fight the ride's
        // velocity.
        set.baseSpeed = 0;
        set.jumpForce = 0;
        set.fly = com.hypixel.hytale.protocol.FlyMode.Disabled;
        // Sends the changed settings to the client. Without this only the server copy would
        // change.
        mm.update(pref.getPacketHandler());
        r.movementCaptured = true;
    }

    private void restoreMovement(Store<EntityStore> store, Ride r) {
        if (!r.movementCaptured) return;
        // The flag is cleared before restoring, so a failing restore is never retried with the
        // same values.
        r.movementCaptured = false;
        try {
            MovementManager mm = store.getComponent(r.playerRef, MovementManager.getComponentType());
            PlayerRef pref = store.getComponent(r.playerRef, PlayerRef.getComponentType());
            if (mm == null || pref == null) return;
            MovementSettings set = mm.getSettings();
            if (set == null) return;
            set.baseSpeed = r.origBaseSpeed;
            set.jumpForce = r.origJumpForce;
            set.fly = r.origFly;
            mm.update(pref.getPacketHandler());
        } catch (Exception ignored) {}
    }

    Ride startRide(World world, Ref<EntityStore> playerRef, PlayerRef pref, int x, int fromY, int z, int destY) {
        Ride r = new Ride();
        r.playerUuid = pref.getUuid();
        r.world = world;
        r.playerRef = playerRef;
        r.cx = x + 0.5;
        r.cz = z + 0.5;
        r.destY = destY;
        r.startMs = System.currentTimeMillis();
        rides.put(r.playerUuid, r);
        // Ticks every TICK_MS (50 ms) on the shared scheduler. Each tick hops onto the world
        // thread.
        r.task = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> tickRide(r), TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
        return r;
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /** one ride step: sets the player's velocity for the current phase
     *  (enter - glide to the column center, vertical - move to the destination
     *  level, exit - walk out the destination door, then control is handed back) */
    private void tickRide(Ride r) {
        if (r.finished) return;
        // Checked on the scheduler thread before the world hop, so the brake still fires when the
        // world thread is busy. endRide posts the cleanup to the world thread.
        if (System.currentTimeMillis() - r.startMs > maxRideMs) { // emergency brake
            endRide(r);
            return;
        }
        r.world.execute(() -> {
            try {
                if (r.finished) return;
                var store = r.world.getEntityStore().getStore();
                // A player who left or was removed ends the ride. endRideInWorld then skips the
                // movement restore, because the ref is invalid.
                if (!r.playerRef.isValid()) { endRideInWorld(r); return; }
                captureMovement(store, r);
                var tc = store.getComponent(r.playerRef, TransformComponent.getComponentType());
                var velocity = store.getComponent(r.playerRef, Velocity.getComponentType());
                if (tc == null || velocity == null) { endRideInWorld(r); return; }
                var p = tc.getPosition();
                double px = p.x(), py = p.y(), pz = p.z();
                double dx = r.cx - px, dz = r.cz - pz;
                // Horizontal distance from the column centre, e.g. 0.3 and 0.4 blocks off give
                // 0.5.
                double horiz = Math.sqrt(dx * dx + dz * dz);
                switch (r.phase) {
                    case 0 -> { // enter: pull into the column
                        // Within 0.2 blocks of the centre counts as inside. Velocity is zeroed for
                        // this tick, and the vertical phase starts on the next one.
                        if (horiz < 0.2) {
                            r.phase = 1;
                            // The start door is released only once the rider is in the column, so
                            // it can never close on someone still in the doorway.
                            if (r.startHeld) { // rider is inside now - the start door may close
                                r.startHeld = false;
                                releaseDoor(r.world, r.doorX, r.startDoorY, r.doorZ);
                            }
                            velocity.addInstruction(new Vector3d(0, 0, 0), null, ChangeVelocityType.Set);
                            return;
                        }
                        // Proportional pull: 1 block off asks for 5 blocks/sec, clamped to
                        // enterSpeed (3.0 by default).
                        double k = 5;
                        double vx = clamp(dx * k, -enterSpeed, enterSpeed);
                        double vz = clamp(dz * k, -enterSpeed, enterSpeed);
                        if (r.multi) {
                            // while still off to the side in front of the door, mainly
                            // move sideways onto the door axis, only slowly inwards
                            double dist = -(dx * r.frontX + dz * r.frontZ);
                            double lat = -(dx * r.frontZ - dz * r.frontX);
                            // Beyond 0.35 blocks out and more than 0.06 off axis, the player
                            // mostly slides sideways (6x the offset). The inward pull is cut to
                            // 15%, so the player is not dragged into the door frame. E.g. dist 1.0
                            // gives back = min(5, 3) * 0.15 = 0.45.
                            if (dist > 0.35 && Math.abs(lat) > 0.06) {
                                double back = clamp(dist * k, 0, enterSpeed) * 0.15;
                                double latV = clamp(-lat * 6.0, -enterSpeed, enterSpeed);
                                vx = -r.frontX * back + latV * r.frontZ;
                                vz = -r.frontZ * back - latV * r.frontX;
                            }
                            // give up if entering takes longer than 3 seconds
                            if (System.currentTimeMillis() - r.startMs > 3000) { endRideInWorld(r); return; }
                        }
                        // multi-door rides keep the feet just above the start door level
                        double vy = r.multi ? clamp((r.startDoorY + 0.08 - py) / 0.2, -1.0, 0.4) : 0.4;
                        velocity.addInstruction(new Vector3d(vx, vy, vz), null, ChangeVelocityType.Set);
                    }
                    case 1 -> { // vertical: move to the destination level
                        double dy = r.destY - py;
                        // The destination door is opened while still up to 2.5 blocks away, so it
                        // is already open on arrival.
                        if (r.multi && !r.destHeld && Math.abs(dy) < 2.5) {
                            // open the destination door shortly before arrival
                            r.destHeld = true;
                            holdDoor(r.world, r.doorX, r.destY, r.doorZ);
                        }
                        // Within 0.2 blocks of the destination level, the exit starts. The exit
                        // direction and height are computed once, here.
                        if (Math.abs(dy) < 0.2) {
                            r.phase = 2;
                            r.exitStartMs = System.currentTimeMillis();
                            // Covers arrival without ever passing within 2.5 blocks during a tick,
                            // so the destination door is always held before the exit.
                            if (r.multi && !r.destHeld) {
                                r.destHeld = true;
                                holdDoor(r.world, r.doorX, r.destY, r.doorZ);
                            }
                            computeExitDir(r);
                            computeExitTargetY(r);
                            return;
                        }
                        // 2.5x the remaining distance, clamped to rideSpeed. E.g. 1 block below
                        // the target gives 2.5 + 0.8 = 3.3 blocks/sec upward. The same distance
                        // downward gives -2.5, so the extra push offsets gravity only when going
                        // up.
                        double raw = clamp(dy * 2.5, -rideSpeed, rideSpeed);
                        // upward moves get an extra push
                        double vy = raw > 0 ? raw + 0.8 : raw;
                        // keep the player centered in the column while riding
                        double keep = clamp(dx * 4.0, -1.5, 1.5);
                        double keepZ = clamp(dz * 4.0, -1.5, 1.5);
                        velocity.addInstruction(new Vector3d(keep, vy, keepZ), null, ChangeVelocityType.Set);
                    }
                    case 2 -> { // exit: up to the clearance level, then out the door
                        long exitElapsed = System.currentTimeMillis() - r.exitStartMs;
                        double alongExit = (px - r.cx) * r.exitDirX + (pz - r.cz) * r.exitDirZ;
                        double dyExit = r.exitTargetY - py;
                        // Rises at up to 1.5 blocks/sec (gap / 0.2) and sinks faster, at up to 2
                        // blocks/sec (gap / 0.1). E.g. 0.3 below the target gives min(1.5, 1.5) =
                        // 1.5.
                        double vy = dyExit >= 0 ? Math.min(dyExit / 0.2, 1.5) : Math.max(dyExit / 0.1, -2.0);
                        // walk slowly until the clearance height is reached
                        boolean atClear = py >= r.exitTargetY - 0.15;
                        // Below the clearance height the walk is 25% of enterSpeed, so the feet do
                        // not catch on the door sill before being lifted.
                        double walk = atClear ? enterSpeed : enterSpeed * 0.25;
                        velocity.addInstruction(new Vector3d(r.exitDirX * walk, vy,
                                r.exitDirZ * walk), null, ChangeVelocityType.Set);
                        // done once out of the door at clearance height, or after 2.5 seconds
                        if ((atClear && alongExit > 1.1) || exitElapsed > 2500) {
                            endRideInWorld(r);
                            return;
                        }
                    }
                }
            } catch (Exception e) { // hard failure: still give control back
                // Posted to the world thread, so movement is restored even when this tick failed
                // midway.
                endRide(r);
            }
        });
    }

    /** exit direction: the destination door's front if both blocks there are
     *  passable, otherwise the neighbour with the most free space */
    private void computeExitDir(Ride r) {
        World world = r.world;
        int cx = (int) Math.floor(r.cx);
        int cz = (int) Math.floor(r.cz);
        int fy = r.destY;
        int[] front = null;
        try {
            // The same front computation as doorFront, applied to the destination block.
            int cardinal = rotToCardinal(((rotationIndexAt(world, cx, fy, cz) - rotationOffset) % 4 + 4) % 4);
            front = CARDINALS[cardinal];
        } catch (Exception ignored) {}
        if (front != null
                && isPassable(world, cx + front[0], fy, cz + front[1])
                && isPassable(world, cx + front[0], fy + 1, cz + front[1])) {
            r.exitDirX = front[0];
            r.exitDirZ = front[1];
            return;
        }
        // front blocked: best scored neighbour
        double best = -1;
        // Fallback when the front is blocked or unreadable: DIRS[0] (+x) wins if every score ties.
        int[] bestDir = DIRS[0];
        for (int[] d : DIRS) {
            int x1 = cx + d[0], z1 = cz + d[1];
            double score = 0;
            // Feet space weighs 4, head space 2 and a solid floor 1. A cell with feet room but no
            // head room (5) therefore beats one with head room only (3).
            if (isAir(world, x1, fy, z1)) score += 4;
            if (isAir(world, x1, fy + 1, z1)) score += 2;
            if (!isAir(world, x1, fy - 1, z1)) score += 1; // prefer walking onto solid floor
            // Strict >, so on a tie the earlier entry in DIRS order wins.
            if (score > best) {
                best = score;
                bestDir = d;
            }
        }
        r.exitDirX = bestDir[0];
        r.exitDirZ = bestDir[1];
    }

    /** lowest blocking y within 5 blocks from startY in this x/z cell, Integer.MAX_VALUE if none */
    private int ceilingAbove(World world, int x, int z, int startY) {
        // Scans 5 blocks up from startY. Lift blocks count as free, so a column's own blocks never
        // count as a ceiling.
        for (int y = startY; y < startY + 5; y++) {
            if (!isFreeForExit(world, x, y, z)) return y;
        }
        return Integer.MAX_VALUE;
    }

    /** exit height: destination level plus exitClearance, capped so the head stays
     *  below the ceiling in the column and the cell in front, never below destY */
    private void computeExitTargetY(Ride r) {
        World world = r.world;
        int cx = (int) Math.floor(r.cx);
        int cz = (int) Math.floor(r.cz);
        // Exit direction components are ±1 or 0, so rounding gives the neighbour cell.
        int fx = cx + (int) Math.round(r.exitDirX);
        int fz = cz + (int) Math.round(r.exitDirZ);
        // Starts 2 blocks above destY, the height of the door itself. The lower of the column
        // ceiling and the front-cell ceiling wins.
        int headroomY = Math.min(ceilingAbove(world, cx, cz, r.destY + 2), ceilingAbove(world, fx, fz, r.destY + 2));
        // The head must stay CEIL_GAP below the ceiling. E.g. destY 10 and ceiling block at 12:
        // maxY = 12 - 1.85 - 0.02 = 10.13. So a 0.45 clearance is cut to 10.13.
        double maxY = headroomY == Integer.MAX_VALUE ? Double.MAX_VALUE : headroomY - PLAYER_HEIGHT - CEIL_GAP;
        // Never below destY, even when the ceiling is too low for a full player.
        r.exitTargetY = Math.max(r.destY, Math.min(r.destY + exitClearance, maxY));
    }

    void endRide(Ride r) {
        // Used from off the world thread (brake, tick failure). The ride state is touched only on
        // the world thread.
        r.world.execute(() -> endRideInWorld(r));
    }

    private void endRideInWorld(Ride r) {
        // Runs at most once per ride. A later call, e.g. from both the brake and a tick, returns
        // here.
        if (r.finished) return;
        r.finished = true;
        if (r.task != null) r.task.cancel(false);
        // Removed before releasing doors, so the player may start a new ride at once.
        rides.remove(r.playerUuid);
        // release held doors - each closes once nobody stands in it
        if (r.startHeld) {
            r.startHeld = false;
            releaseDoor(r.world, r.doorX, r.startDoorY, r.doorZ);
        }
        if (r.destHeld) {
            r.destHeld = false;
            releaseDoor(r.world, r.doorX, r.destY, r.doorZ);
        }
        try {
            // give movement control back
            if (r.playerRef.isValid()) {
                restoreMovement(r.world.getEntityStore().getStore(), r);
            }
        } catch (Exception ignored) {}
    }

    // ---- events ----

    public class LiftUseSystem extends EntityEventSystem<EntityStore, UseBlockEvent.Pre> {

        public LiftUseSystem() {
            super(UseBlockEvent.Pre.class);
        }

        @Override
        public void handle(int entityIdx, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                           @Nonnull UseBlockEvent.Pre event) {
            try {
                Vector3i pos = event.getTargetBlock();
                World world = store.getExternalData().getWorld();
                if (world == null) return;
                BlockType type = WorldBlocks.getBlockType(world, pos.x, pos.y, pos.z);
                if (type == null) return;
                String baseId = baseId(type.getId());
                // Multi-door blocks are checked first, and the event is cancelled before any other
                // check. Clicking never opens or toggles the block by the default use.
                if (isNewLiftId(baseId)) { // multi-door lift
                    event.setCancelled(true);
                    var pref = chunk.getComponent(entityIdx, PlayerRef.getComponentType());
                    if (pref == null || pref.getUuid() == null) return;
                    handleNewUse(world, chunk, entityIdx, store, pos, baseId, pref);
                    return;
                }
                if (!isLiftId(baseId)) return;
                event.setCancelled(true);
                var pref = chunk.getComponent(entityIdx, PlayerRef.getComponentType());
                if (pref == null || pref.getUuid() == null) return;
                if (rides.containsKey(pref.getUuid())) return; // no re-use mid-ride
                int[] col = columnRange(world, pos.x, pos.y, pos.z);
                if (col == null) return;
                int size = col[1] - col[0] + 1;
                // The legacy column needs at least 4 blocks: two for each end door.
                if (size < 4) { // 2 blocks per door
                    pref.sendMessage(Message.raw("The lift needs at least 4 blocks stacked on top of each other (2 per door)."));
                    return;
                }
                // The bottom two blocks are the lower door and the top two the upper door. With
                // exactly 4 blocks every block is in one of them.
                boolean atLower = pos.y <= col[0] + 1;
                boolean atUpper = pos.y >= col[1] - 1;
                if (!atLower && !atUpper) {
                    pref.sendMessage(Message.raw("This is the shaft - use a door at either end of the column."));
                    return;
                }
                // clicked the floor door -> ride up; clicked the roof door -> ride down
                int destY = atLower ? col[1] - 1 : col[0];
                startRide(world, chunk.getReferenceTo(entityIdx), pref, pos.x, pos.y, pos.z, destY);
            } catch (Exception ignored) {}
        }

        @Nullable
        @Override
        public Query<EntityStore> getQuery() {
            return Archetype.empty();
        }

        @Nonnull
        @Override
        public Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }
    }

    public class LiftPlaceSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {

        public LiftPlaceSystem() {
            super(PlaceBlockEvent.class);
        }

        @Override
        public void handle(int entityIdx, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                           @Nonnull PlaceBlockEvent event) {
            try {
                ItemStack item = event.getItemInHand();
                // Only the item in hand decides. Placing any other block next to a lift never
                // triggers a normalize.
                if (item == null || item.isEmpty()) return;
                String itemId = item.getItemId();
                boolean legacy = BLOCK_ID.equals(itemId);
                boolean isNew = SHAFT_ID.equals(itemId) || STOP_ID.equals(itemId);
                if (!legacy && !isNew) return;
                World world = store.getExternalData().getWorld();
                if (world == null) return;
                Vector3i t = event.getTargetBlock();
                // Checked before placing: a stop needs air above for its upper half, or the
                // placement is cancelled.
                if (STOP_ID.equals(itemId) && !isAir(world, t.x, t.y + 1, t.z)) {
                    // a door needs the block above for its upper half
                    event.setCancelled(true);
                    var pr = chunk.getComponent(entityIdx, PlayerRef.getComponentType());
                    if (pr != null) pr.sendMessage(Message.raw(
                            "No room for the lift door - the block above it must be free (a door is two blocks high)."));
                    return;
                }

                // remember the rotation for the placed block: facing the player when
                // placed from the side, otherwise taken from the lift block below
                var tc = chunk.getComponent(entityIdx, TransformComponent.getComponentType());
                if (tc != null) {
                    double dx = tc.getPosition().x() - (t.x + 0.5);
                    double dz = tc.getPosition().z() - (t.z + 0.5);
                    Integer cardinal = null;
                    // More than 0.4 blocks off centre means the block was placed from the side. It
                    // then faces the player along the larger axis, e.g. dx 1.2, dz -0.3 gives
                    // cardinal 1 (E).
                    if (Math.abs(dx) >= 0.4 || Math.abs(dz) >= 0.4) {
                        cardinal = Math.abs(dx) > Math.abs(dz) ? (dx > 0 ? 1 : 3) : (dz > 0 ? 2 : 0);
                    } else {
                        try {
                            if ((isLiftType(world, t.x, t.y - 1, t.z) || isNewLiftType(world, t.x, t.y - 1, t.z))) {
                                // Placed from straight above or below: it takes the facing of the
                                // lift block underneath, with the offset removed as in doorFront.
                                int below = ((rotationIndexAt(world, t.x, t.y - 1, t.z) - rotationOffset) % 4 + 4) % 4;
                                cardinal = rotToCardinal(below);
                            }
                        } catch (Exception ignored) {}
                    }
                    if (cardinal != null) {
                        // Stored as a rotation index with rotationOffset added back. The normalize
                        // that runs after placement applies it.
                        pendingRot.put(posKey(world.getName(), t.x, t.y, t.z),
                                (cardinalToRot(cardinal) + rotationOffset) % 4);
                    }
                }

                if (isNew) scheduleNormalizeNew(world, t.x, t.y, t.z);
                else scheduleNormalize(world, t.x, t.y, t.z);
            } catch (Exception ignored) {}
        }

        @Nullable
        @Override
        public Query<EntityStore> getQuery() {
            return Archetype.empty();
        }

        @Nonnull
        @Override
        public Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }
    }

    public class LiftBreakSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {

        public LiftBreakSystem() {
            super(BreakBlockEvent.class);
        }

        @Override
        public void handle(int entityIdx, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                           @Nonnull BreakBlockEvent event) {
            try {
                Vector3i pos = event.getTargetBlock();
                World world = store.getExternalData().getWorld();
                if (world == null) return;
                BlockType type = WorldBlocks.getBlockType(world, pos.x, pos.y, pos.z);
                if (type == null) return;
                String baseId = baseId(type.getId());

                // ---- multi-door lift ----
                if (isNewLiftId(baseId)) {
                    // Cancelled so the default drop does not happen. The blocks are emptied here,
                    // and the item is handed back below.
                    event.setCancelled(true); // the block is removed here instead
                    var player = chunk.getComponent(entityIdx, Player.getComponentType());
                    String give = null;
                    if (isShaftId(baseId)) {
                        WorldBlocks.setBlock(world, pos.x, pos.y, pos.z, "Empty");
                        give = SHAFT_ID;
                    } else {
                        // Either half removes the whole door. y is the stop's level.
                        int y = STOP_ID.equals(baseId) ? pos.y : pos.y - 1;
                        // both door halves are removed together
                        boolean lower = STOP_ID.equals(blockIdAt(world, pos.x, y, pos.z));
                        boolean upper = isUpperId(blockIdAt(world, pos.x, y + 1, pos.z));
                        if (lower) WorldBlocks.setBlock(world, pos.x, y, pos.z, "Empty");
                        if (upper) WorldBlocks.setBlock(world, pos.x, y + 1, pos.z, "Empty");
                        // The door item is given back only when a stop was actually removed.
                        // Breaking a stranded upper half gives nothing.
                        if (lower) give = STOP_ID;
                    }
                    if (player != null && give != null) {
                        Player.giveItem(new ItemStack(give, 1), chunk.getReferenceTo(entityIdx), store);
                    }
                    // Breaking may split the column or leave a door half. Normalizing two blocks
                    // above and two below covers both remaining parts, including a top that needs
                    // its top variant.
                    scheduleNormalizeNew(world, pos.x, pos.y + 2, pos.z);
                    scheduleNormalizeNew(world, pos.x, pos.y + 1, pos.z);
                    scheduleNormalizeNew(world, pos.x, pos.y - 1, pos.z);
                    scheduleNormalizeNew(world, pos.x, pos.y - 2, pos.z);
                    return;
                }

                if (!isLiftId(baseId)) return;

                event.setCancelled(true);
                // remove the clicked block and give back a lift block
                WorldBlocks.setBlock(world, pos.x, pos.y, pos.z, "Empty");
                var p = chunk.getComponent(entityIdx, Player.getComponentType());
                // Every legacy block, door halves included, gives back a plain BLOCK_ID item.
                if (p != null) Player.giveItem(new ItemStack(BLOCK_ID, 1), chunk.getReferenceTo(entityIdx), store);
                // Normalizes the pieces above and below. A column split below 4 blocks is turned
                // back into plain lift blocks.
                scheduleNormalize(world, pos.x, pos.y + 1, pos.z);
                scheduleNormalize(world, pos.x, pos.y - 1, pos.z);
            } catch (Exception ignored) {}
        }

        @Nullable
        @Override
        public Query<EntityStore> getQuery() {
            return Archetype.empty();
        }

        @Nonnull
        @Override
        public Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }
    }

    void log(String s) {
        try {
            getLogger().atInfo().log(s);
        } catch (Throwable ignored) {}
    }

    // ---- /glift ----

    public static class GliftCommand extends AbstractWorldCommand {

        public GliftCommand() {
            super("glift", "FenmenexLift: version and help");
            requireNoPermission();
            // Needs INSTANCE and the loaded config. setup() sets INSTANCE and reads the config
            // before building this command, so testCommands is honoured only at startup.
            if (INSTANCE != null && INSTANCE.testCommands) addSubCommand(new TestCmd());
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull World world, @Nonnull Store<EntityStore> store) {
            ctx.sendMessage(Message.raw("FenmenexLift "
                    + FenmenexLift.INSTANCE.getManifest().getVersion()
                    + " - stack Lift Shaft blocks, put a Lift Door at every floor, click a door."));
        }
    }

    /** headless self test: /glift test build|two|rot|stops|clear x y z.
     * The given block is the column bottom; the work runs on the world thread
     * and results are written to the log. */
    public static class TestCmd extends AbstractWorldCommand {

        private final RequiredArg<String> mode = withRequiredArg("mode", "build | two | rot | stops | clear", ArgTypes.STRING);
        private final RequiredArg<Double> x = withRequiredArg("x", "x", ArgTypes.DOUBLE);
        private final RequiredArg<Double> y = withRequiredArg("y", "y", ArgTypes.DOUBLE);
        private final RequiredArg<Double> z = withRequiredArg("z", "z", ArgTypes.DOUBLE);

        public TestCmd() {
            super("test", "Headless self test (testCommands only)");
            requireNoPermission();
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull World world, @Nonnull Store<EntityStore> store) {
            int bx = (int) Math.floor(ctx.get(x));
            int by = (int) Math.floor(ctx.get(y));
            int bz = (int) Math.floor(ctx.get(z));
            String action = ctx.get(mode);
            var plugin = FenmenexLift.INSTANCE;
            world.execute(() -> {
                try {
                    if ("build".equalsIgnoreCase(action) || "two".equalsIgnoreCase(action)) {
                        // builds a shaft column with 3 doors ("build") or 2 doors ("two")
                        int height = "two".equalsIgnoreCase(action) ? 8 : 14;
                        int[] doors = "two".equalsIgnoreCase(action) ? new int[]{0, 5} : new int[]{0, 4, 8};
                        java.util.Set<Integer> skip = new java.util.HashSet<>();
                        // Each door takes two slots, the stop and its upper half, so the shaft
                        // leaves those slots free.
                        for (int b : doors) { skip.add(b); skip.add(b + 1); }
                        for (int i = 0; i < height; i++) {
                            // Rotation 2 is cardinal 2 (S), with no offset applied.
                            if (!skip.contains(i)) plugin.setBlockWithRotation(world, bx, by + i, bz, SHAFT_ID, 2);
                        }
                        for (int b : doors) {
                            plugin.setBlockWithRotation(world, bx, by + b, bz, STOP_ID, 2);
                            plugin.normalizeNewColumn(world, bx, by + b, bz);
                        }
                        plugin.log("[TEST] built column of " + height + " with doors at " + java.util.Arrays.toString(doors) + " -> " + describe(plugin, world, bx, by, bz));
                    } else if ("rot".equalsIgnoreCase(action)) {
                        // 4 doors with rotations 0..3: checks walls closed/open,
                        // kept rotation, state ids and interaction hitboxes
                        for (int i = 0; i < 16; i++) {
                            // Slots 0 and 1 of each group of 4 are left for the doors placed
                            // below, and slots 2 and 3 are shaft.
                            if (i % 4 > 1) plugin.setBlockWithRotation(world, bx, by + i, bz, SHAFT_ID, 0);
                        }
                        for (int door = 0; door < 4; door++) {
                            plugin.setBlockWithRotation(world, bx, by + 4 * door, bz, STOP_ID, door);
                            plugin.normalizeNewColumn(world, bx, by + 4 * door, bz);
                        }
                        plugin.log("[TEST] rot column -> " + describe(plugin, world, bx, by, bz));
                        int pass = 0;
                        for (int door = 0; door < 4; door++) {
                            int dy = by + 4 * door;
                            int[] f = plugin.doorFront(world, bx, dy, bz);
                            String closedStop = sides(world, bx, dy, bz);
                            String closedUpper = sides(world, bx, dy + 1, bz);
                            plugin.holdDoor(world, bx, dy, bz);
                            String openStop = sides(world, bx, dy, bz);
                            String openUpper = sides(world, bx, dy + 1, bz);
                            String aimOpen = WorldBlocks.getBlockType(world, bx, dy, bz).getInteractionHitboxType()
                                + "/" + WorldBlocks.getBlockType(world, bx, dy + 1, bz).getInteractionHitboxType();
                            int rotStop = rotationIndexAt(world, bx, dy, bz);
                            int rotUpper = rotationIndexAt(world, bx, dy + 1, bz);
                            int liveStops = plugin.stopsOf(world, bx, bz, plugin.newColumnRange(world, bx, by, bz)).size();
                            String openRaw = plugin.rawBlockIdAt(world, bx, dy, bz) + "/" + plugin.rawBlockIdAt(world, bx, dy + 1, bz);
                            plugin.releaseDoor(world, bx, dy, bz);
                            String closedRaw = plugin.rawBlockIdAt(world, bx, dy, bz) + "/" + plugin.rawBlockIdAt(world, bx, dy + 1, bz);
                            // closed: walls on all four sides; open: every side except the front
                            String wantOpen = "NESW".replace("NESW".substring(cardinalOf(f), cardinalOf(f) + 1), "");
                            // Four doors in one column must all stay listed as stops (liveStops ==
                            // 4), even while one is open.
                            boolean ok = "NESW".equals(closedStop) && "NESW".equals(closedUpper)
                                    && wantOpen.equals(openStop) && openUpper.equals(openStop)
                                    && rotStop == door && rotUpper == door
                                    && liveStops == 4
                                    // open doors use the "Opened" state, closed ones the plain id
                                    && openRaw.contains("_State_Definitions_Opened")
                                    && !closedRaw.contains("_State_")
                                    && "Full/Full".equals(aimOpen);
                            if (ok) pass++;
                            plugin.log("[TEST] door " + (door + 1) + " rot=" + door + " exit=" + "NESW".substring(cardinalOf(f), cardinalOf(f) + 1)
                                    + " closed=" + closedStop + "/" + closedUpper
                                    + " open=" + openStop + "/" + openUpper
                                    + " aimOpen=" + aimOpen
                                    + " rotKept=" + rotStop + "/" + rotUpper + " stopsWhileOpen=" + liveStops
                                    + " open=" + openRaw + " afterRelease=" + closedRaw
                                    + (ok ? " PASS" : " FAIL"));
                        }
                        var sh = WorldBlocks.getBlockType(world, bx, by + 2, bz);
                        plugin.log("[TEST] shaft walls=" + sides(world, bx, by + 2, bz)
                                + " material=" + (sh == null ? null : sh.getMaterial())
                                + " aim=" + (sh == null ? null : sh.getInteractionHitboxType())
                                + " doorAim=" + WorldBlocks.getBlockType(world, bx, by, bz).getInteractionHitboxType()
                                + " doors PASS " + pass + "/4");
                        // leave door 2 open for a manual break test
                        plugin.setDoorOpen(world, bx, by + 4, bz, true);
                        plugin.log("[TEST] door 2 opened for break test: " + plugin.rawBlockIdAt(world, bx, by + 4, bz) + " base=" + plugin.blockIdAt(world, bx, by + 4, bz));
                    } else if ("stops".equalsIgnoreCase(action)) {
                        plugin.log("[TEST] " + describe(plugin, world, bx, by, bz));
                    } else if ("clear".equalsIgnoreCase(action)) {
                        int[] c = plugin.newColumnRange(world, bx, by, bz);
                        // Goes one block past the top, so an upper half above the range is removed
                        // too.
                        if (c != null) for (int i = c[0]; i <= c[1] + 1; i++) {
                            if (plugin.isNewLiftType(world, bx, i, bz)) WorldBlocks.setBlock(world, bx, i, bz, "Empty");
                        }
                        plugin.log("[TEST] cleared -> range=" + (plugin.newColumnRange(world, bx, by, bz) == null ? "none" : "still there"));
                    }
                } catch (Throwable tt) {
                    plugin.log("[TEST] error: " + tt);
                }
            });
        }

        static int cardinalOf(int[] f) {
            for (int i = 0; i < 4; i++) if (CARDINALS[i][0] == f[0] && CARDINALS[i][1] == f[1]) return i;
            // An unknown front falls back to 0 (N).
            return 0;
        }

        /** sides (N/E/S/W) on which the block's rotated hitbox has a full-width wall box */
        static String sides(World world, int x, int y, int z) {
            var bt = WorldBlocks.getBlockType(world, x, y, z);
            if (bt == null) return "?";
            var bb = BlockBoundingBoxes.getAssetMap().getAsset(bt.getHitboxTypeIndex());
            if (bb == null) return "nohitbox";
            var rv = bb.get(rotationIndexAt(world, x, y, z));
            com.hypixel.hytale.math.shape.Box[] boxes = rv.hasDetailBoxes() ? rv.getDetailBoxes() : new com.hypixel.hytale.math.shape.Box[]{rv.getBoundingBox()};
            boolean n = false, e = false, s = false, w = false;
            for (var b : boxes) {
                double bw = b.max.x - b.min.x, bd = b.max.z - b.min.z;
                // A side counts as walled when a box spans over 0.9 of the block width and lies
                // within 0.1 of that face, e.g. max.z <= 0.1 for north.
                if (bw > 0.9 && b.max.z <= 0.1) n = true;
                if (bw > 0.9 && b.min.z >= 0.9) s = true;
                if (bd > 0.9 && b.max.x <= 0.1) w = true;
                if (bd > 0.9 && b.min.x >= 0.9) e = true;
            }
            return (n ? "N" : "") + (e ? "E" : "") + (s ? "S" : "") + (w ? "W" : "");
        }

        static String describe(FenmenexLift plugin, World world, int x, int y, int z) {
            int[] c = plugin.newColumnRange(world, x, y, z);
            if (c == null) return "no column";
            java.util.List<Integer> stops = plugin.stopsOf(world, x, z, c);
            StringBuilder sb = new StringBuilder("column y=" + c[0] + ".." + c[1] + " doors=" + stops.size() + " at " + stops + " click:");
            for (int i = 0; i < stops.size(); i++) sb.append(" door").append(i + 1).append("->").append(
                    stops.size() == 2 ? "ride y=" + stops.get(1 - i) : stops.size() < 2 ? "message" : "menu " + stops.size());
            StringBuilder blocks = new StringBuilder(" blocks:");
            for (int i = c[0]; i <= c[1]; i++) blocks.append(' ').append(String.valueOf(plugin.blockIdAt(world, x, i, z)).replace("FenmenexLift_", ""));
            return sb + blocks.toString();
        }
    }

    /** rotation index of the block at (x,y,z); 0 if its chunk is not available */
    private static int rotationIndexAt(World world, int x, int y, int z) {
        long idx = com.hypixel.hytale.math.util.ChunkUtil.indexChunkFromBlock(x, z);
        // Answers 0 for an unloaded chunk. Callers that write rotation back would then reset it to
        // 0.
        if (WorldBlocks.getChunk(world, idx) == null) return 0;
        return WorldBlocks.getRotationIndex(world, x, y, z);
    }

}
