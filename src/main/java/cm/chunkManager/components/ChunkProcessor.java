/*
 * Runs chunk operations on a pool of worker loops that drain a shared priority queue. submitTask
 * wraps an operation in a ChunkTask and queues it; each worker loop holds one pool thread, takes
 * tasks in priority and then age order, and the task completes its own future. Every 5 seconds
 * adjustThreadPool adds loops when the queue backs up and lowers the core size when it is quiet.
 * The load and unload helpers check chunk state on a worker and schedule the actual call on the
 * server main thread.
 */
package cm.chunkManager.components;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.bukkit.Chunk;
import org.bukkit.plugin.java.JavaPlugin;

public class ChunkProcessor {
    private final JavaPlugin plugin;
    private final Logger logger;
    private final ExecutorService executorService;
    private final ScheduledExecutorService scheduledExecutor;
    private final BlockingQueue<ChunkTask> taskQueue;
    private final AtomicInteger activeThreads;
    private final int maxThreads;
    private final int coreThreads;

    /**
     * A lower value runs first, so CRITICAL (0) is taken before LOW (3).
     */
    public enum TaskPriority {
        CRITICAL(0), HIGH(1), NORMAL(2), LOW(3);
        private final int value;
        TaskPriority(int value) { this.value = value; }
    }

    public static class ChunkTask implements Comparable<ChunkTask> {
        private final Chunk chunk;
        private final Consumer<Chunk> operation;
        private final TaskPriority priority;
        private final long timestamp;
        private final CompletableFuture<Void> future;

        public ChunkTask(Chunk chunk, Consumer<Chunk> operation, TaskPriority priority) {
            this.chunk = chunk;
            this.operation = operation;
            this.priority = priority;
            this.timestamp = System.currentTimeMillis();
            this.future = new CompletableFuture<>();
        }

        /**
         * Ties are broken by creation time in milliseconds; tasks created in the same millisecond
         * compare equal, and the queue gives no order between them.
         */
        @Override
        public int compareTo(ChunkTask other) {
            int priorityCompare = Integer.compare(this.priority.value, other.priority.value);
            if (priorityCompare != 0) return priorityCompare;
            return Long.compare(this.timestamp, other.timestamp);
        }

        /**
         * Exceptions from the operation go into the future instead of propagating, so the worker
         * loop's catch does not see them; only non-Exception throwables escape.
         */
        public void execute() {
            try {
                operation.accept(chunk);
                future.complete(null);
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
        }

        public CompletableFuture<Void> getFuture() {
            return future;
        }
    }

    /**
     * Starts coreThreads worker loops right away; ThreadPoolExecutor rejects a core size above
     * maxThreads or a maxThreads of zero or less.
     */
    public ChunkProcessor(JavaPlugin plugin, int coreThreads, int maxThreads) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.coreThreads = coreThreads;
        this.maxThreads = maxThreads;
        this.activeThreads = new AtomicInteger(0);
        this.taskQueue = new PriorityBlockingQueue<>();
        
        ThreadFactory threadFactory = new ThreadFactory() {
            private final AtomicInteger threadNumber = new AtomicInteger(1);
            
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "ChunkProcessor-" + threadNumber.getAndIncrement());
                // Daemon threads do not keep the JVM running; this factory serves both executors,
                // so thread numbers continue across them.
                thread.setDaemon(true);
                return thread;
            }
        };
        
        // Each worker holds a pool thread for its whole life, so extra worker loops need the core
        // size raised first or they wait in the pool's own queue.
        this.executorService = new ThreadPoolExecutor(
            coreThreads,
            maxThreads,
            60L,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            threadFactory,
            new ThreadPoolExecutor.CallerRunsPolicy()
        );
        
        this.scheduledExecutor = Executors.newScheduledThreadPool(2, threadFactory);
        
        // Workers and the adjuster start before the constructor returns, so tasks can be submitted
        // at once.
        startWorkers();
    }

    private void startWorkers() {
        for (int i = 0; i < coreThreads; i++) {
            // A loop returns only when interrupted, so each submission holds one pool thread for
            // good.
            executorService.submit(this::processTaskQueue);
        }
        
        scheduledExecutor.scheduleAtFixedRate(
            this::adjustThreadPool,
            0,
            5,
            TimeUnit.SECONDS
        );
    }

    /**
     * activeThreads counts loops that are currently inside a task, and the finally block keeps it
     * right even if execute throws. The 1 s poll timeout makes the loop recheck the interrupt flag
     * while the queue is empty.
     */
    private void processTaskQueue() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                ChunkTask task = taskQueue.poll(1, TimeUnit.SECONDS);
                if (task != null) {
                    activeThreads.incrementAndGet();
                    try {
                        task.execute();
                    } finally {
                        activeThreads.decrementAndGet();
                    }
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag before leaving, so the pool can see that the thread
                // was interrupted.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                logger.severe("Error processing chunk task: " + e.getMessage());
            }
        }
    }

    private void adjustThreadPool() {
        int queueSize = taskQueue.size();
        int active = activeThreads.get();
        
        ThreadPoolExecutor tpe = (ThreadPoolExecutor) executorService;
        int currentPoolSize = tpe.getPoolSize();
        
        // Grows only while over 50 tasks are waiting; e.g. a pool of 4 with a maximum of 8 gets a
        // core size of 6 and two new loops.
        if (queueSize > 50 && currentPoolSize < maxThreads) {
            // Увеличиваем пул потоков
            tpe.setCorePoolSize(Math.min(currentPoolSize + 2, maxThreads));
            // Submits min(current+2, max) - current loops, e.g. 1 when the pool is at 7 of 8; the
            // core size is raised first so they get threads rather than waiting.
            for (int i = currentPoolSize; i < Math.min(currentPoolSize + 2, maxThreads); i++) {
                executorService.submit(this::processTaskQueue);
            }
        } else if (queueSize < 10 && active < 2 && currentPoolSize > coreThreads) {
            // Уменьшаем пул потоков
            int newCoreSize = Math.max(coreThreads, currentPoolSize - 1);
            // Keeps the core size from exceeding the pool's maximum.
            newCoreSize = Math.min(newCoreSize, tpe.getMaximumPoolSize());
            tpe.setCorePoolSize(newCoreSize);
        }
    }

    public CompletableFuture<Void> submitTask(Chunk chunk, Consumer<Chunk> operation, TaskPriority priority) {
        ChunkTask task = new ChunkTask(chunk, operation, priority);
        // The queue is unbounded, so offer always accepts the task; the returned future completes
        // when a worker runs it.
        taskQueue.offer(task);
        return task.getFuture();
    }

    /**
     * The future completes once the load is scheduled on the main thread, not once the chunk is
     * loaded; isLoaded is read on the worker thread.
     */
    public CompletableFuture<Void> submitLoadTask(Chunk chunk) {
        return submitTask(chunk, c -> {
            if (!c.isLoaded()) {
                plugin.getServer().getScheduler().runTask(plugin, () -> c.load(true));
            }
        }, TaskPriority.NORMAL);
    }

    /**
     * LOW priority puts unloads behind any waiting loads; like loading, completion means
     * scheduled, not done.
     */
    public CompletableFuture<Void> submitUnloadTask(Chunk chunk) {
        return submitTask(chunk, c -> {
            if (c.isLoaded()) {
                plugin.getServer().getScheduler().runTask(plugin, () -> c.unload());
            }
        }, TaskPriority.LOW);
    }

    /**
     * The per-task futures are dropped, so the caller cannot wait on a batch.
     */
    public void submitBatch(Collection<Chunk> chunks, Consumer<Chunk> operation, TaskPriority priority) {
        chunks.forEach(chunk -> submitTask(chunk, operation, priority));
    }

    public int getQueueSize() {
        return taskQueue.size();
    }

    public int getActiveThreads() {
        return activeThreads.get();
    }

    /**
     * Worker loops end only on interrupt, so awaitTermination normally waits its full 10 s, during
     * which queued tasks still run, before shutdownNow interrupts them.
     */
    public void shutdown() {
        scheduledExecutor.shutdown();
        executorService.shutdown();
        try {
            if (!executorService.awaitTermination(10, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
        }
        // Tasks still waiting are cancelled, so nothing waits on their futures.
        ChunkTask task;
        while ((task = taskQueue.poll()) != null) {
            task.getFuture().cancel(false);
        }
    }
}
