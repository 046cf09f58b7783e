/*
 * Exercises the playsound_pro command end to end: startGame builds a temporary resource pack,
 * loads the mod with Main.loadMod, posts RegisterCommandsEvent so the mod registers its commands
 * into the shared dispatcher, and installs the player. Tests write WAV tones with tone(), issue
 * commands through run(), which returns the chat output, and observe playback only through the
 * default mixer's open lines via clips(), running() and assertVolume(). tick() posts client ticks
 * so the mod can react to the player's moves and to pausing. The dispatcher, player, chat list,
 * pack folder and mixer persist across tests, so stopEverything resets them after each one.
 */
package com.talrarel.xtjl.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Each job as the host joins the mod: its constructor, the event bus, the dispatcher and client ticks. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlaysoundProTest {
    /**
     * Both sources append their messages here; run() empties it first, so after a command it holds
     * only that command's output.
     */
    private static final List<String> chat = new CopyOnWriteArrayList<>();
    private static final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private static final ServerPlayer player = new ServerPlayer(UUID.randomUUID());
    private static final CommandSourceStack playerSource = new CommandSourceStack(player, chat::add);
    /**
     * A source with no player: play, stop with a file name and list refuse it, while a bare stop
     * from it returns 0 and sends nothing.
     */
    private static final CommandSourceStack console = new CommandSourceStack(null, chat::add);
    private static Path audio;

    @BeforeAll
    static void startGame(@TempDir Path pack) throws Exception {
        // tone() writes its WAV files here; the list test shows that the command names the .wav
        // files of this folder and skips other files.
        audio = Files.createDirectories(pack.resolve("assets/summer_xtjl_audio/audio"));
        // Pack, mod, command registration, then player: the same start-up order as Main.main.
        Minecraft.getInstance().getResourceManager().addPack(pack);
        Main.loadMod(SummerXTJLAudio.class.getName());
        // Without this post the dispatcher stays empty and every run() throws an unknown-command
        // error.
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        Minecraft.getInstance().player = player;
    }

    @AfterEach
    void stopEverything() throws Exception {
        // Unpause and tick first so that a test which paused leaves the next one unpaused.
        Minecraft.getInstance().setPaused(false);
        tick();
        // Both stops are needed: a bare stop leaves region clips open, as
        // stopEndsEveryPlainClipButNoRegion shows.
        run(playerSource, "playsound_pro stop");
        run(playerSource, "playsound_pro stop region");
        // Tests lower the music slider to 0.5 and move the player; these two lines put both back
        // to their start values.
        Minecraft.getInstance().options.setSoundSourceVolume(SoundSource.MUSIC, 1.0f);
        player.setPos(0, 0, 0);
    }

    /** Runs a command and returns what it told its source, one message a line. */
    private static String run(CommandSourceStack source, String command) throws CommandSyntaxException {
        chat.clear();
        // A command that does not parse throws CommandSyntaxException out of run(), which
        // refusedCommandsPlayNothing relies on.
        dispatcher.execute(command, source);
        return String.join("\n", chat);
    }

    private static void tick() {
        // START then END, the same pair Main posts every 50 ms.
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** Writes a 0.3 s tone as a WAV file into the resource pack. */
    private static void tone(String name) throws Exception {
        // 22050 Hz, 16-bit, mono, signed, little-endian PCM.
        AudioFormat format = new AudioFormat(22050, 16, 1, true, false);
        // 22050 samples a second × 2 bytes × 0.3 s = 13230 bytes, that is 6615 samples.
        byte[] samples = new byte[22050 * 2 * 3 / 10];
        for (int i = 0; i < samples.length / 2; i++) {
            // Amplitude 8000 of 32767 and 0.1 radian per sample, about 351 Hz at this rate.
            short sample = (short) (8000 * Math.sin(i * 0.1));
            // Low byte first, as the little-endian format declared above requires.
            samples[2 * i] = (byte) sample;
            samples[2 * i + 1] = (byte) (sample >> 8);
        }
        // The length is counted in frames; a mono 16-bit frame is 2 bytes, so 13230 bytes give
        // 6615 frames.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), format, samples.length / 2),
                AudioFileFormat.Type.WAVE, audio.resolve(name + ".wav").toFile());
    }

    /** The open clips of the default mixer: what the player hears. */
    private static List<Clip> clips() {
        List<Clip> clips = new ArrayList<>();
        // getSourceLines lists only lines currently open, so a closed clip drops out and the
        // list's size counts the clips still open.
        for (Line line : AudioSystem.getMixer(null).getSourceLines()) clips.add((Clip) line);
        return clips;
    }

    /** Clip.start() returns before the clip's own thread runs it, so this waits up to a second. */
    private static boolean running(Clip clip) throws InterruptedException {
        // Polls up to 100 times, 10 ms apart, and stops as soon as the clip runs.
        for (int i = 0; i < 100 && !clip.isRunning(); i++) Thread.sleep(10);
        return clip.isRunning();
    }

    /** Asserts the clip's gain for a volume, by the rule gain = min + (max - min) * volume. */
    private static void assertVolume(double volume, Clip clip) {
        // The expected gain is linear in decibels between the control's limits: volume 0 expects
        // the minimum, 1 the maximum and 0.5 the midpoint, within 0.01 dB.
        FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
        assertEquals(gain.getMinimum() + (gain.getMaximum() - gain.getMinimum()) * volume, gain.getValue(), 0.01);
    }

    @Test
    @Order(1)
    void loadRegistersTheCommandOnTheEventBus() throws Exception {
        // Order(1) runs this before any test writes a WAV, so the empty folder gives this reply,
        // and any reply at all shows the command was registered through the event bus.
        assertEquals("No audio files found", run(playerSource, "playsound_pro list"));
    }

    @Test
    void playLoopsAtTheCategorySliderAndReplayRestarts() throws Exception {
        tone("tone");
        // With the music slider at 0.5, a music clip must play at volume 0.5.
        Minecraft.getInstance().options.setSoundSourceVolume(SoundSource.MUSIC, 0.5f);
        assertEquals("Playing tone (category music, loop true)", run(playerSource, "playsound_pro play music true tone"));
        Clip first = clips().get(0);
        assertTrue(running(first));
        assertVolume(0.5, first);

        // Replaying the same file, named here with its extension, closes the first clip; category
        // unlimited ignores the 0.5 music slider and plays at 1.0.
        run(playerSource, "playsound_pro play unlimited true tone.wav");
        assertEquals(1, clips().size());
        assertFalse(first.isOpen());
        assertVolume(1.0, clips().get(0));
    }

    @Test
    void regionIsSilentOutsideAndFollowsThePlayer() throws Exception {
        tone("tone");
        Minecraft.getInstance().options.setSoundSourceVolume(SoundSource.MUSIC, 0.5f);
        // x=20 lies outside the region x=0 dx=10 played below, so the clip opens at volume 0.
        player.setPos(20, 0, 0);
        String message = run(playerSource, "playsound_pro play music true tone x=0 y=0 z=0 dx=10 dy=10 dz=10");
        assertTrue(message.startsWith("Playing tone in region "), message);
        Clip clip = clips().get(0);
        assertVolume(0, clip);

        // Inside the box the region follows the music slider (0.5); x=-1 is outside, which shows
        // the box runs from x to x+dx rather than around x.
        player.setPos(5, 5, 5);
        tick();
        assertVolume(0.5, clip);
        player.setPos(-1, 5, 5);
        tick();
        assertVolume(0, clip);

        // Restarting a region that plays once under its key: the old clip's end leaves the new one.
        String key = message.substring(message.lastIndexOf(' ') + 1);
        for (int i = 0; i < 2; i++) {
            // Each pass plays once (false) under the same key, and each new clip must start
            // running.
            AudioManager.getInstanceForCurrentPlayer().playAudioInRegionWithCategory("tone", 0, 0, 0, 10, 10, 10, 1.0f,
                    Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, "music", false, 0, key);
            assertTrue(running(clips().get(0)));
        }
        // Waits 100 ms, less than the tone's 0.3 s, so the second clip is still playing when
        // exactly one open clip is expected.
        Thread.sleep(100);
        assertEquals(1, clips().size());
        run(playerSource, "playsound_pro stop region");
        assertEquals(0, clips().size());
    }

    @Test
    void centreBoxFadesToMinimumVolumeAtTheEdge() throws Exception {
        tone("tone");
        player.setPos(18, 1, 10);
        run(playerSource, "playsound_pro play master true tone x=0 y=0 z=0 dx=20 dy=5 dz=20 center cx=5 cy=0 cz=5 cdx=10 cdy=5 cdz=10 mv=20");
        Clip clip = clips().get(0);
        // The region spans x 0..20, the centre box x 5..15, and mv=20 sets 0.2 at the region edge;
        // at x=18 the player is 3 of the 5 blocks from the centre edge to the region edge, so
        // volume = 1 - (1 - 0.2) × 3/5 = 0.52, with y=1 and z=10 inside the centre box.
        assertVolume(0.52, clip);

        // x=10 is inside the centre box, so the next tick brings full volume.
        player.setPos(10, 1, 10);
        tick();
        assertVolume(1.0, clip);
    }

    @Test
    void stopEndsEveryPlainClipButNoRegion() throws Exception {
        tone("tone");
        tone("beat");
        run(playerSource, "playsound_pro play music true tone");
        run(playerSource, "playsound_pro play music true beat");
        run(playerSource, "playsound_pro play music true tone x=0 y=0 z=0 dx=10 dy=10 dz=10");
        // Two plain clips and one region clip.
        assertEquals(3, clips().size());

        assertEquals("Stopped all audio", run(playerSource, "playsound_pro stop"));
        // Only the region clip remains open.
        assertEquals(1, clips().size());
        chat.clear();
        // From the console a bare stop returns 0 and sends no message, unlike the refusals of
        // play, stop with a name and list tested below.
        assertEquals(0, dispatcher.execute("playsound_pro stop", console));
        assertTrue(chat.isEmpty());

        // Clips that play once end on the sound card's thread while stop walks through them.
        run(playerSource, "playsound_pro play music false tone");
        run(playerSource, "playsound_pro play music false beat");
        for (Clip clip : clips()) assertTrue(running(clip));
        assertEquals("Stopped all audio", run(playerSource, "playsound_pro stop"));
        // Again only the region clip survives.
        assertEquals(1, clips().size());
    }

    @Test
    void stopWithAFileNameEndsThatClipOnly() throws Exception {
        tone("tone");
        tone("beat");
        run(playerSource, "playsound_pro play music true tone");
        run(playerSource, "playsound_pro play music true beat");

        // Stops by name, which also works with the .wav extension.
        assertEquals("Stopped tone", run(playerSource, "playsound_pro stop tone"));
        assertEquals(1, clips().size());
        run(playerSource, "playsound_pro stop beat.wav");
        assertEquals(0, clips().size());
    }

    @Test
    void stopRegionEndsThePlayersRegions() throws Exception {
        tone("tone");
        run(playerSource, "playsound_pro play music true tone x=0 y=0 z=0 dx=10 dy=10 dz=10");
        // A second region with the same file opens its own clip rather than replacing the first.
        run(playerSource, "playsound_pro play music true tone x=0 y=0 z=0 dx=5 dy=5 dz=5");
        assertEquals(2, clips().size());

        assertEquals("Stopped all region audio", run(playerSource, "playsound_pro stop region"));
        assertEquals(0, clips().size());
    }

    @Test
    void stopRegionWithItsKeyEndsItForEveryPlayer() throws Exception {
        tone("tone");
        String message = run(playerSource, "playsound_pro play music true tone x=0 y=0 z=0 dx=10 dy=10 dz=10");
        String key = message.substring(message.lastIndexOf(' ') + 1);
        // A second player, known only by a UUID string, is joined to the same key and plays its
        // own clip.
        String other = UUID.randomUUID().toString();
        AudioManager.addPlayerToRegion(key, other);
        AudioManager.getInstance(other).playAudioInRegionWithCategory("tone", 0, 0, 0, 10, 10, 10, 1.0f,
                Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, "music", true, 0, key);
        assertEquals(2, clips().size());

        // Stop region with a key needs no player, so the console can run it, and it closes both
        // players' clips.
        assertEquals("Stopped region " + key + " for all players", run(console, "playsound_pro stop region " + key));
        assertEquals(0, clips().size());
    }

    @Test
    void listNamesEveryWavOfTheNamespace() throws Exception {
        tone("tone");
        tone("beat");
        // A non-WAV file in the folder must not be listed.
        Files.writeString(audio.resolve("notes.txt"), "not audio");
        // Colour codes (§ plus the next character) are stripped first; beat must come before tone.
        assertEquals(List.of("Available audio files:", "- beat.wav", "- tone.wav"),
                Arrays.asList(run(playerSource, "playsound_pro list").replaceAll("§.", "").split("\n")));
    }

    @Test
    void tabOffersCategoriesAndBooleansStartingWithTheTypedText() {
        // Completion ignores case: a capital M offers both categories starting with m, in the
        // order master then music, and F offers only false.
        assertEquals(List.of("master", "music"), dispatcher.getCompletionSuggestions("playsound_pro play M", playerSource).join().getList());
        assertEquals(List.of("false"), dispatcher.getCompletionSuggestions("playsound_pro play music F", playerSource).join().getList());
    }

    @Test
    void pauseStopsEveryClipAndResumeStartsThemAgain() throws Exception {
        tone("tone");
        run(playerSource, "playsound_pro play music true tone");
        run(playerSource, "playsound_pro play music true tone x=0 y=0 z=0 dx=10 dy=10 dz=10");
        for (Clip clip : clips()) assertTrue(running(clip));

        // While paused, moving out of the region and ticking twice must leave both clips open but
        // stopped.
        Minecraft.getInstance().setPaused(true);
        player.setPos(20, 0, 0);
        tick();
        tick();
        assertEquals(2, clips().size());
        for (Clip clip : clips()) assertFalse(clip.isRunning());
        // The second open line is taken as the region clip; its volume stays 1.0 although the
        // player is now outside, so volumes are not updated while paused.
        assertVolume(1.0, clips().get(1));

        Minecraft.getInstance().setPaused(false);
        // One tick after resuming restarts both clips.
        tick();
        for (Clip clip : clips()) assertTrue(running(clip));
    }

    @Test
    void playArgumentMistakesAreReported() throws Exception {
        // Each pair holds the text after "play music true" and the failure message the command
        // must send.
        String[][] mistakes = {
                {"tone mv=101", "mv must be between 0 and 100"},
                {"tone mv=1.2.3", "mv must be a number"},
                {"x=0 y=0 z=0 dx=1 dy=1 dz=1", "Missing file name"},
                {"mv=30", "Missing file name"},
                {"tone x=0 y=0 z=0 dx=1 dy=0 dz=1", "dx, dy and dz must not be 0"},
                {"tone x=0 y=0 z=0 dx=1 dy=1 dz=1 center cx=0 cy=0 cz=0 cdx=1 cdy=1 cdz=0", "cdx, cdy and cdz must not be 0"},
                {"tone center cx=0 cy=0 cz=0 cdx=1 cdy=1 cdz=1", "center needs the region first: x= y= z= dx= dy= dz="},
                {"tone x=1.2.3 y=0 z=0 dx=1 dy=1 dz=1 center cx=0 cy=0 cz=0 cdx=1 cdy=1 cdz=1", "Region and center values must be numbers"},
                {"tone x=- y=0 z=0 dx=1 dy=1 dz=1", "Region values must be numbers"},
        };
        for (String[] mistake : mistakes) {
            // The input is passed as the assertion message, naming the failing case.
            assertEquals("[failure] " + mistake[1], run(playerSource, "playsound_pro play music true " + mistake[0]), mistake[0]);
        }
        // None of the rejected commands opened a clip.
        assertEquals(0, clips().size());
    }

    @Test
    void refusedCommandsPlayNothing() throws Exception {
        tone("tone");
        // The console has no player, so each of these is refused.
        for (String command : List.of("play music true tone", "stop tone", "list")) {
            assertEquals("[failure] Only a player can run this command", run(console, "playsound_pro " + command));
        }
        // An unknown name, a name that differs only in case, and a name with a space: none of them
        // opens a clip.
        for (String file : List.of("missing", "Tone", "my tone")) {
            run(playerSource, "playsound_pro play music true " + file);
        }
        assertEquals(0, clips().size());
        // maybe is not a boolean, so parsing fails and the dispatcher throws before any command
        // runs.
        assertThrows(CommandSyntaxException.class, () -> run(playerSource, "playsound_pro play music maybe a"));
    }
}
