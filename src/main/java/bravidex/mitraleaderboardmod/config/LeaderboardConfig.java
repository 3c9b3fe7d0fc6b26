package bravidex.mitraleaderboardmod.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Raíz de leaderboard.yml.
 * Estructura:
 *   storage: "sql" | "mongo" | "auto"
 *   holders:
 *     <holderName>:
 *       valueCheck: "%mitra:mined_total%"
 *       update: 20            # segundos
 *       top: 10               # tamaño del ranking
 *       trackOffline: false   # guarda también offline en DB (para ranking global)
 *       opposite: false       # false = desc (mejor arriba), true = asc
 */
public final class LeaderboardConfig {

    /** Lista de leaderboards por nombre (KEY = holderName). */
    public Map<String, Holder> holders = new LinkedHashMap<>();

    /** Backend de datos: "sql" (por defecto), "mongo" o "auto". */
    public String storage;

    /** Alias legados de storage (no obligatorios). */
    public String backend;
    /**
     * backend and engine apply only when storage is null or blank. backend is checked first, so it
     * wins over engine.
     */
    public String engine;

    /** Definición de un leaderboard. */
    public static final class Holder {
        /** Placeholder que devuelve el valor del jugador (long). */
        public String valueCheck;

        /** Intervalo de recomputación en segundos. */
        public int update = 20;

        /** Tamaño DESEADO del ranking (top N). */
        public int top = 10;

        /** Si true, también se persisten filas de offline (ranking global DB-backed). */
        public boolean trackOffline = false;

        /**
         * Si false, ORDENA DESC (mayor arriba).
         * Si true, ORDENA ASC (menor arriba).
         */
        public boolean opposite = false;

        // ======== Alias legados (opcionales) para compatibilidad ========
        public String value_check;          // alias de valueCheck
        /**
         * Copied into update unchanged: no tick-to-second conversion is done.
         */
        public Integer update_ticks;        // alias de update
        public Integer top_size;            // alias de top
        public Boolean track_offline;       // alias de trackOffline
        public Boolean opposite_order;      // alias de opposite
        public Boolean track_inverse;       // alias de opposite
        public Boolean inverse;             // alias de opposite

        /** Normaliza alias/valores a los campos canónicos. */
        public void normalize() {
            if ((valueCheck == null || valueCheck.isBlank()) && value_check != null) valueCheck = value_check;
            // Non-positive alias values are ignored and keep the current field.
            if (update_ticks != null && update_ticks > 0) update = update_ticks;
            if (top_size != null && top_size > 0) top = top_size;
            if (track_offline != null) trackOffline = track_offline;
            // These run in order, so inverse overrides track_inverse, which overrides
            // opposite_order, which overrides opposite.
            if (opposite_order != null) opposite = opposite_order;
            if (track_inverse != null) opposite = track_inverse;
            if (inverse != null) opposite = inverse;

            if (valueCheck == null || valueCheck.isBlank()) valueCheck = "%unknown:0%";
            // Clamped so updates and ranking size are at least 1, e.g. update 0 becomes 1 and top
            // -5 becomes 1.
            update = Math.max(1, update);
            top    = Math.max(1, top);
        }
    }

    /** Limpia/normaliza toda la configuración (holders → campos válidos). */
    public void normalizeAll() {
        // Normaliza backend alias → storage
        if (backend != null && (storage == null || storage.isBlank())) storage = backend;
        if (engine != null && (storage == null || storage.isBlank())) storage = engine;
        if (storage == null || storage.isBlank()) storage = "sql";
        // Example: " Mongo " becomes "mongo".
        storage = storage.trim().toLowerCase();

        if (holders == null) holders = new LinkedHashMap<>();

        // normaliza cada holder
        for (var e : holders.entrySet()) {
            var h = e.getValue();
            // A holder key with no body gets plain defaults. setValue during entrySet iteration is
            // allowed.
            if (h == null) {
                e.setValue(new Holder());
                continue;
            }
            h.normalize();
        }
    }
}
