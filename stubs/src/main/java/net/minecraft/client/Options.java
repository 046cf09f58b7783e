// Stand-in for Minecraft's client options: the sound sliders, each 1.0 until the host sets it.
package net.minecraft.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.sounds.SoundSource;

public class Options {
    private final Map<SoundSource, Float> soundSourceVolumes = new ConcurrentHashMap<>();

    public float getSoundSourceVolume(SoundSource source) {
        return soundSourceVolumes.getOrDefault(source, 1.0f);
    }

    public void setSoundSourceVolume(SoundSource source, float volume) {
        soundSourceVolumes.put(source, volume);
    }
}
