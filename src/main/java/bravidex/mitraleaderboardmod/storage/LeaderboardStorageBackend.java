package bravidex.mitraleaderboardmod.storage;

import java.util.List;

import bravidex.mitraleaderboardmod.core.LeaderboardManager;

/**
 * Storage contract keyed by holderId. Implementations keep one record per player UUID inside each
 * holder.
 */
public interface LeaderboardStorageBackend {

    /** UPSERT masivo para un holder. */
    void bulkUpsert(String holderId, List<LeaderboardManager.Entry> entries);

    /** Top N. ascending=true => menor a mayor. Desempate por name ASC. */
    List<LeaderboardManager.Entry> fetchTop(String holderId, int limit, boolean ascending);

    /** Conveniencia: desc por defecto */
    default List<LeaderboardManager.Entry> fetchTop(String holderId, int limit) {
        // Descending means highest value first; ties still break by name ascending.
        return fetchTop(holderId, limit, false);
    }
}
