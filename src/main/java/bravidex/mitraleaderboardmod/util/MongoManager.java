package bravidex.mitraleaderboardmod.util;

import java.util.List;
import java.util.concurrent.TimeUnit;

import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import bravidex.mitraleaderboardmod.Mitraleaderboardmod;
import bravidex.mitraleaderboardmod.config.MongoConfig;

/**
 * MongoManager
 * ------------------------------------------------------------
 * Gestiona la conexión a MongoDB (ajustes de mongo.yml).
 *
 * Ejemplo:
 *   MongoManager.init(mongoCfg);
 *   MongoManager.connect();
 *   MongoManager.getDatabase().getCollection("lb_kills");
 */
public final class MongoManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("MongoManager");

    // Ajustes leídos de mongo.yml
    private static MongoConfig config;

    // Estado
    private static MongoClient client;
    private static volatile MongoDatabase database;

    private MongoManager() {}

    /** Toma los ajustes de mongo.yml. Llamar antes de connect(). */
    public static synchronized void init(ServerConfigUtil<MongoConfig> cfg) {
        config = cfg.getConfig();
    }

    /**
     * Conecta a host:port y comprueba con un ping que el servidor responde; si no, lanza.
     */
    public static synchronized void connect() {
        if (database != null) return;
        if (config == null) throw new IllegalStateException("MongoManager no está inicializado. Llama init() primero.");

        MongoClientSettings.Builder settings = MongoClientSettings.builder()
                .applyToClusterSettings(c -> c
                        .hosts(List.of(new ServerAddress(config.host, config.port)))
                        .serverSelectionTimeout(3, TimeUnit.SECONDS))
                .applyToSocketSettings(s -> s.connectTimeout(3, TimeUnit.SECONDS));
        // Credentials only when a user is set; they are checked against the admin database.
        if (config.user != null && !config.user.isBlank()) {
            String password = config.password == null ? "" : config.password;
            settings.credential(MongoCredential.createCredential(config.user, "admin", password.toCharArray()));
        }

        String dbName = (config.database == null || config.database.isBlank()) ? Mitraleaderboardmod.MOD_ID : config.database;
        MongoClient c = MongoClients.create(settings.build());
        try {
            MongoDatabase db = c.getDatabase(dbName);
            db.runCommand(new Document("ping", 1));
            client = c;
            database = db;
            LOGGER.info("[Mongo] Conectado a {}:{} (base {})", config.host, config.port, dbName);
        } catch (RuntimeException e) {
            c.close();
            throw new RuntimeException("MongoDB no responde en " + config.host + ":" + config.port, e);
        }
    }

    /** Base configurada; lanza si no se ha conectado. */
    public static MongoDatabase getDatabase() {
        MongoDatabase db = database;
        if (db == null) throw new IllegalStateException("MongoManager no está conectado. Llama connect() primero.");
        return db;
    }

    public static synchronized void close() {
        if (client == null) return;
        client.close();
        client = null;
        database = null;
        LOGGER.info("[Mongo] Conexión cerrada.");
    }
}
