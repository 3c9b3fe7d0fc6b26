package bravidex.mitraleaderboardmod;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import bravidex.mitraleaderboardmod.command.LbCommand;
import bravidex.mitraleaderboardmod.config.LeaderboardConfigLoader;
import bravidex.mitraleaderboardmod.core.LeaderboardManager;
import bravidex.mitraleaderboardmod.placeholders.LbProvidedPlaceholders;
import bravidex.mitraleaderboardmod.placeholders.TestPlaceholders;
import bravidex.mitraleaderboardmod.storage.LeaderboardStorage;
import bravidex.mitraleaderboardmod.util.AdventureUtil;
import bravidex.mitraleaderboardmod.util.MongoManager;
import bravidex.mitraleaderboardmod.util.ServerScheduler;
import bravidex.mitraleaderboardmod.util.SqlManager;

/**
 * MitraLeaderboardMod — main class.
 * - Initializes config/mitraleaderboardmod/leaderboard.yml
 * - Registers placeholders and commands
 */
public class Mitraleaderboardmod implements ModInitializer {

    public static final String MOD_ID = "mitraleaderboardmod";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Only commands and placeholders are registered here. Everything that needs the
     * MinecraftServer waits for SERVER_STARTING, in this order: config before storage, and storage
     * before the leaderboards that use both.
     */
    @Override
    public void onInitialize() {
        LOGGER.info("[mitraleaderboard] Inicializando…");

        // Comandos
        LbCommand.register();

        // Placeholders (ejemplos/test si los usas)
        LbProvidedPlaceholders.register();
        TestPlaceholders.register();

        // Al iniciar el servidor: leer YAML, storage y leaderboards
        ServerLifecycleEvents.SERVER_STARTING.register((MinecraftServer server) -> {
            // 1) Adventure util primero
            AdventureUtil.init(server);

            // 2) Scheduler
            ServerScheduler.init();

            // 3) Leer YAML (crea archivo de ejemplo y valores por defecto si no existe)
            LeaderboardConfigLoader.init(server);

            // 4) Inicializa storage
            LeaderboardStorage.init(server);

            // 5) Inicializa los leaderboards
            LeaderboardManager.init(server);



            LOGGER.info("[MitraLeaderboardMod] Recursos inicializados correctamente.");
        });

        // Al apagar: liberar conexiones
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // Each close has its own try so a failing Mongo close cannot skip the SQL close or the
            // final log line. Errors are swallowed without logging.
            try { MongoManager.close(); } catch (Throwable ignored) {}
            try { SqlManager.close(); }   catch (Throwable ignored) {}
            LOGGER.info("[MitraLeaderboardMod] Recursos liberados.");
        });
    }
}
