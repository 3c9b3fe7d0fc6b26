/*
 * Builds the /lb Brigadier command tree and answers its subcommands: ranking display,
 * configuration reload, placeholder evaluation and storage conversion. Each executor reads from or
 * triggers LeaderboardManager, LeaderboardConfigLoader or LeaderboardConverter, then formats a
 * MiniMessage string. That string goes through send, which picks between Adventure rendering and
 * stripped plain text depending on the source. reload and evalfor need permission level 2, and
 * convert needs level 3.
 */
package bravidex.mitraleaderboardmod.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import bravidex.mitraleaderboardmod.config.LeaderboardConfigLoader;
import bravidex.mitraleaderboardmod.core.LeaderboardManager;
import bravidex.mitraleaderboardmod.service.LeaderboardConverter;
import bravidex.mitraleaderboardmod.util.AdventureUtil;

public final class LbCommand {
    private LbCommand() {}

    /**
     * Nothing is built here. attach runs inside the callback, once for each fired registration
     * event, against the dispatcher that event supplies.
     */
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> attach(dispatcher));
    }

    private static void attach(CommandDispatcher<CommandSourceStack> d) {

        // Every subcommand is chained onto this single literal, and the whole tree goes to the
        // dispatcher in one call once all branches are added.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("lb");

        // /lb top <holder> [n]
        root.then(Commands.literal("top")
                .then(Commands.argument("holder", StringArgumentType.word())
                        .suggests(LbCommand::suggestHolders)
                        .executes(ctx -> {
                            String holder = StringArgumentType.getString(ctx, "holder");
                            return execTop(ctx, holder, -1); // -1 = sin límite: muestra todo el estado
                        })
                        .then(Commands.argument("n", IntegerArgumentType.integer(1, 100))
                                .executes(ctx -> {
                                    String holder = StringArgumentType.getString(ctx, "holder");
                                    // The argument type bounds n to 1..100, so Brigadier rejects
                                    // other values before this executor runs.
                                    int n = IntegerArgumentType.getInteger(ctx, "n");
                                    return execTop(ctx, holder, n);
                                })
                        )
                )
        );

        // /lb reload  (OP 2) — reload the YAML and the Manager
        root.then(Commands.literal("reload")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(LbCommand::execReload)
        );

        // /lb eval <placeholder...>  (for self)
        root.then(Commands.literal("eval")
                .then(Commands.argument("placeholder", StringArgumentType.greedyString())
                        .executes(ctx -> {
                            // greedyString consumes the rest of the input, spaces included, so the
                            // placeholder must be the last argument.
                            String ph = StringArgumentType.getString(ctx, "placeholder");
                            return execEvalSelf(ctx, ph);
                        })
                )
        );

        // /lb evalfor <player> <placeholder...>  ( OP 2)
        root.then(Commands.literal("evalfor")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("placeholder", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    // The selector must resolve to exactly one online player,
                                    // otherwise Brigadier reports an error instead of running the
                                    // executor.
                                    var player = EntityArgument.getPlayer(ctx, "player");
                                    String ph = StringArgumentType.getString(ctx, "placeholder");
                                    return execEvalFor(ctx, player, ph);
                                })
                        )
                )
        );

        // /lb convert <direction> <target|all>  (OP 3)
        root.then(Commands.literal("convert")
                .requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                .then(Commands.argument("direction", StringArgumentType.word())
                        .suggests((ctx, b) -> {
                            // The typed text is lowercased before prefix matching, so "S2" still
                            // suggests "s2m". The four options are stored in lowercase for that
                            // reason.
                            for (String opt : List.of("sql_to_mongo","mongo_to_sql","s2m","m2s")) {
                                if (opt.startsWith(b.getRemainingLowerCase())) b.suggest(opt);
                            }
                            return b.buildFuture();
                        })
                        .then(Commands.argument("target", StringArgumentType.word())
                                .suggests((ctx, b) -> {
                                    // "all" is suggested whatever has been typed. Holder names are
                                    // matched against the lowercased input, so a name with
                                    // uppercase letters appears only while the argument is empty.
                                    b.suggest("all");
                                    for (String h : LeaderboardManager.holderNames()) {
                                        if (h.startsWith(b.getRemainingLowerCase())) b.suggest(h);
                                    }
                                    return b.buildFuture();
                                })
                                .executes(ctx -> {
                                    String dirS = StringArgumentType.getString(ctx, "direction");
                                    String target = StringArgumentType.getString(ctx, "target");
                                    // The parsed direction is used only for the start message.
                                    // runAsync receives the raw direction string and target, and
                                    // the command returns 1 as soon as the task is handed off, not
                                    // when conversion finishes.
                                    var dir = LeaderboardConverter.parseDirection(dirS);
                                    send(ctx, "<aqua>Starting conversion</aqua> (<yellow>"+LeaderboardConverter.dirText(dir)+"</yellow>)…");
                                    LeaderboardConverter.runAsync(ctx.getSource(), dirS, target);
                                    return 1;
                                })
                        )
                )
        );

        d.register(root);
    }

    // ===== Executores =====

    private static int execTop(CommandContext<CommandSourceStack> ctx, String holder, int n) {
        // Ensure sync at least once, so that the state is not without data
        LeaderboardManager.recomputeNowSync(holder);

        // This reads the state after the forced synchronous recompute. An empty state returns 0,
        // which Brigadier counts as no success.
        var st = LeaderboardManager.stateOf(holder);
        int size = st.size();
        if (size == 0) {
            send(ctx, "<#FCA5A5>No data for <yellow>" + holder + "</yellow>.");
            return 0;
        }

        // Any n of 0 or less means the whole state. For example, n=10 with size=4 gives limit 4,
        // and n=-1 with size=7 gives 7.
        int limit = (n > 0) ? Math.min(n, size) : size;
        StringBuilder mm = new StringBuilder();
        mm.append("<aqua><bold>TOP - ").append(holder).append("</bold></aqua>\n");
        for (int i = 0; i < limit; i++) {
            var e = st.at(i);
            if (e == null) continue;
            // The rank comes from the list position i+1, so a skipped null entry leaves a gap in
            // the numbering, such as #1 followed by #3.
            mm.append("<white>#<yellow>").append(i + 1).append("</yellow> ")
                    .append("<white>").append(e.name()).append("</white>")
                    .append(" <yellow>").append(e.value()).append("</yellow>\n");
        }
        send(ctx, mm.toString());
        return 1;
    }

    private static int execReload(CommandContext<CommandSourceStack> ctx) {

        // cargar YAML + reprogramar updaters
        LeaderboardConfigLoader.init(ctx.getSource().getServer());
        // This must follow the loader's init so the manager reloads against the freshly read
        // holders rather than the previous configuration.
        LeaderboardManager.reload(ctx.getSource().getServer());


        // The reply lists holderNames as the manager sees them after the reload, so it shows which
        // holders survived the new file.
        send(ctx, "<#A7F3D0>Leaderboard reloaded.</#A7F3D0> <white>Holders: <yellow>"
                + String.join(", ", LeaderboardManager.holderNames())
                + "</yellow>.");
        return 1;
    }

    private static int execEvalSelf(CommandContext<CommandSourceStack> ctx, String ph) {
        var src = ctx.getSource();
        // Only a player entity can evaluate for itself. Console and other non-player sources get a
        // hint pointing to evalfor and a return value of 0.
        if (src.getEntity() instanceof ServerPlayer player) {
            long val = LeaderboardManager.debugEval(ph, player);
            // The percent wrapping is for display only, and debugEval receives ph unchanged.
            // "mitra:mined_total" is shown as "%mitra:mined_total%", while "%x" lacks the closing
            // sign and becomes "%%x%".
            String shown = ph.startsWith("%") && ph.endsWith("%") ? ph : "%" + ph + "%";
            send(ctx, "<aqua>LBTEST</aqua> → <yellow>" + shown + "</yellow> = <yellow>" + val + "</yellow>");
            return 1;
        }
        send(ctx, "<#FDE68A>From console use: <yellow>/lb evalfor <player> <placeholder>");
        return 0;
    }

    private static int execEvalFor(CommandContext<CommandSourceStack> ctx, ServerPlayer target, String ph) {
        // The same display rule as self evaluation applies here. Only the subject player differs,
        // and it is named in the reply through its game profile.
        long val = LeaderboardManager.debugEval(ph, target);
        String shown = ph.startsWith("%") && ph.endsWith("%") ? ph : "%" + ph + "%";
        send(ctx, "<aqua>LBTEST</aqua> <white>[" + target.getGameProfile().name() + "] → <yellow>" + shown + "</yellow> = <yellow>" + val + "</yellow>");
        return 1;
    }

    // ===== Helpers =====

    private static CompletableFuture<Suggestions> suggestHolders(CommandContext<CommandSourceStack> ctx, SuggestionsBuilder b) {
        // This uses the same lowercase prefix rule as the convert target suggestions, but without
        // the extra "all" entry.
        for (String h : LeaderboardManager.holderNames()) {
            if (h.startsWith(b.getRemainingLowerCase())) b.suggest(h);
        }
        return b.buildFuture();
    }

    private static void send(CommandContext<CommandSourceStack> ctx, String mm) {
        // Players get the MiniMessage rendered through Adventure. Any other source gets the same
        // text with its MiniMessage tags removed; unknown spans such as <player> stay, as in chat.
        if (ctx.getSource().getEntity() instanceof ServerPlayer p) {
            // AdventureUtil is initialised with the server during SERVER_STARTING in the mod entry
            // point, before any player can issue commands.
            AdventureUtil.sendChat(p, mm);
        } else {
            // consola: texto plano sin tags
            ctx.getSource().sendSuccess(() -> Component.literal(MiniMessage.miniMessage().stripTags(mm)), false);
        }
    }


}
