/*
 * Copies leaderboard entries between a SQLite table and per-holder MongoDB collections, on request
 * from a server command. runAsync checks the direction, then on a background thread resolves
 * holder names and connects both backends. It makes sure the SQL schema and its unique (holder,
 * player_uuid) index exist, then copies rows one holder at a time through the Row record. Mongo
 * documents are keyed by the player UUID string and SQL rows by holder plus UUID, so repeating a
 * conversion overwrites entries instead of duplicating them. Every result message goes back
 * through server.execute.
 */
package bravidex.mitraleaderboardmod.service;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.BulkWriteOptions;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.ReplaceOneModel;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.WriteModel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.bson.Document;

import bravidex.mitraleaderboardmod.config.MongoConfig;
import bravidex.mitraleaderboardmod.core.LeaderboardManager;
import bravidex.mitraleaderboardmod.util.AdventureUtil;
import bravidex.mitraleaderboardmod.util.MongoManager;
import bravidex.mitraleaderboardmod.util.ServerConfigUtil;
import bravidex.mitraleaderboardmod.util.SqlManager;

public final class LeaderboardConverter {
  private LeaderboardConverter() {}

  public enum Direction { SQL_TO_MONGO, MONGO_TO_SQL }

  /**
   * Matching ignores case, so "S2M" becomes "s2m" and maps to SQL_TO_MONGO. Null or any other text
   * yields null, which runAsync reports as an invalid direction.
   */
  public static Direction parseDirection(String s) {
    if (s == null) return null;
    return switch (s.toLowerCase(Locale.ROOT)) {
      case "sql_to_mongo", "s2m" -> Direction.SQL_TO_MONGO;
      case "mongo_to_sql", "m2s" -> Direction.MONGO_TO_SQL;
      default -> null;
    };
  }
  public static String dirText(Direction d) {
    if (d == null) return "Unknown";
    return d == Direction.SQL_TO_MONGO ? "SQL → Mongo" : "Mongo → SQL";
  }

  /**
   * The direction is checked on the calling thread. All database work then runs on the common
   * ForkJoinPool, and each message is sent from inside server.execute so chat output happens on
   * the server thread. Any exception, including one from resolving holders, ends the run with
   * "Conversion failed" plus its message.
   */
  public static void runAsync(CommandSourceStack src, String dirRaw, String target) {
    var server = src.getServer();
    var dir = parseDirection(dirRaw);
    if (dir == null) {
      send(src, "<#FCA5A5>Invalid direction.</#FCA5A5> <white>Use <yellow>sql_to_mongo</yellow> or <yellow>mongo_to_sql</yellow>.");
      return;
    }

    CompletableFuture.runAsync(() -> {
      try {
        // resolve holders
        Set<String> holders = resolveHolders(server, target);
        if (holders.isEmpty()) {
          server.execute(() -> send(src, "<#FDE68A>No holders found to convert."));
          return;
        }

        // ensure both backends are connected/ready
        if (dir == Direction.SQL_TO_MONGO) {
          ensureSql();
          ensureMongo(server);
          sqlToMongo(holders);
        } else {
          ensureMongo(server);
          ensureSql();
          mongoToSql(holders);
        }

        server.execute(() -> send(src, "<#A7F3D0>Conversion completed successfully."));
      } catch (Exception ex) {
        server.execute(() -> send(src, "<#FCA5A5>Conversion failed:</#FCA5A5> <white>" + ex.getMessage()));
      }
    });
  }

  // Resolve holders
  private static Set<String> resolveHolders(MinecraftServer server, String target) throws SQLException {
    Set<String> out = new LinkedHashSet<>();
    if (!"all".equalsIgnoreCase(target)) { out.add(target); return out; }

    out.addAll(LeaderboardManager.holderNames());

    // SQL: discover any holders from SQLite (connected here, as Mongo is below, when storage is Mongo)
    SqlManager.connect();
    try (Connection con = SqlManager.getConnection(); Statement st = con.createStatement()) {
      // Creating the table first lets the DISTINCT query run on a fresh database, where it simply
      // returns no rows.
      st.execute("""
          CREATE TABLE IF NOT EXISTS leaderboard_values(
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            holder TEXT NOT NULL,
            player_uuid TEXT NOT NULL,
            name TEXT,
            value REAL NOT NULL,
            updated_at INTEGER NOT NULL
          );
        """);
      try (ResultSet rs = st.executeQuery("SELECT DISTINCT holder FROM leaderboard_values")) {
        while (rs.next()) out.add(rs.getString(1));
      }
    }

    // Mongo: discover any lb_* prefixed collections
    try {
      ensureMongo(server);
      MongoDatabase db = MongoManager.getDatabase();
      for (String coll : db.listCollectionNames()) {
        if (coll.startsWith("lb_")) out.add(coll.substring(3));
      }
    } catch (Exception ignored) {}

    return out;
  }

  // SQL init
  private static void ensureSql() throws SQLException {
    SqlManager.connect();

    try (Connection con = SqlManager.getConnection()) {
      con.setAutoCommit(false);

      try (Statement st = con.createStatement()) {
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

        // Building the unique index fails while duplicate (holder, player_uuid) rows exist. In
        // that case the duplicates are removed and the build is retried once; a second failure
        // throws.
        if (!tryCreateUniqueIndex(st)) {
          dedupeKeepMostRecent(con);
          if (!tryCreateUniqueIndex(st)) {
            throw new SQLException("Failed to ensure UNIQUE(holder, player_uuid).");
          }
        }

        st.execute("""
            CREATE INDEX IF NOT EXISTS idx_lb_holder_value
            ON leaderboard_values(holder, value DESC);
        """);

        st.execute("""
            CREATE INDEX IF NOT EXISTS idx_lb_holder_name
            ON leaderboard_values(holder, name ASC);
        """);

        con.commit();
      } catch (SQLException inner) {
        con.rollback();
        throw inner;
      }

    }
  }

  /**
   * Any SQLException is turned into false so the caller can choose between deduping and giving up.
   */
  private static boolean tryCreateUniqueIndex(Statement st) {
    try {
      st.execute("""
          CREATE UNIQUE INDEX IF NOT EXISTS uq_holder_uuid
          ON leaderboard_values(holder, player_uuid);
      """);
      return true;
    } catch (SQLException e) { return false; }
  }

  /**
   * A row is deleted when another row with the same holder and UUID ranks higher: first by newer
   * updated_at, then by larger value, then by smaller rowid. For example, two rows with equal
   * updated_at and values 5 and 8 lose the 5 row. Full ties keep the lowest rowid, so exactly one
   * row per pair survives.
   */
  private static void dedupeKeepMostRecent(Connection con) throws SQLException {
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
    try (Statement st = con.createStatement()) {
      st.executeUpdate(deleteDupes);
    }
  }

  /**
   * Any Throwable from the probe is taken to mean Mongo is not initialised. In that case mongo.yml
   * is loaded and a connection is opened; errors raised on that path propagate to the caller.
   */
  private static void ensureMongo(MinecraftServer server) {
    try {
      MongoManager.getDatabase(); // throws if not init'ed
    } catch (Throwable t) {
      var cfg = new ServerConfigUtil<MongoConfig>(MongoConfig.class, "mongo.yml");
      cfg.init(server);
      MongoManager.init(cfg);
      MongoManager.connect();
    }
  }

  // SQL/Mongo flows
  private static void sqlToMongo(Set<String> holders) throws Exception {
    var db = MongoManager.getDatabase();
    for (String holder : holders) {
      List<Row> rows = readAllFromSql(holder);
      if (rows.isEmpty()) continue;

      var c = db.getCollection("lb_" + holder);
      c.createIndex(Indexes.compoundIndex(Indexes.descending("value"), Indexes.ascending("name")), new IndexOptions().name("idx_value_desc_name_asc"));
      c.createIndex(Indexes.compoundIndex(Indexes.ascending("value"), Indexes.ascending("name")),  new IndexOptions().name("idx_value_asc_name_asc"));

      List<WriteModel<Document>> ops = new ArrayList<>(rows.size());
      long now = System.currentTimeMillis();
      for (Row r : rows) {
        Document doc = new Document("_id", r.uuid.toString())
            .append("uuid", r.uuid.toString())
            .append("name", r.name)
            .append("value", r.value)
            .append("updatedAt", now);
        // The upsert replaces the whole document that has the same _id, so fields absent from doc
        // are dropped.
        ops.add(new ReplaceOneModel<>(Filters.eq("_id", r.uuid.toString()), doc, new ReplaceOptions().upsert(true)));
      }
      bulkChunks(c, ops, 1000);
    }
  }

  /**
   * Each holder with Mongo documents is written in its own SQL transaction; holders without
   * documents are skipped.
   */
  private static void mongoToSql(Set<String> holders) throws Exception {
    for (String holder : holders) {
      List<Row> rows = readAllFromMongo(holder);
      if (rows.isEmpty()) continue;
      writeAllToSql(holder, rows);
    }
  }

  private record Row(UUID uuid, String name, double value) {}

  /**
   * A player_uuid that UUID.fromString cannot parse throws and aborts the whole conversion.
   */
  private static List<Row> readAllFromSql(String holder) throws SQLException {
    List<Row> out = new ArrayList<>(1024);
    try (Connection con = SqlManager.getConnection();
         PreparedStatement ps = con.prepareStatement("""
              SELECT player_uuid, name, value
              FROM leaderboard_values
              WHERE holder=?
         """)) {
      ps.setString(1, holder);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          UUID uuid = UUID.fromString(rs.getString(1));
          String name = rs.getString(2);
          double value = rs.getDouble(3);
          out.add(new Row(uuid, name, value));
        }
      }
    }
    return out;
  }

  /**
   * ON CONFLICT(holder, player_uuid) depends on the uq_holder_uuid index that ensureSql creates.
   * For 2500 rows, batches are flushed at 1000 and 2000, the final executeBatch sends the
   * remaining 500, and a single commit stores the holder's rows together, all stamped with one
   * timestamp.
   */
  private static void writeAllToSql(String holder, List<Row> rows) throws SQLException {
    String upsert = """
     INSERT INTO leaderboard_values(holder, player_uuid, name, value, updated_at)
     VALUES(?,?,?,?,?)
     ON CONFLICT(holder, player_uuid) DO UPDATE SET
       name=excluded.name,
       value=excluded.value,
       updated_at=excluded.updated_at;
""";

    try (Connection con = SqlManager.getConnection();
         PreparedStatement ps = con.prepareStatement(upsert)) {
      con.setAutoCommit(false);
      long now = System.currentTimeMillis();
      int i = 0;
      for (Row r : rows) {
        ps.setString(1, holder);
        ps.setString(2, r.uuid.toString());
        ps.setString(3, r.name);
        ps.setDouble(4, r.value);
        ps.setLong(5, now);
        ps.addBatch();
        if (++i % 1000 == 0) ps.executeBatch();
      }
      ps.executeBatch();
      con.commit();
    }
  }

  /**
   * The uuid field is preferred, and _id is used as text when uuid is missing. Text that is not a
   * valid UUID is turned into a name-based UUID from its bytes, so the same id always maps to the
   * same UUID. A missing value becomes 0; a stored value that is not a Number throws
   * ClassCastException.
   */
  private static List<Row> readAllFromMongo(String holder) {
    var db = MongoManager.getDatabase();
    var c = db.getCollection("lb_" + holder);
    List<Row> list = new ArrayList<>(1024);
    try (MongoCursor<Document> it = c.find().projection(Projections.include("uuid", "name", "value")).iterator()) {
      while (it.hasNext()) {
        Document d = it.next();
        String idStr = d.getString("uuid");
        if (idStr == null) idStr = String.valueOf(d.getOrDefault("_id", ""));
        UUID uuid;
        try { uuid = UUID.fromString(idStr); } catch (Exception e) { uuid = UUID.nameUUIDFromBytes(idStr.getBytes()); }
        String name = d.getString("name");
        double value = ((Number)d.getOrDefault("value", 0)).doubleValue();
        list.add(new Row(uuid, name, value));
      }
    }
    return list;
  }

  /**
   * Operations are sent in slices of chunk size: 2500 ops with chunk 1000 go as [0,1000),
   * [1000,2000) and [2000,2500). Unordered mode lets the other writes in a slice proceed past a
   * failing one.
   */
  private static void bulkChunks(MongoCollection<Document> c, List<WriteModel<Document>> ops, int chunk) {
    for (int i=0;i<ops.size();i+=chunk) {
      int to = Math.min(i+chunk, ops.size());
      c.bulkWrite(ops.subList(i,to), new BulkWriteOptions().ordered(false));
    }
  }

  /**
   * Players receive the text rendered as formatted chat; every other source takes the plain-text
   * branch.
   */
  private static void send(CommandSourceStack src, String mm) {
    if (src.getEntity() instanceof ServerPlayer p) {
      AdventureUtil.sendChat(p, mm);
    } else {
      // The console cannot render MiniMessage, so its tags are stripped from the text, as in /lb.
      src.sendSuccess(() -> Component.literal(MiniMessage.miniMessage().stripTags(mm)), false);
    }
  }
}
