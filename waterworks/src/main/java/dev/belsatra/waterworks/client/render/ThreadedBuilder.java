/*
 * Builds wave-surface geometry for chunks around the camera on background worker threads. The
 * client tick starts the workers once and then sweeps the render radius through a local list,
 * moving a few chunk keys per call into a shared job queue; asyncAddChunkJob puts keys at that
 * queue's front. Workers block on the queue, build each chunk through WaterWaveSurfaceRenderer
 * with the cached level and camera height, and post section-dirty marks to the main thread. A
 * level change or shutdown clears the cached position and both queues, and shutdown also stops and
 * joins the workers so that the next tick starts new ones.
 */
package dev.belsatra.waterworks.client.render;

import dev.belsatra.waterworks.WaterworksConfig;
import dev.belsatra.waterworks.client.WaterWaveSurfaceRenderer;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Stack;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadedBuilder {
    static final Logger LOGGER = LogManager.getLogger("ChunkBuilder");

    /**
     * Level, camera chunk and radius from the last tick; MIN_VALUE marks a field as unset, so the
     * first tick always differs from it.
     */
    private static ClientLevel cachedLevel;
    private static volatile int cachedCenterChunkX = Integer.MIN_VALUE;
    private static volatile int cachedCenterChunkZ = Integer.MIN_VALUE;
    private static volatile int cachedRenderChunkRadius = Integer.MIN_VALUE;
    private static int cameraY;

    private static boolean initialized = false;

    private static final int MAX_LAZY_CHUNKS_PER_TICK = 24;

    private static final Stack<Thread> threads = new Stack<>();

    private static final Deque<Long> LAZY_CHUNKS = new ArrayDeque<>();


    /**
     * Does nothing unless workers were started and the queue still runs; queued jobs are cleared
     * before the workers are stopped.
     */
    public static void shutdown() {
        if (JobQueue.isRunning() && initialized) {
            clearCache();
            shutdownThreads();
            initialized = false;
        }
    }

    private static void shutdownThreads() {
        LOGGER.info("Stopping worker threads");

        // Once the flag is clear, a worker that wakes gets null from waitForNextJob and leaves its
        // loop; workers still blocked on the semaphore are released by the interrupt below.
        JobQueue.isRunning.set(false);

        for (Thread thread : threads) {
            try {
                //Give the worker a moment to exit, then interrupt it and wait until it has finished
                thread.join(5L);
                thread.interrupt();
                thread.join();
            } catch (InterruptedException ignored) {
            }
        }

        threads.clear();
    }

    /**
     * Adds to the front of the queue, so this chunk is built before lazily swept chunks that are
     * already waiting.
     */
    public static void asyncAddChunkJob(int x, int z) {
        JobQueue.add(ChunkPos.asLong(x, z), true);
    }

    public static void tick(Minecraft mc, ClientLevel level) {
        // Runs on the first call, or the first after shutdown; it reopens the queue and starts the
        // configured number of workers at priority 3. A count of zero starts none, and then no
        // lazy chunks are moved below.
        if (!initialized) {
            JobQueue.isRunning.set(true);
            initialized = true;

            int count = WaterworksConfig.maxChunkBuilderThreads();
            for (int i = 0; i < count; i++) {
                ChunkBuilderRunnable chunkWorker = new ChunkBuilderRunnable();
                Thread thread = new Thread(chunkWorker, "Chunk Builder Worker #" + i);
                thread.setPriority(Math.max(0, Thread.NORM_PRIORITY - 2));
                thread.start();

                threads.push(thread);
            }

            LOGGER.info("Started {} chunk builder threads", threads.size());
        }

        Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
        int centerChunkX = Mth.floor(camera.x) >> 4;
        int centerChunkZ = Mth.floor(camera.z) >> 4;

        cameraY = Mth.floor(Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().y);
        int renderChunkRadius = mc.options.getEffectiveRenderDistance();

        // A different level object drops the cached position and all pending jobs before the new
        // level is cached.
        if (cachedLevel == null) {
            cachedLevel = level;
        } else if (cachedLevel != level) {
            clearCache();
            cachedLevel = level;
        }

        if (centerChunkX != cachedCenterChunkX || centerChunkZ != cachedCenterChunkZ || renderChunkRadius != cachedRenderChunkRadius) {
            cachedCenterChunkX = centerChunkX;
            cachedCenterChunkZ = centerChunkZ;
            cachedRenderChunkRadius = renderChunkRadius;
        }

        // Refilled only once drained, so a new centre or radius applies after the current sweep
        // finishes. Columns grow outward by |x|, each spanning the whole radius in z; x = 0 adds
        // each position twice, and radius 2 yields 30 entries.
        if (LAZY_CHUNKS.isEmpty()) {
            for (int x = 0; x <= cachedRenderChunkRadius; x++) {
                for (int z = -cachedRenderChunkRadius; z <= cachedRenderChunkRadius; z++) {
                    LAZY_CHUNKS.addLast(ChunkPos.asLong(cachedCenterChunkX + x, cachedCenterChunkZ + z));
                    LAZY_CHUNKS.addLast(ChunkPos.asLong(cachedCenterChunkX - x, cachedCenterChunkZ + z));
                }
            }
        }

        // Moves at most twice the worker count, capped at 24, to the back of the job queue each
        // tick; e.g. 4 workers move 8 keys and 16 workers move 24.
        for (int i = 0; i < threads.size() * 2 && i < MAX_LAZY_CHUNKS_PER_TICK; i++) {
            Long chunk = LAZY_CHUNKS.poll();

            if (chunk != null) {
                JobQueue.add(chunk, false);
            }
        }
    }

    /**
     * Resets all cached state and removes all queued jobs.
     * Called when the level changes and on shutdown.
     */
    public static void clearCache() {
        cachedLevel = null;
        cachedCenterChunkX = Integer.MIN_VALUE;
        cachedCenterChunkZ = Integer.MIN_VALUE;
        cachedRenderChunkRadius = Integer.MIN_VALUE;

        LAZY_CHUNKS.clear();
        JobQueue.clearJobs();
    }

    private static class ChunkBuilderRunnable implements Runnable {

        public ChunkBuilderRunnable() {
        }

        @Override
        public void run() {
            // An interrupt while waiting clears the shared flag, which ends the loop for every
            // worker, not only this one.
            while (JobQueue.isRunning()) {
                Long chunkJob;

                try {
                    chunkJob = JobQueue.waitForNextJob();
                } catch (InterruptedException e) {
                    //Chunk Builder was stopped
                    JobQueue.isRunning.set(false);
                    continue;
                }

                if (chunkJob == null) {
                    continue;
                }

                int chunkX = ChunkPos.getX(chunkJob);
                int chunkZ = ChunkPos.getZ(chunkJob);

                // The level is read once into a local, so the build and the dirty marks use the
                // same value even if clearCache nulls the field meanwhile; a null level skips
                // both.
                ClientLevel level = cachedLevel;
                if (level != null) {
                    WaterWaveSurfaceRenderer.buildChunkThreaded(level, chunkX, chunkZ, cameraY);
                }
                markSectionsDirty(level, chunkX, chunkZ, cameraY);
            }
        }

        /**
         * Marks sections from one below the lower of the sea and camera sections to one above the
         * higher, clamped to the level's section bounds; e.g. sea level 63 (section 3) and camera
         * y 100 (section 6) give sections 2 to 7. Each mark is submitted to the client executor.
         */
        private static void markSectionsDirty(ClientLevel level, int chunkX, int chunkZ, int cameraY) {
            if (level == null) {
                return;
            }

            int seaSection = level.getSeaLevel() >> 4;
            int cameraSection = cameraY >> 4;
            int minSectionY = Math.max(level.getMinSection(), Math.min(seaSection, cameraSection) - 1);
            int maxSectionY = Math.min(level.getMaxSection(), Math.max(seaSection, cameraSection) + 1);

            for (int sy = minSectionY; sy <= maxSectionY; sy++) {
                int finalSy = sy;
                Minecraft.getInstance().submit(() -> Minecraft.getInstance().levelRenderer.setSectionDirty(chunkX, finalSy, chunkZ));
            }
        }
    }


    /**
     * The semaphore holds one permit per added job. The one-permit cacheLock serialises add
     * against clearJobs, which keeps the job list and the permit count in step across adds and
     * clears.
     */
    private static class JobQueue {
        private static ConcurrentLinkedDeque<Long> jobs = new ConcurrentLinkedDeque<>();

        private static final AtomicBoolean isRunning = new AtomicBoolean(true);

        private static final Semaphore semaphore = new Semaphore(0);
        private static final Semaphore cacheLock = new Semaphore(1);

        /**
         * Permits are drained after the list is emptied, so waiting workers don't wake for removed
         * jobs; an interrupt while waiting for the lock stops the queue instead.
         */
        public static void clearJobs() {
            try {
                cacheLock.acquire();
            } catch (InterruptedException e) {
                isRunning.set(false);
                return;
            }

            LOGGER.debug("Cache lock acquired by render thread, clearing cache");
            jobs.clear();
            semaphore.drainPermits();

            cacheLock.release();
        }

        public static boolean isRunning() {
            return isRunning.get();
        }

        public static int getJobCount() {
            return semaphore.availablePermits();
        }

        /**
         * @return Position of a chunk to be updated, or null once the queue has stopped
         */
        public static Long waitForNextJob() throws InterruptedException {
            // A permit with no job behind it sends the loop back to wait again; this happens when
            // a clear runs while a worker is between acquire and poll.
            while (isRunning()) {
                semaphore.acquire();

                if (!isRunning()) {
                    return null;
                }

                Long job = jobs.poll();

                if (job != null) {
                    return job;
                }
            }

            return null;
        }

        /**
         * Adds a chunk to the build queue; important chunks go to the front.
         *
         * @param chunk Chunk to build as a long from {@link ChunkPos#asLong(int, int)}
         */
        public static void add(Long chunk, boolean important) {
            try {
                cacheLock.acquire();
            } catch (InterruptedException e) {
                //JobQueue was stopped
                isRunning.set(false);
                return;
            }


            // Checked under the lock so that no job is queued after shutdown has cleared the flag.
            if (!isRunning()) {
                //Cache lock was acquired after JobQueue was stopped, don't add new jobs
                cacheLock.release();
                return;
            }

            if (important) {
                jobs.addFirst(chunk);
            } else {
                jobs.addLast(chunk);
            }

            semaphore.release();
            cacheLock.release();
        }

    }
}
