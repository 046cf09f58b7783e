/*
 * Forge entry point. It registers itself on the Forge event bus and adds the mod's commands when
 * commands are registered. At the end of each client tick it drives the current player's
 * AudioManager: it keeps its own copy of the game's pause state, so setGamePaused runs only when
 * that state changes, and then has the manager refresh region volumes from the player's position.
 */
package com.talrarel.xtjl.audio;

import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod(SummerXTJLAudio.MODID)
public class SummerXTJLAudio {
    public static final String MODID = "summer_xtjl_audio";
    public static final Logger LOGGER = LogUtils.getLogger();
    private boolean gamePaused = false;

    public SummerXTJLAudio() {
        MinecraftForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void registerCommands(RegisterCommandsEvent event) {
        AudioCommand.register(event.getDispatcher());
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            AudioManager manager = AudioManager.getInstanceForCurrentPlayer();
            if (manager != null) {
                // The pause menu reaches the manager only when it opens or closes.
                if (Minecraft.getInstance().isPaused() != gamePaused) {
                    // The local flag is flipped before the manager is told, so both hold the same
                    // value for the next comparison.
                    gamePaused = !gamePaused;
                    manager.setGamePaused(gamePaused);
                }
                manager.updatePlayerPosition();
            }
        }
    }
}
