package bravidex.mitraleaderboardmod.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SqlManager
 * ------------------------------------------------------------
 * Gestiona la conexión a SQLite local (por archivo en config).
 *
 * - Provee helpers para abrir/cerrar conexión y ejecutar lógica dentro.
 *
 * Ejemplo:
 *   SqlManager.connect();
 *   SqlManager.withConnection(con -> {
 *       // ejecuta queries aquí
 *   });
 */
public final class SqlManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("SqlManager");

    // Carpeta del mod para guardar el .db
    private static final String MOD_CONFIG_FOLDER = "mitraleaderboardmod";

    // Nombre por defecto del .db dentro de config/<mod>/
    private static String dbFileName = "leaderboards.db";

    // Estado
    private static volatile boolean initialized = false;

    // JDBC actuales (se construyen al configurar)
    private static String jdbcUrl;          // p.ej. "jdbc:sqlite:/ruta/config/mitraleaderboardmod/bbdd.db"
    /**
     * Null before connect() and again after close().
     */
    private static Path dbFilePath;         // ruta absoluta del .db

    private SqlManager() {}

    /* ========================= NOMBRE DEL ARCHIVO ========================= */

    /**
     * Cambia el nombre del .db.
     * - Debes llamar ANTES de connect().
     * - Ejemplo: SqlManager.setDatabaseName("bbdd.db");
     */
    public static synchronized void setDatabaseName(String fileName) {
        // The name is fixed while connected; after close() it can be changed again.
        if (initialized) {
            throw new IllegalStateException("Ya conectado; no puedes cambiar el nombre.");
        }
        Objects.requireNonNull(fileName, "fileName");
        if (fileName.isBlank()) throw new IllegalArgumentException("fileName vacío");
        dbFileName = fileName;
    }

    /* ========================= CONEXIÓN SQLITE ========================= */

    /**
     * Conecta a SQLite (archivo local). Si no existe, lo crea.
     * - Carpeta: <config>/mitraleaderboardmod
     * - Archivo: <setDatabaseName(...)>
     */
    public static synchronized void connect() {
        // Repeated calls do nothing. Synchronization with setDatabaseName() and close() keeps the
        // state consistent.
        if (initialized) return;

        Path configDir = FabricLoader.getInstance().getConfigDir().resolve(MOD_CONFIG_FOLDER);
        try { Files.createDirectories(configDir); }
        catch (IOException e) { throw new RuntimeException("No se pudo crear el directorio: " + configDir, e); }

        dbFilePath = configDir.resolve(dbFileName);
        // For example "jdbc:sqlite:/ruta/config/mitraleaderboardmod/leaderboards.db".
        jdbcUrl = "jdbc:sqlite:" + dbFilePath.toAbsolutePath();

        // Conexión de prueba (crea el archivo si no existe)
        try (Connection con = DriverManager.getConnection(jdbcUrl)) {
            // journal_mode=WAL is stored in the database file, but synchronous and busy_timeout
            // apply only to this connection. Connections opened later by the helpers do not get
            // them.
            applyPragmas(con); // ← activa WAL/synchronous/busy_timeout
            LOGGER.info("[SQL] Conectado a SQLite en {}", dbFilePath.toAbsolutePath());
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo abrir/crear la base local: " + jdbcUrl, e);
        }

        // Set only once the test connection has worked; after a failure connect() can be retried.
        initialized = true;
    }

    /* ========================= HELPERS DE USO ========================= */

    /**
     * Obtiene una conexión nueva (¡recuerda cerrarla!). Mejor usar withConnection(...).
     */
    public static Connection getConnection() throws SQLException {
        checkInitialized();
        // Each call opens a new connection; there is no pool.
        return DriverManager.getConnection(jdbcUrl);
    }

    /**
     * Ejecuta trabajo con una conexión que se cierra sola al salir.
     */
    public static void withConnection(Consumer<Connection> work) {
        checkInitialized();
        Objects.requireNonNull(work, "work");
        try (Connection con = DriverManager.getConnection(jdbcUrl)) {
            // Only SQLException from opening or closing is wrapped; unchecked exceptions from work
            // propagate as they are. Consumer cannot throw SQLException, so work must wrap its
            // own.
            work.accept(con);
        } catch (SQLException e) {
            throw new RuntimeException("withConnection fallo", e);
        }
    }

    /**
     * Igual que withConnection, pero retorna un valor.
     */
    public static <T> T withConnection(Function<Connection, T> work) {
        // An implicitly typed expression lambda that returns a value can match both overloads and
        // fail to compile as ambiguous; a block body with return picks this one.
        checkInitialized();
        Objects.requireNonNull(work, "work");
        try (Connection con = DriverManager.getConnection(jdbcUrl)) {
            return work.apply(con);
        } catch (SQLException e) {
            throw new RuntimeException("withConnection (return) fallo", e);
        }
    }

    /**
     * Transacción automática: commit si no hay excepción; rollback si hay error.
     */
    public static void inTransaction(Consumer<Connection> work) {
        checkInitialized();
        Objects.requireNonNull(work, "work");
        try (Connection con = DriverManager.getConnection(jdbcUrl)) {
            // Off so that everything in work commits together or not at all.
            con.setAutoCommit(false);
            try {
                work.accept(con);
                con.commit();
            } catch (Throwable t) {
                safeRollback(con);
                // A SQLException from commit() also rolls back, then is wrapped by the outer
                // catch.
                throw t;
            }
        } catch (SQLException e) {
            throw new RuntimeException("inTransaction fallo", e);
        }
    }

    /**
     * Transacción automática con retorno de valor.
     */
    public static <T> T inTransaction(Function<Connection, T> work) {
        checkInitialized();
        Objects.requireNonNull(work, "work");
        try (Connection con = DriverManager.getConnection(jdbcUrl)) {
            con.setAutoCommit(false);
            try {
                T result = work.apply(con);
                con.commit();
                return result;
            } catch (Throwable t) {
                safeRollback(con);
                throw t;
            }
        } catch (SQLException e) {
            throw new RuntimeException("inTransaction (return) fallo", e);
        }
    }

    public static synchronized void close() {
        if (!initialized) return;
        // SQLite no necesita cerrar un pool; dejamos el flag para evitar usos.
        initialized = false;
        jdbcUrl = null;
        dbFilePath = null;
        LOGGER.info("[SQL] Manager cerrado (SQLite).");
    }

    public static Path getDatabasePath() { return dbFilePath; }
    
    private static void applyPragmas(Connection con) throws SQLException {
        try (Statement p = con.createStatement()) {
            p.execute("PRAGMA journal_mode=WAL;");
            // In WAL mode NORMAL can lose the latest commits on power loss, but the database stays
            // consistent.
            p.execute("PRAGMA synchronous=NORMAL;");
            // Waits up to 5000 ms on a locked database before failing with a busy error.
            p.execute("PRAGMA busy_timeout=5000;");
        }
    }
    /* ========================= UTILIDADES INTERNAS ========================= */

    private static void safeRollback(Connection con) {
        // A failed rollback is ignored so the caller sees the original exception.
        try { con.rollback(); } catch (SQLException ignored) {}
    }

    private static void checkInitialized() {
        // initialized is volatile, so this check sees connect() and close() made on other threads.
        if (!initialized) {
            throw new IllegalStateException("SqlManager no está inicializado. Llama connect() primero.");
        }
    }
}
