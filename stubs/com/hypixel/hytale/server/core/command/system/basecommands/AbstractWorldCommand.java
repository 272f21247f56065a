/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A command run in the sender's world, with sub-commands and required arguments. */
public abstract class AbstractWorldCommand {

    private final String name;
    private final List<RequiredArg<?>> args = new ArrayList<>();
    private final Map<String, AbstractWorldCommand> subCommands = new HashMap<>();
    private boolean permissionRequired = true;

    protected AbstractWorldCommand(String name, String description) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Lets every player run it; the stand-in's player holds no permissions. */
    protected void requireNoPermission() {
        permissionRequired = false;
    }

    protected void addSubCommand(AbstractWorldCommand command) {
        subCommands.put(command.getName().toLowerCase(), command);
    }

    protected <T> RequiredArg<T> withRequiredArg(String name, String description, ArgumentType<T> type) {
        RequiredArg<T> arg = new RequiredArg<>(name, type);
        args.add(arg);
        return arg;
    }

    protected abstract void execute(CommandContext ctx, World world, Store<EntityStore> store);

    /** Runs the sub-command the first word names, else this one with the words as its arguments. */
    public void run(String path, List<String> words, PlayerRef sender, World world) {
        path = (path.isEmpty() ? "/" : path + " ") + name;
        if (!words.isEmpty() && subCommands.containsKey(words.get(0).toLowerCase())) {
            subCommands.get(words.get(0).toLowerCase()).run(path, words.subList(1, words.size()), sender, world);
            return;
        }
        if (permissionRequired) {
            sender.sendMessage(Message.raw("You do not have permission to use " + path));
            return;
        }
        StringBuilder usage = new StringBuilder("Usage: " + path);
        for (RequiredArg<?> arg : args) usage.append(" <").append(arg.getName()).append('>');
        if (words.size() != args.size()) {
            sender.sendMessage(Message.raw(usage.toString()));
            return;
        }
        Map<RequiredArg<?>, Object> values = new HashMap<>();
        for (int i = 0; i < args.size(); i++) {
            try {
                values.put(args.get(i), args.get(i).parse(words.get(i)));
            } catch (RuntimeException e) {
                sender.sendMessage(Message.raw("Invalid " + args.get(i).getName() + ": " + words.get(i) + ". " + usage));
                return;
            }
        }
        execute(new CommandContext(sender, values), world, world.getEntityStore().getStore());
    }
}
