// Stand-in for Minecraft's command source: a player, or the server console when the player is null.
// Each message goes to the output as one line; a failure is marked "[failure]".
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final ServerPlayer player;
    private final Consumer<String> output;

    public CommandSourceStack(ServerPlayer player, Consumer<String> output) {
        this.player = player;
        this.output = output;
    }

    /** The console has the top level (4); a player who is no operator has level 0. */
    public boolean hasPermission(int level) {
        return level <= (player == null ? 4 : 0);
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        output.accept(message.get().getString());
    }

    public void sendFailure(Component message) {
        output.accept("[failure] " + message.getString());
    }
}
