// Stand-in for Minecraft's client start: Main <mod class> [resource pack folder ...]. It loads the mod,
// registers its commands, puts one player at 0 0 0, ticks 20 times a second and reads from standard
// input: /<command>, console <command>, tab <partial command>, tp <x> <y> <z>, pause, resume,
// volume <source> <0..1>, sounds, quit.
package net.minecraft.client.main;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.common.Mod;

public class Main {
    public static void main(String[] args) throws Exception {
        Minecraft minecraft = Minecraft.getInstance();
        for (int i = 1; i < args.length; i++) {
            minecraft.getResourceManager().addPack(Path.of(args[i]));
        }
        loadMod(args[0]);
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        ServerPlayer player = new ServerPlayer(UUID.randomUUID());
        minecraft.player = player;
        // The chat shows no section-sign colour codes.
        Consumer<String> show = line -> System.out.println(line.replaceAll("§.", "").strip());
        CommandSourceStack chat = new CommandSourceStack(player, show);
        CommandSourceStack console = new CommandSourceStack(null, show);

        // Ticks and typed lines run one at a time on the game's thread.
        ScheduledExecutorService game = Executors.newSingleThreadScheduledExecutor();
        game.scheduleAtFixedRate(() -> {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }, 0, 50, TimeUnit.MILLISECONDS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("quit"); ) {
            // Only a Tab keeps the spaces at the end of the line.
            String typed = line.stripLeading();
            String[] words = typed.split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            game.submit(() -> {
                try {
                    switch (words[0]) {
                        case "console" -> dispatcher.execute(rest.strip().replaceFirst("^/", ""), console);
                        case "tab" -> System.out.println(String.join(", ", dispatcher.getCompletionSuggestions(rest.replaceFirst("^/", ""), chat).join().getList()));
                        case "tp" -> {
                            String[] xyz = rest.strip().split("\\s+");
                            player.setPos(Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2]));
                        }
                        case "pause", "resume" -> minecraft.setPaused(words[0].equals("pause"));
                        case "volume" -> {
                            String[] setting = rest.strip().split("\\s+");
                            minecraft.options.setSoundSourceVolume(SoundSource.valueOf(setting[0].toUpperCase(Locale.ROOT)), Float.parseFloat(setting[1]));
                        }
                        case "sounds" -> printSounds();
                        default -> {
                            if (!typed.startsWith("/")) throw new IllegalArgumentException("unknown input: " + typed);
                            dispatcher.execute(typed.strip().substring(1), chat);
                        }
                    }
                } catch (CommandSyntaxException | RuntimeException e) {
                    System.out.println("[failure] " + e.getMessage());
                }
            }).get();
        }
        System.exit(0);
    }

    /** Loads the mod as the game's mod loader does: its English texts, then its constructor. */
    public static Object loadMod(String modClassName) throws ReflectiveOperationException, IOException {
        Class<?> modClass = Class.forName(modClassName);
        Component.loadLanguage(modClass.getAnnotation(Mod.class).value());
        return modClass.getConstructor().newInstance();
    }

    /** What the player hears: each open line of the default mixer, running or not, and its gain. */
    private static void printSounds() {
        Line[] lines = AudioSystem.getMixer(null).getSourceLines();
        System.out.println(lines.length + " open clip(s)");
        for (Line line : lines) {
            FloatControl gain = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
            System.out.printf(Locale.ROOT, "- %s, gain %.1f dB%n", ((DataLine) line).isRunning() ? "running" : "stopped", gain.getValue());
        }
    }
}
