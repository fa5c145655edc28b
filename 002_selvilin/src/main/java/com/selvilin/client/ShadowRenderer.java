/*
 * Keeps the directional-light shadow state for up to four terrain cascades and one entity shadow
 * map, and packs it into direct byte buffers that are copied into GPU uniform buffers. Each call
 * to updateLightMatrix picks the sun or the moon by day time and derives strength, softness,
 * night-blend and transition values. It then picks one cascade to refresh, with cold cascades
 * first and otherwise the most overdue, rebuilds that cascade's texel-snapped light-space matrices
 * and rewrites every upload buffer. The index it returns names the cascade to draw, and
 * markTerrainCascadeFresh then records that cascade as ready. A level change, a settings or shader
 * reload, or a render-distance change resets the cascades, and the singleton lives from init until
 * close.
 */
package com.selvilin.client;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.RenderTargetDescriptor;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

public final class ShadowRenderer {
    /**
     * Size of one cascade's caster block, as written by writeCasterUpload: a 64-byte matrix
     * followed by eight floats (32 bytes).
     */
    private static final int TERRAIN_MATRIX_BYTES = 96;
    private static final int MAX_TERRAIN_CASCADES = 4;
    private static final int TERRAIN_CASCADE_MATRIX_BYTES = 64;
    private static final int TERRAIN_CASCADE_PARAMS_BYTES = 16;
    /**
     * Size of the receiver block: four 64-byte cascade matrices (256), four 16-byte per-cascade
     * parameter rows (64) and eight global floats (32), giving 352.
     */
    private static final int TERRAIN_SPLIT_MATRIX_BYTES = 352;
    /**
     * Size of the entity block: two 4x4 float matrices of 64 bytes each.
     */
    private static final int ENTITY_MATRIX_BYTES = 128;
    /**
     * Cascade 0 has the finest map and the nearest band. The bands touch end to start, in blocks,
     * so 0-32, 32-96, 96-256 and 256-512.
     */
    private static final int[] BASE_TERRAIN_CASCADE_MAP_SIZES = { 4096, 2048, 1024, 512 };
    private static final float[] TERRAIN_CASCADE_START_DISTANCES = { 0.0F, 32.0F, 96.0F, 256.0F };
    private static final float[] TERRAIN_CASCADE_END_DISTANCES = { 32.0F, 96.0F, 256.0F, 512.0F };
    // Inner cascades refresh more often than outer ones.
    private static final int[] TERRAIN_CASCADE_REFRESH_INTERVAL_TICKS = { 2, 4, 20, 40 };
    /**
     * getTerrainSectionSnapshotKey divides the game tick by this, so the key moves on at most once
     * every four ticks.
     */
    private static final long TERRAIN_SECTION_SNAPSHOT_INTERVAL_TICKS = 4L;
    /**
     * The unscaled size of cascade 0. The real target size can differ once the quality preset's
     * resolution scale is applied.
     */
    public static final int SHADOW_MAP_SIZE = BASE_TERRAIN_CASCADE_MAP_SIZES[0];
    /**
     * The receiver distance is scaled by sqrt(2) so that the square map still covers receivers
     * lying along its diagonal.
     */
    private static final float SHADOW_DIAGONAL_COVERAGE_SCALE = (float) Math.sqrt(2.0);
    private static final float SHADOW_DISTANCE_PADDING = 16.0F;
    /**
     * The far plane sits at 2.5 half extents from the light, and the light sits 1.09375 half
     * extents behind the center. Depth therefore spans from 1.09375 half extents on the light side
     * of the center to 1.40625 half extents past it.
     */
    private static final float SHADOW_DEPTH_SCALE = 2.5F;
    private static final float SHADOW_LIGHT_DISTANCE_SCALE = 1.09375F;
    /**
     * Render-distance thresholds, in chunks, at which the second, third and fourth cascades switch
     * on. See getConfiguredActiveCascadeCount.
     */
    private static final int SECOND_CASCADE_RENDER_DISTANCE_CHUNKS = 3;
    private static final int THIRD_CASCADE_RENDER_DISTANCE_CHUNKS = 9;
    private static final int FOURTH_CASCADE_RENDER_DISTANCE_CHUNKS = 17;

    /**
     * Which kind of shadow pass the current thread is drawing. It is kept per thread in
     * SHADOW_STAGE.
     */
    public enum ShadowStage {
        NONE,
        TERRAIN_DEPTH,
        ENTITY_DEPTH
    }

    /**
     * Per-cascade state. When layoutValid is set, the cascade's matrices and distances have been
     * computed. When active is set, the cascade has also been drawn and marked fresh. An active
     * cascade is one whose map can be sampled.
     */
    private static final class TerrainShadowCascade {
        private final int baseMapSize;
        private final float nominalStartDistance;
        private final float nominalEndDistance;
        /**
         * The size actually allocated, in pixels, after quality scaling. It is set by
         * updateCascadeMapSizes.
         */
        private int mapSize;
        private RenderTarget target;
        /**
         * Holds this cascade's 96-byte caster block, filled by writeCasterUpload.
         */
        private final ByteBuffer uploadBuffer = ByteBuffer.allocateDirect(TERRAIN_MATRIX_BYTES).order(ByteOrder.nativeOrder());
        private final Matrix4f projection = new Matrix4f();
        /**
         * worldProjView maps world positions into this cascade's clip space. lightProjView is the
         * same matrix pre-translated by the camera position, so it takes camera-relative
         * positions.
         */
        private final Matrix4f worldProjView = new Matrix4f();
        private final Matrix4f lightProjView = new Matrix4f();
        /**
         * Frustum built from worldProjView and used by intersectsShadowVolume to cull world-space
         * boxes.
         */
        private final FrustumIntersection volume = new FrustumIntersection();
        private final Vector3f stableCenter = new Vector3f();
        private final Vector3f lightPos = new Vector3f();
        private boolean active;
        private boolean layoutValid;
        /**
         * Long.MIN_VALUE marks a cascade that has never been refreshed since its last
         * invalidation.
         */
        private long lastRefreshTick = Long.MIN_VALUE;
        private float receiverStartDistance;
        private float receiverEndDistance;
        private float halfExtent;
        private float texelWorldSize;

        private TerrainShadowCascade(int baseMapSize, float nominalStartDistance, float nominalEndDistance) {
            this.baseMapSize = baseMapSize;
            this.mapSize = baseMapSize;
            this.nominalStartDistance = nominalStartDistance;
            this.nominalEndDistance = nominalEndDistance;
        }
    }

    /**
     * Each thread starts at NONE. begin*Pass and endShadowPass switch the stage, and the isXxxPass
     * queries read it, only on the calling thread.
     */
    public static final ThreadLocal<ShadowStage> SHADOW_STAGE = ThreadLocal.withInitial(() -> ShadowStage.NONE);
    /**
     * Index of the cascade that the current thread's terrain pass is drawing. It is 0 outside a
     * terrain pass.
     */
    private static final ThreadLocal<Integer> ACTIVE_TERRAIN_CASCADE = ThreadLocal.withInitial(() -> 0);
    /**
     * Null until init and again after close.
     */
    private static ShadowRenderer INSTANCE;

    /**
     * The light's y component is lifted to this minimum so the light never drops below a shallow
     * angle above the horizon.
     */
    private static final float MIN_SHADOW_ELEVATION = 0.08F;
    /**
     * Day-time ticks, within a 24000-tick day, that bound the sunset, moon and sunrise blends in
     * updateLightMatrix.
     */
    private static final float SHADOW_SUNSET_SOFT_START_TICKS = 12000.0F;
    private static final float SHADOW_SUNSET_SWITCH_TICKS = 13000.0F;
    private static final float SHADOW_MOON_STABLE_TICKS = 14000.0F;
    private static final float SHADOW_DAWN_FADE_START_TICKS = 22300.0F;
    private static final float SHADOW_SUNRISE_SWITCH_TICKS = 23000.0F;
    private static final float SHADOW_DAY_STABLE_TICKS = 1000.0F;
    private static final float DAY_TICKS = 24000.0F;

    private final TerrainShadowCascade[] terrainCascades = new TerrainShadowCascade[] {
        new TerrainShadowCascade(BASE_TERRAIN_CASCADE_MAP_SIZES[0], TERRAIN_CASCADE_START_DISTANCES[0], TERRAIN_CASCADE_END_DISTANCES[0]),
        new TerrainShadowCascade(BASE_TERRAIN_CASCADE_MAP_SIZES[1], TERRAIN_CASCADE_START_DISTANCES[1], TERRAIN_CASCADE_END_DISTANCES[1]),
        new TerrainShadowCascade(BASE_TERRAIN_CASCADE_MAP_SIZES[2], TERRAIN_CASCADE_START_DISTANCES[2], TERRAIN_CASCADE_END_DISTANCES[2]),
        new TerrainShadowCascade(BASE_TERRAIN_CASCADE_MAP_SIZES[3], TERRAIN_CASCADE_START_DISTANCES[3], TERRAIN_CASCADE_END_DISTANCES[3])
    };
    /**
     * Number of cascades in use, from 1 to 4. updateLightMatrix recomputes it from render distance
     * and the quality preset.
     */
    private int activeTerrainCascadeCount = 1;
    /**
     * The three GPU buffers and their slices are created together in ensureGpuResources. The
     * slices are null until then.
     */
    private GpuBuffer shadowMatrixBuffer;
    public GpuBufferSlice shadowMatrixSlice;
    private GpuBuffer terrainShadowSplitBuffer;
    public GpuBufferSlice terrainShadowSplitSlice;
    private GpuBuffer entityShadowMatrixBuffer;
    public GpuBufferSlice entityShadowMatrixSlice;
    private RenderTarget entityShadowTarget;
    private final ByteBuffer terrainSplitUploadBuffer =
        ByteBuffer.allocateDirect(TERRAIN_SPLIT_MATRIX_BYTES).order(ByteOrder.nativeOrder());
    private final ByteBuffer entityUploadBuffer = ByteBuffer.allocateDirect(ENTITY_MATRIX_BYTES).order(ByteOrder.nativeOrder());

    /**
     * Scratch vectors shared across methods. shadowDir, lightRight, lightUp, shadowAnchor and
     * localCameraPos must be set by updateLightMatrix before updateCascade reads them.
     */
    private final Vector3f rawSunDir = new Vector3f();
    private final Vector3f rawMoonDir = new Vector3f();
    private final Vector3f shadowDir = new Vector3f();
    private final Vector3f upRef = new Vector3f();
    private final Vector3f cameraPosWorld = new Vector3f();
    private final Vector3f shadowAnchor = new Vector3f();
    private final Vector3f localCameraPos = new Vector3f();
    private final Vector3f lightRight = new Vector3f();
    private final Vector3f lightUp = new Vector3f();

    private final Matrix4f lightView = new Matrix4f();
    private final Matrix4f viewRotInv = new Matrix4f();
    private final Matrix4f lightEntityMat = new Matrix4f();

    /**
     * Level seen on the last getShadowTick call. When it differs from the current level, every
     * cached shadow is invalidated.
     */
    private ClientLevel cachedShadowLevel;
    private long lastShadowUpdateTick = Long.MIN_VALUE;
    private boolean shadowMapValid;
    /**
     * -1 never equals a real render distance, so the next updateLightMatrix resets the cascades.
     */
    private int cachedShadowRenderDistance = -1;
    /**
     * Starts at 1 and is bumped whenever terrain caches are invalidated, so that
     * getTerrainSectionSnapshotKey changes too.
     */
    private long terrainSectionSnapshotVersion = 1L;
    /**
     * Null forces ensureGpuResources to reallocate the targets on its next call.
     */
    private ShaderQualityPreset allocatedQualityPreset;

    private ShadowRenderer() {
    }

    /**
     * Falls back to 8 chunks while the options object does not yet exist.
     */
    private static int getCurrentRenderDistanceChunks() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.options == null) {
            return 8;
        }
        return minecraft.options.getEffectiveRenderDistance();
    }

    /**
     * Converts render distance to blocks, adds 16 of padding and clamps the result to 32..512. For
     * example, 12 chunks at a coverage scale of 1.0 gives 12*16+16 = 208. 32 chunks gives 528,
     * which is clamped to 512.
     */
    private static float getConfiguredShadowCoverageDistance(int renderDistanceChunks) {
        float renderDistanceBlocks = renderDistanceChunks * 16.0F * ShaderPackManager.getQualityPreset().coverageScale();
        return Math.min(
            TERRAIN_CASCADE_END_DISTANCES[MAX_TERRAIN_CASCADES - 1],
            Math.max(
                TERRAIN_CASCADE_END_DISTANCES[0],
                renderDistanceBlocks + SHADOW_DISTANCE_PADDING));
    }

    public static float getConfiguredShadowCoverageDistance() {
        return getConfiguredShadowCoverageDistance(getCurrentRenderDistanceChunks());
    }

    /**
     * Fewer than 3 chunks gives 1 cascade, 3-8 gives 2, 9-16 gives 3 and 17 or more gives 4, all
     * capped by the preset's maximum. For example, 12 chunks gives 3, or 2 if the preset allows
     * only two.
     */
    private static int getConfiguredActiveCascadeCount(int renderDistanceChunks) {
        int activeCascadeCount;
        if (renderDistanceChunks < SECOND_CASCADE_RENDER_DISTANCE_CHUNKS) {
            activeCascadeCount = 1;
        } else if (renderDistanceChunks < THIRD_CASCADE_RENDER_DISTANCE_CHUNKS) {
            activeCascadeCount = 2;
        } else if (renderDistanceChunks < FOURTH_CASCADE_RENDER_DISTANCE_CHUNKS) {
            activeCascadeCount = 3;
        } else {
            activeCascadeCount = 4;
        }
        return Math.min(activeCascadeCount, ShaderPackManager.getQualityPreset().maxTerrainCascades());
    }

    /**
     * Every cascade before the last active one ends at its nominal end. The last active cascade
     * stretches to the coverage distance, but always at least one block past its start. For
     * example, with 3 active and coverage 208, cascade 2 ends at max(97, 208) = 208.
     */
    private static float getCascadeReceiverEndDistance(int cascadeIndex, int activeCascadeCount, float configuredCoverageDistance) {
        if (cascadeIndex < activeCascadeCount - 1) {
            return TERRAIN_CASCADE_END_DISTANCES[cascadeIndex];
        }

        return Math.max(
            TERRAIN_CASCADE_START_DISTANCES[cascadeIndex] + 1.0F,
            configuredCoverageDistance);
    }

    /**
     * For example, an end of 32 gives 32*1.41421+16 = 61.25, the half extent used in the texel
     * example in updateCascade.
     */
    private static float getCascadeShadowHalfExtent(float receiverEndDistance) {
        return (receiverEndDistance * SHADOW_DIAGONAL_COVERAGE_SCALE) + SHADOW_DISTANCE_PADDING;
    }

    /**
     * For example, a half extent of 61.25 gives a depth of 153.125.
     */
    private static float getConfiguredShadowDepth(float shadowHalfExtent) {
        return shadowHalfExtent * SHADOW_DEPTH_SCALE;
    }

    /**
     * For example, a half extent of 61.25 places the light 66.99 blocks from the cascade center.
     */
    private static float getConfiguredShadowLightDistance(float shadowHalfExtent) {
        return shadowHalfExtent * SHADOW_LIGHT_DISTANCE_SCALE;
    }

    /**
     * Maps light elevation linearly from 1.35 at the minimum elevation of 0.08 down to 0.75
     * straight overhead. For example, y = 0.54 gives (0.54-0.08)/0.92 = 0.5, so the scale is 1.05.
     */
    private static float getReceiverNormalOffsetScale(Vector3f shadowDir) {
        float elevation = clamp01((shadowDir.y - MIN_SHADOW_ELEVATION) / (1.0F - MIN_SHADOW_ELEVATION));
        return lerp(1.35F, 0.75F, elevation);
    }

    public static int getMaxTerrainCascadeCount() {
        return MAX_TERRAIN_CASCADES;
    }

    /**
     * Equals cascade 0's receiver end. That is 32 blocks when more than one cascade is in use, and
     * the whole coverage distance when only one is.
     */
    public static float getEntityShadowDistance() {
        int renderDistanceChunks = getCurrentRenderDistanceChunks();
        int activeCascadeCount = getConfiguredActiveCascadeCount(renderDistanceChunks);
        float configuredCoverageDistance = getConfiguredShadowCoverageDistance(renderDistanceChunks);
        return getCascadeReceiverEndDistance(0, activeCascadeCount, configuredCoverageDistance);
    }

    /**
     * Clamps out-of-range indices to 0 or 3 instead of throwing.
     */
    private TerrainShadowCascade getCascade(int cascadeIndex) {
        return terrainCascades[Math.max(0, Math.min(cascadeIndex, terrainCascades.length - 1))];
    }

    /**
     * Clamped the same way as getCascade. For example, index 2 refreshes every 20 ticks.
     */
    private static int getCascadeRefreshIntervalTicks(int cascadeIndex) {
        return TERRAIN_CASCADE_REFRESH_INTERVAL_TICKS[
            Math.max(0, Math.min(cascadeIndex, TERRAIN_CASCADE_REFRESH_INTERVAL_TICKS.length - 1))];
    }

    /**
     * Wraps from Long.MAX_VALUE back to 1, so the version stays positive.
     */
    private void bumpTerrainSectionSnapshotVersion() {
        this.terrainSectionSnapshotVersion = this.terrainSectionSnapshotVersion == Long.MAX_VALUE
            ? 1L
            : this.terrainSectionSnapshotVersion + 1L;
    }

    /**
     * Clearing the layout and the refresh tick makes chooseTerrainCascadeToRefresh treat the
     * cascade as cold.
     */
    private void invalidateTerrainCascade(TerrainShadowCascade cascade) {
        this.disableCascade(cascade);
        cascade.lastRefreshTick = Long.MIN_VALUE;
    }

    private void invalidateTerrainShadowCaches() {
        for (TerrainShadowCascade cascade : this.terrainCascades) {
            this.invalidateTerrainCascade(cascade);
        }
        this.bumpTerrainSectionSnapshotVersion();
    }

    /**
     * Counts only the cascades below activeTerrainCascadeCount, so an active flag left on a higher
     * cascade is ignored.
     */
    private int getReadyTerrainCascadeCount() {
        int readyTerrainCascadeCount = 0;
        for (int cascadeIndex = 0; cascadeIndex < this.activeTerrainCascadeCount; cascadeIndex++) {
            if (this.terrainCascades[cascadeIndex].active) {
                readyTerrainCascadeCount++;
            }
        }
        return readyTerrainCascadeCount;
    }

    /**
     * A cold cascade below the active count wins first, in index order. With no level, the method
     * returns -1. Otherwise it returns the due cascade that is most overdue, or -1 if none is due.
     * For example, at tick 100, cascade 0 last refreshed at 98 is 0 ticks overdue, while cascade 2
     * last refreshed at 70 is 10 ticks overdue, so cascade 2 is chosen.
     */
    private int chooseTerrainCascadeToRefresh(long currentShadowTick) {
        for (int cascadeIndex = 0; cascadeIndex < this.activeTerrainCascadeCount; cascadeIndex++) {
            if (!this.terrainCascades[cascadeIndex].active) {
                return cascadeIndex;
            }
        }

        if (currentShadowTick == Long.MIN_VALUE) {
            return -1;
        }

        int selectedCascadeIndex = -1;
        long bestOverdueTicks = Long.MIN_VALUE;
        int bestRefreshIntervalTicks = Integer.MIN_VALUE;
        for (int cascadeIndex = 0; cascadeIndex < this.activeTerrainCascadeCount; cascadeIndex++) {
            TerrainShadowCascade cascade = this.terrainCascades[cascadeIndex];
            int refreshIntervalTicks = getCascadeRefreshIntervalTicks(cascadeIndex);
            long nextRefreshTick = cascade.lastRefreshTick + refreshIntervalTicks;
            long overdueTicks = currentShadowTick - nextRefreshTick;
            if (overdueTicks < 0L) {
                continue;
            }

            // Ties are broken first by the longer refresh interval, then by the lower index.
            if (selectedCascadeIndex < 0
                || overdueTicks > bestOverdueTicks
                || (overdueTicks == bestOverdueTicks && refreshIntervalTicks > bestRefreshIntervalTicks)
                || (overdueTicks == bestOverdueTicks
                    && refreshIntervalTicks == bestRefreshIntervalTicks
                    && cascadeIndex < selectedCascadeIndex)) {
                selectedCascadeIndex = cascadeIndex;
                bestOverdueTicks = overdueTicks;
                bestRefreshIntervalTicks = refreshIntervalTicks;
            }
        }

        return selectedCascadeIndex;
    }

    /**
     * Gives "cold" when the age is unknown. Otherwise it gives the ticks since the last refresh,
     * clamped to 0 if game time has gone backwards.
     */
    private static String getCascadeAgeText(long currentShadowTick, TerrainShadowCascade cascade) {
        if (!cascade.active || currentShadowTick == Long.MIN_VALUE || cascade.lastRefreshTick == Long.MIN_VALUE) {
            return "cold";
        }

        return Long.toString(Math.max(0L, currentShadowTick - cascade.lastRefreshTick));
    }

    /**
     * Resets both the whole-map bookkeeping and every cascade. Used on level, settings, shader and
     * target changes.
     */
    private void invalidateShadowMap() {
        this.shadowMapValid = false;
        this.lastShadowUpdateTick = Long.MIN_VALUE;
        this.cachedShadowRenderDistance = -1;
        this.invalidateTerrainShadowCaches();
    }

    /**
     * Has a side effect: switching level, including to or from no level, invalidates every cache
     * before the tick is read. It returns Long.MIN_VALUE when there is no level.
     */
    private long getShadowTick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != this.cachedShadowLevel) {
            this.cachedShadowLevel = minecraft.level;
            this.invalidateShadowMap();
        }

        return this.cachedShadowLevel != null ? this.cachedShadowLevel.getGameTime() : Long.MIN_VALUE;
    }

    /**
     * Replaces the singleton. getInstance returns null before this call and after close.
     */
    public static void init() {
        INSTANCE = new ShadowRenderer();
    }

    public static ShadowRenderer getInstance() {
        return INSTANCE;
    }

    public static boolean isChunkShadowPass() {
        return SHADOW_STAGE.get() == ShadowStage.TERRAIN_DEPTH;
    }

    public static boolean isEntityShadowPass() {
        return SHADOW_STAGE.get() == ShadowStage.ENTITY_DEPTH;
    }

    public static boolean isShadowPass() {
        return SHADOW_STAGE.get() != ShadowStage.NONE;
    }

    /**
     * Negative indices stored by a caller read back as 0.
     */
    public static int getActiveTerrainCascadeIndex() {
        return Math.max(0, ACTIVE_TERRAIN_CASCADE.get());
    }

    /**
     * Sets the stage and the cascade index for this thread. endShadowPass must follow to restore
     * NONE and index 0.
     */
    public static void beginTerrainShadowPass(int cascadeIndex) {
        SHADOW_STAGE.set(ShadowStage.TERRAIN_DEPTH);
        ACTIVE_TERRAIN_CASCADE.set(cascadeIndex);
    }

    public static void beginEntityShadowPass() {
        SHADOW_STAGE.set(ShadowStage.ENTITY_DEPTH);
        ACTIVE_TERRAIN_CASCADE.set(0);
    }

    public static void endShadowPass() {
        SHADOW_STAGE.set(ShadowStage.NONE);
        ACTIVE_TERRAIN_CASCADE.set(0);
    }

    private static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    private static float lerp(float start, float end, float delta) {
        return start + ((end - start) * delta);
    }

    /**
     * Hermite smoothstep. For example, edges 12000 and 13000 with a value of 12500 give t = 0.5
     * and a result of 0.5.
     */
    private static float smoothstep(float edge0, float edge1, float value) {
        float t = clamp01((value - edge0) / (edge1 - edge0));
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Handles ranges that cross midnight by adding a day to the end and to early values. For
     * example, with a start of 23000 and an end of 1000, a value of 500 becomes 24500, so t =
     * 1500/2000 = 0.75 and the result is 0.84375.
     */
    private static float smoothstepWrapped(float start, float end, float value) {
        float wrappedValue = value;
        float wrappedEnd = end;
        if (wrappedEnd < start) {
            wrappedEnd += DAY_TICKS;
            if (wrappedValue < start) {
                wrappedValue += DAY_TICKS;
            }
        }
        return smoothstep(start, wrappedEnd, wrappedValue);
    }

    /**
     * floorMod keeps the result in 0..23999 for negative times too. For example, -1000 gives
     * 23000.
     */
    private static float wrapDayTime(long dayTime) {
        return Math.floorMod(dayTime, (long) DAY_TICKS);
    }

    /**
     * Scales the size, clamps it to 256..8192 and rounds up to a multiple of 64. For example, a
     * base of 512 at a scale of 0.6 gives 307, which is rounded up to 320. A base of 4096 at 0.75
     * gives 3072 unchanged.
     */
    private static int getScaledShadowMapSize(int baseSize, ShaderQualityPreset qualityPreset) {
        int scaledSize = Math.round(baseSize * qualityPreset.shadowResolutionScale());
        scaledSize = Math.max(256, Math.min(8192, scaledSize));
        int sizeRemainder = scaledSize % 64;
        if (sizeRemainder != 0) {
            scaledSize += 64 - sizeRemainder;
        }
        return scaledSize;
    }

    /**
     * Allocates a square render target of size by size and prepares it.
     */
    private RenderTarget allocateShadowTarget(int size) {
        RenderTargetDescriptor descriptor = new RenderTargetDescriptor(
            size,
            size,
            true,
            0);
        RenderTarget target = descriptor.allocate();
        descriptor.prepare(target);
        return target;
    }

    private void allocateShadowTarget(TerrainShadowCascade cascade) {
        cascade.target = allocateShadowTarget(cascade.mapSize);
    }

    private void updateCascadeMapSizes(ShaderQualityPreset qualityPreset) {
        for (TerrainShadowCascade cascade : this.terrainCascades) {
            cascade.mapSize = getScaledShadowMapSize(cascade.baseMapSize, qualityPreset);
        }
    }

    /**
     * Nulls each field after destroying it, so that ensureGpuResources sees the target as missing
     * and reallocates it.
     */
    private void destroyShadowTargets() {
        for (TerrainShadowCascade cascade : this.terrainCascades) {
            if (cascade.target != null) {
                cascade.target.destroyBuffers();
                cascade.target = null;
            }
        }
        if (this.entityShadowTarget != null) {
            this.entityShadowTarget.destroyBuffers();
            this.entityShadowTarget = null;
        }
    }

    /**
     * Clearing the preset forces reallocation even when the same preset object comes back.
     */
    public void onSettingsChanged() {
        this.allocatedQualityPreset = null;
        this.invalidateShadowMap();
    }

    /**
     * Keeps the targets and buffers and only drops the cached cascades.
     */
    public void onShaderResourcesReloaded() {
        this.invalidateShadowMap();
    }

    /**
     * The three uniform buffers are created once, when the first of them is missing. The targets
     * are rebuilt when cascade 0 has none or the quality preset has changed. The entity target
     * takes cascade 0's scaled size. Because new targets hold nothing yet, reallocating also
     * invalidates every cascade.
     */
    private void ensureGpuResources() {
        ShaderQualityPreset qualityPreset = ShaderPackManager.getQualityPreset();
        if (this.shadowMatrixBuffer == null) {
            this.shadowMatrixBuffer = RenderSystem.getDevice().createBuffer(() -> "selvilin:shadow_matrices",
                GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST,
                TERRAIN_MATRIX_BYTES);
            this.shadowMatrixSlice = this.shadowMatrixBuffer.slice();

            this.terrainShadowSplitBuffer = RenderSystem.getDevice().createBuffer(() -> "selvilin:terrain_shadow_splits",
                GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST,
                TERRAIN_SPLIT_MATRIX_BYTES);
            this.terrainShadowSplitSlice = this.terrainShadowSplitBuffer.slice();

            this.entityShadowMatrixBuffer = RenderSystem.getDevice().createBuffer(() -> "selvilin:entity_shadow_matrices",
                GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST,
                ENTITY_MATRIX_BYTES);
            this.entityShadowMatrixSlice = this.entityShadowMatrixBuffer.slice();
        }

        if (this.terrainCascades[0].target == null || allocatedQualityPreset != qualityPreset) {
            destroyShadowTargets();
            updateCascadeMapSizes(qualityPreset);
            for (TerrainShadowCascade cascade : this.terrainCascades) {
                allocateShadowTarget(cascade);
            }
            this.entityShadowTarget = allocateShadowTarget(this.terrainCascades[0].mapSize);
            allocatedQualityPreset = qualityPreset;
            this.invalidateShadowMap();
        }
    }

    public RenderTarget getShadowTarget() {
        return this.getShadowTarget(0);
    }

    /**
     * May allocate resources on first use, and clamps the index as getCascade does.
     */
    public RenderTarget getShadowTarget(int cascadeIndex) {
        this.ensureGpuResources();
        return this.getCascade(cascadeIndex).target;
    }

    public RenderTarget getEntityShadowTarget() {
        this.ensureGpuResources();
        return this.entityShadowTarget;
    }

    public int getActiveTerrainCascadeCount() {
        return this.activeTerrainCascadeCount;
    }

    /**
     * Unlike getShadowTarget, returns false for out-of-range indices instead of clamping them.
     */
    public boolean isTerrainCascadeActive(int cascadeIndex) {
        return cascadeIndex >= 0
            && cascadeIndex < this.activeTerrainCascadeCount
            && this.getCascade(cascadeIndex).active;
    }

    /**
     * Combines the invalidation version with a 4-tick epoch. For example, version 1 at tick 100
     * gives 31*1 + 25 = 56. The key changes when the epoch advances or a cache reset bumps the
     * version.
     */
    public long getTerrainSectionSnapshotKey() {
        long shadowTick = this.getShadowTick();
        long snapshotEpoch = shadowTick == Long.MIN_VALUE
            ? Long.MIN_VALUE
            : shadowTick / TERRAIN_SECTION_SNAPSHOT_INTERVAL_TICKS;
        return 31L * this.terrainSectionSnapshotVersion + snapshotEpoch;
    }

    /**
     * Adds a blank line, a summary line and one line per cascade for all four. A cascade's state
     * is "off" above the configured count, "on" when active, "warm" when laid out but not yet
     * marked fresh, and "prep" otherwise.
     */
    public void appendDebugText(List<String> lines) {
        int renderDistanceChunks = getCurrentRenderDistanceChunks();
        float coverageDistance = getConfiguredShadowCoverageDistance(renderDistanceChunks);
        ShaderQualityPreset qualityPreset = ShaderPackManager.getQualityPreset();
        long currentShadowTick = this.getShadowTick();
        int readyTerrainCascadeCount = this.getReadyTerrainCascadeCount();
        lines.add("");
        lines.add(String.format(
            Locale.ROOT,
            "Selvilin Shadows: %s | %d/%d configured | rd=%dch | cover=%.0fb | cache=%d/%d ready",
            qualityPreset.displayName().getString(),
            this.activeTerrainCascadeCount,
            MAX_TERRAIN_CASCADES,
            renderDistanceChunks,
            coverageDistance,
            readyTerrainCascadeCount,
            this.activeTerrainCascadeCount));
        for (int cascadeIndex = 0; cascadeIndex < this.terrainCascades.length; cascadeIndex++) {
            TerrainShadowCascade cascade = this.terrainCascades[cascadeIndex];
            boolean configured = cascadeIndex < this.activeTerrainCascadeCount;
            // Before a layout exists, configured cascades show the distances they would get, and
            // unused ones show their nominal band.
            float startDistance = cascade.layoutValid ? cascade.receiverStartDistance : cascade.nominalStartDistance;
            float endDistance = cascade.layoutValid
                ? cascade.receiverEndDistance
                : configured
                ? getCascadeReceiverEndDistance(cascadeIndex, this.activeTerrainCascadeCount, coverageDistance)
                : cascade.nominalEndDistance;
            String texelText = cascade.layoutValid
                ? String.format(Locale.ROOT, "%.4f", cascade.texelWorldSize)
                : configured ? "pending" : "inactive";
            String halfExtentText = cascade.layoutValid
                ? String.format(Locale.ROOT, "%.1f", cascade.halfExtent)
                : configured ? "pending" : "inactive";
            String stateText = !configured
                ? "off "
                : cascade.active
                ? "on  "
                : cascade.layoutValid
                ? "warm"
                : "prep";
            String cadenceText = getCascadeAgeText(currentShadowTick, cascade)
                + "/"
                + getCascadeRefreshIntervalTicks(cascadeIndex)
                + "t";
            lines.add(String.format(
                Locale.ROOT,
                "  C%d %s | %dpx | %.0f-%.0fb | tex=%s | half=%s | age=%s",
                cascadeIndex,
                stateText,
                cascade.mapSize,
                startDistance,
                endDistance,
                texelText,
                halfExtentText,
                cadenceText));
        }
    }

    /**
     * Uses the same choice as updateLightMatrix, so it is true exactly when some cascade is cold
     * or due.
     */
    public boolean shouldRefreshShadowMap() {
        return this.chooseTerrainCascadeToRefresh(this.getShadowTick()) >= 0;
    }

    /**
     * Marks no cascade active. It only recomputes whether every configured cascade is already
     * ready and stamps the update tick and render distance.
     */
    public void markShadowMapFresh() {
        this.shadowMapValid = this.getReadyTerrainCascadeCount() >= this.activeTerrainCascadeCount;
        this.lastShadowUpdateTick = this.getShadowTick();
        this.cachedShadowRenderDistance = getCurrentRenderDistanceChunks();
    }

    /**
     * Expects the index that updateLightMatrix returned, after that cascade has been drawn. The
     * stamped tick starts its refresh interval.
     */
    public void markTerrainCascadeFresh(int cascadeIndex) {
        TerrainShadowCascade cascade = this.getCascade(cascadeIndex);
        cascade.active = true;
        cascade.lastRefreshTick = this.getShadowTick();
        this.shadowMapValid = this.getReadyTerrainCascadeCount() >= this.activeTerrainCascadeCount;
        this.lastShadowUpdateTick = cascade.lastRefreshTick;
        this.cachedShadowRenderDistance = getCurrentRenderDistanceChunks();
    }

    /**
     * Returns false until the cascade has a layout. Otherwise it tests the world-space box,
     * narrowed to float, against the cascade's frustum.
     */
    public boolean intersectsShadowVolume(AABB bounds, int cascadeIndex) {
        TerrainShadowCascade cascade = this.getCascade(cascadeIndex);
        if (!cascade.layoutValid) {
            return false;
        }

        return cascade.volume.testAab(
            (float) bounds.minX,
            (float) bounds.minY,
            (float) bounds.minZ,
            (float) bounds.maxX,
            (float) bounds.maxY,
            (float) bounds.maxZ);
    }

    /**
     * Builds an orthographic box with half width shadowHalfExtent and depth 0.1 to shadowDepth,
     * using zero-to-one depth. It centers the box on the camera projected into the light basis,
     * snaps that center and places the light shadowLightDistance back along shadowDir. lightRight,
     * lightUp and shadowDir must already hold the current basis.
     */
    private void updateCascade(
        TerrainShadowCascade cascade,
        float receiverStartDistance,
        float receiverEndDistance,
        float shadowHalfExtent,
        float shadowDepth,
        float shadowLightDistance) {
        cascade.layoutValid = true;
        cascade.receiverStartDistance = receiverStartDistance;
        cascade.receiverEndDistance = receiverEndDistance;
        cascade.halfExtent = shadowHalfExtent;
        cascade.projection.identity()
            .ortho(-shadowHalfExtent, shadowHalfExtent, -shadowHalfExtent, shadowHalfExtent, 0.1F, shadowDepth, true);

        // For example, cascade 0 ending at 32 has a half extent of 61.25 and a 4096 map, so a
        // texel is 122.5/4096 ≈ 0.0299 blocks.
        cascade.texelWorldSize = (shadowHalfExtent * 2.0F) / cascade.mapSize;
        float centerX = lightRight.dot(this.localCameraPos);
        float centerY = lightUp.dot(this.localCameraPos);
        // Depth along the light is not snapped, since moving along shadowDir does not shift the
        // texel grid.
        float centerZ = shadowDir.dot(this.localCameraPos);
        // Snapping the light-space center to whole texels keeps the grid fixed in the world as the
        // camera moves. With half extent 61.25 and a 4096 map, a texel is 122.5 / 4096 ≈ 0.0299
        // blocks. The anchor's own light-space offset (in double, as world coordinates can be
        // large) joins the snap, so the grid stays put when the anchor moves to another block.
        double texel = cascade.texelWorldSize;
        double anchorX = (double) lightRight.x * this.shadowAnchor.x + (double) lightRight.y * this.shadowAnchor.y
            + (double) lightRight.z * this.shadowAnchor.z;
        double anchorY = (double) lightUp.x * this.shadowAnchor.x + (double) lightUp.y * this.shadowAnchor.y
            + (double) lightUp.z * this.shadowAnchor.z;
        float snappedCenterX = (float) (Math.round((anchorX + centerX) / texel) * texel - anchorX);
        float snappedCenterY = (float) (Math.round((anchorY + centerY) / texel) * texel - anchorY);

        // stableCenter is the world position of the snapped center: the anchor plus the snapped
        // offsets along the light basis.
        cascade.stableCenter.set(this.shadowAnchor)
            .add(lightRight.x * snappedCenterX, lightRight.y * snappedCenterX, lightRight.z * snappedCenterX)
            .add(lightUp.x * snappedCenterY, lightUp.y * snappedCenterY, lightUp.z * snappedCenterY)
            .add(shadowDir.x * centerZ, shadowDir.y * centerZ, shadowDir.z * centerZ);
        cascade.lightPos.set(cascade.stableCenter)
            .add(
                shadowDir.x * shadowLightDistance,
                shadowDir.y * shadowLightDistance,
                shadowDir.z * shadowLightDistance);

        // shadowDir points from the receiver toward the light, which is why lightPos is reached by
        // adding it to the center.
        this.lightView.identity().lookAt(cascade.lightPos, cascade.stableCenter, lightUp);
        // Projection times view, so world positions map straight into this cascade's clip space.
        cascade.worldProjView.set(cascade.projection).mul(lightView);
        cascade.volume.set(cascade.worldProjView);
    }

    /**
     * Derives every size from the receiver end. For example, cascade 1 with 3 active ends at 96,
     * giving a half extent of 96*1.41421+16 ≈ 151.8, a depth of about 379.4 and a light distance
     * of about 166.0.
     */
    private void updateCascadeLayout(int cascadeIndex, float configuredCoverageDistance) {
        TerrainShadowCascade cascade = this.terrainCascades[cascadeIndex];
        float receiverStartDistance = cascade.nominalStartDistance;
        float receiverEndDistance = getCascadeReceiverEndDistance(
            cascadeIndex,
            this.activeTerrainCascadeCount,
            configuredCoverageDistance);
        float shadowHalfExtent = getCascadeShadowHalfExtent(receiverEndDistance);
        float shadowDepth = getConfiguredShadowDepth(shadowHalfExtent);
        float shadowLightDistance = getConfiguredShadowLightDistance(shadowHalfExtent);
        this.updateCascade(
            cascade,
            receiverStartDistance,
            receiverEndDistance,
            shadowHalfExtent,
            shadowDepth,
            shadowLightDistance);
    }

    /**
     * Gives the cascade an empty receiver range (end equals start), zero sizes and identity
     * matrices, so the split block marks it unusable.
     */
    private void disableCascade(TerrainShadowCascade cascade) {
        cascade.active = false;
        cascade.layoutValid = false;
        cascade.receiverStartDistance = cascade.nominalStartDistance;
        cascade.receiverEndDistance = cascade.nominalStartDistance;
        cascade.halfExtent = 0.0F;
        cascade.texelWorldSize = 0.0F;
        cascade.projection.identity();
        cascade.worldProjView.identity();
        cascade.lightProjView.identity();
        cascade.volume.set(cascade.worldProjView);
    }

    /**
     * JOML's get(ByteBuffer) does not advance the position, so the position is set to 64 by hand
     * before the floats. The rewind leaves the buffer ready to be read from byte 0.
     */
    private void writeCasterUpload(
        TerrainShadowCascade cascade,
        float shadowStrength,
        float shadowSoftness,
        float shadowNightBlend,
        float shadowTransition) {
        cascade.uploadBuffer.clear();
        cascade.lightProjView.get(cascade.uploadBuffer);
        cascade.uploadBuffer.position(TERRAIN_CASCADE_MATRIX_BYTES);
        cascade.uploadBuffer.putFloat(shadowDir.x);
        cascade.uploadBuffer.putFloat(shadowDir.y);
        cascade.uploadBuffer.putFloat(shadowDir.z);
        cascade.uploadBuffer.putFloat(0.0F);
        cascade.uploadBuffer.putFloat(shadowStrength);
        cascade.uploadBuffer.putFloat(shadowSoftness);
        cascade.uploadBuffer.putFloat(shadowNightBlend);
        cascade.uploadBuffer.putFloat(shadowTransition);
        cascade.uploadBuffer.rewind();
    }

    /**
     * Must run before rendering, since it updates the cascade count, the light direction and every
     * upload buffer. It returns the cascade to draw this time, or -1 when none is due. Layout work
     * happens only when a cascade is chosen.
     */
    public int updateLightMatrix(LevelRenderState levelRenderState, Matrix4fc viewRotMat) {
        this.ensureGpuResources();
        SkyRenderState sky = levelRenderState.skyRenderState;
        int renderDistanceChunks = getCurrentRenderDistanceChunks();
        float configuredCoverageDistance = getConfiguredShadowCoverageDistance(renderDistanceChunks);
        int configuredActiveTerrainCascadeCount = getConfiguredActiveCascadeCount(renderDistanceChunks);

        // Layouts depend on coverage distance and cascade count, so a change to either resets
        // every cascade.
        if (renderDistanceChunks != this.cachedShadowRenderDistance
            || configuredActiveTerrainCascadeCount != this.activeTerrainCascadeCount) {
            this.invalidateTerrainShadowCaches();
            this.cachedShadowRenderDistance = renderDistanceChunks;
        }

        this.activeTerrainCascadeCount = configuredActiveTerrainCascadeCount;
        // Cascades above the configured count are invalidated on every call, so they stay cold and
        // report as inactive.
        for (int cascadeIndex = this.activeTerrainCascadeCount; cascadeIndex < this.terrainCascades.length; cascadeIndex++) {
            this.invalidateTerrainCascade(this.terrainCascades[cascadeIndex]);
        }

        long currentShadowTick = this.getShadowTick();
        CustomCelestials.setCelestialDirection(sky.sunAngle, this.rawSunDir);
        CustomCelestials.setCelestialDirection(sky.moonAngle, this.rawMoonDir);

        // Falls back to 6000, which lies in the plain daytime branch, when there is no level.
        float dayTime = 6000.0F;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != null) {
            dayTime = wrapDayTime(minecraft.level.getOverworldClockTime());
        }

        // The moon lights shadows strictly between ticks 13000 and 23000, and the sun does
        // otherwise.
        boolean useMoonShadow = dayTime > SHADOW_SUNSET_SWITCH_TICKS && dayTime < SHADOW_SUNRISE_SWITCH_TICKS;
        shadowDir.set(useMoonShadow ? this.rawMoonDir : this.rawSunDir);

        float shadowStrength;
        float shadowSoftness;
        float shadowNightBlend;
        float shadowTransition;
        // For example, at 13500 moonRise is 0.5 and moonSet is 1. That gives a strength of 0.5,
        // softness 2.0, night blend 0.5 and transition 0.575. Near 23000, moonSet fades the
        // strength toward 0.
        if (useMoonShadow) {
            float moonRise = smoothstep(SHADOW_SUNSET_SWITCH_TICKS, SHADOW_MOON_STABLE_TICKS, dayTime);
            float moonSet = 1.0F - smoothstep(SHADOW_DAWN_FADE_START_TICKS, SHADOW_SUNRISE_SWITCH_TICKS, dayTime);
            float moonVisibility = moonRise * moonSet;
            shadowStrength = lerp(0.16F, 0.84F, moonRise) * moonSet;
            shadowSoftness = lerp(2.3F, 1.7F, moonRise);
            shadowNightBlend = moonVisibility;
            shadowTransition = lerp(0.95F, 0.2F, moonVisibility);
        } else if (dayTime >= SHADOW_SUNRISE_SWITCH_TICKS || dayTime < SHADOW_DAY_STABLE_TICKS) {
            float sunrise = smoothstepWrapped(SHADOW_SUNRISE_SWITCH_TICKS, SHADOW_DAY_STABLE_TICKS, dayTime);
            shadowStrength = lerp(0.35F, 1.0F, sunrise);
            shadowSoftness = lerp(1.45F, 1.0F, sunrise);
            shadowNightBlend = 0.0F;
            shadowTransition = 1.0F - sunrise;
        } else if (dayTime >= SHADOW_SUNSET_SOFT_START_TICKS) {
            float sunset = smoothstep(SHADOW_SUNSET_SOFT_START_TICKS, SHADOW_SUNSET_SWITCH_TICKS, dayTime);
            shadowStrength = 1.0F;
            shadowSoftness = lerp(1.0F, 1.35F, sunset);
            shadowNightBlend = 0.0F;
            shadowTransition = lerp(0.05F, 0.45F, sunset);
        } else {
            shadowStrength = 1.0F;
            shadowSoftness = 1.0F;
            shadowNightBlend = 0.0F;
            shadowTransition = 0.0F;
        }

        // Keeps a setting or below-horizon light at a shallow angle above the horizon. Normalizing
        // afterwards keeps the vector unit length.
        if (shadowDir.y < MIN_SHADOW_ELEVATION) {
            shadowDir.y = MIN_SHADOW_ELEVATION;
            shadowDir.normalize();
        }

        // Near-vertical light would make the cross product with world up degenerate, so +Z is used
        // as the reference instead.
        if (Math.abs(shadowDir.y) > 0.99F) {
            upRef.set(0.0F, 0.0F, 1.0F);
        } else {
            upRef.set(0.0F, 1.0F, 0.0F);
        }

        // Missing camera state falls back to the world origin.
        Vec3 cameraPos = levelRenderState.cameraRenderState != null ? levelRenderState.cameraRenderState.pos : Vec3.ZERO;
        this.cameraPosWorld.set((float) cameraPos.x, (float) cameraPos.y, (float) cameraPos.z);
        BlockPos cameraBlockPos = levelRenderState.cameraRenderState != null
            ? levelRenderState.cameraRenderState.blockPos
            : BlockPos.ZERO;
        // The layout works from the camera's offset relative to its block, and the block
        // coordinates enter the snapping step as the anchor.
        this.shadowAnchor.set(cameraBlockPos.getX(), cameraBlockPos.getY(), cameraBlockPos.getZ());
        this.localCameraPos.set(this.cameraPosWorld).sub(this.shadowAnchor);

        // Must be computed before the choice below, because cold cascades change how many layouts
        // are rebuilt.
        boolean hasColdTerrainCascades = this.getReadyTerrainCascadeCount() < this.activeTerrainCascadeCount;
        int terrainCascadeToRefresh = this.chooseTerrainCascadeToRefresh(currentShadowTick);
        // The light basis is rebuilt only when some cascade is about to be laid out. Cascades not
        // chosen keep their stored matrices.
        if (terrainCascadeToRefresh >= 0) {
            lightRight.set(upRef).cross(shadowDir).normalize();
            lightUp.set(shadowDir).cross(lightRight).normalize();

            // While any cascade is cold, every configured cascade without a layout is built at
            // once, so each one has matrices when its turn to draw comes. Otherwise only the
            // chosen cascade is relaid.
            if (hasColdTerrainCascades) {
                for (int cascadeIndex = 0; cascadeIndex < this.activeTerrainCascadeCount; cascadeIndex++) {
                    TerrainShadowCascade cascade = this.terrainCascades[cascadeIndex];
                    if (!cascade.layoutValid) {
                        this.updateCascadeLayout(cascadeIndex, configuredCoverageDistance);
                    }
                }
            } else {
                this.updateCascadeLayout(terrainCascadeToRefresh, configuredCoverageDistance);
            }
        }

        for (TerrainShadowCascade cascade : this.terrainCascades) {
            if (cascade.layoutValid) {
                // Pre-translating by the camera position lets this matrix take camera-relative
                // positions.
                cascade.lightProjView.set(cascade.worldProjView).translate(this.cameraPosWorld);
            } else {
                cascade.lightProjView.identity();
            }
        }

        for (TerrainShadowCascade cascade : this.terrainCascades) {
            this.writeCasterUpload(cascade, shadowStrength, shadowSoftness, shadowNightBlend, shadowTransition);
        }

        // Split layout: matrices at 64*i, then from byte 256 one row per cascade of texel size,
        // start, end and active flag, then the light direction, normal-offset scale and the four
        // light parameters.
        this.terrainSplitUploadBuffer.clear();
        for (int cascadeIndex = 0; cascadeIndex < this.terrainCascades.length; cascadeIndex++) {
            TerrainShadowCascade cascade = this.terrainCascades[cascadeIndex];
            this.terrainSplitUploadBuffer.position(cascadeIndex * TERRAIN_CASCADE_MATRIX_BYTES);
            cascade.lightProjView.get(this.terrainSplitUploadBuffer);
        }
        this.terrainSplitUploadBuffer.position(MAX_TERRAIN_CASCADES * TERRAIN_CASCADE_MATRIX_BYTES);
        for (TerrainShadowCascade cascade : this.terrainCascades) {
            this.terrainSplitUploadBuffer.putFloat(cascade.texelWorldSize);
            this.terrainSplitUploadBuffer.putFloat(cascade.receiverStartDistance);
            this.terrainSplitUploadBuffer.putFloat(cascade.receiverEndDistance);
            this.terrainSplitUploadBuffer.putFloat(cascade.active ? 1.0F : 0.0F);
        }
        float receiverNormalOffsetScale = getReceiverNormalOffsetScale(this.shadowDir);
        this.terrainSplitUploadBuffer.putFloat(this.shadowDir.x);
        this.terrainSplitUploadBuffer.putFloat(this.shadowDir.y);
        this.terrainSplitUploadBuffer.putFloat(this.shadowDir.z);
        this.terrainSplitUploadBuffer.putFloat(receiverNormalOffsetScale);
        this.terrainSplitUploadBuffer.putFloat(shadowStrength);
        this.terrainSplitUploadBuffer.putFloat(shadowSoftness);
        this.terrainSplitUploadBuffer.putFloat(shadowNightBlend);
        this.terrainSplitUploadBuffer.putFloat(shadowTransition);
        this.terrainSplitUploadBuffer.rewind();

        // Transposing inverts viewRotMat when it holds only a rotation.
        this.viewRotInv.set(viewRotMat).transpose();
        // Maps positions in the rotated camera space into cascade 0's shadow clip space. Cascade
        // 0's matrix is the one combined with the inverse view rotation here.
        this.lightEntityMat.set(this.terrainCascades[0].lightProjView).mul(this.viewRotInv);

        this.entityUploadBuffer.clear();
        this.lightEntityMat.get(this.entityUploadBuffer);
        // Entity layout: the combined matrix at byte 0 and the inverse view rotation at byte 64.
        this.entityUploadBuffer.position(64);
        this.viewRotInv.get(this.entityUploadBuffer);
        this.entityUploadBuffer.rewind();

        this.shadowMapValid = this.getReadyTerrainCascadeCount() >= this.activeTerrainCascadeCount;
        return terrainCascadeToRefresh;
    }

    /**
     * Writes cascade 0's caster block into the shared caster slice, plus the receiver and entity
     * blocks. The rewinds make each copy start at byte 0.
     */
    public void uploadLightMatrix(CommandEncoder encoder) {
        this.ensureGpuResources();
        this.terrainCascades[0].uploadBuffer.rewind();
        this.terrainSplitUploadBuffer.rewind();
        this.entityUploadBuffer.rewind();

        encoder.writeToBuffer(this.shadowMatrixSlice, this.terrainCascades[0].uploadBuffer);
        encoder.writeToBuffer(this.terrainShadowSplitSlice, this.terrainSplitUploadBuffer);
        encoder.writeToBuffer(this.entityShadowMatrixSlice, this.entityUploadBuffer);
    }

    /**
     * Overwrites the same caster slice that uploadLightMatrix uses, so the slice holds whichever
     * cascade was uploaded last.
     */
    public void uploadTerrainCascade(CommandEncoder encoder, int cascadeIndex) {
        this.ensureGpuResources();
        ByteBuffer uploadBuffer = this.getCascade(cascadeIndex).uploadBuffer;
        uploadBuffer.rewind();
        encoder.writeToBuffer(this.shadowMatrixSlice, uploadBuffer);
    }

    /**
     * Releases every target and buffer the singleton holds, then drops the singleton. init must
     * run again before getInstance returns anything.
     */
    public static void close() {
        if (INSTANCE != null) {
            for (TerrainShadowCascade cascade : INSTANCE.terrainCascades) {
                if (cascade.target != null) {
                    cascade.target.destroyBuffers();
                }
            }
            if (INSTANCE.entityShadowTarget != null) {
                INSTANCE.entityShadowTarget.destroyBuffers();
            }
            if (INSTANCE.shadowMatrixBuffer != null) {
                INSTANCE.shadowMatrixBuffer.close();
            }
            if (INSTANCE.terrainShadowSplitBuffer != null) {
                INSTANCE.terrainShadowSplitBuffer.close();
            }
            if (INSTANCE.entityShadowMatrixBuffer != null) {
                INSTANCE.entityShadowMatrixBuffer.close();
            }
            INSTANCE = null;
        }
    }
}
