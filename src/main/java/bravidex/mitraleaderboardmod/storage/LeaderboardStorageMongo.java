/*
 * Stores each leaderboard in its own MongoDB collection named from the holder id, with one
 * document per player keyed by the player's UUID string. bulkUpsert replaces or inserts those
 * documents in one unordered bulk write, and fetchTop reads them back sorted by value with name as
 * the tie-breaker. Both go through col, which requests the two sort indexes the first time a
 * holder is seen in this process. When reading, the player id comes from the uuid field, then from
 * a string or ObjectId _id, and is otherwise hashed from _id, so documents without a uuid still
 * yield an Entry.
 */
package bravidex.mitraleaderboardmod.storage;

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
import com.mongodb.client.model.Sorts;
import com.mongodb.client.model.WriteModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

import bravidex.mitraleaderboardmod.core.LeaderboardManager;
import bravidex.mitraleaderboardmod.util.MongoManager;

public final class LeaderboardStorageMongo implements LeaderboardStorageBackend {

    /**
     * Holder ids whose indexes were already requested; static, so the work happens once per holder
     * per process across all instances.
     */
    private static final Set<String> INDEXED = ConcurrentHashMap.newKeySet();

    private MongoCollection<Document> col(String holderId) {
        MongoDatabase db = MongoManager.getDatabase(); // current database
        MongoCollection<Document> c = db.getCollection("lb_" + holderId);
        // add returns true only on the first call for a holder: for "kills", both indexes are
        // requested on lb_kills once, and later calls just return the collection.
        if (INDEXED.add(holderId)) {
            c.createIndex(Indexes.compoundIndex(
                    Indexes.descending("value"), Indexes.ascending("name")
            ), new IndexOptions().name("idx_value_desc_name_asc"));
            c.createIndex(Indexes.compoundIndex(
                    Indexes.ascending("value"), Indexes.ascending("name")
            ), new IndexOptions().name("idx_value_asc_name_asc"));
        }
        return c;
    }

    @Override
    public void bulkUpsert(String holderId, List<LeaderboardManager.Entry> entries) {
        if (entries == null || entries.isEmpty()) return;

        MongoCollection<Document> c = col(holderId);
        // One timestamp shared by every document in the batch.
        long now = System.currentTimeMillis();

        List<WriteModel<Document>> ops = entries.stream().map(e -> {
            Document doc = new Document()
                    .append("_id", e.uuid().toString())
                    .append("uuid", e.uuid().toString())
                    .append("name", e.name())
                    .append("value", e.value())
                    .append("updatedAt", now);

            // Filtering on the same _id the document carries makes each entry replace the player's
            // earlier document, or insert it if absent. If the list holds the same uuid twice, the
            // unordered write below does not fix which copy is kept.
            return new ReplaceOneModel<Document>(
                    Filters.eq("_id", e.uuid().toString()),
                    doc,
                    new ReplaceOptions().upsert(true)
            );
        }).collect(Collectors.toList());

        // Unordered: the server does not stop at the first failed replace.
        c.bulkWrite(ops, new BulkWriteOptions().ordered(false));
    }

    @Override
    public List<LeaderboardManager.Entry> fetchTop(String holderId, int limit, boolean sortAscending) {
        MongoCollection<Document> c = col(holderId);

        Bson sort = sortAscending
                ? Sorts.orderBy(Sorts.ascending("value"), Sorts.ascending("name"))
                : Sorts.orderBy(Sorts.descending("value"), Sorts.ascending("name"));

        List<LeaderboardManager.Entry> out = new ArrayList<>();
        // limit(0) means no limit in the driver, so Math.max(1, limit) turns zero or a negative
        // limit into one document instead of the whole collection.
        try (MongoCursor<Document> it = c.find()
                .projection(Projections.include("_id", "uuid", "name", "value"))
                .sort(sort)
                .limit(Math.max(1, limit))
                .iterator()) {
            while (it.hasNext()) {
                Document d = it.next();

                // 1) Intentar usar "uuid"
                String idStr = d.getString("uuid");

                // 2) Si no existe, tratar _id según su tipo
                if (idStr == null) {
                    Object rawId = d.get("_id");
                    if (rawId instanceof String s) {
                        idStr = s;
                    } else if (rawId instanceof ObjectId oid) {
                        // Deriva un UUID v4-like determinista a partir de los 12 bytes del ObjectId
                        idStr = uuidFromObjectId(oid).toString();
                    }
                }

                UUID uuid;
                try {
                    // With no id text, or text that is not a valid UUID, the UUID is hashed from
                    // the _id's string form, so the same document always maps to the same id.
                    uuid = (idStr != null) ? UUID.fromString(idStr) : UUID.nameUUIDFromBytes(String.valueOf(d.get("_id")).getBytes());
                } catch (Exception e) {
                    uuid = UUID.nameUUIDFromBytes(String.valueOf(d.get("_id")).getBytes());
                }

                String name = d.getString("name");
                // Any numeric BSON type is accepted and narrowed to long.
                long value = ((Number) d.get("value")).longValue();

                out.add(new LeaderboardManager.Entry(uuid, name, value));
            }
        }
        return out;
    }

    /** Convierte 12 bytes de ObjectId a un UUID v4-like determinístico. */
    private static UUID uuidFromObjectId(ObjectId oid) {
        // The 12 ObjectId bytes are padded with four zero bytes to 16. Forcing the version and
        // variant bits makes version() report 4, and the two loops pack bytes 0–7 and 8–15
        // big-endian into the high and low longs.
        byte[] b = Arrays.copyOf(oid.toByteArray(), 16);
        // UUID "v4-like": versión=4, variante=RFC4122
        b[6] &= 0x0F; b[6] |= 0x40; // versión 4 en el nibble alto
        b[8] &= 0x3F; b[8] |= 0x80; // variante RFC4122
        long msb = 0, lsb = 0;
        for (int i=0;i<8;i++) msb = (msb<<8) | (b[i] & 0xFF);
        for (int i=8;i<16;i++) lsb = (lsb<<8) | (b[i] & 0xFF);
        return new UUID(msb, lsb);
    }
}
