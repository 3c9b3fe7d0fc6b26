/*
 * Runs code later or repeatedly on the server thread by counting ticks, and also offers a shared
 * thread pool for work off that thread. Scheduled tasks go into a shared list. A start-of-tick
 * listener registered by init decrements each task's counter, runs the task when the counter
 * reaches zero, then either resets the counter from the interval or drops the task. Cancelling
 * only sets a flag, and the task is removed the next time the loop reaches it. init must be called
 * once before the server ticks, or scheduled tasks never run; it also shuts the pool down when the
 * server stops.
 */
package bravidex.mitraleaderboardmod.util;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;

public class ServerScheduler {
    
    /**
     * A copy-on-write list lets the tick loop remove entries while it iterates over a snapshot,
     * and lets other threads add tasks without locking.
     */
    private static final List<ScheduledTask> tasks = new CopyOnWriteArrayList<>();
    private static final AtomicInteger taskCounter = new AtomicInteger(0);
    private static final int CORES = Math.max(2, Runtime.getRuntime().availableProcessors());
    /**
     * With 2 cores this gives 4 threads; with 4 or more cores it is capped at 8.
     */
    private static final int THREADS = Math.min(8, CORES * 2);
    private static final BlockingQueue<Runnable> QUEUE = new ArrayBlockingQueue<>(256);
    /**
     * When every thread is busy and the 256-slot queue is full, the submitting thread runs the job
     * itself rather than having it rejected. Core threads are allowed to time out, so after 30
     * idle seconds the pool shrinks to zero threads.
     */
    private static final ThreadPoolExecutor EXEC = new ThreadPoolExecutor(
            THREADS, THREADS, 30, TimeUnit.SECONDS, QUEUE,
            r -> { Thread t = new Thread(r, "MitraLB-Worker"); t.setDaemon(true); t.setPriority(Thread.NORM_PRIORITY); return t; },
            new ThreadPoolExecutor.CallerRunsPolicy()
    );

    static { EXEC.allowCoreThreadTimeOut(true); };

    /**
     * Inicializa el scheduler interno vinculado al tick del servidor.
     * Debe llamarse UNA VEZ.
     */
    public static void init() {
        // --- tick síncrono contra Minecraft ---
        ServerTickEvents.START_SERVER_TICK.register(server -> {
            if (tasks.isEmpty()) return;

            for (ScheduledTask task : tasks) {
                if (task.isCancelled()) {
                    tasks.remove(task);
                    continue;
                }

                // The counter is decremented before the check, so a delay of 1 runs on the next
                // tick, and a delay of 0 or less also runs on that first tick.
                task.remainingTicks--;

                if (task.remainingTicks <= 0) {
                    try {
                        task.runnable.run();
                    } catch (Exception e) {
                        // A failing task is reported, and if it repeats it is still rescheduled,
                        // so one bad run does not stop it.
                        System.err.println("Error ejecutando tarea programada #" + task.id);
                        e.printStackTrace();
                    }

                    if (task.isRepeating()) {
                        // Resetting from the interval gives a fixed cadence: an interval of 20
                        // runs 20, 40 and 60 ticks after scheduling, and so on.
                        task.remainingTicks = task.intervalTicks;
                    } else {
                        tasks.remove(task);
                    }
                }
            }
        });

        // --- cierre limpio del pool de hilos al parar el servidor ---
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            try {
                EXEC.shutdown();
                // Waits up to 3 seconds for running and queued jobs, then interrupts whatever
                // remains.
                if (!EXEC.awaitTermination(3, TimeUnit.SECONDS)) EXEC.shutdownNow();
            } catch (InterruptedException ie) {
                EXEC.shutdownNow();
                Thread.currentThread().interrupt();
            }
        });
    }

    public static ScheduledTask runLater(MinecraftServer server, Runnable task, int delayTicks) {
        ScheduledTask scheduledTask = new ScheduledTask(task, delayTicks, false);
        tasks.add(scheduledTask);
        return scheduledTask;
    }

    public static ScheduledTask runRepeating(MinecraftServer server, Runnable task, int intervalTicks, int ignored) {
        // The interval also serves as the first delay, so the first run comes one full interval
        // after scheduling.
        ScheduledTask scheduledTask = new ScheduledTask(task, intervalTicks, true);
        tasks.add(scheduledTask);
        return scheduledTask;
    }

    public static void cancelTask(ScheduledTask task) {
        if (task != null) task.cancel();
    }

    public static class ScheduledTask {
        private final int id;
        private final Runnable runnable;
        private int remainingTicks;
        private final int intervalTicks;
        private final boolean repeating;
        private volatile boolean cancelled;

        ScheduledTask(Runnable runnable, int ticks, boolean repeating) {
            this.id = taskCounter.incrementAndGet();
            this.runnable = runnable;
            this.remainingTicks = ticks;
            this.intervalTicks = ticks;
            this.repeating = repeating;
            this.cancelled = false;
        }

        public int getId() { return id; }
        public boolean isRepeating() { return repeating; }
        public boolean isCancelled() { return cancelled; }
        public void cancel() { this.cancelled = true; }
        public int getRemainingTicks() { return remainingTicks; }
    }

    /** Ejecuta una tarea en el pool de hilos y devuelve un Future. */
    public static Future<?> runAsync(Runnable r) { return EXEC.submit(r); }

    /** Envía un trabajo con retorno (Callable) y devuelve su Future. */
    public static <T> Future<T> submitAsync(Callable<T> c) { return EXEC.submit(c); }

    /** Igual que arriba pero con Supplier (más cómodo para lambdas). */
    public static <T> Future<T> submitAsync(Supplier<T> s) { return EXEC.submit(s::get); }

}
