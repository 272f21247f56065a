package de.fenmenex.lift;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

/**
 * A small in-world menu: one numbered door button per lift stop (at most 20), with the
 * player's current door marked. Picking another door starts a ride from the current
 * stop to the chosen one.
 */
class LiftMenuPage extends InteractiveCustomUIPage<LiftMenuPage.Data> {

    public static class Data {
        public static final BuilderCodec<Data> CODEC =
                BuilderCodec.builder(Data.class, Data::new)
                        .append(new KeyedCodec<>("Action", Codec.STRING, true),
                                (data, action) -> data.action = action, data -> data.action)
                        .add()
                        .append(new KeyedCodec<>("Door", Codec.STRING, true),
                                (data, door) -> data.door = door, data -> data.door)
                        .add()
                        .build();
        String action;
        String door;
    }

    private final FenmenexLift plugin;
    private final PlayerRef playerRef;
    private final String worldName;
    private final int x;
    private final int z;
    private final List<Integer> stops;
    /** Index into {@link #stops} of the lift's current floor. */
    private final int current;

    LiftMenuPage(FenmenexLift plugin, PlayerRef playerRef, String worldName,
                 int x, int z, List<Integer> stops, int current) {
        super(playerRef, CustomPageLifetime.CanDismiss, Data.CODEC);
        this.plugin = plugin;
        this.playerRef = playerRef;
        this.worldName = worldName;
        this.x = x;
        this.z = z;
        this.stops = stops;
        this.current = current;
    }

    @Override
    public void build(Ref<EntityStore> ref, UICommandBuilder commands, UIEventBuilder events,
                      Store<EntityStore> store) {
        // Buttons are capped at 20, and the layout file is chosen by count. For example, 7 stops
        // loads "Pages/FenmenexLiftMenu_7.ui", so each count in use needs its own layout file.
        final int floors = Math.min(stops.size(), FenmenexLift.MAX_DOORS);
        commands.append(
                "Pages/FenmenexLiftMenu_" + floors + ".ui");
        commands.set("#PageTitle.Text", "Lift - choose a door");
        // The value of current is 0-based, but the text is 1-based. With current = 2 and 5 floors
        // it reads "door 3 of 5".
        commands.set("#Hint.Text", "You are at door " + (current + 1) + " of " + floors + ". Door 1 is the lowest.");

        for (int i = 1; i <= floors; i++) {
            commands.set("#Door" + i + ".Text", "Door " + i);
            // The door you are standing in front of is marked and disabled.
            commands.set("#Door" + i + ".Disabled", i == current + 1);
            commands.set("#Mark" + i + ".Visible", i == current + 1);
            events.addEventBinding(CustomUIEventBindingType.Activating, "#Door" + i,
                    EventData.of("Action", "go").append("Door", String.valueOf(i)), false);
        }
    }

    @Override
    public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, Data data) {
        if (!"go".equals(data.action)) {
            return;
        }
        int door;
        // Door arrives as a string from the client, so unparsable or missing values are dropped
        // without effect.
        try {
            door = Integer.parseInt(data.door);
        } catch (Exception ignored) {
            return;
        }
        // Door numbers are 1-based, and the upper bound is stops.size() rather than the 20 shown.
        // So with 25 stops, a "Door" value of 23 passes this check even though no button for it
        // was built.
        if (door < 1 || door > stops.size()) {
            return; // not a door this page offers
        }
        // The page closes before the ride starts, and it also closes when the chosen door is the
        // current one. Invalid or unparsable input returns earlier and leaves the page open.
        close();
        if (door == current + 1) {
            return; // you are already there
        }
        // The ride uses stop heights from stops, not door numbers. Door n maps to index n - 1.
        plugin.rideFromMenu(playerRef.getUuid(), worldName, x, z,
                stops.get(current), stops.get(door - 1));
    }
}
