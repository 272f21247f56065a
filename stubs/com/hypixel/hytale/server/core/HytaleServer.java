/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.AssetPack;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractWorldCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.plugin.PluginManifest;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3d;
import org.joml.Vector3i;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The server's scheduler, and the stand-in's start: it loads the plugin that manifest.json
 * names, makes world "default" with one player, and plays that player from typed lines:
 * place ITEM x y z, use x y z, break x y z, click #Id, tp x y z, wait ms, block x y z,
 * where, /command, stop. It prints what the player is told and the plugin's log.
 */
public class HytaleServer {

    public static final ScheduledExecutorService SCHEDULED_EXECUTOR = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "Scheduler");
        t.setDaemon(true);
        return t;
    });
    private static final List<String> OUTPUT = new CopyOnWriteArrayList<>();

    private final JavaPlugin plugin;
    private final World world;
    private final PlayerRef player;
    private final Ref<EntityStore> playerEntity;

    private HytaleServer(JavaPlugin plugin, World world, PlayerRef player, Ref<EntityStore> playerEntity) {
        this.plugin = plugin;
        this.world = world;
        this.player = player;
        this.playerEntity = playerEntity;
    }

    public static void print(String line) {
        OUTPUT.add(line);
        System.out.println(line);
    }

    /** Every line printed since the last start. */
    public static List<String> output() {
        return OUTPUT;
    }

    /** Starts with the plugin's data directory at mods/&lt;Group&gt;_&lt;Name&gt; under the work folder. */
    public static HytaleServer start(Path workFolder) throws Exception {
        OUTPUT.clear();
        URL url = HytaleServer.class.getClassLoader().getResource("manifest.json");
        PluginManifest manifest = PluginManifest.read(url);
        if (manifest.includesAssetPack()) AssetPack.load(url);
        World world = new World("default");
        Universe.reset().addWorld(world);
        Path data = workFolder.resolve("mods").resolve(manifest.getGroup() + "_" + manifest.getName());
        JavaPlugin plugin = (JavaPlugin) Class.forName(manifest.getMain())
                .getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit(manifest, data));
        plugin.start();
        PlayerRef player = new PlayerRef(UUID.randomUUID());
        Ref<EntityStore> entity = world.addPlayer(player, new Vector3d(0.5, 64, 5.5));
        print("[Server] started " + manifest.getName() + " " + manifest.getVersion() + "; world default, player at 0.5 64 5.5");
        return new HytaleServer(plugin, world, player, entity);
    }

    public void stop() {
        plugin.stop();
        world.stop();
        print("[Server] stopped");
    }

    /** One line of what the player does; all but wait run on the world thread. */
    public void perform(String line) throws Exception {
        String[] w = line.trim().split("\\s+");
        if (w[0].equals("wait")) {
            Thread.sleep(Long.parseLong(w[1]));
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        world.execute(() -> {
            try {
                act(w, line.trim());
                done.complete(null);
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        });
        done.get(10, TimeUnit.SECONDS);
    }

    private void act(String[] w, String line) {
        Store<EntityStore> store = world.getEntityStore().getStore();
        Vector3d position = store.getComponent(playerEntity, TransformComponent.getComponentType()).getPosition();
        Player state = store.getComponent(playerEntity, Player.getComponentType());
        switch (w[0]) {
            case "place" -> {
                Vector3i at = at(w, 2);
                if (fire(new PlaceBlockEvent(new ItemStack(w[1], 1), at))) world.setBlock(at.x, at.y, at.z, w[1]);
            }
            case "use" -> fire(new UseBlockEvent.Pre(at(w, 1)));
            case "break" -> {
                Vector3i at = at(w, 1);
                if (fire(new BreakBlockEvent(at))) world.setBlock(at.x, at.y, at.z, "Empty");
            }
            case "click" -> state.getPageManager().click(w[1], playerEntity, store);
            case "tp" -> position.set(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
            case "block" -> {
                Vector3i at = at(w, 1);
                int rotation = world.getChunk(ChunkUtil.indexChunkFromBlock(at.x, at.z)).getRotationIndex(at.x, at.y, at.z);
                print("[Server] block " + at.x + " " + at.y + " " + at.z + ": "
                        + world.getBlockType(at.x, at.y, at.z).getId() + " rotation " + rotation);
            }
            case "where" -> print(String.format("[Server] at %.2f %.2f %.2f, inventory %s, movement %s",
                    position.x, position.y, position.z, state.getInventory(),
                    store.getComponent(playerEntity, MovementManager.getComponentType()).getSettings()));
            default -> {
                if (!line.startsWith("/")) throw new IllegalArgumentException("unknown action");
                List<String> words = List.of(line.substring(1).split("\\s+"));
                AbstractWorldCommand command = plugin.getCommandRegistry().find(words.get(0));
                if (command == null) player.sendMessage(Message.raw("Unknown command: /" + words.get(0)));
                else command.run("", words.subList(1, words.size()), player, world);
            }
        }
    }

    private static Vector3i at(String[] w, int from) {
        return new Vector3i(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }

    /** Hands the event to each system of its type; true unless one cancelled it. */
    private boolean fire(CancellableEcsEvent event) {
        Store<EntityStore> store = world.getEntityStore().getStore();
        ArchetypeChunk<EntityStore> chunk = new ArchetypeChunk<>(store, List.of(playerEntity));
        for (EntityEventSystem<EntityStore, ?> system : plugin.getEntityStoreRegistry().getSystems()) {
            if (system.getEventType().isInstance(event)) handle(system, chunk, store, event);
        }
        return !event.isCancelled();
    }

    private static <E> void handle(EntityEventSystem<EntityStore, E> system, ArchetypeChunk<EntityStore> chunk,
                                   Store<EntityStore> store, Object event) {
        system.handle(0, chunk, store, new CommandBuffer<>(), system.getEventType().cast(event));
    }

    public static void main(String[] args) throws Exception {
        HytaleServer server = start(Path.of("").toAbsolutePath());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (line.isBlank()) continue;
            try {
                server.perform(line);
            } catch (Exception e) {
                print("[Server] cannot do '" + line.trim() + "': " + e);
            }
        }
        server.stop();
    }
}
