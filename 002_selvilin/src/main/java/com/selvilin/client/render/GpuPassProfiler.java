/*
 * Measures how long groups of GPU passes take using timestamp queries, and feeds the sums per
 * category to DrawStats. Each frame lazily gets its own query pool on the first begin call, and
 * begin and end write two timestamps into it. endFrame queues the frame. Later beginFrame and
 * endFrame calls publish queued frames oldest first once their results arrive, then close their
 * pools. Profiling is fixed at class load; when it is off, calls do nothing except that beginFrame
 * publishes zero GPU times.
 */
package com.selvilin.client.render;

import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuQueryPool;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalLong;

public final class GpuPassProfiler {
    public enum Category {
        SHADOW,
        AO,
        WATER,
        CLOUD,
        ATMOSPHERE,
        BLOOM,
        FXAA,
        POST
    }

    /**
     * Each sample uses two slots, so a frame holds at most 64 samples.
     */
    private static final int MAX_QUERIES = 128;
    /**
     * Past eight queued frames, the oldest are closed without being published.
     */
    private static final int MAX_PENDING_FRAMES = 8;
    private static final boolean ENABLED =
        Boolean.getBoolean("selvilin.profileGpu") || Boolean.getBoolean("selvilin.logShaderProfiles");
    private static final ArrayDeque<Frame> PENDING_FRAMES = new ArrayDeque<>();

    private static Frame currentFrame;

    private GpuPassProfiler() {
    }

    public static void beginFrame() {
        if (!ENABLED) {
            DrawStats.publishGpuStats(0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L);
            return;
        }
        collectReadyFrames();
        // Drops the frame reference so the first begin of this frame creates a new pool.
        currentFrame = null;
    }

    public static void endFrame() {
        if (!ENABLED) {
            return;
        }
        if (currentFrame != null) {
            PENDING_FRAMES.addLast(currentFrame);
            currentFrame = null;
        }
        collectReadyFrames();
        trimPendingFrames();
    }

    public static int begin(RenderPass pass, Category category) {
        if (!ENABLED) {
            return -1;
        }
        Frame frame = ensureFrame();
        // Returns -1 when no pool exists or a pair of slots would not fit. At nextQuery 126 the
        // pair 126 and 127 still fits; at 128 it does not. end ignores a -1 handle.
        if (frame == null || frame.nextQuery + 1 >= MAX_QUERIES) {
            return -1;
        }
        int startQuery = frame.nextQuery++;
        int endQuery = frame.nextQuery++;
        pass.writeTimestamp(frame.pool, startQuery);
        frame.samples.add(new Sample(category, startQuery, endQuery));
        // The handle is the sample's index in the current frame.
        return frame.samples.size() - 1;
    }

    public static void end(RenderPass pass, int handle) {
        // Ignores -1 handles and any call after the current frame was cleared, so a begin and its
        // end must fall within the same frame.
        if (currentFrame == null || handle < 0 || handle >= currentFrame.samples.size()) {
            return;
        }
        pass.writeTimestamp(currentFrame.pool, currentFrame.samples.get(handle).endQuery);
    }

    public static int begin(CommandEncoder encoder, Category category) {
        if (!ENABLED) {
            return -1;
        }
        Frame frame = ensureFrame();
        if (frame == null || frame.nextQuery + 1 >= MAX_QUERIES) {
            return -1;
        }
        int startQuery = frame.nextQuery++;
        int endQuery = frame.nextQuery++;
        encoder.writeTimestamp(frame.pool, startQuery);
        frame.samples.add(new Sample(category, startQuery, endQuery));
        return frame.samples.size() - 1;
    }

    public static void end(CommandEncoder encoder, int handle) {
        if (currentFrame == null || handle < 0 || handle >= currentFrame.samples.size()) {
            return;
        }
        encoder.writeTimestamp(currentFrame.pool, currentFrame.samples.get(handle).endQuery);
    }

    private static Frame ensureFrame() {
        if (currentFrame != null) {
            return currentFrame;
        }
        // If querying the device or creating the pool throws a RuntimeException, this returns
        // null. The next begin then tries again.
        try {
            float timestampPeriod = RenderSystem.getDevice().getDeviceInfo().timestampPeriod();
            currentFrame = new Frame(
                RenderSystem.getDevice().createTimestampQueryPool(MAX_QUERIES),
                timestampPeriod
            );
            return currentFrame;
        } catch (RuntimeException ignored) {
            currentFrame = null;
            return null;
        }
    }

    private static void collectReadyFrames() {
        while (!PENDING_FRAMES.isEmpty()) {
            Frame frame = PENDING_FRAMES.peekFirst();
            // Stops at the first frame that is not ready, so newer ready frames wait behind it.
            if (!frame.isReady()) {
                break;
            }
            PENDING_FRAMES.removeFirst();
            // When several frames are ready, each publish overwrites the previous one, so
            // DrawStats keeps the newest.
            publish(frame);
            frame.pool.close();
        }
    }

    private static void publish(Frame frame) {
        long[] totals = new long[Category.values().length];
        for (Sample sample : frame.samples) {
            OptionalLong start = frame.pool.getValue(sample.startQuery);
            OptionalLong end = frame.pool.getValue(sample.endQuery);
            // Samples with a missing timestamp, or with an end before their start, are left out of
            // the totals.
            if (
                start.isEmpty()
                || end.isEmpty()
                || end.getAsLong() < start.getAsLong()
            ) {
                continue;
            }
            // Query values are in ticks, and multiplying by the timestamp period gives
            // nanoseconds; for example, 2000 ticks at 0.5 gives 1000 ns.
            long nanos = Math.round((end.getAsLong() - start.getAsLong()) * frame.timestampPeriod);
            totals[sample.category.ordinal()] += nanos;
        }
        DrawStats.publishGpuStats(
            totals[Category.SHADOW.ordinal()],
            totals[Category.AO.ordinal()],
            totals[Category.WATER.ordinal()],
            totals[Category.CLOUD.ordinal()],
            totals[Category.ATMOSPHERE.ordinal()],
            totals[Category.BLOOM.ordinal()],
            totals[Category.FXAA.ordinal()],
            totals[Category.POST.ordinal()]
        );
    }

    private static void trimPendingFrames() {
        while (PENDING_FRAMES.size() > MAX_PENDING_FRAMES) {
            Frame stale = PENDING_FRAMES.removeFirst();
            stale.pool.close();
        }
    }

    public static void close() {
        if (currentFrame != null) {
            currentFrame.pool.close();
            currentFrame = null;
        }
        while (!PENDING_FRAMES.isEmpty()) {
            PENDING_FRAMES.removeFirst().pool.close();
        }
    }

    private record Sample(Category category, int startQuery, int endQuery) {
    }

    private static final class Frame {
        private final GpuQueryPool pool;
        private final float timestampPeriod;
        private final List<Sample> samples = new ArrayList<>();
        private int nextQuery;

        private Frame(GpuQueryPool pool, float timestampPeriod) {
            this.pool = pool;
            this.timestampPeriod = timestampPeriod;
        }

        /**
         * A frame counts as ready once its last sample's end timestamp has a value. A frame with
         * no samples is ready at once.
         */
        private boolean isReady() {
            if (this.samples.isEmpty()) {
                return true;
            }
            Sample lastSample = this.samples.get(this.samples.size() - 1);
            return this.pool.getValue(lastSample.endQuery).isPresent();
        }
    }
}
