/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3d;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A world with its own thread, which ticks every 50 ms: it runs what was queued, then moves
 * each entity whose velocity was set this tick (no gravity, no collision).
 */
public class World {

    private static final long TICK_MS = 50;

    private final String name;
    private final EntityStore entityStore = new EntityStore(this);
    private final Map<Long, WorldChunk> chunks = new ConcurrentHashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Map<UUID, Ref<EntityStore>> players = new ConcurrentHashMap<>();
    private final ScheduledExecutorService thread;

    public World(String name) {
        this.name = name;
        thread = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "World-" + name);
            t.setDaemon(true);
            return t;
        });
        thread.scheduleAtFixedRate(this::tick, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
    }

    private void tick() {
        for (int n = tasks.size(); n > 0; n--) {
            try {
                tasks.poll().run();
            } catch (Throwable e) {
                HytaleServer.print("[Server] task failed: " + e);
            }
        }
        Store<EntityStore> store = entityStore.getStore();
        for (Ref<EntityStore> ref : players.values()) {
            Velocity velocity = store.getComponent(ref, Velocity.getComponentType());
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            if (velocity != null && transform != null) velocity.move(transform.getPosition(), TICK_MS / 1000.0);
        }
    }

    public void stop() {
        thread.shutdownNow();
    }

    public String getName() {
        return name;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public EntityStore getEntityStore() {
        return entityStore;
    }

    public Ref<EntityStore> addPlayer(PlayerRef player, Vector3d position) {
        Store<EntityStore> store = entityStore.getStore();
        Ref<EntityStore> ref = store.addEntity();
        store.putComponent(ref, PlayerRef.getComponentType(), player);
        store.putComponent(ref, Player.getComponentType(), new Player(new PageManager()));
        store.putComponent(ref, TransformComponent.getComponentType(), new TransformComponent(position));
        store.putComponent(ref, Velocity.getComponentType(), new Velocity());
        store.putComponent(ref, MovementManager.getComponentType(), new MovementManager());
        players.put(player.getUuid(), ref);
        return ref;
    }

    public List<PlayerRef> getPlayerRefs() {
        return players.values().stream()
                .map(ref -> entityStore.getStore().getComponent(ref, PlayerRef.getComponentType())).toList();
    }

    public Ref<EntityStore> getEntityRef(UUID uuid) {
        return players.get(uuid);
    }

    /** Chunks are made on first use and stay in memory. */
    public WorldChunk getChunk(long index) {
        return chunks.computeIfAbsent(index, i -> new WorldChunk());
    }

    public WorldChunk getChunkIfInMemory(long index) {
        return chunks.get(index);
    }

    public BlockType getBlockType(int x, int y, int z) {
        return getChunk(ChunkUtil.indexChunkFromBlock(x, z)).getBlockType(x, y, z);
    }

    /** Sets a block by its key, at rotation 0. */
    public void setBlock(int x, int y, int z, String key) {
        int index = BlockType.getAssetMap().getIndex(key);
        if (index == Integer.MIN_VALUE) throw new IllegalArgumentException("no block " + key);
        getChunk(ChunkUtil.indexChunkFromBlock(x, z)).setBlock(x, y, z, index, BlockType.getAssetMap().getAsset(index), 0, 0, 0);
    }
}
