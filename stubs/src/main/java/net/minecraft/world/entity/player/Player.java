// Stand-in for Minecraft's player: an id and a position.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public class Player {
    private final UUID uuid;
    private volatile Vec3 position = new Vec3(0, 0, 0);

    public Player(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public Vec3 position() {
        return position;
    }

    /**
     * Unlike the game's entity, this moves no bounding box.
     */
    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }
}
