/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.AssetPack;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The player's open page. A page opens, as on a client, only when each layout it appends
 * is in the asset pack under Common/UI/Custom/ and each #Id it sets or binds stands in one.
 */
public class PageManager {

    private InteractiveCustomUIPage<?> page;
    private UICommandBuilder commands;
    private UIEventBuilder events;

    public void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, InteractiveCustomUIPage<?> page) {
        UICommandBuilder commands = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        page.build(ref, commands, events, store);
        StringBuilder layouts = new StringBuilder();
        try {
            for (String document : commands.getDocuments()) {
                Path file = AssetPack.root().resolve("Common/UI/Custom/" + document);
                if (!Files.isRegularFile(file)) throw new IllegalStateException("no layout " + document);
                layouts.append(Files.readString(file)).append('\n');
            }
        } catch (Exception e) {
            HytaleServer.print("[Page] refused: " + e.getMessage());
            return;
        }
        List<String> ids = new ArrayList<>(events.getBindings().keySet());
        commands.getValues().keySet().forEach(s -> ids.add(s.substring(0, s.indexOf('.'))));
        for (String id : ids) {
            if (!Pattern.compile(Pattern.quote(id) + "\\b").matcher(layouts).find()) {
                HytaleServer.print("[Page] refused: no " + id + " in " + commands.getDocuments());
                return;
            }
        }
        this.page = page;
        this.commands = commands;
        this.events = events;
        page.manager = this;
        HytaleServer.print("[Page] " + commands.getDocuments() + " " + commands.getValues());
    }

    /** A click on an element of the open page: a bound, enabled button sends its event data. */
    public void click(String selector, Ref<EntityStore> ref, Store<EntityStore> store) {
        EventData data = page == null ? null : events.getBindings().get(selector);
        if (data == null) {
            HytaleServer.print("[Page] nothing to click at " + selector);
        } else if (Boolean.TRUE.equals(commands.getValues().get(selector + ".Disabled"))) {
            HytaleServer.print("[Page] " + selector + " is disabled");
        } else {
            deliver(page, ref, store, data);
        }
    }

    private <T> void deliver(InteractiveCustomUIPage<T> page, Ref<EntityStore> ref, Store<EntityStore> store, EventData data) {
        T decoded;
        try {
            decoded = page.eventDataCodec.decode(data.getValues());
        } catch (RuntimeException e) {
            return;
        }
        page.handleDataEvent(ref, store, decoded);
    }

    void close(InteractiveCustomUIPage<?> closing) {
        if (page != closing) return;
        page = null;
        HytaleServer.print("[Page] closed");
    }
}
