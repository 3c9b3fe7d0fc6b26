package bravidex.mitraleaderboardmod.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;

import bravidex.mitraleaderboardmod.Mitraleaderboardmod;
import bravidex.mitraleaderboardmod.util.ServerConfigUtil;

/**
 * Loader de <leaderboard.yml> — usa SOLO ServerConfigUtil.
 * - Crea plantilla ejemplo (con comentarios) si no existe (una sola vez).
 * - Carga el YAML → LeaderboardConfig (o aplica defaults si no hay holders).
 * - Normaliza; guarda solo cuando aplica los defaults.
 */
public final class LeaderboardConfigLoader {

    /**
     * Null until init runs, so save() before init fails. Both fields are replaced on every init,
     * including /lb reload.
     */
    private static ServerConfigUtil<LeaderboardConfig> util;
    private static LeaderboardConfig cfg;

    private static final String MOD_CONFIG_FOLDER = "mitraleaderboardmod";
    private static final String FILE_NAME = "leaderboard.yml";

    private LeaderboardConfigLoader() {}

    /** Inicializa el YAML. Llamar en SERVER_STARTING. */
    public static void init(MinecraftServer server) {
        // 1) Crear plantilla si no existe (una vez)
        ensureExampleFile();

        // 2) Cargar con ServerConfigUtil
        util = new ServerConfigUtil<>(LeaderboardConfig.class, FILE_NAME);
        // Runs after ensureExampleFile, so on a first start the template just written is what gets
        // loaded.
        util.init(server);
        cfg = util.getConfig();

        // 3) Si no había nada, inicializar cfg por defecto
        if (cfg == null || cfg.holders == null || cfg.holders.isEmpty()) {
            // Replaces the whole loaded config, storage included, whenever there are no holders.
            // Only this path writes back to disk.
            cfg = defaultConfig();
            cfg.normalizeAll();
            util.setConfig(cfg);
            Mitraleaderboardmod.LOGGER.info("[MitraLeaderboardMod] No valid config found; a default configuration was created and saved.");
        } else {
            // Normalized in memory only. Aliases stay in the file as written.
            cfg.normalizeAll();
        }


        Mitraleaderboardmod.LOGGER.info("[MitraLeaderboardMod] Loaded {} holders from {}",
                (cfg.holders != null ? cfg.holders.size() : 0), FILE_NAME);
    }

    /** Devuelve la configuración cargada. */
    public static LeaderboardConfig get() { return cfg; }

    /** Permite guardar cambios desde el mod (si alguna vez lo editas por código). */
    public static void save(LeaderboardConfig newCfg) {
        // A null config is ignored silently and the current one is kept.
        if (newCfg == null) return;
        newCfg.normalizeAll();
        util.setConfig(newCfg);
        cfg = newCfg;
    }

    /** Crea el archivo de ejemplo SOLO si no existe. */
    private static void ensureExampleFile() {
        Path configDir = FabricLoader.getInstance().getConfigDir().resolve(MOD_CONFIG_FOLDER);
        Path file = configDir.resolve(FILE_NAME);
        try {
            Files.createDirectories(configDir);
            // An existing file is never touched. CREATE_NEW also fails if the file appears after
            // this check, and that exception is caught below as an IOException.
            if (Files.notExists(file)) {
                Files.writeString(file, EXAMPLE_TEMPLATE, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
                Mitraleaderboardmod.LOGGER.info("[MitraLeaderboardMod] Wrote example configuration: {}",
                        file.toAbsolutePath());
            }
        } catch (IOException e) {
            // A write failure is only logged. Loading still goes ahead without the example file.
            Mitraleaderboardmod.LOGGER.warn("[MitraLeaderboardMod] Could not write example {}: {}", FILE_NAME, e.getMessage());
        }
    }

    /** Configuración por defecto cuando no hay holders válidos. */
    private static LeaderboardConfig defaultConfig() {
        // Same values as EXAMPLE_TEMPLATE. Change both together so a first start and a fallback
        // give the same holders.
        var cfg = new LeaderboardConfig();
        cfg.storage = "sql";

        // Ejemplo 1: total blocks mined (desc, top 10)
        var blocks = new LeaderboardConfig.Holder();
        blocks.valueCheck = "%mitra:mined_total%";
        blocks.update = 20;           // cada 20s
        blocks.top = 10;
        blocks.trackOffline = false;
        blocks.opposite = false;      // false = desc (mayor arriba)
        cfg.holders.put("blocks_mined", blocks);

        // Ejemplo 2: play time (desc, top 15)
        var timePlayed = new LeaderboardConfig.Holder();
        timePlayed.valueCheck = "%mitra:play_time%"; // asegúrate de tener placeholder real
        timePlayed.update = 30;
        timePlayed.top = 15;
        timePlayed.trackOffline = true;
        timePlayed.opposite = false;
        cfg.holders.put("time_played", timePlayed);

        return cfg;
    }

    // ===================== Plantilla =====================

    private static final String EXAMPLE_TEMPLATE = """
        # ============================================
        # ⚙️ Mitra Leaderboard Configuration
        # ============================================
        # Defines how leaderboard data is collected and stored.
        # Each "holder" is one leaderboard (e.g., blocks mined, play time).
        #
        # Supported storage backends:
        #   - sql   → Local SQLite file (default, no setup needed)
        #   - mongo → External MongoDB (see mongo.yml)
        #   - auto  → Try Mongo first; fallback to SQL if unavailable
        # ============================================

        storage: "sql"

        holders:

          # --------------------------------------------
          # 🪓 Total Blocks Mined Leaderboard
          # --------------------------------------------
          blocks_mined:
            # Placeholder to read the player's current value
            valueCheck: "%mitra:mined_total%"
            # Update interval in seconds
            update: 20
            # Number of players shown in the Top list
            top: 10
            # Persist values for offline players too (DB-backed global ranking)
            trackOffline: false
            # Reverse order (lowest value first): false by default
            opposite: false

          # --------------------------------------------
          # ⏱️ Total Play Time Leaderboard
          # --------------------------------------------
          time_played:
            valueCheck: "%mitra:play_time%"
            update: 30
            top: 15
            trackOffline: true
            opposite: false

        # ============================================
        # End of file
        # ============================================
        """;
}
