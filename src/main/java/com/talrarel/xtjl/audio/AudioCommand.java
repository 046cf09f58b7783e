/*
 * Registers the /playsound_pro command tree with Brigadier and turns each play, stop and list
 * invocation into calls on AudioManager, keyed by the calling player's UUID string. The play
 * branch takes everything after the category and loop flag as one greedy string. It parses that
 * string in a fixed order: it strips an optional mv= volume floor first, then looks for center
 * parameters, and then for region parameters, which must come before the center block. Region
 * plays get a fresh random key that is registered with the player before playback starts and is
 * echoed back so that stop region can target it later. Two suggestion providers feed tab
 * completion for the category and loop arguments.
 */
package com.talrarel.xtjl.audio;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * 音频命令处理器
 * 处理所有 /playsound_pro 系列命令
 */
public class AudioCommand {

    // 区域正则：x=<value> y=<value> z=<value> dx=<value> dy=<value> dz=<value>
    private static final Pattern REGION_PATTERN = Pattern.compile(
            "x=([-0-9.]+)\\s+y=([-0-9.]+)\\s+z=([-0-9.]+)\\s+dx=([-0-9.]+)\\s+dy=([-0-9.]+)\\s+dz=([-0-9.]+)"
    );

    // 中心点正则：center cx=<value> cy=<value> cz=<value> cdx=<value> cdy=<value> cdz=<value>
    private static final Pattern CENTER_PATTERN = Pattern.compile(
            "center\\s+cx=([-0-9.]+)\\s+cy=([-0-9.]+)\\s+cz=([-0-9.]+)\\s+cdx=([-0-9.]+)\\s+cdy=([-0-9.]+)\\s+cdz=([-0-9.]+)"
    );

    // 最小音量正则：mv=<0-100>
    private static final Pattern MIN_VOLUME_PATTERN = Pattern.compile(
            "mv=([-0-9.]+)"
    );

    // 预定义的音频类别
    private static final String[] CATEGORIES = {"unlimited", "master", "music", "record", "weather", "block", "hostile", "neutral", "player", "ambient", "voice"};

    /**
     * The play arguments nest, so category and loop must both be given before the greedy
     * filename_and_region string. Bare stop, stop region and list each run without further
     * arguments.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // 注册单一主命令 /playsound_pro
        dispatcher.register(Commands.literal("playsound_pro")
            .requires(source -> source.hasPermission(0)) // 权限等级0，所有人都可以使用

            // /playsound_pro play <category> <loop> <filename>
            // /playsound_pro play <category> <loop> <filename> <region parameters>
            // /playsound_pro play <category> <loop> <filename> x=<value> y=<value> z=<value> dx=<value> dy=<value> dz=<value> center cx=<value> cy=<value> cz=<value> cdx=<value> cdy=<value> cdz=<value>
            .then(Commands.literal("play")
                .then(Commands.argument("category", StringArgumentType.word())
                    .suggests(AudioCommand::suggestCategories)
                    .then(Commands.argument("loop", BoolArgumentType.bool())
                        .suggests(AudioCommand::suggestBoolean)
                    .then(Commands.argument("filename_and_region", StringArgumentType.greedyString())
                        .executes(AudioCommand::handlePlaysoundProPlay))))
            )

            // /playsound_pro stop <filename>
            // /playsound_pro stop region <regionKey>
            .then(Commands.literal("stop")
                .executes(context -> {
                    // /playsound_pro stop - 停止所有音频
                    ServerPlayer player = context.getSource().getPlayer();
                    // A non-player source gets a 0 result here with no failure message, unlike the
                    // other player-only branches.
                    if (player == null) return 0;

                    // Only the calling player's manager is told to stop, so other players' audio
                    // keeps playing.
                    AudioManager.getInstance(player.getStringUUID()).stopAllAudio();
                    context.getSource().sendSuccess(() -> Component.translatable("commands.playsound_pro.stop.all.success"), false);
                    return 1;
                })
                .then(Commands.argument("filename", StringArgumentType.greedyString())
                    .executes(AudioCommand::stopAudioWithFilename)
                )
                .then(Commands.literal("region")
                    .executes(context -> {
                        // /playsound_pro stop region - 停止所有区域音频
                        AudioManager.getInstanceForCurrentPlayer().stopAllRegions();
                        context.getSource().sendSuccess(() -> Component.translatable("commands.playsound_pro.stop.regions.success"), false);
                        return 1;
                    })
                    .then(Commands.argument("regionKey", StringArgumentType.greedyString())
                        .executes(AudioCommand::stopRegionWithKey)
                    )
                )
            )

            // /playsound_pro list
            .then(Commands.literal("list")
                .executes(AudioCommand::listAvailableFiles)
            )
        );
    }

    /**
     * 处理 /playsound_pro play 命令
     */
    private static int handlePlaysoundProPlay(CommandContext<CommandSourceStack> context) {
        String category = StringArgumentType.getString(context, "category");
        boolean loop = BoolArgumentType.getBool(context, "loop");
        // The greedy argument holds the rest of the input, spaces included, so filenames with
        // spaces and all key=value parameters arrive here as one string.
        String fullArgs = StringArgumentType.getString(context, "filename_and_region");

        if (fullArgs == null || fullArgs.trim().isEmpty()) {
            context.getSource().sendFailure(Component.translatable("commands.playsound_pro.error.missing_args"));
            return 0;
        }

        // 解析最小音量参数 mv=<0-100> (默认为0)
        float minVolumePercent = 0.0f;
        // find() takes the first "mv=" anywhere in the string, not only at the end. Because the
        // character class also allows stray dashes and dots, "mv=1.2.3" matches the pattern but
        // fails parseFloat and is reported as a format error.
        Matcher minVolumeMatcher = MIN_VOLUME_PATTERN.matcher(fullArgs);
        if (minVolumeMatcher.find()) {
            try {
                minVolumePercent = Float.parseFloat(minVolumeMatcher.group(1));
                // The bounds are inclusive, so 0 and 100 are accepted while -5 or 100.5 are
                // rejected.
                if (minVolumePercent < 0 || minVolumePercent > 100) {
                    context.getSource().sendFailure(Component.translatable("commands.playsound_pro.error.mv_range"));
                    return 0;
                }
                // 移除mv及其之后的内容，保留前面的参数
                fullArgs = fullArgs.substring(0, minVolumeMatcher.start()).trim();
            } catch (NumberFormatException e) {
                context.getSource().sendFailure(Component.translatable("commands.playsound_pro.error.mv_format"));
                return 0;
            }
        }

        // The player check comes after mv parsing, so a console caller with a bad mv value gets
        // the mv error rather than player_only.
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) {
            context.getSource().sendFailure(Component.translatable("commands.playsound_pro.error.player_only"));
            return 0;
        }
        String playerUUID = player.getStringUUID();

        // 先检查是否包含center参数
        Matcher centerMatcher = CENTER_PATTERN.matcher(fullArgs);
        // Center is matched before region, and the region search below only looks at text before
        // "center". The required order is therefore filename, then region, then center. A center
        // block with no preceding region block fails with missing_region_params.
        if (centerMatcher.find()) {
            // 包含center参数，解析中心点参数
            try {
                // 提取文件名和region参数
                String withoutCenter = fullArgs.substring(0, centerMatcher.start()).trim();
                // "cx=" cannot satisfy the region pattern, because after "cx=1 " the next token is
                // "cy=" rather than "y=". The two patterns therefore do not collide.
                Matcher regionMatcher = REGION_PATTERN.matcher(withoutCenter);

                if (regionMatcher.find()) {
                    // 有region参数
                    String filename = withoutCenter.substring(0, regionMatcher.start()).trim();

                    // A value such as "1-2" matches the regex but makes parseDouble throw. That
                    // case lands in the catch below as number_format, not region_format.
                    double x = Double.parseDouble(regionMatcher.group(1));
                    double y = Double.parseDouble(regionMatcher.group(2));
                    double z = Double.parseDouble(regionMatcher.group(3));
                    double dx = Double.parseDouble(regionMatcher.group(4));
                    double dy = Double.parseDouble(regionMatcher.group(5));
                    double dz = Double.parseDouble(regionMatcher.group(6));

                    // 解析中心点参数
                    double cx = Double.parseDouble(centerMatcher.group(1));
                    double cy = Double.parseDouble(centerMatcher.group(2));
                    double cz = Double.parseDouble(centerMatcher.group(3));
                    double cdx = Double.parseDouble(centerMatcher.group(4));
                    double cdy = Double.parseDouble(centerMatcher.group(5));
                    double cdz = Double.parseDouble(centerMatcher.group(6));

                    // Text after the center block is ignored, so the filename is only what
                    // precedes the region parameters.
                    if (filename.isEmpty()) {
                        context.getSource().sendFailure(Component.translatable("commands.playsound_pro.error.missing_filename"));
                        return 0;
                    }

                    // Only exact zeros are rejected, and negative distances pass through to the
                    // manager unchanged.
                    if (dx == 0 || dy == 0 || dz == 0) {
                        context.getSource().sendFailure(Component.translatable("commands.playsound_pro.error.distance_zero"));
                        return 0;
                    }

                    // 验证中心点衰减距离是否不为0
                    if (cdx == 0 || cdy == 0 || cdz == 0) {
                        context.getSource().sendFailure(Component.translatable("commands.playsound_pro.error.center_distance_zero"));
                        return 0;
                    }

                    // 播放区域中心音频
                    String regionKey = UUID.randomUUID().toString();
                    AudioManager.addPlayerToRegion(regionKey, playerUUID);
                    // Base volume is fixed at 1.0. The percent is scaled to a fraction, so mv=25
                    // becomes 0.25f, and an omitted mv passes 0.
                    AudioManager.getInstance(playerUUID).playAudioInRegionWithCategory(filename, x, y, z, dx, dy, dz, 1.0f, cx, cy, cz, cdx, cdy, cdz, category, loop, minVolumePercent / 100.0f, regionKey);
                    context.getSource().sendSuccess(() -> Component.translatable("commands.playsound_pro.play.region.success", filename, regionKey), false);
                    return 1;
                } else {
                    context.getSource().sendFailure(Component.translatable("commands.playsound_pro.error.missing_region_params"));
                    return 0;
                }
            } catch (NumberFormatException e) {
                context.getSource().sendFailure(Component.translatable("commands.playsound_pro.error.number_format"));
                return 0;
            }
        } else {
            // 不包含center参数，检查是否包含区域参数
            Matcher matcher = REGION_PATTERN.matcher(fullArgs);
            if (matcher.find()) {
                // 有区域参数，提取区域坐标
                try {
                    // As in the center case, trailing text after the six region values is ignored.
                    // For example, "a.ogg x=0 y=64 z=0 dx=5 dy=5 dz=5 junk" plays a.ogg and drops
                    // "junk".
                    String filename = fullArgs.substring(0, matcher.start()).trim();
                    double x = Double.parseDouble(matcher.group(1));
                    double y = Double.parseDouble(matcher.group(2));
                    double z = Double.parseDouble(matcher.group(3));
                    double dx = Double.parseDouble(matcher.group(4));
                    double dy = Double.parseDouble(matcher.group(5));
                    double dz = Double.parseDouble(matcher.group(6));

                    if (filename.isEmpty()) {
                        context.getSource().sendFailure(Component.translatable("commands.playsound_pro.error.missing_filename"));
                        return 0;
                    }

                    if (dx == 0 || dy == 0 || dz == 0) {
                        context.getSource().sendFailure(Component.translatable("commands.playsound_pro.error.distance_zero"));
                        return 0;
                    }

                    // 播放区域音频（无中心点）
                    String regionKey = UUID.randomUUID().toString();
                    AudioManager.addPlayerToRegion(regionKey, playerUUID);
                    // NaN fills all six center slots, which is how this call differs from the
                    // center variant, since the remaining arguments are identical.
                    AudioManager.getInstance(playerUUID).playAudioInRegionWithCategory(filename, x, y, z, dx, dy, dz, 1.0f, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, category, loop, minVolumePercent / 100.0f, regionKey);
                    context.getSource().sendSuccess(() -> Component.translatable("commands.playsound_pro.play.region.success", filename, regionKey), false);
                    return 1;
                } catch (NumberFormatException e) {
                    // A malformed number in this branch reports region_format, whereas the same
                    // mistake in the center branch reports number_format.
                    context.getSource().sendFailure(Component.translatable("commands.playsound_pro.error.region_format"));
                    return 0;
                }
            } else {
                // 没有区域参数，只是文件名
                String filename = fullArgs.trim();
                if (filename.isEmpty()) {
                    context.getSource().sendFailure(Component.translatable("commands.playsound_pro.error.missing_filename"));
                    return 0;
                }

                // 直接播放指定文件
                AudioManager.getInstance(playerUUID).playAudioWithCategory(filename, category, loop);
                context.getSource().sendSuccess(() -> Component.translatable("commands.playsound_pro.play.success", filename, category, loop), false);
                return 1;
            }
        }
    }

    /**
     * 处理 /playsound_pro stop <filename> 命令
     */
    private static int stopAudioWithFilename(CommandContext<CommandSourceStack> context) {
        // The filename is greedy, so it may contain spaces and is passed to stopAudio untrimmed.
        String filename = StringArgumentType.getString(context, "filename");

        if (filename == null || filename.trim().isEmpty()) {
            context.getSource().sendFailure(Component.translatable("commands.playsound_pro.error.missing_filename"));
            return 0;
        }

        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) {
            context.getSource().sendFailure(Component.translatable("commands.playsound_pro.error.player_only"));
            return 0;
        }

        AudioManager.getInstance(player.getStringUUID()).stopAudio(filename);
        context.getSource().sendSuccess(() -> Component.translatable("commands.playsound_pro.stop.success", filename), false);
        return 1;
    }

    /**
     * 处理 /playsound_pro stop region <regionKey> 命令
     */
    private static int stopRegionWithKey(CommandContext<CommandSourceStack> context) {
        // Also greedy, so the key is taken as typed, including any inner spaces.
        String regionKey = StringArgumentType.getString(context, "regionKey");

        if (regionKey == null || regionKey.trim().isEmpty()) {
            context.getSource().sendFailure(Component.translatable("commands.playsound_pro.error.missing_region_key"));
            return 0;
        }

        // 停止所有玩家的这个区域
        AudioManager.stopRegionForAllPlayers(regionKey);
        context.getSource().sendSuccess(() -> Component.translatable("commands.playsound_pro.stop.region.key", regionKey), false);
        return 1;
    }

    /**
     * 处理 /playsound_pro list 命令
     */
    private static int listAvailableFiles(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) {
            context.getSource().sendFailure(Component.translatable("commands.playsound_pro.error.player_only"));
            return 0;
        }

        // A null manager is reported as a failure instead of causing an exception on
        // getAvailableFiles.
        AudioManager manager = AudioManager.getInstance(player.getStringUUID());
        if (manager == null) {
            context.getSource().sendFailure(Component.translatable("commands.playsound_pro.error.manager_not_found"));
            return 0;
        }

        List<String> files = manager.getAvailableFiles();
        if (files.isEmpty()) {
            context.getSource().sendSuccess(() -> Component.translatable("commands.playsound_pro.list.empty"), false);
        } else {
            StringBuilder message = new StringBuilder();
            // The header is resolved to a plain string on the server so it can be joined with the
            // list. The "§7" and "§f" formatting codes draw each dash in gray and each name in
            // white.
            message.append(Component.translatable("commands.playsound_pro.list.header").getString()).append("\n");
            for (String file : files) {
                message.append("§7- §f").append(file).append("\n");
            }
            // The whole list is sent as one literal component, with a newline after every entry,
            // including the last.
            context.getSource().sendSuccess(() -> Component.literal(message.toString()), false);
        }
        return 1;
    }

    // ==================== 自动补全功能 ====================

    /**
     * 补全音频类别
     */
    private static CompletableFuture<Suggestions> suggestCategories(
            CommandContext<CommandSourceStack> context,
            SuggestionsBuilder builder) {

        // Matching is a case-insensitive prefix test on the partial input, so an empty input
        // suggests all eleven categories and "m" suggests master and music.
        String remaining = builder.getRemaining().toLowerCase();
        for (String category : CATEGORIES) {
            if (category.toLowerCase().startsWith(remaining)) {
                builder.suggest(category);
            }
        }

        return builder.buildFuture();
    }

    /**
     * 补全布尔值 (true/false)
     */
    private static CompletableFuture<Suggestions> suggestBoolean(
            CommandContext<CommandSourceStack> context,
            SuggestionsBuilder builder) {

        // Empty input suggests both values, and "t" or "f" narrows the suggestion to one.
        String remaining = builder.getRemaining().toLowerCase();
        if ("true".startsWith(remaining)) {
            builder.suggest("true");
        }
        if ("false".startsWith(remaining)) {
            builder.suggest("false");
        }

        return builder.buildFuture();
    }
}
