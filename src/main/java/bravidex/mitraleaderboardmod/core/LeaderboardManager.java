package bravidex.mitraleaderboardmod.core;

import eu.pb4.placeholders.api.PlaceholderContext;
import eu.pb4.placeholders.api.Placeholders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import bravidex.mitraleaderboardmod.Mitraleaderboardmod;
import bravidex.mitraleaderboardmod.config.LeaderboardConfig;
import bravidex.mitraleaderboardmod.config.LeaderboardConfigLoader;
import bravidex.mitraleaderboardmod.storage.LeaderboardStorage;
import bravidex.mitraleaderboardmod.util.ServerScheduler;

/**
 * Leaderboard manager with fast in-memory top-K and optional DB snapshot for offline tracking.
 */
public final class LeaderboardManager {

    /** Leaderboard entry. */
    public record Entry(UUID uuid, String name, long value) {}

    /** Immutable state for a leaderboard. */
    public static final class LeaderboardState {
        /**
         * Held as an unmodifiable copy so a published state never changes after construction.
         */
        private final List<Entry> top;

        public LeaderboardState(List<Entry> top) { this.top = List.copyOf(top); }

        public int size() { return top.size(); }

        /** Safe access: returns null when index is out of bounds. */
        public Entry at(int idx) {
            // Out-of-range indexes give null instead of throwing; placeholder lookups turn null
            // into an empty string.
            return (idx >= 0 && idx < top.size()) ? top.get(idx) : null;
        }

        public List<Entry> asList() { return top; }
    }

    /** Internal holder definition. */
    private record HolderDef(
            String name,
            String valueCheck,
            int updateSeconds,
            int topSize,
            boolean trackOffline,
            boolean opposite
    ) {}

    /**
     * Insertion order follows the config, so logs and holderNames() list holders in file order.
     * Cleared and refilled on every reload.
     */
    private static final Map<String, HolderDef> DEFS = new LinkedHashMap<>();
    /**
     * States survive reloads, so placeholders keep showing the last top list until the first new
     * recompute lands.
     */
    private static final Map<String, LeaderboardState> STATES = new ConcurrentHashMap<>();
    private static final Map<String, ServerScheduler.ScheduledTask> TASKS = new HashMap<>();
    private static MinecraftServer SERVER;

    private LeaderboardManager() {}

    // track last update time (ms) for each holder
    private static final Map<String, Long> LAST_UPDATE_MS = new ConcurrentHashMap<>();


    /**
     * Prevent overlapping recomputations per holder:
     * if a job is still in flight, skip starting another one.
     */
    private static final Map<String, AtomicLong> INFLIGHT = new ConcurrentHashMap<>();

    /** Store the server and schedule all configured holders. */
    public static void init(MinecraftServer server) {
        SERVER = server;
        loadAndSchedule();
    }

    /**
     * Reload configuration, cancel old tasks, and rebuild.
     */
    public static void reload(MinecraftServer server) {
        SERVER = server;
        // Tasks are cancelled before their entries are dropped, so no old repeating job keeps
        // firing after a reload.
        for (ServerScheduler.ScheduledTask t : TASKS.values()) {
            ServerScheduler.cancelTask(t);
        }
        // Cleared so secondsUntilNextUpdate never reads the remaining ticks of a cancelled task.
        TASKS.clear();
        DEFS.clear();
        // keep STATES across reloads
        loadAndSchedule();
    }

    private static void loadAndSchedule() {
        LeaderboardConfig cfg = LeaderboardConfigLoader.get();
        // With no holders, nothing is scheduled, but existing STATES stay readable.
        if (cfg == null || cfg.holders == null || cfg.holders.isEmpty()) {
            Mitraleaderboardmod.LOGGER.warn("[MitraLB] No holders configured in leaderboard.yml");
            return;
        }

        cfg.holders.forEach((name, h) -> {
            h.normalize();
            // Update and top are clamped to at least 1, so the tick period is never 0 and topK
            // always gets k >= 1.
            HolderDef def = new HolderDef(
                    name,
                    h.valueCheck,
                    Math.max(1, h.update),
                    Math.max(1, h.top),
                    h.trackOffline,
                    h.opposite
            );
            DEFS.put(name, def);

            STATES.putIfAbsent(name, new LeaderboardState(List.of()));
            INFLIGHT.putIfAbsent(name, new AtomicLong(0));

            Mitraleaderboardmod.LOGGER.info(
                    "[MitraLB] Holder '{}' -> valueCheck='{}', update={}s, top={}, offline={}, opposite={}",
                    name,
                    def.valueCheck(),
                    def.updateSeconds(),
                    def.topSize(),
                    def.trackOffline(),
                    def.opposite()
            );

            // Convert seconds -> ticks and schedule repeating recompute on the SERVER MAIN THREAD.
            // Phase A always runs on the main thread; Phase B runs asynchronously.
            int periodTicks = def.updateSeconds() * 20;
            // The period is updateSeconds * 20 ticks, e.g. update 30 gives 600 ticks at 20 TPS.
            ServerScheduler.ScheduledTask task = ServerScheduler.runRepeating(
                    SERVER,
                    () -> SERVER.execute(() -> recompute(def)), // schedule Phase A on main thread each interval
                    periodTicks,
                    0
            );
            TASKS.put(name, task);
            // Seeds the wall-clock fallback countdown from the moment of scheduling.
            LAST_UPDATE_MS.put(name, System.currentTimeMillis());

            // Initial recompute (Phase A on main thread)
            SERVER.execute(() -> recompute(def));

        });

        Mitraleaderboardmod.LOGGER.info("[MitraLB] Active holders: {}", DEFS.keySet());
    }

    /** Recompute in three phases: eval (main), DB/TOP (async), apply (main). */
    private static void recompute(HolderDef def) {
        if (SERVER == null) return;

        final String holder = def.name();
        // skip if a previous job for this holder is still running
        if (INFLIGHT.get(holder).get() > 0) return;

        // The check and the increment both run on the main thread, so two recomputes of one holder
        // cannot both pass the guard.
        INFLIGHT.get(holder).incrementAndGet();

        // Phase A (main thread): value evaluation
        final List<Entry> onlineSnapshot;
        try {
            // Players and placeholders are read only on the main thread; the async phase sees only
            // this copied snapshot.
            var players = SERVER.getPlayerList().getPlayers();
            onlineSnapshot = new ArrayList<>(players.size());
            for (ServerPlayer p : players) {
                long val = evalLong(def.valueCheck(), p);
                onlineSnapshot.add(new Entry(p.getUUID(), p.getGameProfile().name(), val));
            }
        } catch (Throwable t) {
            // Every exit path must decrement exactly once, or this holder stays skipped forever.
            INFLIGHT.get(holder).decrementAndGet();
            Mitraleaderboardmod.LOGGER.error("[MitraLB:{}] Phase A error (eval): {}", holder, t.toString());
            return;
        }

        // Phase B (async): bulk upsert + fetch TOP from DB, then hop to main to apply
        ServerScheduler.runAsync(() -> {
            try {
                List<Entry> top;
                if (def.trackOffline()) {
                    // Upsert before fetch so online players' current values are already part of
                    // the stored top list.
                    LeaderboardStorage.bulkUpsert(holder, onlineSnapshot); // mirror freshest values
                    top = LeaderboardStorage.fetchTop(holder, def.topSize(), def.opposite()); // DB TOP incl. offline
                } else {
                    top = topK(onlineSnapshot, def.topSize(), def.opposite()); // local TOP
                }

                // Phase C (main): swap STATES and clear INFLIGHT
                SERVER.execute(() -> {
                    // The whole list is swapped at once, so readers see either the old top or the
                    // new one, never a mix.
                    STATES.put(holder, new LeaderboardState(top));
                    LAST_UPDATE_MS.put(holder, System.currentTimeMillis());
                    INFLIGHT.get(holder).decrementAndGet();
                });
            } catch (Throwable t) {
                // just clear inflight on failure; next run may retry
                INFLIGHT.get(holder).decrementAndGet();
                Mitraleaderboardmod.LOGGER.error("[MitraLB:{}] Phase B error (DB/TOP): {}", holder, t.toString());
            }
        });
    }


    /** TOP-K without sorting the whole set (desc by default, asc if opposite=true). */
    private static List<Entry> topK(List<Entry> entries, int k, boolean opposite) {
        // An empty input gives an empty list, not null.
        if (entries.isEmpty() || k <= 0) return List.of();

        // A heap of size K keeps the best K in O(n log K). The swap needs a strictly better value,
        // so on a tie at the cutoff the earlier entry stays.
        if (!opposite) {
            // Desc: min-heap holds the best K (smallest on top)
            PriorityQueue<Entry> pq = new PriorityQueue<>(k, Comparator.comparingLong(Entry::value));
            for (Entry e : entries) {
                if (pq.size() < k) pq.add(e);
                else if (e.value() > Objects.requireNonNull(pq.peek()).value()) {
                    pq.poll();
                    pq.add(e);
                }
            }
            var out = new ArrayList<>(pq);
            // Ties are ordered by name so equal values keep a stable order between runs.
            out.sort(Comparator.comparingLong(Entry::value).reversed().thenComparing(Entry::name));
            return out;
        } else {
            // Asc: max-heap holds the best K (largest on top)
            PriorityQueue<Entry> pq = new PriorityQueue<>(k, Comparator.comparingLong(Entry::value).reversed());
            for (Entry e : entries) {
                if (pq.size() < k) pq.add(e);
                else if (e.value() < Objects.requireNonNull(pq.peek()).value()) {
                    pq.poll();
                    pq.add(e);
                }
            }
            var out = new ArrayList<>(pq);
            out.sort(Comparator.comparingLong(Entry::value).thenComparing(Entry::name));
            return out;
        }
    }

    public static void recomputeNowSync(String holderName) {
        HolderDef def = DEFS.get(holderName);
        if (def == null || SERVER == null) return;
        // When already on the main thread, recompute runs immediately instead of waiting for the
        // next task pass.
        if (SERVER.isSameThread()) recompute(def); // already on main
        else SERVER.execute(() -> recompute(def)); // jump to main
    }


    /** Returns current immutable snapshot of a holder state. */
    public static LeaderboardState stateOf(String holder) {
        // An unknown holder yields an empty state, never null.
        return STATES.getOrDefault(holder, new LeaderboardState(List.of()));
    }

    /** Returns registered holder names. */
    public static Set<String> holderNames() {
        // A read-only live view; it reflects later reloads.
        return Collections.unmodifiableSet(DEFS.keySet());
    }

    /**
     * Seconds left until the next update for the given holder.
     * Prefers the scheduler's remaining ticks if available.
     */
    public static long secondsUntilNextUpdate(String holder) {
        // Prefer exact remaining ticks from the scheduler if available
        ServerScheduler.ScheduledTask task = TASKS.get(holder);
        if (task != null) {
            int rt = task.getRemainingTicks();
            // Rounds up, e.g. 21 ticks gives 2 s. Zero or negative ticks fall through to the
            // wall-clock estimate.
            if (rt > 0) return (rt + 19) / 20L; // ceil -> seconds (20 TPS)
        }

        // Fallback: compute from last recorded update
        HolderDef def = DEFS.get(holder);
        if (def == null) return 0L;

        long intervalMs = def.updateSeconds() * 1000L;
        long last = LAST_UPDATE_MS.getOrDefault(holder, 0L);
        if (last == 0L) return def.updateSeconds(); // no update yet -> full interval

        long next = last + intervalMs;
        long remMs = next - System.currentTimeMillis();
        // Rounds up and never goes below zero, e.g. 1500 ms left gives 2, an overdue update gives
        // 0.
        return Math.max(0L, (remMs + 999) / 1000L); // ceil
    }

    /** Format seconds to HH:MM:SS. */
    public static String secondsAsHms(long secs) {
        // Hours do not wrap at 24, e.g. 90061 gives "25:01:01".
        long h = secs / 3600;
        long m = (secs % 3600) / 60;
        long s = secs % 60;
        return String.format("%02d:%02d:%02d", h, m, s);
    }

    // ===== Helpers =====

    /**
     * Safe server-context evaluation.
     * Works with strings like "mines:blocks_broken" or "%player:level%" (raw tags are accepted and wrapped).
     */
    private static long evalLong(String valueCheckRaw, ServerPlayer p) {
        try {
            if (valueCheckRaw == null || valueCheckRaw.isBlank()) return 0L;

            // Ensure % wrappers
            String placeholder = valueCheckRaw;
            // Bare tags are wrapped, e.g. "mines:blocks_broken" becomes "%mines:blocks_broken%".
            if (!(placeholder.startsWith("%") && placeholder.endsWith("%"))) {
                placeholder = "%" + placeholder + "%";
            }

            // Try the player context first, then the two-argument form
            Component parsed;
            try {
                parsed = parseWithPlaceholders(placeholder, PlaceholderContext.of(p));
            } catch (Throwable ignored) {
                parsed = parseWithPlaceholders(placeholder, PlaceholderContext.of(p, null));
            }

            // A leftover '%' means no provider replaced the tag, and the result counts as 0.
            String raw = parsed.getString();

            // If still contains '%', the provider is missing -> treat as 0
            if (raw.contains("%")) return 0L;

            // Normalize number-ish text (thousands separators, etc.)
            String norm = raw.trim()
                    .replace("\u00A0", "") // NBSP
                    .replace(" ", "")
                    .replace(",", "")
                    .replaceAll("[^0-9\\-\\.]", ""); // keep sign and dot for potential decimals

            // Examples: "1,234.9" becomes "1234.9" and floors to 1234, and "-2.5" floors to -3.
            if (norm.isBlank() || norm.equals("-") || norm.equals(".")) return 0L;

            if (norm.contains(".")) {
                double d = Double.parseDouble(norm);
                // decimals are floored to a long
                return (long) Math.floor(d);
            } else {
                // Text like "1-2" or a value beyond the long range throws and ends up as 0.
                return Long.parseLong(norm);
            }
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /** Parse with SERVER parser (server-context only). */
    private static Component parseWithPlaceholders(String text, PlaceholderContext ctx) {
        return Placeholders.SERVER_PLACEHOLDER_PARSER.parseComponent(text, ctx.asParserContext());
    }

    // Debug helper to evaluate a single player's value via placeholders
    public static long debugEval(String valueCheckRaw, ServerPlayer p) {
        return evalLong(valueCheckRaw, p);
    }


}
