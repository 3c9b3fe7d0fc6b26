/*
 * Chooses one leaderboard storage backend at startup and forwards every read and write to it
 * through static methods. init must run first. It tries MongoDB for "mongo" and "auto", and uses
 * local SQL for "sql", "sqlite", "local" or any unrecognized value. It also falls back to SQL
 * whenever the Mongo setup throws. The chosen backend lives in one static field shared by all
 * callers, and each public method checks it before delegating.
 */
package bravidex.mitraleaderboardmod.storage;

import java.util.List;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import bravidex.mitraleaderboardmod.config.LeaderboardConfig;
import bravidex.mitraleaderboardmod.config.LeaderboardConfigLoader;
import bravidex.mitraleaderboardmod.config.MongoConfig;
import bravidex.mitraleaderboardmod.core.LeaderboardManager;
import bravidex.mitraleaderboardmod.util.MongoManager;
import bravidex.mitraleaderboardmod.util.ServerConfigUtil;
import bravidex.mitraleaderboardmod.util.SqlManager;

public final class LeaderboardStorage {
    private static final Logger LOG = LoggerFactory.getLogger("LeaderboardStorage");

    /**
     * Null until init succeeds; a later init call replaces it.
     */
    private static LeaderboardStorageBackend BACKEND;

    private LeaderboardStorage() {}

    /** Picks and starts the storage backend configured in the leaderboard config. */
    public static void init(MinecraftServer server) {
        LeaderboardConfig cfg = LeaderboardConfigLoader.get();
        // A missing config or storage value means "sql"; otherwise spaces and case are dropped, so
        // " Mongo " selects the mongo case.
        String pref = (cfg != null && cfg.storage != null) ? cfg.storage.trim().toLowerCase() : "sql";

        LOG.info("[LeaderboardStorage] Preferred backend: {}", pref);

        switch (pref) {
            case "mongo" -> {
                // The field is set only after connect returns, so a throw from any earlier step
                // goes straight to the catch without choosing Mongo.
                try {
                    ServerConfigUtil<MongoConfig> mongoCfg = new ServerConfigUtil<>(MongoConfig.class, "mongo.yml");
                    mongoCfg.init(server);
                    MongoManager.init(mongoCfg);
                    MongoManager.connect();
                    BACKEND = new LeaderboardStorageMongo();
                    LOG.info("[LeaderboardStorage] Using MONGO backend.");
                } catch (Throwable t) {
                    LOG.error("[LeaderboardStorage] Could not start Mongo, falling back to local SQL: {}", t.getMessage());
                    startSql();
                }
            }
            // Arrow cases don't fall through, so each preference runs only its own block.
            case "sql", "sqlite", "local" -> startSql();
            // Same steps as the mongo case; only the log level and wording differ when Mongo is
            // unavailable.
            case "auto" -> {
                try {
                    ServerConfigUtil<MongoConfig> mongoCfg = new ServerConfigUtil<>(MongoConfig.class, "mongo.yml");
                    mongoCfg.init(server);
                    MongoManager.init(mongoCfg);
                    MongoManager.connect();
                    BACKEND = new LeaderboardStorageMongo();
                    LOG.info("[LeaderboardStorage] AUTO → MONGO.");
                } catch (Throwable t) {
                    LOG.warn("[LeaderboardStorage] AUTO: Mongo not available, using local SQL. Reason: {}", t.getMessage());
                    startSql();
                }
            }
            default -> {
                LOG.warn("[LeaderboardStorage] storage='{}' not recognized. Using SQL.", pref);
                startSql();
            }
        }
    }

    /**
     * Any failure is rethrown unchecked, so init either ends with a backend set or propagates the
     * error, with no further fallback.
     */
    private static void startSql() {
        try {
            SqlManager.connect();
            BACKEND = new LeaderboardStorageSql();
            LOG.info("[LeaderboardStorage] Using SQL backend (SQLite local).");
        } catch (Throwable t) {
            throw new RuntimeException("Could not start local SQL backend", t);
        }
    }

    /* ===== API pública (delegación a la implementación activa) ===== */

    public static void bulkUpsert(String holderId, List<LeaderboardManager.Entry> entries) {
        ensure();
        BACKEND.bulkUpsert(holderId, entries);
    }

    public static List<LeaderboardManager.Entry> fetchTop(String holderId, int limit, boolean sortAscending) {
        ensure();
        return BACKEND.fetchTop(holderId, limit, sortAscending);
    }

    /** Desc por defecto */
    public static List<LeaderboardManager.Entry> fetchTop(String holderId, int limit) {
        // Uses the backend's two-argument form, which the interface defaults to descending order.
        ensure();
        return BACKEND.fetchTop(holderId, limit);
    }

    /**
     * Makes use before init fail with a clear IllegalStateException rather than a
     * NullPointerException.
     */
    private static void ensure() {
        if (BACKEND == null) {
            throw new IllegalStateException("LeaderboardStorage is not initialized. Call LeaderboardStorage.init(server) at startup.");
        }
    }
}
