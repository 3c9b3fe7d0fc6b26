/*
 * Keeps every leaderboard in one SQLite table, with a row per holder and player, written through
 * INSERT … ON CONFLICT upserts. Before the first read or write, ensureSchema creates the table and
 * indexes inside a transaction. If the unique (holder, player_uuid) index cannot be built, it
 * deletes duplicate rows and retries, because the upsert's conflict target needs that index. The
 * schemaReady flag, shared by all instances, stops the schema work after its first success. Both
 * public methods open their own SqlManager connection, and they log SQL errors instead of throwing
 * them.
 */
package bravidex.mitraleaderboardmod.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import bravidex.mitraleaderboardmod.core.LeaderboardManager;
import bravidex.mitraleaderboardmod.util.SqlManager;

/**
 * LeaderboardStorageSql
 *
 * - Mantiene la misma API de LeaderboardStorageBackend.
 * - Esquema auto-heal: crea la tabla, hace dedupe si es necesario y crea índices.
 */
public final class LeaderboardStorageSql implements LeaderboardStorageBackend {

    private static final Logger LOG = LoggerFactory.getLogger("LeaderboardStorageSql");
    /**
     * Set only after the schema transaction commits; a failed attempt leaves it false, so the next
     * call tries again.
     */
    private static volatile boolean schemaReady = false;

    /** Asegura el esquema SQL y realiza el healing si es necesario. */
    private static synchronized void ensureSchema() {
        if (schemaReady) return;

        try (Connection con = SqlManager.getConnection()) {
            // Manual commit, so the table, dedupe and index steps all take effect together or are
            // rolled back together.
            con.setAutoCommit(false);

            try (Statement st = con.createStatement()) {
                // 1) Tabla base (idempotente)
                st.execute("""
                    CREATE TABLE IF NOT EXISTS leaderboard_values(
                      id          INTEGER PRIMARY KEY AUTOINCREMENT,
                      holder      TEXT    NOT NULL,
                      player_uuid TEXT    NOT NULL,
                      name        TEXT,
                      value       REAL    NOT NULL,
                      updated_at  INTEGER NOT NULL
                    );
                """);

                // 2) Intentar crear índice UNIQUE para (holder, player_uuid)
                boolean uniqueReady = tryCreateUniqueIndex(st);

                // A false result can come from any SQL error, not only from duplicates. The dedupe
                // and a second attempt run either way, and a second failure aborts the whole
                // schema step.
                if (!uniqueReady) {
                    // 2.a) Hay duplicados viejos → deduplicar conservando el más reciente
                    LOG.warn("[SQL] Duplicates detected on (holder, player_uuid). Performing deduplication...");
                    dedupeKeepMostRecent(con);

                    // 2.b) Reintento de índice UNIQUE luego del dedupe
                    uniqueReady = tryCreateUniqueIndex(st);
                    if (!uniqueReady) {
                        throw new SQLException("Failed to create unique index after deduplication.");
                    }
                    LOG.info("[SQL] Deduplication complete. UNIQUE index created successfully.");
                }

                // 3) Índices secundarios (idempotentes)
                st.execute("""
                    CREATE INDEX IF NOT EXISTS idx_lb_holder_value
                      ON leaderboard_values(holder, value DESC);
                """);
                st.execute("""
                    CREATE INDEX IF NOT EXISTS idx_lb_holder_name
                      ON leaderboard_values(holder, name ASC);
                """);
                st.execute("""
                    CREATE INDEX IF NOT EXISTS idx_lb_uuid
                      ON leaderboard_values(player_uuid);
                """);

                con.commit();
                schemaReady = true;
            } catch (SQLException e) {
                // Undoes the partial schema work, then logs the SQLite library version to help
                // trace the rejected statement. It rethrows so the outer catch wraps the error.
                con.rollback();

                // Log de la versión de SQLite
                try (Connection c2 = SqlManager.getConnection();
                     Statement s2 = c2.createStatement();
                     ResultSet r = s2.executeQuery("select sqlite_version()")) {
                    if (r.next()) LOG.error("[SQL] sqlite_version(): {}", r.getString(1));
                } catch (Exception ignore) {}

                LOG.error("[SQL] ensureSchema() failed: {}", e.getMessage(), e);
                throw e;
            }

        } catch (SQLException e) {
            // Callers get an unchecked exception, so a schema failure escapes bulkUpsert and
            // fetchTop even though both catch their own SQLExceptions.
            throw new RuntimeException("No se pudo asegurar el esquema SQL", e);
        }
    }

    /** Intenta crear el índice UNIQUE. Devuelve true si quedó creado; false si falló. */
    private static boolean tryCreateUniqueIndex(Statement st) {
        try {
            st.execute("""
                CREATE UNIQUE INDEX IF NOT EXISTS uq_holder_uuid
                  ON leaderboard_values(holder, player_uuid);
            """);
            return true;
        } catch (SQLException ex) {
            // Si no se pudo por duplicados previos u otra condición, dejamos que el caller decida
            LOG.debug("[SQL] UNIQUE index creation error: {}", ex.getMessage());
            return false;
        }
    }

    /** Borra duplicados dejando el registro más reciente según updated_at (desempates por value y rowid). */
    private static void dedupeKeepMostRecent(Connection con) throws SQLException {
        // NOTA: rowid está disponible en SQLite
        String deleteDupes = """
            DELETE FROM leaderboard_values AS a
            WHERE EXISTS (
              SELECT 1
              FROM leaderboard_values b
              WHERE b.holder = a.holder
                AND b.player_uuid = a.player_uuid
                AND (
                     b.updated_at > a.updated_at
                  OR (b.updated_at = a.updated_at AND b.value > a.value)
                  OR (b.updated_at = a.updated_at AND b.value = a.value AND b.rowid < a.rowid)
                )
            );
        """;

        // Deletes each row that another row with the same holder and player beats: later
        // updated_at first, then higher value, then lower rowid. For example, rows (t=5, v=10,
        // rowid 3), (t=5, v=10, rowid 7) and (t=4, v=20, rowid 1) leave only rowid 3. Rowid 1
        // loses on time and rowid 7 loses on rowid.
        try (Statement st = con.createStatement()) {
            st.executeUpdate(deleteDupes);
        }
    }

    @Override
    public void bulkUpsert(String holderId, List<LeaderboardManager.Entry> entries) {
        Objects.requireNonNull(holderId, "holder");
        // Empty input returns before ensureSchema, so it neither touches the database nor builds
        // the schema.
        if (entries == null || entries.isEmpty()) return;

        ensureSchema();

        final String upsert = """
            INSERT INTO leaderboard_values(holder, player_uuid, name, value, updated_at)
            VALUES(?,?,?,?,?)
            ON CONFLICT(holder, player_uuid) DO UPDATE SET
              name=excluded.name,
              value=excluded.value,
              updated_at=excluded.updated_at;
        """;

        try (Connection con = SqlManager.getConnection();
             PreparedStatement ps = con.prepareStatement(upsert)) {

            // All rows go in one batch and one commit, stamped with the same time; each long value
            // goes into the REAL column through setDouble.
            con.setAutoCommit(false);
            long now = System.currentTimeMillis();

            for (LeaderboardManager.Entry e : entries) {
                ps.setString(1, holderId);
                ps.setString(2, e.uuid().toString());
                ps.setString(3, e.name());
                ps.setDouble(4, e.value());
                ps.setLong(5, now);
                ps.addBatch();
            }

            ps.executeBatch();
            con.commit();

        } catch (SQLException e) {
            // Failures are logged, not rethrown, so a caller cannot tell a failed write from a
            // successful one.
            LOG.error("bulkUpsert SQL fallo para holder {}: {}", holderId, e.getMessage(), e);
        }
    }

    @Override
    public List<LeaderboardManager.Entry> fetchTop(String holderId, int topN, boolean ascending) {
        Objects.requireNonNull(holderId, "holder");
        ensureSchema();

        // Only the two literal sort clauses are formatted into the text, while holder and limit
        // stay bound parameters. Ties on value are ordered by name, matching the Mongo backend.
        final String q = """
            SELECT player_uuid, name, value
            FROM leaderboard_values
            WHERE holder=?
            ORDER BY %s, name ASC
            LIMIT ?;
        """.formatted(ascending ? "value ASC" : "value DESC");

        // A topN of zero or less is raised to one, both here and in the LIMIT.
        List<LeaderboardManager.Entry> out = new ArrayList<>(Math.max(1, topN));

        try (Connection con = SqlManager.getConnection();
             PreparedStatement ps = con.prepareStatement(q)) {

            ps.setString(1, holderId);
            ps.setInt(2, Math.max(1, topN));

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Only SQLException is caught, so a stored player_uuid that is not UUID text
                    // throws IllegalArgumentException out of this method.
                    UUID uuid = UUID.fromString(rs.getString(1));
                    String name = rs.getString(2);
                    long value = rs.getLong(3); // value REAL → getLong conversion
                    out.add(new LeaderboardManager.Entry(uuid, name, value));
                }
            }

        } catch (SQLException e) {
            // On error, the rows read so far, possibly none, are returned.
            LOG.error("fetchTop SQL fallo para holder {}: {}", holderId, e.getMessage(), e);
        }

        return out;
    }
}
