// Stand-in for Minecraft's client: the local player, the sound sliders, the resource packs and the pause menu.
package net.minecraft.client;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.player.Player;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** Null until the host puts a player in the world. */
    public volatile Player player;
    public final Options options = new Options();
    private final ResourceManager resourceManager = new ResourceManager();
    private volatile boolean pause;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public boolean isPaused() {
        return pause;
    }

    /** The host opens (true) or closes (false) the pause menu. */
    public void setPaused(boolean pause) {
        this.pause = pause;
    }
}
