/*
 * Plays WAV files from the mod's "audio" resources through Java Sound clips, with one manager per
 * player UUID. It has two kinds of playback: plain clips keyed by file name, and region clips
 * keyed by a caller-given region key whose volume follows the player's position each client tick.
 * Each file is read fully into memory, converted to 16-bit signed little-endian PCM and opened as
 * a Clip. A 0..1 volume is mapped linearly onto the clip's MASTER_GAIN range. A shared pause flag
 * stops every clip and later resumes it with its loop setting, and a static region table lets one
 * call stop a region for every player listed under it.
 */
package com.talrarel.xtjl.audio;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(AudioManager.class);
    /**
     * One manager per player UUID string. Managers are created lazily by getInstance and dropped
     * only by removeInstance.
     */
    private static final Map<String, AudioManager> PLAYER_INSTANCES = new ConcurrentHashMap<>();
    /**
     * Maps a region key to the UUIDs of players added to it, for stopRegionForAllPlayers. An entry
     * is removed when the region is stopped for all players or when a non-looping region clip
     * ends.
     */
    private static final Map<String, Set<String>> GLOBAL_REGIONS = new ConcurrentHashMap<>();

    private final String playerUUID;
    /**
     * Plain clips keyed by the normalized file name, which ends in ".wav". Playing a name again
     * stops the clip already held under it first.
     */
    private final Map<String, Clip> activeClips = new ConcurrentHashMap<>();
    /**
     * Loop flag per file name, read on resume to choose between loop() and start().
     */
    private final Map<String, Boolean> activeLoops = new HashMap<>();
    /**
     * The region maps below share the caller's region key and are filled and emptied together by
     * playAudioInRegionWithCategory and cleanupRegion. regionClips gets an entry only after its
     * clip has opened.
     */
    private final Map<String, Clip> regionClips = new ConcurrentHashMap<>();
    private final Map<String, AudioRegion> activeRegions = new ConcurrentHashMap<>();
    /**
     * Last volume computed for each region, with category scaling already applied, in the 0..1
     * scale that setVolumeInstant maps onto gain.
     */
    private final Map<String, Float> activeRegionVolumes = new ConcurrentHashMap<>();
    private final Map<String, String> regionCategories = new ConcurrentHashMap<>();
    private final Map<String, Boolean> regionLoops = new ConcurrentHashMap<>();
    private final Map<String, Float> regionMinVolumes = new ConcurrentHashMap<>();
    /**
     * Read by the tick code and also inside the clips' line listeners, which Java Sound may call
     * from its own thread.
     */
    private volatile boolean gamePaused = false;

    private AudioManager(String playerUUID) {
        this.playerUUID = playerUUID;
    }

    /**
     * computeIfAbsent on the concurrent map creates at most one manager per UUID, even when
     * callers race.
     */
    public static AudioManager getInstance(String playerUUID) {
        return PLAYER_INSTANCES.computeIfAbsent(playerUUID, AudioManager::new);
    }

    /**
     * Returns null while no local player exists, so callers must check for null.
     */
    public static AudioManager getInstanceForCurrentPlayer() {
        if (Minecraft.getInstance().player == null) return null;
        return getInstance(Minecraft.getInstance().player.getStringUUID());
    }

    /**
     * Only forgets the manager; none of its clips are stopped here.
     */
    public static void removeInstance(String playerUUID) {
        PLAYER_INSTANCES.remove(playerUUID);
    }

    /**
     * Appends ".wav" unless the name already ends with it, ignoring case, and resolves the name
     * under "audio/" in the mod namespace. For example, "rain" becomes audio/rain.wav.
     */
    private ResourceLocation getAudioResourceLocation(String fileName) {
        if (!fileName.toLowerCase().endsWith(".wav")) {
            fileName = fileName + ".wav";
        }
        return ResourceLocation.fromNamespaceAndPath(SummerXTJLAudio.MODID, "audio/" + fileName);
    }

    /**
     * A missing manager or a missing file is raised as IOException, so callers handle it like a
     * read failure. The caller owns the returned stream and must close it.
     */
    private InputStream getAudioInputStream(String fileName) throws IOException {
        ResourceLocation resourceLocation = getAudioResourceLocation(fileName);
        ResourceManager resourceManager = Minecraft.getInstance().getResourceManager();
        if (resourceManager == null) {
            throw new IOException("Resource manager not initialized");
        }
        Resource resource = resourceManager.getResource(resourceLocation).orElse(null);
        if (resource == null) {
            throw new IOException("Audio file not found: " + resourceLocation);
        }
        return resource.open();
    }

    /**
     * Any exception during resolution, such as a path that ResourceLocation rejects, counts as a
     * missing file.
     */
    private boolean audioFileExists(String fileName) {
        try {
            ResourceLocation resourceLocation = getAudioResourceLocation(fileName);
            ResourceManager resourceManager = Minecraft.getInstance().getResourceManager();
            if (resourceManager == null) return false;
            return resourceManager.getResource(resourceLocation).isPresent();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Immutable geometry and settings for one region. Audio is audible only inside the outer
     * detection box. It plays at full base volume inside the inner sound box and fades in between.
     */
    private static class AudioRegion {
        public final double minX, minY, minZ, maxX, maxY, maxZ;
        public final double soundMinX, soundMinY, soundMinZ, soundMaxX, soundMaxY, soundMaxZ;
        public final boolean hasSoundRegion;
        public final String fileName;
        public final float baseVolume;
        public final String category;
        public final boolean loop;
        public final float minVolume;
        private final double maxDistance;

        /**
         * Each box is given as a corner plus a signed extent. A NaN in any of the six sound-box
         * arguments means there is no separate sound box, and the detection box is used for it.
         */
        public AudioRegion(
                double x, double y, double z,
                double dx, double dy, double dz,
                String fileName,
                float baseVolume,
                String category,
                boolean loop,
                float minVolume,
                double cx, double cy, double cz,
                double cdx, double cdy, double cdz
        ) {
            // Min/max ordering lets an extent be negative. For example, x=10 and dx=-4 give minX=6
            // and maxX=10.
            this.minX = Math.min(x, x + dx);
            this.maxX = Math.max(x, x + dx);
            this.minY = Math.min(y, y + dy);
            this.maxY = Math.max(y, y + dy);
            this.minZ = Math.min(z, z + dz);
            this.maxZ = Math.max(z, z + dz);

            this.fileName = fileName;
            this.baseVolume = baseVolume;
            this.category = category;
            this.loop = loop;
            this.minVolume = minVolume;

            if (Double.isNaN(cx) || Double.isNaN(cy) || Double.isNaN(cz) ||
                Double.isNaN(cdx) || Double.isNaN(cdy) || Double.isNaN(cdz)) {
                this.hasSoundRegion = false;
                this.soundMinX = minX; this.soundMaxX = maxX;
                this.soundMinY = minY; this.soundMaxY = maxY;
                this.soundMinZ = minZ; this.soundMaxZ = maxZ;
            } else {
                this.hasSoundRegion = true;
                this.soundMinX = Math.min(cx, cx + cdx);
                this.soundMaxX = Math.max(cx, cx + cdx);
                this.soundMinY = Math.min(cy, cy + cdy);
                this.soundMaxY = Math.max(cy, cy + cdy);
                this.soundMinZ = Math.min(cz, cz + cdz);
                this.soundMaxZ = Math.max(cz, cz + cdz);
            }

            // The fade width is the largest horizontal gap between matching edges of the two
            // boxes, and Y is ignored. Example: detection x 0..20 and sound x 5..15 with equal z
            // edges give east 5, west 5, north and south 0, so maxDistance=5.
            double eastDistance = Math.abs(this.soundMaxX - this.maxX);
            double westDistance = Math.abs(this.soundMinX - this.minX);
            double southDistance = Math.abs(this.soundMaxZ - this.maxZ);
            double northDistance = Math.abs(this.soundMinZ - this.minZ);

            this.maxDistance = Math.max(Math.max(eastDistance, westDistance), Math.max(southDistance, northDistance));
        }

        /**
         * Bounds are inclusive on every face.
         */
        public boolean isPlayerInDetectionRegion(Vec3 pos) {
            if (pos == null) return false;
            return pos.x >= minX && pos.x <= maxX &&
                   pos.y >= minY && pos.y <= maxY &&
                   pos.z >= minZ && pos.z <= maxZ;
        }

        public boolean isPlayerInSoundRegion(Vec3 pos) {
            if (pos == null) return false;
            return pos.x >= soundMinX && pos.x <= soundMaxX &&
                   pos.y >= soundMinY && pos.y <= soundMaxY &&
                   pos.z >= soundMinZ && pos.z <= soundMaxZ;
        }

        /**
         * Returns 0 outside the detection box and baseVolume inside the sound box. In between, it
         * fades linearly from baseVolume down to baseVolume*minVolume at the detection edge.
         */
        public float calculateVolumeInstant(Vec3 pos) {
            if (pos == null) return 0.0f;
            if (!isPlayerInDetectionRegion(pos)) return 0.0f;
            if (isPlayerInSoundRegion(pos)) return baseVolume;

            // Each term is how far the player stands past one side of the sound box, or 0 on the
            // inner side. The largest term is taken, a square rather than a round measure.
            // Example: sound x 5..15, z inside and x=17.5 give a distance of 2.5.
            double playerEastDist = Math.max(0, pos.x - soundMaxX);
            double playerWestDist = Math.max(0, soundMinX - pos.x);
            double playerSouthDist = Math.max(0, pos.z - soundMaxZ);
            double playerNorthDist = Math.max(0, soundMinZ - pos.z);

            double playerDistance = Math.max(Math.max(playerEastDist, playerWestDist),
                                            Math.max(playerSouthDist, playerNorthDist));

            // Guards the division below. When the boxes share every horizontal edge, for example
            // when they differ only in Y, the fade has no width.
            if (maxDistance <= 0.001) {
                return minVolume;
            }

            // Example: maxDistance 5, distance 2.5 and minVolume 0.2 give a ratio of 0.5, so
            // volumeRatio = 1 - 0.8*0.5 = 0.6. At distance 5 the result is 0.2, and the clamp
            // keeps it within [minVolume, 1].
            double distanceRatio = playerDistance / maxDistance;
            double volumeRatio = 1.0 - (1.0 - minVolume) * distanceRatio;
            volumeRatio = Math.max(minVolume, Math.min(1.0, volumeRatio));

            return (float) (baseVolume * volumeRatio);
        }
    }

    /**
     * Meant to run every client tick. For each region it recomputes the volume from the player's
     * position, scales it by the category slider unless the category is "unlimited", then stores
     * and applies it. Outside the detection box a clip keeps playing at volume 0, which is the
     * lowest gain, rather than being stopped.
     */
    public void updatePlayerPosition() {
        // While paused, gains are not touched; setGamePaused handles the stopped clips.
        if (Minecraft.getInstance() == null || Minecraft.getInstance().player == null || gamePaused) {
            return;
        }

        Player player = Minecraft.getInstance().player;
        Vec3 currentPos = player.position();

        if (activeRegions.isEmpty()) return;

        for (Map.Entry<String, AudioRegion> entry : activeRegions.entrySet()) {
            String regionKey = entry.getKey();
            AudioRegion region = entry.getValue();

            if (region.isPlayerInDetectionRegion(currentPos)) {
                float newVolume = region.calculateVolumeInstant(currentPos);

                String category = regionCategories.get(regionKey);
                // The case-sensitive "unlimited" category skips the player's volume sliders.
                if (category != null && !category.equals("unlimited")) {
                    newVolume *= getVolumeForCategory(category);
                }

                activeRegionVolumes.put(regionKey, newVolume);
                setVolumeInstant(regionKey, newVolume);
            } else {
                activeRegionVolumes.put(regionKey, 0.0f);
                setVolumeInstant(regionKey, 0.0f);
            }
        }
    }

    /**
     * Maps a category name, ignoring case, to a Minecraft SoundSource and returns the player's
     * volume option for it, in 0..1. Singular names such as "record", "block" and "player" map to
     * the plural sources. Any unknown name falls back to MASTER. Without options loaded, it
     * returns 1.
     */
    private float getVolumeForCategory(String category) {
        if (category.equals("unlimited")) {
            return 1.0f;
        }

        if (Minecraft.getInstance() == null || Minecraft.getInstance().options == null) {
            return 1.0f;
        }

        SoundSource soundSource;
        switch (category.toLowerCase()) {
            case "master": soundSource = SoundSource.MASTER; break;
            case "music": soundSource = SoundSource.MUSIC; break;
            case "record": soundSource = SoundSource.RECORDS; break;
            case "weather": soundSource = SoundSource.WEATHER; break;
            case "block": soundSource = SoundSource.BLOCKS; break;
            case "hostile": soundSource = SoundSource.HOSTILE; break;
            case "neutral": soundSource = SoundSource.NEUTRAL; break;
            case "player": soundSource = SoundSource.PLAYERS; break;
            case "ambient": soundSource = SoundSource.AMBIENT; break;
            case "voice": soundSource = SoundSource.VOICE; break;
            default: soundSource = SoundSource.MASTER; break;
        }

        return Minecraft.getInstance().options.getSoundSourceVolume(soundSource);
    }

    /**
     * Maps the 0..1 volume linearly onto the control's decibel range. For example, if the control
     * spans -80 to 6 dB, 0.5 gives -37 dB. Nothing changes when the key has no open clip, when the
     * game is paused or when MASTER_GAIN is unsupported. A failing control call keeps the previous
     * gain.
     */
    private void setVolumeInstant(String regionKey, float volume) {
        Clip clip = regionClips.get(regionKey);
        if (clip == null || !clip.isOpen()) {
            return;
        }

        if (gamePaused) {
            return;
        }

        try {
            if (clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                FloatControl gainControl = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
                float minGain = gainControl.getMinimum();
                float maxGain = gainControl.getMaximum();
                float gain = minGain + (maxGain - minGain) * volume;
                gain = Math.max(minGain, Math.min(maxGain, gain));
                gainControl.setValue(gain);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The name is trimmed and has its double quotes removed, and ".wav" is appended only if that
     * file exists; a missing file returns silently. The gain comes from the category slider once,
     * at start, because ticks update region clips only.
     */
    public void playAudioWithCategory(String fileName, String category, boolean loop) {
        fileName = fileName.trim();
        fileName = fileName.replace("\"", "");

        if (!fileName.toLowerCase().endsWith(".wav")) {
            String fileNameWithWav = fileName + ".wav";
            if (!audioFileExists(fileNameWithWav)) {
                return;
            }
            fileName = fileNameWithWav;
        }

        if (!audioFileExists(fileName)) {
            return;
        }

        // Playing a name again replaces its clip instead of layering a second copy.
        if (activeClips.containsKey(fileName)) {
            stopAudio(fileName);
        }

        try {
            try (InputStream inputStream = getAudioInputStream(fileName)) {
                // The bytes are buffered because AudioSystem.getAudioInputStream needs a stream
                // that supports mark/reset to detect the format, and ByteArrayInputStream does.
                byte[] audioBytes = inputStream.readAllBytes();
                try (AudioInputStream audioStream = AudioSystem.getAudioInputStream(new ByteArrayInputStream(audioBytes))) {
                    AudioFormat format = audioStream.getFormat();
                    // The target is 16-bit signed little-endian PCM at the source rate and channel
                    // count, with 2 bytes per channel per frame. For example, stereo at 44100 Hz
                    // gives 4-byte frames at 44100 frames per second.
                    AudioFormat targetFormat = new AudioFormat(
                            AudioFormat.Encoding.PCM_SIGNED,
                            format.getSampleRate(),
                            16,
                            format.getChannels(),
                            format.getChannels() * 2,
                            format.getSampleRate(),
                            false
                    );

                    AudioInputStream pcmStream = AudioSystem.getAudioInputStream(targetFormat, audioStream);
                    DataLine.Info info = new DataLine.Info(Clip.class, targetFormat);
                    // If no line can play this format, the call returns without registering
                    // anything.
                    if (!AudioSystem.isLineSupported(info)) {
                        return;
                    }

                    Clip clip = (Clip) AudioSystem.getLine(info);
                    clip.open(pcmStream);

                    float categoryVolume = getVolumeForCategory(category);
                    if (clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                        FloatControl gainControl = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
                        float minGain = gainControl.getMinimum();
                        float maxGain = gainControl.getMaximum();
                        float gain = minGain + (maxGain - minGain) * categoryVolume;
                        gain = Math.max(minGain, Math.min(maxGain, gain));
                        gainControl.setValue(gain);
                    }

                    // loop() begins playback by itself. While paused, neither loop() nor start()
                    // runs, and setGamePaused starts the clip on resume using activeLoops.
                    if (loop && !gamePaused) {
                        clip.loop(Clip.LOOP_CONTINUOUSLY);
                    }

                    // The clip is registered before it starts, so stopAudio and setGamePaused can
                    // reach it right away.
                    activeClips.put(fileName, clip);
                    activeLoops.put(fileName, loop);

                    if (!gamePaused) {
                        clip.start();
                    }

                    final String finalFileName = fileName;
                    // A non-looping clip that stops on its own is closed and dropped, unless a replay
                    // already holds its name. A stop caused by pausing is skipped, so the clip stays
                    // open.
                    clip.addLineListener(event -> {
                        if (event.getType() == LineEvent.Type.STOP) {
                            if (!loop && !gamePaused) {
                                clip.close();
                                activeClips.remove(finalFileName, clip);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            // A failure before registration leaves no clip under the name.
            LOGGER.error("Failed to play audio {}", fileName, e);
        }
    }

    /**
     * The detection box comes from x..dz and the sound box from cx..cdz, with NaN meaning none.
     * regionKey names the region, and an existing region with the same key is stopped and
     * replaced. The bookkeeping maps are filled before the clip is opened, so a failure in
     * playAudioInRegion can remove them again.
     */
    public void playAudioInRegionWithCategory(String fileName, double x, double y, double z,
                                              double dx, double dy, double dz, float baseVolume,
                                              double cx, double cy, double cz, double cdx, double cdy, double cdz,
                                              String category, boolean loop, float minVolume, String regionKey) {

        fileName = fileName.trim().replace("\"", "");

        if (!fileName.toLowerCase().endsWith(".wav")) {
            String fileNameWithWav = fileName + ".wav";
            if (!audioFileExists(fileNameWithWav)) {
                return;
            }
            fileName = fileNameWithWav;
        }

        if (!audioFileExists(fileName)) {
            return;
        }

        AudioRegion region = new AudioRegion(x, y, z, dx, dy, dz, fileName, baseVolume, category, loop, minVolume, cx, cy, cz, cdx, cdy, cdz);

        if (activeRegions.containsKey(regionKey)) {
            stopRegionAudio(regionKey);
        }

        activeRegions.put(regionKey, region);
        // The volume starts at 0 until the player's position is first applied.
        activeRegionVolumes.put(regionKey, 0.0f);
        regionCategories.put(regionKey, category);
        regionLoops.put(regionKey, loop);
        regionMinVolumes.put(regionKey, minVolume);

        playAudioInRegion(region, regionKey);
    }

    /**
     * Decodes the file once to learn its format and check line support, then reads and decodes it
     * again to feed the clip. The gain is first set from the category slider alone, then from the
     * player's position when a player exists.
     */
    private void playAudioInRegion(AudioRegion region, String regionKey) {
        final String fileName = region.fileName;

        try {
            try (InputStream inputStream = getAudioInputStream(fileName)) {
                byte[] audioBytes = inputStream.readAllBytes();

                try (AudioInputStream audioStream = AudioSystem.getAudioInputStream(new ByteArrayInputStream(audioBytes))) {
                    AudioFormat format = audioStream.getFormat();
                    AudioFormat targetFormat = new AudioFormat(
                            AudioFormat.Encoding.PCM_SIGNED,
                            format.getSampleRate(),
                            16,
                            format.getChannels(),
                            format.getChannels() * 2,
                            format.getSampleRate(),
                            false
                    );

                    DataLine.Info info = new DataLine.Info(Clip.class, targetFormat);
                    if (!AudioSystem.isLineSupported(info)) {
                        return;
                    }

                    Clip clip = (Clip) AudioSystem.getLine(info);

                    try (InputStream clipInputStream = getAudioInputStream(fileName)) {
                        byte[] clipBytes = clipInputStream.readAllBytes();
                        try (AudioInputStream clipAudioStream = AudioSystem.getAudioInputStream(new ByteArrayInputStream(clipBytes))) {
                            AudioInputStream pcmStream = AudioSystem.getAudioInputStream(targetFormat, clipAudioStream);
                            clip.open(pcmStream);

                            // The clip must be in this map before the position-based volume is
                            // applied below, because setVolumeInstant finds the clip through it.
                            regionClips.put(regionKey, clip);

                            float categoryVolume = getVolumeForCategory(region.category);
                            if (clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                                FloatControl gainControl = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
                                float minGain = gainControl.getMinimum();
                                float maxGain = gainControl.getMaximum();
                                float initialGain = minGain + (maxGain - minGain) * categoryVolume;
                                initialGain = Math.max(minGain, Math.min(maxGain, initialGain));
                                gainControl.setValue(initialGain);
                            }

                            if (region.loop && !gamePaused) {
                                clip.loop(Clip.LOOP_CONTINUOUSLY);
                            }

                            // Without a player, the clip keeps the category-only gain until the
                            // next updatePlayerPosition.
                            if (Minecraft.getInstance() != null && Minecraft.getInstance().player != null) {
                                Vec3 playerPos = Minecraft.getInstance().player.position();
                                float initialVolume = region.calculateVolumeInstant(playerPos);

                                if (!region.category.equals("unlimited")) {
                                    initialVolume *= categoryVolume;
                                }

                                activeRegionVolumes.put(regionKey, initialVolume);
                                setVolumeInstant(regionKey, initialVolume);
                            }

                            // When a non-looping region clip ends and still holds its key, all local
                            // state for the key is removed and the key is dropped from the shared
                            // region map.
                            clip.addLineListener(event -> {
                                if (event.getType() == LineEvent.Type.STOP) {
                                    if (!region.loop && !gamePaused && regionClips.get(regionKey) == clip) {
                                        clip.close();
                                        cleanupRegion(regionKey);
                                        removeRegionFromGlobal(regionKey);
                                    }
                                }
                            });

                            // The clip starts only after its listener is attached, so an immediate
                            // end is still seen.
                            if (!gamePaused) {
                                clip.start();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Failed to play audio {} in region {}", fileName, regionKey, e);
            // Removes everything registered for the key, including the map entries the caller
            // filled before playback.
            cleanupRegion(regionKey);
        }
    }

    private void cleanupRegion(String regionKey) {
        // The clip leaves the map before it stops, so its STOP listener does not take the stop for
        // its own end.
        Clip clip = regionClips.remove(regionKey);
        if (clip != null) {
            if (clip.isOpen()) {
                clip.stop();
                clip.close();
            }
        }
        // These maps are cleared even when no clip was ever stored, for example after an early
        // failure. GLOBAL_REGIONS is left unchanged.
        activeRegions.remove(regionKey);
        activeRegionVolumes.remove(regionKey);
        regionCategories.remove(regionKey);
        regionLoops.remove(regionKey);
        regionMinVolumes.remove(regionKey);
    }

    /**
     * Stops the region for this player only; stopRegionForAllPlayers reaches every listed player.
     */
    public void stopRegionAudio(String regionKey) {
        cleanupRegion(regionKey);
    }

    public void stopAllRegions() {
        // Iterates over a snapshot of the keys, so removals made during cleanup do not affect the
        // loop.
        for (String regionKey : new HashMap<>(activeRegions).keySet()) {
            stopRegionAudio(regionKey);
        }
    }

    /**
     * A null or blank name stops every plain clip, but region clips are not affected. The name is
     * normalized as in playAudioWithCategory, except that ".wav" is added only when a clip is
     * registered under that form, so "rain" matches "rain.wav".
     */
    public void stopAudio(String fileName) {
        if (fileName == null || fileName.trim().isEmpty()) {
            stopAllAudio();
            return;
        }

        fileName = fileName.trim().replace("\"", "");
        if (!fileName.toLowerCase().endsWith(".wav")) {
            String fileNameWithWav = fileName + ".wav";
            if (activeClips.containsKey(fileNameWithWav)) {
                fileName = fileNameWithWav;
            }
        }

        Clip clip = activeClips.get(fileName);
        if (clip != null) {
            clip.stop();
            clip.close();
            activeClips.remove(fileName);
        }
    }

    /**
     * Covers plain clips only; region clips are stopped through stopAllRegions.
     */
    public void stopAllAudio() {
        for (Clip clip : activeClips.values()) {
            if (clip != null) {
                clip.stop();
                clip.close();
            }
        }
        activeClips.clear();
    }

    public void setGamePaused(boolean paused) {
        // The flag is set before any clip is stopped, so the STOP events caused by pausing are
        // ignored by the listeners and non-looping clips stay open.
        this.gamePaused = paused;
        if (paused) {
            for (Clip clip : activeClips.values()) {
                if (clip != null && clip.isRunning()) {
                    // Clip.stop() keeps the frame position, so resuming continues from where
                    // playback was paused.
                    clip.stop();
                }
            }
            for (Clip clip : regionClips.values()) {
                if (clip != null && clip.isRunning()) {
                    clip.stop();
                }
            }
        } else {
            // Clip.stop() ends a clip's looping, so a looping clip is looped again on resume.
            for (Map.Entry<String, Clip> entry : activeClips.entrySet()) {
                Clip clip = entry.getValue();
                if (clip != null && !clip.isRunning()) {
                    if (activeLoops.getOrDefault(entry.getKey(), false)) clip.loop(Clip.LOOP_CONTINUOUSLY); else clip.start();
                }
            }
            for (Map.Entry<String, Clip> entry : regionClips.entrySet()) {
                Clip clip = entry.getValue();
                if (clip != null && !clip.isRunning()) {
                    if (regionLoops.getOrDefault(entry.getKey(), false)) clip.loop(Clip.LOOP_CONTINUOUSLY); else clip.start();
                }
            }
        }
    }

    public static void addGlobalRegion(String regionKey) {
        // putIfAbsent keeps any players already listed under the key.
        GLOBAL_REGIONS.putIfAbsent(regionKey, new HashSet<>());
    }

    public static void addPlayerToRegion(String regionKey, String playerUUID) {
        GLOBAL_REGIONS.putIfAbsent(regionKey, new HashSet<>());
        // The set is created on first use; a UUID added twice is held only once.
        GLOBAL_REGIONS.get(regionKey).add(playerUUID);
    }

    public static void removeRegionFromGlobal(String regionKey) {
        GLOBAL_REGIONS.remove(regionKey);
    }

    /**
     * Each listed player with a live manager stops the region; a player without a manager is
     * skipped. The key is then removed from the table.
     */
    public static void stopRegionForAllPlayers(String regionKey) {
        if (GLOBAL_REGIONS.containsKey(regionKey)) {
            Set<String> players = GLOBAL_REGIONS.get(regionKey);
            for (String playerUUID : players) {
                AudioManager manager = PLAYER_INSTANCES.get(playerUUID);
                if (manager != null) {
                    manager.stopRegionAudio(regionKey);
                }
            }
            GLOBAL_REGIONS.remove(regionKey);
        }
    }

    /**
     * Lists the .wav resources under "audio" in the mod namespace and returns bare file names with
     * their folders removed, so "audio/sub/rain.wav" gives "rain.wav". Names from different
     * subfolders are not told apart. Any error returns the list built so far, which may be empty.
     */
    public List<String> getAvailableFiles() {
        List<String> audioFiles = new ArrayList<>();
        try {
            ResourceManager resourceManager = Minecraft.getInstance().getResourceManager();
            if (resourceManager == null) {
                return audioFiles;
            }

            Collection<ResourceLocation> resources = resourceManager.listResources(
                            "audio",
                            location -> location.getPath().endsWith(".wav") &&
                                    location.getNamespace().equals(SummerXTJLAudio.MODID)
                    )
                    .keySet();

            for (ResourceLocation resourceLocation : resources) {
                String path = resourceLocation.getPath();
                String fileName = path.substring(path.lastIndexOf('/') + 1);
                audioFiles.add(fileName);
            }
        } catch (Exception e) {
        }

        return audioFiles;
    }
}
