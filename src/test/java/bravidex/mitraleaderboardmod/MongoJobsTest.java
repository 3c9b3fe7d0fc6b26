/*
 * Runs storage: auto against a local MongoServer, then checks what MongoDB stores, how odd
 * documents are read and /lb convert in both directions. @Order fixes the sequence because each
 * test relies on what earlier ones left: Alice's value, the lb_odd collection and the converted
 * rows. The SQLite file is seeded with duplicate rows before the server starts, so conversion
 * meets an old schema.
 */
package bravidex.mitraleaderboardmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import bravidex.mitraleaderboardmod.storage.LeaderboardStorage;
import bravidex.mitraleaderboardmod.util.MongoManager;
import bravidex.mitraleaderboardmod.util.SqlManager;
import standin.MongoStandIn;

/** storage: auto with the MongoDB stand-in running, and /lb convert between SQLite and MongoDB. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MongoJobsTest {
    @TempDir
    static Path dir;
    static MongoServer mongo;
    static TestServer s;
    static String startLog;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 picks a free port, which is read back for mongo.yml.
        mongo = MongoStandIn.start(0);
        TestServer.seedDuplicates(dir, "legacy");
        int from = TestServer.mark();
        // With MongoDB reachable, auto must choose it, as the captured start log shows.
        s = new TestServer(dir, "storage: auto\nholders:\n  time_played: {valueCheck: \"%mitra:play_time%\", update: 1, trackOffline: true}\n",
                "host: 127.0.0.1\nport: " + mongo.getLocalAddress().getPort() + "\n");
        startLog = TestServer.output().substring(from);
    }

    @AfterAll
    static void shutDown() {
        mongo.shutdownNow();
    }

    /**
     * Reads SQLite directly, ordered by name so the lists compare in a stable order. SQL errors
     * are rethrown unchecked because the lambda cannot throw checked exceptions.
     */
    static List<String> sqlRows(String holder) {
        return SqlManager.withConnection(con -> {
            List<String> rows = new ArrayList<>();
            try (PreparedStatement ps = con.prepareStatement(
                    "SELECT player_uuid, name, value FROM leaderboard_values WHERE holder=? ORDER BY name")) {
                ps.setString(1, holder);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) rows.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getDouble(3));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return rows;
        });
    }

    @Test
    @Order(1)
    void autoStoresTrackedValuesInMongo() throws Exception {
        assertTrue(startLog.contains("AUTO → MONGO."), startLog);
        s.type("join Alice", "stat Alice minecraft:play_time 200");
        s.runUntil("lb top time_played", "#1 Alice 10");
        // Each holder has a collection named lb_ plus the holder. The player's UUID string is the
        // _id, and 200 ticks are stored as the long 10.
        Document doc = MongoManager.getDatabase().getCollection("lb_time_played").find().first();
        assertEquals(s.player("Alice").getUUID().toString(), doc.getString("_id"));
        assertEquals(10L, doc.getLong("value"));
    }

    @Test
    @Order(2)
    void documentsWithoutUuidTakeTheirIdAsUuid() {
        MongoDatabase db = MongoManager.getDatabase();
        // Documents with no UUID field: one with a UUID string as _id, one with an ObjectId _id.
        db.getCollection("lb_odd").insertMany(List.of(
                new Document("_id", TestServer.U1).append("name", "Str").append("value", 7),
                new Document("_id", new ObjectId("0123456789abcdef01234567")).append("name", "Oid").append("value", 5.9)));
        // Highest value first, so Str 7 comes before Oid, whose 5.9 is read as 5. The ObjectId
        // gets a UUID built from its bytes.
        var top = LeaderboardStorage.fetchTop("odd", 10);
        assertEquals(TestServer.U1 + " Str 7", top.get(0).uuid() + " " + top.get(0).name() + " " + top.get(0).value());
        assertEquals("01234567-89ab-4def-8123-456700000000 Oid 5", top.get(1).uuid() + " " + top.get(1).name() + " " + top.get(1).value());
    }

    @Test
    @Order(3)
    void convertCopiesRowsBothWays() throws Exception {
        // SQL to MongoDB first: the seeded legacy rows are reduced to one per player before they
        // are copied.
        s.run("lb convert s2m all", "Conversion completed successfully.");
        // The old duplicates are healed first, so MongoDB gets the newest row of u1.
        assertEquals(List.of(TestServer.U1 + " New 10.0", TestServer.U2 + " Other 50.5"), sqlRows("legacy"));
        assertEquals("New", MongoManager.getDatabase().getCollection("lb_legacy").find(new Document("_id", TestServer.U1)).first().getString("name"));
        // 50.5 keeps its fraction in MongoDB.
        assertEquals(50.5, MongoManager.getDatabase().getCollection("lb_legacy").find(new Document("_id", TestServer.U2)).first().get("value"));

        // Back to SQL: Alice's time_played and both lb_odd documents become rows.
        s.run("lb convert mongo_to_sql all", "Conversion completed successfully.");
        assertEquals(List.of(s.player("Alice").getUUID() + " Alice 10.0"), sqlRows("time_played"));
        List<String> odd = sqlRows("odd");
        assertEquals(2, odd.size());
        // The copy keeps 5.9 in full and stores 7 as 7.0; names sort Oid before Str.
        assertTrue(odd.get(0).endsWith(" Oid 5.9"), odd.get(0));
        assertEquals(TestServer.U1 + " Str 7.0", odd.get(1));

        s.run("lb convert x2y all", "Invalid direction.");
    }

    @Test
    @Order(4)
    void stopClosesMongo() throws Exception {
        // Stopping the server closes the Mongo client, which clears database, so getDatabase
        // throws afterwards.
        assertTrue(s.stop().contains("[Mongo] Conexión cerrada."));
        assertThrows(IllegalStateException.class, MongoManager::getDatabase);
    }
}
