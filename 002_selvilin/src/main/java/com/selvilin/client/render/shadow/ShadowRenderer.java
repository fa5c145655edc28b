/*
 * Computes the shadow matrices for a directional light over up to three distance cascades, and
 * owns the depth targets and uniform buffers they are drawn into and read from. The light
 * direction is a sun and moon blend; the entity map reuses the nearest cascade's matrix, and a
 * separate perspective matrix serves the held light. Each frame updateLightMatrix picks the
 * cascade count from render distance and quality preset, blends the sun and moon directions and
 * refits the layouts of the cascades that are due. It then fills CPU staging buffers and returns
 * the indices to redraw. uploadLightMatrix or ensureLightMatrixUploaded copy the staged data to
 * the GPU, and markTerrainCascadeFresh records a redrawn cascade. Thread-local stage flags tell
 * other render code which shadow pass is running, and level, setting, render-distance, camera and
 * light changes invalidate the cached state.
 */
package com.selvilin.client.render.shadow;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.RenderTargetDescriptor;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderSystem;
import com.selvilin.client.config.ShaderQualityPreset;
import com.selvilin.client.pack.ShaderPackManager;
import com.selvilin.client.render.CustomCelestials;
import com.selvilin.client.render.DrawStats;
import com.selvilin.client.render.SceneLightUniforms;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

/**
 * Shadow Map Pass — produces shadow maps from the directional light.
 * Uses up to 3 cascades for terrain (tighter near, wider far). The entity
 * shadow map reuses the nearest cascade's matrix, and a separate perspective
 * shadow map is produced for the held light.
 *
 * Cascade layout (receiver distances in blocks):
 *   0: [0 – 48]     near  — high detail
 *   1: [48 – 160]   mid   — medium detail
 *   2: [160 – 384]  far   — lower detail, slower refresh
 */
public final class ShadowRenderer {
    /**
     * Which depth pass the current thread is drawing; NONE outside any pass. TERRAIN_DEPTH and
     * ENTITY_DEPTH belong to the directional light, the two HELD_LIGHT stages to the perspective
     * held-light map.
     */
    public enum ShadowStage {
        NONE,
        TERRAIN_DEPTH,
        ENTITY_DEPTH,
        HELD_LIGHT_TERRAIN_DEPTH,
        HELD_LIGHT_ENTITY_DEPTH
    }

    // --- Uniform buffer sizes ---
    private static final int TERRAIN_MATRIX_BYTES = 96;
    /**
     * Uniform slice offsets must be multiples of this, so each cascade's 96-byte block (a 64-byte
     * matrix plus eight floats) is placed at a 256-byte step rather than packed tightly.
     */
    private static final int UNIFORM_BUFFER_OFFSET_ALIGNMENT = 256;
    /**
     * Cascade i's caster block starts at i * 256 bytes: 0, 256 and 512 in the 768-byte matrix
     * buffer.
     */
    private static final int TERRAIN_MATRIX_STRIDE_BYTES = UNIFORM_BUFFER_OFFSET_ALIGNMENT;
    private static final int MAX_TERRAIN_CASCADES = 3;
    /**
     * One column-major 4x4 float matrix, 64 bytes.
     */
    private static final int TERRAIN_CASCADE_MATRIX_BYTES = 16 * Float.BYTES;
    private static final int TERRAIN_CASCADE_PARAMS_BYTES = 4 * Float.BYTES;
    /**
     * Split buffer: three matrices (192 bytes), then four floats per cascade (48 bytes), then
     * twelve shared floats (48 bytes), 288 bytes in all, matching the writes at the end of
     * updateLightMatrix.
     */
    private static final int TERRAIN_SPLIT_MATRIX_BYTES = MAX_TERRAIN_CASCADES
        * (TERRAIN_CASCADE_MATRIX_BYTES + TERRAIN_CASCADE_PARAMS_BYTES)
        + (12 * Float.BYTES);
    /**
     * Two 4x4 matrices: the light matrix multiplied by the inverse view rotation, then the inverse
     * view rotation itself.
     */
    private static final int ENTITY_MATRIX_BYTES = 128;
    /**
     * The held-light map size is fixed and is not scaled by the quality preset, unlike the cascade
     * maps.
     */
    private static final int HELD_LIGHT_SHADOW_MAP_SIZE = 1024;

    // --- Cascade configuration ---

    private static final int[] BASE_TERRAIN_CASCADE_MAP_SIZES = {4096, 2048, 1024};
    /**
     * Nominal receiver range per cascade, index-aligned with the size table; only the last active
     * cascade's end is stretched to the configured coverage.
     */
    private static final float[] TERRAIN_CASCADE_START_DISTANCES = {0f, 48f, 160f};
    private static final float[] TERRAIN_CASCADE_END_DISTANCES = {48f, 160f, 384f};
    /**
     * Minimum ticks between refreshes, indexed by cascade. Cascade 0 has 0 on every preset, so
     * once active it counts as due on every tick.
     */
    private static final int[] LOW_TERRAIN_CASCADE_REFRESH_INTERVAL_TICKS = {0, 4, 20};
    private static final int[] MEDIUM_TERRAIN_CASCADE_REFRESH_INTERVAL_TICKS = {0, 2, 14};
    private static final int[] HIGH_TERRAIN_CASCADE_REFRESH_INTERVAL_TICKS = {0, 1, 12};
    private static final int[] ULTRA_TERRAIN_CASCADE_REFRESH_INTERVAL_TICKS = {0, 1, 10};
    /**
     * Base snapshot intervals; the effective interval per cascade is raised to three times that
     * cascade's refresh interval when that is larger.
     */
    private static final long LOW_TERRAIN_SECTION_SNAPSHOT_INTERVAL_TICKS = 4L;
    private static final long MEDIUM_TERRAIN_SECTION_SNAPSHOT_INTERVAL_TICKS = 6L;
    private static final long HIGH_TERRAIN_SECTION_SNAPSHOT_INTERVAL_TICKS = 8L;
    private static final long ULTRA_TERRAIN_SECTION_SNAPSHOT_INTERVAL_TICKS = 10L;
    /**
     * Base size of the nearest cascade; the allocated maps use preset-scaled sizes instead.
     */
    public static final int SHADOW_MAP_SIZE = BASE_TERRAIN_CASCADE_MAP_SIZES[0];

    /**
     * Added to the render distance in blocks before coverage is clamped to the 48–384 block range.
     */
    private static final float SHADOW_DISTANCE_PADDING = 16.0f;
    /**
     * Minimum light-space depth as a multiple of the cascade half extent; a half extent of 60
     * gives a depth of at least 150.
     */
    private static final float SHADOW_DEPTH_SCALE = 2.5f;
    /**
     * Floor for the near edge of the camera slice fitted by cascade 0, whose nominal start is 0.
     */
    private static final float SHADOW_FRUSTUM_NEAR_DISTANCE = 0.25f;
    /**
     * Added to each half of the fitted light-space width and height before the square extent is
     * chosen.
     */
    private static final float SHADOW_FRUSTUM_XY_PADDING = 12.0f;
    /**
     * Extra depth on both sides of the receiver slice is max(96, receiverEnd * 1.25), so a cascade
     * ending at 208 blocks gets 260 blocks of padding each way.
     */
    private static final float SHADOW_CASTER_DEPTH_PADDING = 96.0f;
    private static final float SHADOW_CASTER_DEPTH_SCALE = 1.25f;
    /**
     * A camera move of 8 blocks or more from the cached position makes the active cascades
     * overdue.
     */
    private static final float SHADOW_FRUSTUM_REANCHOR_DISTANCE = 8.0f;
    /**
     * Forward vectors whose dot product drops below this value, the cosine of about 10 degrees,
     * count as a turn.
     */
    private static final float SHADOW_FRUSTUM_REANCHOR_DOT = 0.9848077f;
    /**
     * Smallest depth span allowed for a cascade and smallest coverage fed to the cascade count.
     */
    private static final float MIN_CASCADE_COVERAGE_DISTANCE = 1.0f;
    private static final float HELD_LIGHT_SHADOW_NEAR_DISTANCE = 0.15f;
    /**
     * The held-light shadow far distance is radius * 1.6, but never under 6 blocks.
     */
    private static final float HELD_LIGHT_SHADOW_DISTANCE_SCALE = 1.60f;
    private static final float HELD_LIGHT_SHADOW_MIN_DISTANCE = 6.0f;
    private static final float HELD_LIGHT_SHADOW_FOV_RADIANS = (float) Math.toRadians(72.0);

    /**
     * Per-thread, so a stage set by one thread is not seen by code running on another; every
     * thread starts at NONE.
     */
    public static final ThreadLocal<ShadowStage> SHADOW_STAGE =
        ThreadLocal.withInitial(() -> ShadowStage.NONE);
    /**
     * Cascade index of the running terrain pass; reset to 0 by every non-terrain begin call and by
     * endShadowPass.
     */
    private static final ThreadLocal<Integer> ACTIVE_TERRAIN_CASCADE =
        ThreadLocal.withInitial(() -> 0);

    /**
     * Null until ensureInitialized runs and again after close.
     */
    private static ShadowRenderer INSTANCE;

    // Per-cascade state
    private static final class TerrainShadowCascade {
        /**
         * Unscaled size from the base table; mapSize holds the preset-scaled size that is actually
         * allocated.
         */
        private final int baseMapSize;
        private final float nominalStartDistance;
        private final float nominalEndDistance;
        private int mapSize;
        /**
         * Square depth target of mapSize pixels; null before ensureGpuResources and after
         * destroyShadowTargets.
         */
        private RenderTarget target;
        /**
         * 96-byte staging block for this cascade's caster uniform, written by writeCasterUpload
         * and copied to its slice by uploadLightMatrix.
         */
        private final ByteBuffer uploadBuffer = ByteBuffer.allocateDirect(TERRAIN_MATRIX_BYTES)
            .order(ByteOrder.nativeOrder());
        private final Matrix4f projection = new Matrix4f();
        /**
         * World-space orthographic projection times the light view; culling uses it through
         * volume.
         */
        private final Matrix4f worldProjView = new Matrix4f();
        /**
         * worldProjView translated by the camera position, so it takes camera-relative positions;
         * this is the matrix uploaded to the GPU.
         */
        private final Matrix4f lightProjView = new Matrix4f();
        /**
         * Culling planes built from worldProjView and tested with world-space boxes in
         * intersectsShadowVolume.
         */
        private final FrustumIntersection volume = new FrustumIntersection();
        /**
         * Light-space center whose two lateral coordinates are snapped to whole texels.
         */
        private final Vector3f stableCenter = new Vector3f();
        private final Vector3f lightPos = new Vector3f();
        /**
         * Set only by markTerrainCascadeFresh, after a depth map has been drawn, and cleared when
         * the cascade is disabled.
         */
        private boolean active;
        /**
         * True once a layout has been fitted; a cascade can have a layout without yet being
         * active.
         */
        private boolean layoutValid;
        /**
         * Long.MIN_VALUE means never refreshed; the chooser picks inactive cascades first whatever
         * this holds.
         */
        private long lastRefreshTick = Long.MIN_VALUE;
        private float receiverStartDistance;
        private float receiverEndDistance;
        /**
         * Half side of the square ortho window in blocks; texelWorldSize is the full width divided
         * by mapSize.
         */
        private float halfExtent;
        private float texelWorldSize;

        /**
         * mapSize starts at the base size and is replaced by the scaled size in
         * updateCascadeMapSizes before any target is allocated.
         */
        private TerrainShadowCascade(int baseMapSize, float nominalStartDistance, float nominalEndDistance) {
            this.baseMapSize = baseMapSize;
            this.mapSize = baseMapSize;
            this.nominalStartDistance = nominalStartDistance;
            this.nominalEndDistance = nominalEndDistance;
        }
    }

    /**
     * Exactly MAX_TERRAIN_CASCADES entries, each built from the same index of the three
     * configuration tables; the arrays sized by MAX_TERRAIN_CASCADES rely on this count.
     */
    private final TerrainShadowCascade[] terrainCascades = {
        new TerrainShadowCascade(
            BASE_TERRAIN_CASCADE_MAP_SIZES[0],
            TERRAIN_CASCADE_START_DISTANCES[0],
            TERRAIN_CASCADE_END_DISTANCES[0]
        ),
        new TerrainShadowCascade(
            BASE_TERRAIN_CASCADE_MAP_SIZES[1],
            TERRAIN_CASCADE_START_DISTANCES[1],
            TERRAIN_CASCADE_END_DISTANCES[1]
        ),
        new TerrainShadowCascade(
            BASE_TERRAIN_CASCADE_MAP_SIZES[2],
            TERRAIN_CASCADE_START_DISTANCES[2],
            TERRAIN_CASCADE_END_DISTANCES[2]
        )
    };
    /**
     * Number of cascades in use this frame, recomputed by updateLightMatrix; cascades at or above
     * this index are kept invalidated.
     */
    private int activeTerrainCascadeCount = 1;
    // Shared uniform buffers
    private GpuBuffer shadowMatrixBuffer;
    /**
     * Three 96-byte views into shadowMatrixBuffer at 256-byte steps.
     */
    private final GpuBufferSlice[] shadowMatrixSlices = new GpuBufferSlice[MAX_TERRAIN_CASCADES];
    private GpuBuffer terrainShadowSplitBuffer;
    /**
     * Public so render code can bind the split uniform directly; null until ensureGpuResources
     * runs.
     */
    public GpuBufferSlice terrainShadowSplitSlice;
    private GpuBuffer entityShadowMatrixBuffer;
    public GpuBufferSlice entityShadowMatrixSlice;
    // Entity shadow map (sized like the nearest cascade)
    private RenderTarget entityShadowTarget;
    private GpuBuffer heldLightShadowMatrixBuffer;
    private GpuBufferSlice heldLightShadowMatrixSlice;
    private GpuBuffer heldLightEntityMatrixBuffer;
    private GpuBufferSlice heldLightEntityMatrixSlice;
    private RenderTarget heldLightShadowTarget;
    /**
     * True once the entity target has been cleared since the last invalidation;
     * invalidateShadowMap resets it so the next frame clears again.
     */
    private boolean entityShadowTargetClean;
    /**
     * Whether the cleared entity map currently holds caster depth.
     */
    private boolean entityShadowMapContainsCasters;
    /**
     * Written into the split buffer by the next updateLightMatrix as 1.0 or 0.0.
     */
    private boolean frameHasEntityShadowCasters;
    /**
     * Set by updateHeldLightShadow only when a held light with a usable direction was found this
     * frame.
     */
    private boolean heldLightShadowActive;
    /**
     * 288-byte staging block for the split uniform, laid out as TERRAIN_SPLIT_MATRIX_BYTES
     * describes.
     */
    private final ByteBuffer terrainSplitUploadBuffer = ByteBuffer.allocateDirect(TERRAIN_SPLIT_MATRIX_BYTES)
        .order(ByteOrder.nativeOrder());
    private final ByteBuffer entityUploadBuffer = ByteBuffer.allocateDirect(ENTITY_MATRIX_BYTES)
        .order(ByteOrder.nativeOrder());
    /**
     * Same 96-byte layout as a cascade caster block, so held-light terrain passes read the same
     * kind of input.
     */
    private final ByteBuffer heldLightShadowUploadBuffer = ByteBuffer.allocateDirect(TERRAIN_MATRIX_BYTES)
        .order(ByteOrder.nativeOrder());
    private final ByteBuffer heldLightEntityUploadBuffer = ByteBuffer.allocateDirect(ENTITY_MATRIX_BYTES)
        .order(ByteOrder.nativeOrder());

    // --- Reusable temp vectors (avoid per-frame allocations) ---
    private final Vector3f rawSunDir = new Vector3f();
    private final Vector3f rawMoonDir = new Vector3f();
    private final Vector3f shadowDir = new Vector3f();
    /**
     * Starts pointing straight up and is overwritten the first time a usable frame seeds the light
     * rotation cache.
     */
    private final Vector3f cachedShadowDir = new Vector3f(0f, 1f, 0f);
    private final Vector3f upRef = new Vector3f();
    private final Vector3f cameraPosWorld = new Vector3f();
    /**
     * Camera block position in integer coordinates; frustum corners are measured from here, so
     * light-space values stay small.
     */
    private final Vector3f shadowAnchor = new Vector3f();
    /**
     * Light-space axes derived from upRef and shadowDir; recomputed only on frames that refit a
     * cascade.
     */
    private final Vector3f lightRight = new Vector3f();
    private final Vector3f lightUp = new Vector3f();
    private final Matrix4f lightView = new Matrix4f();
    private final Matrix4f heldLightView = new Matrix4f();
    /**
     * Transpose of the view rotation, which for a pure rotation matrix is also its inverse.
     */
    private final Matrix4f viewRotInv = new Matrix4f();
    private final Matrix4f lightEntityMat = new Matrix4f();
    private final Matrix4f heldLightProjView = new Matrix4f();
    private final Matrix4f heldLightEntityMat = new Matrix4f();
    private final Vector3f scratchFrustumCorner = new Vector3f();
    private final Vector3f cameraForward = new Vector3f();
    private final Vector3f cameraLeft = new Vector3f();
    private final Vector3f cameraUp = new Vector3f();
    /**
     * Camera forward for this frame, compared against cachedFrustumForward to detect turns.
     */
    private final Vector3f currentFrustumForward = new Vector3f();
    private final Vector3f cachedFrustumCameraPos = new Vector3f();
    private final Vector3f cachedFrustumForward = new Vector3f();

    private final Vector3f heldLightPos = new Vector3f();
    private final Vector3f heldLightDir = new Vector3f();
    private final Vector3f heldLightTarget = new Vector3f();

    /**
     * Level the shadow state belongs to; a different level seen in getShadowTick wipes all caches.
     */
    private ClientLevel cachedShadowLevel;
    private long lastShadowUpdateTick = Long.MIN_VALUE;
    /**
     * True when every configured cascade has rendered at least once.
     */
    private boolean shadowMapValid;
    private boolean lightMatrixUploadedThisFrame;
    private boolean frustumCacheInitialized;
    private boolean shadowDirCacheInitialized;
    /**
     * -1 makes updateLightMatrix see a change and invalidate terrain caches on the next frame.
     */
    private int cachedShadowRenderDistance = -1;
    /**
     * Per-cascade counter folded into the snapshot key; bumped when a layout changes or caches are
     * cleared, and wraps from Long.MAX_VALUE to 1.
     */
    private final long[] terrainSectionSnapshotVersions = new long[MAX_TERRAIN_CASCADES];
    /**
     * Preset the current targets were allocated for; null forces reallocation.
     */
    private ShaderQualityPreset allocatedQualityPreset;
    /**
     * Debug figures last reported by recordTerrainCasterBuild and recordTerrainRenderPlanCache,
     * per cascade index.
     */
    private final int[] lastTerrainCasterSectionCounts = new int[MAX_TERRAIN_CASCADES];
    private final int[] lastTerrainRenderableSectionCounts = new int[MAX_TERRAIN_CASCADES];
    private final int[] lastTerrainCasterDrawCounts = new int[MAX_TERRAIN_CASCADES];
    private final long[] terrainRenderPlanCacheHits = new long[MAX_TERRAIN_CASCADES];
    private final long[] terrainRenderPlanCacheMisses = new long[MAX_TERRAIN_CASCADES];
    private final boolean[] lastTerrainRenderPlanCacheHit = new boolean[MAX_TERRAIN_CASCADES];
    private final String[] lastTerrainRenderPlanCacheReason = new String[MAX_TERRAIN_CASCADES];
    /**
     * Running counts shown in the debug overlay.
     */
    private long shadowDepthPassRuns;
    private long shadowDepthPassSkips;
    private boolean lastShadowDepthPassSkipped;
    private long entityShadowRenderFrames;
    private long entityShadowReuseFrames;
    private boolean lastEntityShadowReused;

    // --- Shadow fade constants ---
    private static final float MIN_SHADOW_ELEVATION = 0.08f;
    /**
     * Times of day in ticks, within a 24000-tick day.
     */
    private static final float SHADOW_SUNSET_SOFT_START_TICKS = 12000.0f;
    private static final float SHADOW_SUNSET_SWITCH_TICKS = 13000.0f;
    private static final float SHADOW_MOON_STABLE_TICKS = 14000.0f;
    private static final float SHADOW_DAWN_FADE_START_TICKS = 22300.0f;
    private static final float SHADOW_SUNRISE_SWITCH_TICKS = 23000.0f;
    private static final float SHADOW_DAY_STABLE_TICKS = 1000.0f;
    /**
     * Day length used to unwrap ranges that cross midnight in smoothstepWrapped.
     */
    private static final float DAY_TICKS = 24000.0f;

    /**
     * Instances are only created through ensureInitialized.
     */
    private ShadowRenderer() {
    }

    // --- Configuration ---

    private static int getCurrentRenderDistanceChunks() {
        Minecraft minecraft = Minecraft.getInstance();
        // Options can be null very early in startup; 8 chunks is the fallback.
        if (minecraft.options == null) {
            return 8;
        }
        return minecraft.options.getEffectiveRenderDistance();
    }

    private static float getConfiguredShadowCoverageDistance(int renderDistanceChunks) {
        // Example: 12 chunks at coverageScale 1.0 gives 192 + 16 = 208 blocks; 32 chunks gives
        // 528, clamped to 384; 2 chunks gives 48. The result always lies in [48, 384].
        float renderDistanceBlocks = renderDistanceChunks * 16.0f
            * ShaderPackManager.getShadowQualityPreset().coverageScale();
        return Math.min(
            TERRAIN_CASCADE_END_DISTANCES[MAX_TERRAIN_CASCADES - 1],
            Math.max(TERRAIN_CASCADE_END_DISTANCES[0], renderDistanceBlocks + SHADOW_DISTANCE_PADDING)
        );
    }

    /**
     * Reads the live render distance and preset on each call.
     */
    public static float getConfiguredShadowCoverageDistance() {
        return getConfiguredShadowCoverageDistance(getCurrentRenderDistanceChunks());
    }

    private static int getCoverageDrivenCascadeCount(float coverageDistance, int maxTerrainCascades) {
        // The preset cap is bounded to [0, 3]; a cap of 0 yields no cascades.
        int boundedMaxCascadeCount = Math.max(0, Math.min(maxTerrainCascades, MAX_TERRAIN_CASCADES));
        if (boundedMaxCascadeCount == 0) {
            return 0;
        }

        int activeCascadeCount = 1;
        float boundedCoverageDistance = Math.max(MIN_CASCADE_COVERAGE_DISTANCE, coverageDistance);
        // One cascade is added for each nominal end the coverage exceeds. With cap 3, coverage 208
        // passes 48 and 160 and gives 3, and coverage 100 passes only 48 and gives 2. Coverage of
        // exactly 48 stays at 1 because the test is strict.
        while (activeCascadeCount < boundedMaxCascadeCount
            && boundedCoverageDistance > TERRAIN_CASCADE_END_DISTANCES[activeCascadeCount - 1]) {
            activeCascadeCount++;
        }
        return activeCascadeCount;
    }

    private static int getConfiguredActiveCascadeCount(float configuredCoverageDistance) {
        return getCoverageDrivenCascadeCount(
            configuredCoverageDistance,
            ShaderPackManager.getShadowQualityPreset().maxTerrainCascades()
        );
    }

    private static float getCascadeReceiverEndDistance(int cascadeIndex,
                                                       int activeCascadeCount,
                                                       float configuredCoverageDistance) {
        // Every cascade but the last keeps its nominal end, so cascades 0 and 1 of 3 end at 48 and
        // 160. The last one stretches or shrinks to the coverage distance.
        if (cascadeIndex < activeCascadeCount - 1) {
            return TERRAIN_CASCADE_END_DISTANCES[cascadeIndex];
        }

        // The end is at least 1 block past the nominal start. Two cascades with coverage 100 put
        // cascade 1 at 48–100; a cap of 1 with coverage 208 makes cascade 0 span 0–208.
        return Math.max(
            TERRAIN_CASCADE_START_DISTANCES[cascadeIndex] + MIN_CASCADE_COVERAGE_DISTANCE,
            configuredCoverageDistance
        );
    }

    private static float getConfiguredShadowDepth(float shadowHalfExtent) {
        return shadowHalfExtent * SHADOW_DEPTH_SCALE;
    }

    private static float getConfiguredCasterDepthPadding(float receiverEndDistance) {
        return Math.max(SHADOW_CASTER_DEPTH_PADDING, receiverEndDistance * SHADOW_CASTER_DEPTH_SCALE);
    }

    private static float getReceiverNormalOffsetScale(Vector3f shadowDir) {
        // Maps shadowDir.y from [0.08, 1] to [0, 1]. y = 1 gives 0.92, and y = 0.08 or lower gives
        // 2.15, so low light gets a larger receiver offset.
        float elevation = clamp01((shadowDir.y - MIN_SHADOW_ELEVATION) / (1.0f - MIN_SHADOW_ELEVATION));
        return lerp(2.15f, 0.92f, elevation);
    }

    private static float getReceiverFilterQuality(ShaderQualityPreset qualityPreset) {
        // Exhaustive over the preset values; OFF and LOW both give 0.
        return switch (qualityPreset) {
            case LOW -> 0.0f;
            case MEDIUM -> 1.0f;
            case HIGH, ULTRA -> 2.0f;
            case OFF -> 0.0f;
        };
    }

    public static int getMaxTerrainCascadeCount() {
        return MAX_TERRAIN_CASCADES;
    }

    /**
     * Returns cascade 0's receiver end, the range the entity map covers. That is 48 blocks when
     * two or more cascades are configured, or the full coverage when only one is.
     */
    public static float getEntityShadowDistance() {
        if (!ShaderPackManager.isShadowPipelineEnabled()) {
            return 0.0f;
        }
        int renderDistanceChunks = getCurrentRenderDistanceChunks();
        float configuredCoverageDistance = getConfiguredShadowCoverageDistance(renderDistanceChunks);
        int activeCascadeCount = getConfiguredActiveCascadeCount(configuredCoverageDistance);
        return getCascadeReceiverEndDistance(0, activeCascadeCount, configuredCoverageDistance);
    }

    private TerrainShadowCascade getCascade(int cascadeIndex) {
        // Clamps out-of-range indices to 0 or 2 instead of throwing.
        return terrainCascades[Math.max(0, Math.min(cascadeIndex, terrainCascades.length - 1))];
    }

    private static int[] getCascadeRefreshIntervals(ShaderQualityPreset qualityPreset) {
        // OFF and LOW both fall through to the LOW table.
        return switch (qualityPreset) {
            case MEDIUM -> MEDIUM_TERRAIN_CASCADE_REFRESH_INTERVAL_TICKS;
            case HIGH -> HIGH_TERRAIN_CASCADE_REFRESH_INTERVAL_TICKS;
            case ULTRA -> ULTRA_TERRAIN_CASCADE_REFRESH_INTERVAL_TICKS;
            default -> LOW_TERRAIN_CASCADE_REFRESH_INTERVAL_TICKS;
        };
    }

    private static int getCascadeRefreshIntervalTicks(ShaderQualityPreset qualityPreset, int cascadeIndex) {
        int[] refreshIntervals = getCascadeRefreshIntervals(qualityPreset);
        // The index is clamped like in getCascade, so any int is accepted.
        return refreshIntervals[Math.max(0, Math.min(cascadeIndex, refreshIntervals.length - 1))];
    }

    private static int getCascadeRefreshIntervalTicks(int cascadeIndex) {
        return getCascadeRefreshIntervalTicks(ShaderPackManager.getShadowQualityPreset(), cascadeIndex);
    }

    private static long getBaseTerrainSectionSnapshotIntervalTicks(ShaderQualityPreset qualityPreset) {
        return switch (qualityPreset) {
            case MEDIUM -> MEDIUM_TERRAIN_SECTION_SNAPSHOT_INTERVAL_TICKS;
            case HIGH -> HIGH_TERRAIN_SECTION_SNAPSHOT_INTERVAL_TICKS;
            case ULTRA -> ULTRA_TERRAIN_SECTION_SNAPSHOT_INTERVAL_TICKS;
            default -> LOW_TERRAIN_SECTION_SNAPSHOT_INTERVAL_TICKS;
        };
    }

    private static long getTerrainSectionSnapshotIntervalTicks(ShaderQualityPreset qualityPreset, int cascadeIndex) {
        // Example: LOW cascade 2 gives max(4, 20 * 3) = 60 ticks; ULTRA cascade 0 gives max(10, 0)
        // = 10; MEDIUM cascade 1 gives max(6, 6) = 6.
        return Math.max(
            getBaseTerrainSectionSnapshotIntervalTicks(qualityPreset),
            getCascadeRefreshIntervalTicks(qualityPreset, cascadeIndex) * 3L
        );
    }

    private void bumpTerrainSectionSnapshotVersion(int cascadeIndex) {
        // Indices outside 0–2 are silently ignored.
        if (cascadeIndex < 0 || cascadeIndex >= MAX_TERRAIN_CASCADES) {
            return;
        }

        // Wraps to 1 instead of overflowing, so the version stays positive.
        terrainSectionSnapshotVersions[cascadeIndex] =
            terrainSectionSnapshotVersions[cascadeIndex] == Long.MAX_VALUE
                ? 1L
                : terrainSectionSnapshotVersions[cascadeIndex] + 1L;
    }

    private void bumpTerrainSectionSnapshotVersions() {
        for (int cascadeIndex = 0; cascadeIndex < MAX_TERRAIN_CASCADES; cascadeIndex++) {
            bumpTerrainSectionSnapshotVersion(cascadeIndex);
        }
    }

    private void invalidateTerrainCascade(TerrainShadowCascade cascade) {
        // disableCascade clears the layout and the active flag; resetting the tick makes the debug
        // age read "cold".
        disableCascade(cascade);
        cascade.lastRefreshTick = Long.MIN_VALUE;
    }

    private void invalidateTerrainShadowCaches() {
        for (TerrainShadowCascade cascade : terrainCascades) {
            invalidateTerrainCascade(cascade);
        }
        // Bumping the versions changes every snapshot key, so anything keyed on them is rebuilt.
        bumpTerrainSectionSnapshotVersions();
    }

    private void markTerrainCascadesForFrustumRefresh(long currentShadowTick, ShaderQualityPreset qualityPreset) {
        // Without a level there is no tick to measure refresh timing against.
        if (currentShadowTick == Long.MIN_VALUE) {
            return;
        }

        for (int cascadeIndex = 0; cascadeIndex < activeTerrainCascadeCount; cascadeIndex++) {
            TerrainShadowCascade cascade = terrainCascades[cascadeIndex];
            // Inactive or never-refreshed cascades are skipped because the chooser already picks
            // them first.
            if (!cascade.active || cascade.lastRefreshTick == Long.MIN_VALUE) {
                continue;
            }

            int refreshIntervalTicks = getCascadeRefreshIntervalTicks(qualityPreset, cascadeIndex);
            // Pulls lastRefreshTick back so the cascade is overdue now, with a larger extra offset
            // for nearer cascades. At tick 1000, HIGH, 3 cascades, cascades 0, 1 and 2 get 997,
            // 997 and 987. Their overdue amounts become 3, 2 and 1, and the nearest wins.
            long requestedRefreshTick = currentShadowTick
                - refreshIntervalTicks
                - (activeTerrainCascadeCount - cascadeIndex);
            // Math.min only moves the tick earlier, so a cascade that is already more overdue is
            // left as it is.
            cascade.lastRefreshTick = Math.min(cascade.lastRefreshTick, requestedRefreshTick);
        }
    }

    /**
     * Counts active cascades below the configured count; cascades above it are ignored.
     */
    private int getReadyTerrainCascadeCount() {
        int readyTerrainCascadeCount = 0;
        for (int cascadeIndex = 0; cascadeIndex < activeTerrainCascadeCount; cascadeIndex++) {
            if (terrainCascades[cascadeIndex].active) {
                readyTerrainCascadeCount++;
            }
        }
        return readyTerrainCascadeCount;
    }

    private int chooseTerrainCascadeToRefresh(long currentShadowTick,
                                              int firstCascadeIndex,
                                              ShaderQualityPreset qualityPreset) {
        int startCascadeIndex = Math.max(0, firstCascadeIndex);
        // First pass: the lowest-index cascade without a drawn map wins at once, whatever the
        // timing.
        for (int cascadeIndex = startCascadeIndex; cascadeIndex < activeTerrainCascadeCount; cascadeIndex++) {
            if (!terrainCascades[cascadeIndex].active) {
                return cascadeIndex;
            }
        }

        // All cascades in range are active but there is no level tick, so nothing can be due.
        if (currentShadowTick == Long.MIN_VALUE) {
            return -1;
        }

        int selectedCascadeIndex = -1;
        long bestOverdueTicks = Long.MIN_VALUE;
        int bestRefreshIntervalTicks = Integer.MIN_VALUE;
        for (int cascadeIndex = startCascadeIndex; cascadeIndex < activeTerrainCascadeCount; cascadeIndex++) {
            TerrainShadowCascade cascade = terrainCascades[cascadeIndex];
            int refreshIntervalTicks = getCascadeRefreshIntervalTicks(qualityPreset, cascadeIndex);
            long nextRefreshTick = cascade.lastRefreshTick + refreshIntervalTicks;
            // How far past its next due tick the cascade is; a negative value means it is not yet
            // due.
            long overdueTicks = currentShadowTick - nextRefreshTick;

            if (overdueTicks < 0L) {
                continue;
            }

            if (selectedCascadeIndex < 0) {
                selectedCascadeIndex = cascadeIndex;
                bestOverdueTicks = overdueTicks;
                bestRefreshIntervalTicks = refreshIntervalTicks;
                continue;
            }

            // Ranking puts the most overdue first, then the longer refresh interval, then the
            // lower index. If cascades 1 and 2 are both overdue by 0 on HIGH, cascade 2 wins with
            // interval 12 over 1.
            if (overdueTicks > bestOverdueTicks
                || (overdueTicks == bestOverdueTicks && refreshIntervalTicks > bestRefreshIntervalTicks)
                || (overdueTicks == bestOverdueTicks
                && refreshIntervalTicks == bestRefreshIntervalTicks
                && cascadeIndex < selectedCascadeIndex)) {
                selectedCascadeIndex = cascadeIndex;
                bestOverdueTicks = overdueTicks;
                bestRefreshIntervalTicks = refreshIntervalTicks;
            }
        }
        // -1 when nothing in range is due.
        return selectedCascadeIndex;
    }

    private int[] chooseTerrainCascadesToRefresh(long currentShadowTick, ShaderQualityPreset qualityPreset) {
        int primaryCascadeIndex = chooseTerrainCascadeToRefresh(currentShadowTick, 0, qualityPreset);
        int secondaryCascadeIndex = -1;
        // A second cascade is searched from index 1 only when the nearest one was picked. At most
        // two cascades refresh per frame, and cascade 0, which is due every tick, does not starve
        // the farther ones.
        if (primaryCascadeIndex == 0 && activeTerrainCascadeCount > 1) {
            secondaryCascadeIndex = chooseTerrainCascadeToRefresh(currentShadowTick, 1, qualityPreset);
        }

        if (secondaryCascadeIndex >= 0) {
            return new int[] {primaryCascadeIndex, secondaryCascadeIndex};
        }
        if (primaryCascadeIndex >= 0) {
            return new int[] {primaryCascadeIndex};
        }
        // An empty array means no terrain cascade needs redrawing this frame.
        return new int[0];
    }

    private static String getCascadeAgeText(long currentShadowTick, TerrainShadowCascade cascade) {
        // "cold" covers an inactive cascade, a missing level and a never-refreshed cascade.
        if (!cascade.active || currentShadowTick == Long.MIN_VALUE || cascade.lastRefreshTick == Long.MIN_VALUE) {
            return "cold";
        }
        return Long.toString(Math.max(0L, currentShadowTick - cascade.lastRefreshTick));
    }

    private void invalidateShadowMap() {
        // Clears every cache flag, so the next frame refits layouts, reseeds the motion and
        // rotation caches and clears the entity target.
        shadowMapValid = false;
        lastShadowUpdateTick = Long.MIN_VALUE;
        cachedShadowRenderDistance = -1;
        frustumCacheInitialized = false;
        shadowDirCacheInitialized = false;
        entityShadowTargetClean = false;
        entityShadowMapContainsCasters = false;
        invalidateTerrainShadowCaches();
    }

    private long getShadowTick() {
        Minecraft minecraft = Minecraft.getInstance();
        // A level change, including to or from null, invalidates all shadow state before the tick
        // is read.
        if (minecraft.level != cachedShadowLevel) {
            cachedShadowLevel = minecraft.level;
            invalidateShadowMap();
        }
        // Long.MIN_VALUE stands for "no level" in the tick comparisons of this class.
        return cachedShadowLevel != null ? cachedShadowLevel.getGameTime() : Long.MIN_VALUE;
    }

    // -----------------------------------------------------------------------
    // Singleton lifecycle
    // -----------------------------------------------------------------------

    public static void ensureInitialized() {
        // Created lazily on the first call; later calls keep the same instance until close.
        if (INSTANCE == null) {
            INSTANCE = new ShadowRenderer();
        }
    }

    /**
     * Same effect as ensureInitialized.
     */
    public static void init() {
        ensureInitialized();
    }

    public static ShadowRenderer getInstance() {
        // Null before initialization and after close.
        return INSTANCE;
    }

    // -----------------------------------------------------------------------
    // Thread-local shadow pass state
    // -----------------------------------------------------------------------

    public static boolean isChunkShadowPass() {
        // True for both directional terrain and held-light terrain passes, so chunk rendering code
        // sees both as shadow passes.
        return SHADOW_STAGE.get() == ShadowStage.TERRAIN_DEPTH
            || SHADOW_STAGE.get() == ShadowStage.HELD_LIGHT_TERRAIN_DEPTH;
    }

    public static boolean isEntityShadowPass() {
        return SHADOW_STAGE.get() == ShadowStage.ENTITY_DEPTH;
    }

    public static boolean isHeldLightTerrainShadowPass() {
        return SHADOW_STAGE.get() == ShadowStage.HELD_LIGHT_TERRAIN_DEPTH;
    }

    public static boolean isHeldLightEntityShadowPass() {
        return SHADOW_STAGE.get() == ShadowStage.HELD_LIGHT_ENTITY_DEPTH;
    }

    public static boolean isShadowPass() {
        // True in any of the four shadow stages.
        return SHADOW_STAGE.get() != ShadowStage.NONE;
    }

    public static int getActiveTerrainCascadeIndex() {
        // Negative stored values read as 0.
        return Math.max(0, ACTIVE_TERRAIN_CASCADE.get());
    }

    public static void beginTerrainShadowPass(int cascadeIndex) {
        // Each begin call has to be paired with endShadowPass, or the stage stays set for later
        // rendering on the same thread.
        SHADOW_STAGE.set(ShadowStage.TERRAIN_DEPTH);
        ACTIVE_TERRAIN_CASCADE.set(cascadeIndex);
    }

    public static void beginEntityShadowPass() {
        SHADOW_STAGE.set(ShadowStage.ENTITY_DEPTH);
        // Entity and held-light passes report cascade 0.
        ACTIVE_TERRAIN_CASCADE.set(0);
    }

    public static void beginHeldLightTerrainShadowPass() {
        SHADOW_STAGE.set(ShadowStage.HELD_LIGHT_TERRAIN_DEPTH);
        ACTIVE_TERRAIN_CASCADE.set(0);
    }

    public static void beginHeldLightEntityShadowPass() {
        SHADOW_STAGE.set(ShadowStage.HELD_LIGHT_ENTITY_DEPTH);
        ACTIVE_TERRAIN_CASCADE.set(0);
    }

    public static void endShadowPass() {
        // Restores the per-thread defaults.
        SHADOW_STAGE.set(ShadowStage.NONE);
        ACTIVE_TERRAIN_CASCADE.set(0);
    }

    // -----------------------------------------------------------------------
    // Private math helpers
    // -----------------------------------------------------------------------

    private static float clamp01(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }

    private static float lerp(float start, float end, float delta) {
        // Unclamped: a delta outside [0, 1] extrapolates.
        return start + (end - start) * delta;
    }

    private static float smoothstep(float edge0, float edge1, float value) {
        // Hermite curve 3t² − 2t³ on t clamped to [0, 1]; edge0 has to differ from edge1 or the
        // division is by zero.
        float t = clamp01((value - edge0) / (edge1 - edge0));
        return t * t * (3.0f - 2.0f * t);
    }

    private static float smoothstepWrapped(float start, float end, float value) {
        float wrappedValue = value;
        float wrappedEnd = end;
        // When the range crosses midnight, the end moves up a day, and so do values before the
        // start. With start 22400 and end 1000, the end becomes 25000. Value 500 becomes 24500,
        // giving t ≈ 0.81, while value 23000 stays and gives t ≈ 0.23.
        if (wrappedEnd < start) {
            wrappedEnd += DAY_TICKS;
            if (wrappedValue < start) {
                wrappedValue += DAY_TICKS;
            }
        }

        return smoothstep(start, wrappedEnd, wrappedValue);
    }

    // -----------------------------------------------------------------------
    // Cache & state-check helpers
    // -----------------------------------------------------------------------

    private boolean shouldInvalidateForFrustumMotion() {
        // The first call only seeds the cache and reports no change.
        if (!frustumCacheInitialized) {
            cachedFrustumCameraPos.set(cameraPosWorld);
            cachedFrustumForward.set(currentFrustumForward);
            frustumCacheInitialized = true;
            return false;
        }

        // Compares squared distances, so the 8-block threshold becomes 64.
        boolean moved = cameraPosWorld.distanceSquared(cachedFrustumCameraPos) >=
            (SHADOW_FRUSTUM_REANCHOR_DISTANCE * SHADOW_FRUSTUM_REANCHOR_DISTANCE);
        boolean turned = currentFrustumForward.dot(cachedFrustumForward) < SHADOW_FRUSTUM_REANCHOR_DOT;
        if (!moved && !turned) {
            return false;
        }

        // The reference moves only when a change fires, so slow drift accumulates until it crosses
        // a threshold.
        cachedFrustumCameraPos.set(cameraPosWorld);
        cachedFrustumForward.set(currentFrustumForward);
        return true;
    }

    private boolean shouldInvalidateForLightRotation() {
        if (!shadowDirCacheInitialized) {
            cachedShadowDir.set(shadowDir);
            shadowDirCacheInitialized = true;
            return false;
        }
        // A dot product above 0.99985 is treated as the same direction.
        if (cachedShadowDir.dot(shadowDir) > 0.99985f) {
            return false;
        }
        cachedShadowDir.set(shadowDir);
        return true;
    }

    private static float wrapDayTime(long dayTime) {
        // floorMod keeps the result in [0, 24000) for negative clocks; -100 becomes 23900.
        return Math.floorMod(dayTime, 24000L);
    }

    // -----------------------------------------------------------------------
    // GPU resource management
    // -----------------------------------------------------------------------

    private static int getScaledShadowMapSize(int baseSize, ShaderQualityPreset qualityPreset) {
        // Scales, clamps to [256, 8192], then rounds up to a multiple of 64. 4096 * 0.75 = 3072
        // stays, and 1024 * 0.3 = 307 rounds up to 320. 8192 is itself a multiple of 64, so
        // rounding never passes the clamp.
        int scaledSize = Math.round(baseSize * qualityPreset.shadowResolutionScale());
        scaledSize = Math.max(256, Math.min(8192, scaledSize));
        int sizeRemainder = scaledSize % 64;
        if (sizeRemainder != 0) {
            scaledSize += 64 - sizeRemainder;
        }
        return scaledSize;
    }

    private RenderTarget allocateShadowTarget(int size) {
        // Square target, prepared by the descriptor right after allocation.
        RenderTargetDescriptor descriptor =
            new RenderTargetDescriptor(size, size, true, 0);
        RenderTarget target = descriptor.allocate();
        descriptor.prepare(target);
        return target;
    }

    private void allocateShadowTarget(TerrainShadowCascade cascade) {
        // Replaces the reference without freeing the old target; ensureGpuResources destroys the
        // old targets before calling this.
        cascade.target = allocateShadowTarget(cascade.mapSize);
    }

    private void updateCascadeMapSizes(ShaderQualityPreset qualityPreset) {
        for (TerrainShadowCascade cascade : terrainCascades) {
            // Has to run before the targets are allocated so they get the new size.
            cascade.mapSize = getScaledShadowMapSize(cascade.baseMapSize, qualityPreset);
        }
    }

    private void destroyShadowTargets() {
        // Each field is nulled after freeing so the allocation check in ensureGpuResources sees it
        // as missing.
        for (TerrainShadowCascade cascade : terrainCascades) {
            if (cascade.target != null) {
                cascade.target.destroyBuffers();
                cascade.target = null;
            }
        }
        if (entityShadowTarget != null) {
            entityShadowTarget.destroyBuffers();
            entityShadowTarget = null;
        }
        if (heldLightShadowTarget != null) {
            heldLightShadowTarget.destroyBuffers();
            heldLightShadowTarget = null;
        }
    }

    public void onSettingsChanged() {
        // Clearing the preset makes ensureGpuResources reallocate targets on its next call, even
        // if the preset value is unchanged.
        allocatedQualityPreset = null;
        invalidateShadowMap();
    }

    public void onShaderResourcesReloaded() {
        // Keeps the GPU targets; only cached shadow contents and layouts are dropped.
        invalidateShadowMap();
    }

    private void ensureGpuResources() {
        ShaderQualityPreset qualityPreset = ShaderPackManager.getShadowQualityPreset();
        // The uniform buffers and slices are created once, keyed on this field, and are not
        // resized by preset changes.
        if (shadowMatrixBuffer == null) {
            // 768 bytes: three cascade blocks at 256-byte steps.
            shadowMatrixBuffer = RenderSystem.getDevice().createBuffer(
                () -> "selvilin:shadow_matrices",
                GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST,
                (long) UNIFORM_BUFFER_OFFSET_ALIGNMENT * MAX_TERRAIN_CASCADES
            );
            for (int cascadeIndex = 0; cascadeIndex < MAX_TERRAIN_CASCADES; cascadeIndex++) {
                shadowMatrixSlices[cascadeIndex] = shadowMatrixBuffer.slice(
                    (long) cascadeIndex * TERRAIN_MATRIX_STRIDE_BYTES,
                    TERRAIN_MATRIX_BYTES
                );
            }
            terrainShadowSplitBuffer = RenderSystem.getDevice().createBuffer(
                () -> "selvilin:terrain_shadow_splits",
                GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST,
                TERRAIN_SPLIT_MATRIX_BYTES
            );
            terrainShadowSplitSlice = terrainShadowSplitBuffer.slice();
            entityShadowMatrixBuffer = RenderSystem.getDevice().createBuffer(
                () -> "selvilin:entity_shadow_matrices",
                GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST,
                ENTITY_MATRIX_BYTES
            );
            entityShadowMatrixSlice = entityShadowMatrixBuffer.slice();
            heldLightShadowMatrixBuffer = RenderSystem.getDevice().createBuffer(
                () -> "selvilin:held_light_shadow_matrices",
                GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST,
                TERRAIN_MATRIX_BYTES
            );
            heldLightShadowMatrixSlice = heldLightShadowMatrixBuffer.slice();
            heldLightEntityMatrixBuffer = RenderSystem.getDevice().createBuffer(
                () -> "selvilin:held_light_entity_shadow_matrices",
                GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST,
                ENTITY_MATRIX_BYTES
            );
            heldLightEntityMatrixSlice = heldLightEntityMatrixBuffer.slice();
        }

        // Targets are reused unless one is missing or the preset differs from the one they were
        // built for.
        if (terrainCascades[0].target != null && entityShadowTarget != null && heldLightShadowTarget != null
            && allocatedQualityPreset == qualityPreset) {
            return;
        }

        destroyShadowTargets();
        updateCascadeMapSizes(qualityPreset);
        for (TerrainShadowCascade cascade : terrainCascades) {
            allocateShadowTarget(cascade);
        }
        // The entity map matches the nearest cascade's scaled size, since it is drawn with that
        // cascade's matrix.
        entityShadowTarget = allocateShadowTarget(terrainCascades[0].mapSize);
        heldLightShadowTarget = allocateShadowTarget(HELD_LIGHT_SHADOW_MAP_SIZE);
        allocatedQualityPreset = qualityPreset;
        // New targets hold no depth yet, so all cached state is invalidated.
        invalidateShadowMap();
    }

    // -----------------------------------------------------------------------
    // Target / state query API
    // -----------------------------------------------------------------------

    public RenderTarget getShadowTarget() {
        // Same as index 0, the nearest cascade.
        return getShadowTarget(0);
    }

    public RenderTarget getShadowTarget(int cascadeIndex) {
        // The getter may allocate or reallocate targets as a side effect.
        ensureGpuResources();
        return getCascade(cascadeIndex).target;
    }

    public RenderTarget getEntityShadowTarget() {
        ensureGpuResources();
        return entityShadowTarget;
    }

    public RenderTarget getHeldLightShadowTarget() {
        ensureGpuResources();
        return heldLightShadowTarget;
    }

    public boolean hasHeldLightShadow() {
        // Reflects the last updateLightMatrix call.
        return heldLightShadowActive;
    }

    public GpuBufferSlice getHeldLightShadowMatrixSlice() {
        ensureGpuResources();
        return heldLightShadowMatrixSlice;
    }

    public GpuBufferSlice getHeldLightEntityMatrixSlice() {
        ensureGpuResources();
        return heldLightEntityMatrixSlice;
    }

    public boolean hasCachedEntityShadowCasters() {
        // Cached casters count only while the target is still marked clean.
        return entityShadowTargetClean && entityShadowMapContainsCasters;
    }

    /**
     * Whether the entity shadow target needs clearing for the current frame. Cached caster
     * contents may be kept when the caller asks for it.
     */
    public boolean shouldClearEntityShadowTarget(boolean hasEntityShadowCasters,
                                                 boolean keepCachedEntityShadowCasters) {
        // With no casters this frame, a clean target and old casters kept on request, the result
        // is false. The same case with keepCachedEntityShadowCasters false gives true, so the
        // stale casters are cleared.
        return hasEntityShadowCasters
            || !entityShadowTargetClean
            || (entityShadowMapContainsCasters && !keepCachedEntityShadowCasters);
    }

    public void markEntityShadowTargetCleared(boolean containsCasters) {
        // Records whether the cleared target holds casters, which hasCachedEntityShadowCasters
        // then reports.
        entityShadowTargetClean = true;
        entityShadowMapContainsCasters = containsCasters;
    }

    /**
     * Records whether the current frame has entity shadow casters; the flag is written into
     * the terrain split upload by the light matrix update.
     */
    public void setFrameEntityShadowCasters(boolean hasEntityShadowCasters) {
        frameHasEntityShadowCasters = hasEntityShadowCasters;
    }

    public int getActiveTerrainCascadeCount() {
        return activeTerrainCascadeCount;
    }

    public boolean isTerrainCascadeActive(int cascadeIndex) {
        // Requires a configured index and a cascade with a drawn map.
        return cascadeIndex >= 0
            && cascadeIndex < activeTerrainCascadeCount
            && getCascade(cascadeIndex).active;
    }

    public long getTerrainSectionSnapshotIntervalTicks(int cascadeIndex) {
        return getTerrainSectionSnapshotIntervalTicks(ShaderPackManager.getShadowQualityPreset(), cascadeIndex);
    }

    public long getTerrainSectionSnapshotKey(int cascadeIndex) {
        // getShadowTick can invalidate everything on a level change, which bumps the versions
        // before the key is built.
        long shadowTick = getShadowTick();
        long snapshotIntervalTicks = getTerrainSectionSnapshotIntervalTicks(cascadeIndex);
        // The epoch advances once per interval; tick 1000 with an 8-tick interval gives 125.
        long snapshotEpoch = shadowTick == Long.MIN_VALUE ? Long.MIN_VALUE : shadowTick / snapshotIntervalTicks;
        // The key changes when the version bumps or the epoch advances; version 2 and epoch 125
        // give 31 * 2 + 125 = 187.
        return 31L * terrainSectionSnapshotVersions[Math.max(0, Math.min(cascadeIndex, MAX_TERRAIN_CASCADES - 1))] + snapshotEpoch;
    }

    public void recordTerrainRenderPlanCache(int cascadeIndex, boolean cacheHit, String reason) {
        // Out-of-range indices are ignored rather than thrown.
        if (cascadeIndex < 0 || cascadeIndex >= MAX_TERRAIN_CASCADES) {
            return;
        }

        if (cacheHit) {
            terrainRenderPlanCacheHits[cascadeIndex]++;
        } else {
            terrainRenderPlanCacheMisses[cascadeIndex]++;
        }
        lastTerrainRenderPlanCacheHit[cascadeIndex] = cacheHit;
        // Null reasons are stored as empty and shown as "-" in the overlay.
        lastTerrainRenderPlanCacheReason[cascadeIndex] = reason == null ? "" : reason;
    }

    /**
     * Counts shadow depth passes that ran or were skipped, for the debug overlay.
     */
    public void recordShadowDepthPass(boolean skipped) {
        if (skipped) {
            shadowDepthPassSkips++;
        } else {
            shadowDepthPassRuns++;
        }
        lastShadowDepthPassSkipped = skipped;
    }

    public void recordEntityShadowFrame(boolean rendered, boolean reused) {
        // A frame counts as rendered even if reused is also true, while lastEntityShadowReused
        // still stores the reused flag as given.
        if (rendered) {
            entityShadowRenderFrames++;
        } else if (reused) {
            entityShadowReuseFrames++;
        }
        lastEntityShadowReused = reused;
    }

    public void recordTerrainCasterBuild(int cascadeIndex,
                                         int candidateSectionCount,
                                         int renderableSectionCount,
                                         int drawCount) {
        // Out-of-range indices are ignored.
        if (cascadeIndex < 0 || cascadeIndex >= MAX_TERRAIN_CASCADES) {
            return;
        }

        lastTerrainCasterSectionCounts[cascadeIndex] = candidateSectionCount;
        lastTerrainRenderableSectionCounts[cascadeIndex] = renderableSectionCount;
        lastTerrainCasterDrawCounts[cascadeIndex] = drawCount;
    }

    public void appendDebugText(List<String> lines) {
        // Coverage is recomputed from live settings, not taken from the last frame.
        int renderDistanceChunks = getCurrentRenderDistanceChunks();
        float coverageDistance = getConfiguredShadowCoverageDistance(renderDistanceChunks);
        ShaderQualityPreset qualityPreset = ShaderPackManager.getShadowQualityPreset();
        // Side effect: a level change seen here invalidates shadow state.
        long currentShadowTick = getShadowTick();
        int readyTerrainCascadeCount = getReadyTerrainCascadeCount();
        long baseSnapshotIntervalTicks = getBaseTerrainSectionSnapshotIntervalTicks(qualityPreset);

        lines.add("");
        // Header fields: preset, configured and maximum cascades, render distance, coverage, and
        // ready versus configured cascades. Then come the base snapshot interval, the last pass
        // result with skips over total, and the last entity mode with its counts.
        lines.add(String.format(
            Locale.ROOT,
            "Selvilin Shadows: %s CSM | %d/%d configured | rd=%dch | cover=%.0fb | cache=%d/%d ready | baseSnap=%dt | pass=%s %d/%d | entity=%s r=%d reuse=%d",
            qualityPreset.displayName().getString(),
            activeTerrainCascadeCount,
            MAX_TERRAIN_CASCADES,
            renderDistanceChunks,
            coverageDistance,
            readyTerrainCascadeCount,
            activeTerrainCascadeCount,
            baseSnapshotIntervalTicks,
            lastShadowDepthPassSkipped ? "skip" : "run",
            shadowDepthPassSkips,
            shadowDepthPassSkips + shadowDepthPassRuns,
            lastEntityShadowReused ? "reuse" : "render",
            entityShadowRenderFrames,
            entityShadowReuseFrames
        ));

        for (int cascadeIndex = 0; cascadeIndex < terrainCascades.length; cascadeIndex++) {
            TerrainShadowCascade cascade = terrainCascades[cascadeIndex];
            boolean configured = cascadeIndex < activeTerrainCascadeCount;
            // Without a layout the nominal range is shown, with the end predicted from current
            // coverage for configured cascades.
            float startDistance = cascade.layoutValid ? cascade.receiverStartDistance : cascade.nominalStartDistance;
            float endDistance = cascade.layoutValid
                ? cascade.receiverEndDistance
                : configured
                    ? getCascadeReceiverEndDistance(cascadeIndex, activeTerrainCascadeCount, coverageDistance)
                    : cascade.nominalEndDistance;
            String texelText = cascade.layoutValid
                ? String.format(Locale.ROOT, "%.4f", cascade.texelWorldSize)
                : configured ? "pending" : "inactive";
            String halfExtentText = cascade.layoutValid
                ? String.format(Locale.ROOT, "%.1f", cascade.halfExtent)
                : configured ? "pending" : "inactive";
            // off means beyond the configured count, on means a map has been drawn, warm means a
            // layout is fitted but not drawn, and prep means neither.
            String stateText = !configured
                ? "off "
                : cascade.active ? "on  " : cascade.layoutValid ? "warm" : "prep";
            String cadenceText = getCascadeAgeText(currentShadowTick, cascade)
                + "/" + getCascadeRefreshIntervalTicks(cascadeIndex) + "t";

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
                cadenceText
            ));

            if (configured) {
                long cacheHits = terrainRenderPlanCacheHits[cascadeIndex];
                long cacheMisses = terrainRenderPlanCacheMisses[cascadeIndex];
                long cacheTotal = cacheHits + cacheMisses;
                // Integer percent, 0 when no plan lookups were recorded.
                int cacheHitPercent = cacheTotal > 0L ? (int) ((cacheHits * 100L) / cacheTotal) : 0;
                String cacheState = cacheTotal == 0L
                    ? "none"
                    : lastTerrainRenderPlanCacheHit[cascadeIndex] ? "hit" : "miss";
                String cacheReason = lastTerrainRenderPlanCacheReason[cascadeIndex] == null
                    || lastTerrainRenderPlanCacheReason[cascadeIndex].isEmpty()
                    ? "-"
                    : lastTerrainRenderPlanCacheReason[cascadeIndex];
                long cascadeSnapshotIntervalTicks = getTerrainSectionSnapshotIntervalTicks(cascadeIndex);

                lines.add(String.format(
                    Locale.ROOT,
                    "     casters=%d sections | renderable=%d | draws=%d | snap=%dt | plan=%s %d/%d %d%% reason=%s",
                    lastTerrainCasterSectionCounts[cascadeIndex],
                    lastTerrainRenderableSectionCounts[cascadeIndex],
                    lastTerrainCasterDrawCounts[cascadeIndex],
                    cascadeSnapshotIntervalTicks,
                    cacheState,
                    cacheHits,
                    cacheTotal,
                    cacheHitPercent,
                    cacheReason
                ));
            }
        }
    }

    public boolean shouldRefreshShadowMap() {
        // True when any configured cascade is cold or due.
        return chooseTerrainCascadeToRefresh(getShadowTick(), 0, ShaderPackManager.getShadowQualityPreset()) >= 0;
    }

    public void markShadowMapFresh() {
        // Valid only when every configured cascade is active.
        shadowMapValid = getReadyTerrainCascadeCount() >= activeTerrainCascadeCount;
        lastShadowUpdateTick = getShadowTick();
        cachedShadowRenderDistance = getCurrentRenderDistanceChunks();
    }

    public void markTerrainCascadeFresh(int cascadeIndex) {
        TerrainShadowCascade cascade = getCascade(cascadeIndex);
        // Cascades become active here and nowhere else; chooseTerrainCascadeToRefresh keeps
        // returning this index as cold until this is called.
        cascade.active = true;
        // Stamps the current tick, from which the refresh interval is measured.
        cascade.lastRefreshTick = getShadowTick();
        shadowMapValid = getReadyTerrainCascadeCount() >= activeTerrainCascadeCount;
        lastShadowUpdateTick = cascade.lastRefreshTick;
        cachedShadowRenderDistance = getCurrentRenderDistanceChunks();
    }

    /**
     * Frustum test for shadow map culling. A false return means the caster sits
     * outside the cascade's orthographic light volume, or the cascade has no layout yet.
     */
    public boolean intersectsShadowVolume(AABB bounds, int cascadeIndex) {
        TerrainShadowCascade cascade = getCascade(cascadeIndex);
        // No layout means no volume to test, so every caster is rejected.
        if (!cascade.layoutValid) {
            return false;
        }
        // Bounds are in world space because volume comes from worldProjView, not from the
        // camera-relative matrix.
        return cascade.volume.testAab(
            (float) bounds.minX, (float) bounds.minY, (float) bounds.minZ,
            (float) bounds.maxX, (float) bounds.maxY, (float) bounds.maxZ
        );
    }

    // -----------------------------------------------------------------------
    // Light matrix computation (once per frame)
    // -----------------------------------------------------------------------

    private void computeFrustumCorner(float ndcX, float ndcY, float distance,
                                      float tanHalfFovX, float tanHalfFovY,
                                      Vector3f dest) {
        // Half sizes of the view rectangle at this distance; ndcX and ndcY of ±1 select its four
        // edges.
        float halfWidth = distance * tanHalfFovX;
        float halfHeight = distance * tanHalfFovY;
        // Corner = camera + forward * distance + left * ndcX * halfWidth + up * ndcY * halfHeight.
        // cameraLeft points left, so ndcX = 1 is the left edge, which does not matter because all
        // four sign pairs are visited.
        dest.set(cameraPosWorld)
            .add(cameraForward.x * distance, cameraForward.y * distance, cameraForward.z * distance)
            .add(cameraLeft.x * ndcX * halfWidth, cameraLeft.y * ndcX * halfWidth, cameraLeft.z * ndcX * halfWidth)
            .add(cameraUp.x * ndcY * halfHeight, cameraUp.y * ndcY * halfHeight, cameraUp.z * ndcY * halfHeight);
    }

    private static boolean hasUsableProjection(Matrix4fc projectionMat) {
        if (projectionMat == null) {
            return false;
        }

        // For a perspective matrix, m00 and m11 are the reciprocal tangents of the half angles; a
        // zero entry gives infinity and fails the check.
        float tanHalfFovX = Math.abs(1.0f / projectionMat.m00());
        float tanHalfFovY = Math.abs(1.0f / projectionMat.m11());
        return Float.isFinite(tanHalfFovX)
            && Float.isFinite(tanHalfFovY)
            && tanHalfFovX > 0.0f
            && tanHalfFovY > 0.0f;
    }

    private boolean updateCascadeFromCameraFrustum(TerrainShadowCascade cascade,
                                                   CameraRenderState cameraRenderState,
                                                   Matrix4fc projectionMat,
                                                   float receiverStartDistance,
                                                   float receiverEndDistance) {
        // Fails without a camera or a usable projection; updateCascadeLayout then keeps or
        // disables the old layout.
        if (cameraRenderState == null || !hasUsableProjection(projectionMat)) {
            return false;
        }

        float tanHalfFovX = Math.abs(1.0f / projectionMat.m00());
        float tanHalfFovY = Math.abs(1.0f / projectionMat.m11());

        // Camera basis from the orientation quaternion: -Z is forward, -X left, +Y up.
        cameraForward.set(0.0f, 0.0f, -1.0f).rotate(cameraRenderState.orientation).normalize();
        cameraLeft.set(-1.0f, 0.0f, 0.0f).rotate(cameraRenderState.orientation).normalize();
        cameraUp.set(0.0f, 1.0f, 0.0f).rotate(cameraRenderState.orientation).normalize();

        // Slice of the view frustum this cascade covers: near is at least 0.25, and far is at
        // least 1 block past near but no farther than the camera's far plane. Cascade 0 with start
        // 0 and end 48 gives 0.25–48.
        float nearDistance = Math.max(SHADOW_FRUSTUM_NEAR_DISTANCE, receiverStartDistance);
        float farDistance = Math.min(
            Math.max(nearDistance + MIN_CASCADE_COVERAGE_DISTANCE, receiverEndDistance),
            Math.max(nearDistance + MIN_CASCADE_COVERAGE_DISTANCE, cameraRenderState.depthFar)
        );

        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;

        // Visits the eight corners of the slice: two distances times four edge combinations.
        float[] distances = {nearDistance, farDistance};
        float[] ndcValues = {-1.0f, 1.0f};
        Vector3f corner = scratchFrustumCorner;
        for (float distance : distances) {
            for (float ndcY : ndcValues) {
                for (float ndcX : ndcValues) {
                    computeFrustumCorner(ndcX, ndcY, distance, tanHalfFovX, tanHalfFovY, corner);
                    // Made relative to the camera block, so light-space coordinates stay near zero
                    // instead of carrying large world values.
                    corner.sub(shadowAnchor);

                    // Projects onto the light axes: X and Y across the map, Z along the light
                    // direction.
                    float lightX = lightRight.dot(corner);
                    float lightY = lightUp.dot(corner);
                    float lightZ = shadowDir.dot(corner);

                    minX = Math.min(minX, lightX);
                    minY = Math.min(minY, lightY);
                    minZ = Math.min(minZ, lightZ);
                    maxX = Math.max(maxX, lightX);
                    maxY = Math.max(maxY, lightY);
                    maxZ = Math.max(maxZ, lightZ);
                }
            }
        }

        // Half sizes plus 12 blocks of padding, at least 1; the larger is used so the ortho window
        // and its texels are square.
        float halfX = Math.max(1.0f, ((maxX - minX) * 0.5f) + SHADOW_FRUSTUM_XY_PADDING);
        float halfY = Math.max(1.0f, ((maxY - minY) * 0.5f) + SHADOW_FRUSTUM_XY_PADDING);
        float shadowHalfExtent = Math.max(halfX, halfY);
        // Example: half extent 60 on a 4096 map gives 120 / 4096 ≈ 0.0293 blocks per texel.
        float texelWorldSize = (shadowHalfExtent * 2.0f) / cascade.mapSize;

        float centerX = (minX + maxX) * 0.5f;
        float centerY = (minY + maxY) * 0.5f;
        float centerZ = (minZ + maxZ) * 0.5f;
        // The lateral center is snapped to whole texels, so the map's texel grid stays fixed in
        // light space as the center moves; depth (Z) is left unsnapped.
        float snappedCenterX = Math.round(centerX / texelWorldSize) * texelWorldSize;
        float snappedCenterY = Math.round(centerY / texelWorldSize) * texelWorldSize;
        float casterDepthPadding = getConfiguredCasterDepthPadding(receiverEndDistance);
        // Depth range is the receiver span plus padding on both sides, at least 16 and at least
        // 2.5 half extents. A Z span of 70 with end 48 gets padding 96 and gives 262; half extent
        // 60 gives 150. The depth is therefore 262, and the light sits 131 blocks from the center.
        float fittedDepth = Math.max(16.0f, (maxZ - minZ) + (casterDepthPadding * 2.0f));
        float shadowDepth = Math.max(fittedDepth, getConfiguredShadowDepth(shadowHalfExtent));
        float shadowLightDistance = shadowDepth * 0.5f;

        // Commits the layout; updateCascadeLayout compares these fields with the values it saved
        // to detect a change.
        cascade.layoutValid = true;
        cascade.receiverStartDistance = receiverStartDistance;
        cascade.receiverEndDistance = receiverEndDistance;
        cascade.halfExtent = shadowHalfExtent;
        cascade.texelWorldSize = texelWorldSize;
        // Square ortho window with depth [0.1, shadowDepth]; the last argument selects a 0-to-1
        // depth range.
        cascade.projection.identity().ortho(
            -shadowHalfExtent,
            shadowHalfExtent,
            -shadowHalfExtent,
            shadowHalfExtent,
            0.1f,
            shadowDepth,
            true
        );

        // Back to world space: the anchor plus snapped X and Y along the light axes plus unsnapped
        // Z along shadowDir.
        cascade.stableCenter.set(shadowAnchor)
            .add(lightRight.x * snappedCenterX, lightRight.y * snappedCenterX, lightRight.z * snappedCenterX)
            .add(lightUp.x * snappedCenterY, lightUp.y * snappedCenterY, lightUp.z * snappedCenterY)
            .add(shadowDir.x * centerZ, shadowDir.y * centerZ, shadowDir.z * centerZ);
        // The light eye is half the depth away along shadowDir, so the center lies near the middle
        // of the near–far range.
        cascade.lightPos.set(cascade.stableCenter)
            .add(shadowDir.x * shadowLightDistance, shadowDir.y * shadowLightDistance,
                shadowDir.z * shadowLightDistance);

        // lookAt from the eye to the center with lightUp; worldProjView and the culling planes are
        // rebuilt from it.
        lightView.identity().lookAt(cascade.lightPos, cascade.stableCenter, lightUp);
        cascade.worldProjView.set(cascade.projection).mul(lightView);
        cascade.volume.set(cascade.worldProjView);
        return true;
    }

    private static boolean cascadeLayoutChanged(TerrainShadowCascade cascade,
                                                boolean hadLayout,
                                                float oldCenterX,
                                                float oldCenterY,
                                                float oldCenterZ,
                                                float oldHalfExtent,
                                                float oldReceiverStartDistance,
                                                float oldReceiverEndDistance) {
        // A newly gained layout counts as a change; a lost layout does not.
        if (!hadLayout || !cascade.layoutValid) {
            return cascade.layoutValid;
        }

        // Exact comparisons: any shift of the snapped center, extent or receiver range counts,
        // while small camera moves that leave the snapped values equal do not.
        return Float.compare(cascade.stableCenter.x, oldCenterX) != 0
            || Float.compare(cascade.stableCenter.y, oldCenterY) != 0
            || Float.compare(cascade.stableCenter.z, oldCenterZ) != 0
            || Float.compare(cascade.halfExtent, oldHalfExtent) != 0
            || Float.compare(cascade.receiverStartDistance, oldReceiverStartDistance) != 0
            || Float.compare(cascade.receiverEndDistance, oldReceiverEndDistance) != 0;
    }

    private void updateCascadeLayout(int cascadeIndex,
                                     CameraRenderState cameraRenderState,
                                     Matrix4fc projectionMat,
                                     float configuredCoverageDistance) {
        TerrainShadowCascade cascade = terrainCascades[cascadeIndex];
        // Old values are captured before the refit overwrites them.
        boolean hadLayout = cascade.layoutValid;
        float oldCenterX = cascade.stableCenter.x;
        float oldCenterY = cascade.stableCenter.y;
        float oldCenterZ = cascade.stableCenter.z;
        float oldHalfExtent = cascade.halfExtent;
        float oldReceiverStartDistance = cascade.receiverStartDistance;
        float oldReceiverEndDistance = cascade.receiverEndDistance;
        // The start is always the nominal one; only the end depends on the configured count and
        // coverage.
        float receiverStartDistance = cascade.nominalStartDistance;
        float receiverEndDistance = getCascadeReceiverEndDistance(
            cascadeIndex,
            activeTerrainCascadeCount,
            configuredCoverageDistance
        );

        boolean updated = updateCascadeFromCameraFrustum(
            cascade,
            cameraRenderState,
            projectionMat,
            receiverStartDistance,
            receiverEndDistance
        );

        // On failure an existing layout is kept as it is; a cascade that never had one is
        // disabled.
        if (!updated) {
            if (!hadLayout) {
                disableCascade(cascade);
            }
            return;
        }

        if (cascadeLayoutChanged(
            cascade,
            hadLayout,
            oldCenterX,
            oldCenterY,
            oldCenterZ,
            oldHalfExtent,
            oldReceiverStartDistance,
            oldReceiverEndDistance
        )) {
            // A layout change moves the snapshot key, so cached caster plans for this cascade are
            // rebuilt.
            bumpTerrainSectionSnapshotVersion(cascadeIndex);
        }
    }

    private void disableCascade(TerrainShadowCascade cascade) {
        cascade.active = false;
        cascade.layoutValid = false;
        cascade.receiverStartDistance = cascade.nominalStartDistance;
        // The end is set to the start, leaving a zero-width receiver range in the split upload.
        cascade.receiverEndDistance = cascade.nominalStartDistance;
        cascade.halfExtent = 0.0f;
        cascade.texelWorldSize = 0.0f;
        cascade.projection.identity();
        cascade.worldProjView.identity();
        cascade.lightProjView.identity();
        // Culling planes are rebuilt from the identity matrix.
        cascade.volume.set(cascade.worldProjView);
    }

    private void writeCasterUpload(TerrainShadowCascade cascade,
                                   float shadowStrength,
                                   float sunlightWarmth,
                                   float shadowNightBlend,
                                   float shadowTransition) {
        // JOML get writes at the current position without moving it, so the position is set to 64
        // before the floats are appended. The block holds the matrix, shadowDir with a 0 pad, then
        // strength, warmth, night blend and transition.
        cascade.uploadBuffer.clear();
        cascade.lightProjView.get(cascade.uploadBuffer);
        cascade.uploadBuffer.position(64);
        cascade.uploadBuffer.putFloat(shadowDir.x);
        cascade.uploadBuffer.putFloat(shadowDir.y);
        cascade.uploadBuffer.putFloat(shadowDir.z);
        cascade.uploadBuffer.putFloat(0.0f);
        cascade.uploadBuffer.putFloat(shadowStrength);
        cascade.uploadBuffer.putFloat(sunlightWarmth);
        cascade.uploadBuffer.putFloat(shadowNightBlend);
        cascade.uploadBuffer.putFloat(shadowTransition);
        cascade.uploadBuffer.rewind();
    }

    private void writeHeldLightCasterUpload() {
        // Same layout as a cascade block, with all eight trailing floats zero: no direction or
        // fade values for the held light.
        heldLightShadowUploadBuffer.clear();
        heldLightProjView.get(heldLightShadowUploadBuffer);
        heldLightShadowUploadBuffer.position(64);
        heldLightShadowUploadBuffer.putFloat(0.0f);
        heldLightShadowUploadBuffer.putFloat(0.0f);
        heldLightShadowUploadBuffer.putFloat(0.0f);
        heldLightShadowUploadBuffer.putFloat(0.0f);
        heldLightShadowUploadBuffer.putFloat(0.0f);
        heldLightShadowUploadBuffer.putFloat(0.0f);
        heldLightShadowUploadBuffer.putFloat(0.0f);
        heldLightShadowUploadBuffer.putFloat(0.0f);
        heldLightShadowUploadBuffer.rewind();
    }

    private void writeHeldLightEntityUpload() {
        // Entity matrix at byte 0, inverse view rotation at byte 64.
        heldLightEntityUploadBuffer.clear();
        heldLightEntityMat.get(heldLightEntityUploadBuffer);
        heldLightEntityUploadBuffer.position(64);
        viewRotInv.get(heldLightEntityUploadBuffer);
        heldLightEntityUploadBuffer.rewind();
    }

    private void updateHeldLightShadow() {
        // Reset first, so every early return still uploads identity matrices and reports no
        // held-light shadow.
        heldLightShadowActive = false;
        heldLightProjView.identity();
        heldLightEntityMat.identity();
        SceneLightUniforms.setHeldLightShadowProjection(null, false);

        if (!SceneLightUniforms.hasPreparedHeldLight()) {
            writeHeldLightCasterUpload();
            writeHeldLightEntityUpload();
            return;
        }

        Vec3 heldLightPosition = SceneLightUniforms.getPreparedHeldLightPosition();
        Vec3 heldLightDirection = SceneLightUniforms.getPreparedHeldLightDirection();
        // A near-zero direction cannot be normalized, so it is treated like no held light.
        if (heldLightDirection.lengthSqr() < 1e-6) {
            writeHeldLightCasterUpload();
            writeHeldLightEntityUpload();
            return;
        }

        heldLightPos.set((float) heldLightPosition.x, (float) heldLightPosition.y, (float) heldLightPosition.z);
        heldLightDir.set((float) heldLightDirection.x, (float) heldLightDirection.y, (float) heldLightDirection.z)
            .normalize();
        // Swaps to +Z as the up reference when the light aims almost straight up or down, where +Y
        // would be nearly parallel and the lookAt basis would degenerate.
        if (Math.abs(heldLightDir.y) > 0.99f) {
            upRef.set(0.0f, 0.0f, 1.0f);
        } else {
            upRef.set(0.0f, 1.0f, 0.0f);
        }

        // Example: radius 10 gives 16 blocks; radius 2 gives 3.2, raised to 6.
        float shadowDistance = Math.max(
            HELD_LIGHT_SHADOW_MIN_DISTANCE,
            SceneLightUniforms.getPreparedHeldLightRadius() * HELD_LIGHT_SHADOW_DISTANCE_SCALE
        );
        heldLightTarget.set(heldLightPos).add(
            heldLightDir.x * shadowDistance,
            heldLightDir.y * shadowDistance,
            heldLightDir.z * shadowDistance
        );
        heldLightView.identity().lookAt(heldLightPos, heldLightTarget, upRef);
        // 72-degree square perspective from 0.15 to shadowDistance with a 0-to-1 depth range,
        // multiplied by the light view.
        heldLightProjView.identity()
            .perspective(HELD_LIGHT_SHADOW_FOV_RADIANS, 1.0f, HELD_LIGHT_SHADOW_NEAR_DISTANCE, shadowDistance, true)
            .mul(heldLightView);
        // Uses viewRotInv as set earlier in updateLightMatrix, so this method has to run after
        // that assignment.
        heldLightEntityMat.set(heldLightProjView).mul(viewRotInv);

        heldLightShadowActive = true;
        SceneLightUniforms.setHeldLightShadowProjection(heldLightProjView, true);
        writeHeldLightCasterUpload();
        writeHeldLightEntityUpload();
    }

    /**
     * Update the directional light matrices from the sun and moon directions.
     * Recomputes the cascade layouts that need it and fills the upload buffers;
     * the actual GPU upload happens in {@link #uploadLightMatrix}.
     *
     * @return int array with [cascadeIndex] entries for each cascade that
     *         needs to be re-rendered this frame. Empty array if none.
     */
    public int[] updateLightMatrix(LevelRenderState levelRenderState,
                                   Matrix4fc viewRotMat, Matrix4fc projectionMat) {
        // May reallocate targets, which invalidates shadow state before anything is computed.
        ensureGpuResources();
        // Cleared so ensureLightMatrixUploaded sends this frame's data.
        lightMatrixUploadedThisFrame = false;
        SkyRenderState sky = levelRenderState.skyRenderState;
        CameraRenderState cameraRenderState = levelRenderState.cameraRenderState;
        ShaderQualityPreset qualityPreset = ShaderPackManager.getShadowQualityPreset();
        int renderDistanceChunks = getCurrentRenderDistanceChunks();
        float configuredCoverageDistance = getConfiguredShadowCoverageDistance(renderDistanceChunks);
        int configuredActiveTerrainCascadeCount = getConfiguredActiveCascadeCount(configuredCoverageDistance);

        // A change in render distance or cascade count drops all cascade maps and bumps every
        // snapshot version.
        if (renderDistanceChunks != cachedShadowRenderDistance
            || configuredActiveTerrainCascadeCount != activeTerrainCascadeCount) {
            invalidateTerrainShadowCaches();
            cachedShadowRenderDistance = renderDistanceChunks;
        }
        activeTerrainCascadeCount = configuredActiveTerrainCascadeCount;
        // Unused cascades are disabled every frame, so their upload blocks hold identity matrices
        // and empty ranges.
        for (int cascadeIndex = activeTerrainCascadeCount; cascadeIndex < terrainCascades.length; cascadeIndex++) {
            invalidateTerrainCascade(terrainCascades[cascadeIndex]);
        }

        // Read after the count update; a level change seen here still resets all caches for this
        // frame.
        long currentShadowTick = getShadowTick();

        // Fills rawSunDir and rawMoonDir from the sky angles.
        CustomCelestials.setCelestialDirection(sky.sunAngle, rawSunDir);
        CustomCelestials.setCelestialDirection(sky.moonAngle, rawMoonDir);

        // Compute blend weights for sun to moon handoff
        float dayTime = 6000.0f;
        Minecraft minecraft = Minecraft.getInstance();
        // Without a level the time stays at 6000, inside the full-sun window.
        if (minecraft.level != null) {
            dayTime = wrapDayTime(minecraft.level.getOverworldClockTime());
        }

        // Sun weight is 1 until 11600 and fades to 0 by 13400. After 22400 it rises again through
        // midnight to 1 at 1000; at 23000 the sunrise window is about 0.14.
        float sunsetSunWindow = 1.0f - smoothstep(11600.0f, 13400.0f, dayTime);
        float sunriseSunWindow = dayTime >= 22400.0f || dayTime < SHADOW_DAY_STABLE_TICKS
            ? smoothstepWrapped(22400.0f, SHADOW_DAY_STABLE_TICKS, dayTime) : 0.0f;
        float sunTimeWeight = Math.max(sunsetSunWindow, sunriseSunWindow);
        // Moon weight rises from 12100 to 14000 and falls from 21900 to 23600, so the two weights
        // overlap around sunset and sunrise.
        float moonTimeWeight = smoothstep(12100.0f, SHADOW_MOON_STABLE_TICKS, dayTime)
            * (1.0f - smoothstep(21900.0f, 23600.0f, dayTime));
        // Elevation weights fade each body's contribution as it nears the horizon.
        float sunElevationWeight = smoothstep(-0.035f, 0.20f, rawSunDir.y);
        float moonElevationWeight = smoothstep(-0.02f, 0.18f, rawMoonDir.y);
        float sunShadowWeight = sunTimeWeight * sunElevationWeight;
        float moonShadowWeight = moonTimeWeight * moonElevationWeight;
        // The moon counts at 55 percent of its shadow weight, both for the direction blend and for
        // strength.
        float moonLightingWeight = moonShadowWeight * 0.55f;
        float combinedShadowWeight = sunShadowWeight + moonLightingWeight;

        // Blend sun and moon directions for smooth light handoff near sunrise and sunset
        shadowDir.set(rawSunDir).mul(sunShadowWeight)
            .add(rawMoonDir.x * moonLightingWeight, rawMoonDir.y * moonLightingWeight, rawMoonDir.z * moonLightingWeight);
        // If the weighted sum nearly vanishes, the raw direction of the body with the larger time
        // weight is used unweighted.
        if (shadowDir.lengthSquared() < 1.0e-5f) {
            shadowDir.set(sunTimeWeight >= moonTimeWeight ? rawSunDir : rawMoonDir);
        } else {
            shadowDir.normalize();
        }

        // At full day (combined 1) strength is 1, transition 0 and night blend 0. At full night
        // with moon weight 1 and no sun, combined is 0.55, giving strength 1, transition about
        // 0.08 and night blend 1.
        float shadowStrength = smoothstep(0.08f, 0.42f, combinedShadowWeight);
        float sunlightWarmth = (1.0f - smoothstep(0.04f, 0.44f, rawSunDir.y))
            * (float) Math.sqrt(clamp01((rawSunDir.y + 0.10f) / 0.22f))
            * (1.0f - clamp01(moonShadowWeight));
        float shadowNightBlend = clamp01(moonLightingWeight / Math.max(combinedShadowWeight, 0.001f));
        float shadowTransition = 1.0f - smoothstep(0.22f, 0.62f, combinedShadowWeight);
        // The minimum elevation of 0.08 is applied after the fade values are computed, so only the
        // direction is clamped. (0.99, 0.02, 0) becomes (0.99, 0.08, 0) and is then normalized.
        if (shadowDir.y < MIN_SHADOW_ELEVATION) {
            shadowDir.y = MIN_SHADOW_ELEVATION;
            shadowDir.normalize();
        }

        // Up reference — avoid near-parallel with shadow direction
        if (Math.abs(shadowDir.y) > 0.99f) {
            upRef.set(0.0f, 0.0f, 1.0f);
        } else {
            upRef.set(0.0f, 1.0f, 0.0f);
        }

        // Without a camera state the camera sits at the origin.
        Vec3 cameraPos = cameraRenderState != null ? cameraRenderState.pos : Vec3.ZERO;
        cameraPosWorld.set((float) cameraPos.x, (float) cameraPos.y, (float) cameraPos.z);
        BlockPos cameraBlockPos = cameraRenderState != null ? cameraRenderState.blockPos : BlockPos.ZERO;
        shadowAnchor.set(cameraBlockPos.getX(), cameraBlockPos.getY(), cameraBlockPos.getZ());
        // Inverse view rotation, uploaded for entity passes and used by updateHeldLightShadow.
        viewRotInv.set(viewRotMat).transpose();

        boolean hasUsableCameraFrustum = cameraRenderState != null && hasUsableProjection(projectionMat);
        if (hasUsableCameraFrustum) {
            // Both checks may fire on the same frame; each only moves refresh ticks earlier.
            currentFrustumForward.set(0.0f, 0.0f, -1.0f).rotate(cameraRenderState.orientation).normalize();
            if (shouldInvalidateForFrustumMotion()) {
                markTerrainCascadesForFrustumRefresh(currentShadowTick, qualityPreset);
            }
            if (shouldInvalidateForLightRotation()) {
                markTerrainCascadesForFrustumRefresh(currentShadowTick, qualityPreset);
            }
        } else {
            // Caches are dropped so the next usable frame reseeds them instead of comparing
            // against stale values.
            frustumCacheInitialized = false;
            shadowDirCacheInitialized = false;
        }

        // --- Determine which cascades need update ---
        boolean hasColdTerrainCascades = getReadyTerrainCascadeCount() < activeTerrainCascadeCount;
        // Without a usable frustum nothing is chosen, so the returned array is empty and no layout
        // is refit.
        int[] terrainCascadesToRefresh = hasUsableCameraFrustum
            ? chooseTerrainCascadesToRefresh(currentShadowTick, qualityPreset)
            : new int[0];

        if (terrainCascadesToRefresh.length > 0) {
            // Build light-space axes from the shadow direction
            lightRight.set(upRef).cross(shadowDir).normalize();
            lightUp.set(shadowDir).cross(lightRight).normalize();

            // While any configured cascade lacks a drawn map, every cascade without a layout is
            // fitted, not just the chosen ones. Cascades that already have a layout keep it.
            if (hasColdTerrainCascades) {
                for (int cascadeIndex = 0; cascadeIndex < activeTerrainCascadeCount; cascadeIndex++) {
                    TerrainShadowCascade cascade = terrainCascades[cascadeIndex];
                    if (!cascade.layoutValid) {
                        updateCascadeLayout(cascadeIndex, cameraRenderState, projectionMat, configuredCoverageDistance);
                    }
                }
            } else {
                // Warm path: only the chosen cascades are refit, and the others keep their earlier
                // layout until their turn.
                for (int terrainCascadeToRefresh : terrainCascadesToRefresh) {
                    updateCascadeLayout(terrainCascadeToRefresh, cameraRenderState, projectionMat,
                        configuredCoverageDistance);
                }
            }
        }

        // Runs every frame for all cascades. Translating by the camera position lets the GPU
        // matrix take camera-relative positions while the layout stays fixed between refits.
        for (TerrainShadowCascade cascade : terrainCascades) {
            if (cascade.layoutValid) {
                cascade.lightProjView.set(cascade.worldProjView).translate(cameraPosWorld);
            } else {
                cascade.lightProjView.identity();
            }
        }

        for (TerrainShadowCascade cascade : terrainCascades) {
            // All three blocks are rewritten each frame, inactive ones with identity matrices and
            // the shared fade values.
            writeCasterUpload(cascade, shadowStrength, sunlightWarmth, shadowNightBlend, shadowTransition);
        }

        terrainSplitUploadBuffer.clear();
        for (int cascadeIndex = 0; cascadeIndex < terrainCascades.length; cascadeIndex++) {
            TerrainShadowCascade cascade = terrainCascades[cascadeIndex];
            // Matrices go at 0, 64 and 128; the position is set per cascade because get does not
            // advance it.
            terrainSplitUploadBuffer.position(cascadeIndex * TERRAIN_CASCADE_MATRIX_BYTES);
            cascade.lightProjView.get(terrainSplitUploadBuffer);
        }

        // Per-cascade params start at byte 192: texel size, receiver start, receiver end and
        // active flag.
        terrainSplitUploadBuffer.position(TERRAIN_CASCADE_MATRIX_BYTES * MAX_TERRAIN_CASCADES);
        for (TerrainShadowCascade cascade : terrainCascades) {
            terrainSplitUploadBuffer.putFloat(cascade.texelWorldSize);
            terrainSplitUploadBuffer.putFloat(cascade.receiverStartDistance);
            terrainSplitUploadBuffer.putFloat(cascade.receiverEndDistance);
            terrainSplitUploadBuffer.putFloat(cascade.active ? 1.0f : 0.0f);
        }

        // Shared tail at byte 240: direction, normal offset scale, four fade values, entity caster
        // flag, filter quality and two zero pads.
        float receiverNormalOffsetScale = getReceiverNormalOffsetScale(shadowDir);
        terrainSplitUploadBuffer.putFloat(shadowDir.x);
        terrainSplitUploadBuffer.putFloat(shadowDir.y);
        terrainSplitUploadBuffer.putFloat(shadowDir.z);
        terrainSplitUploadBuffer.putFloat(receiverNormalOffsetScale);
        terrainSplitUploadBuffer.putFloat(shadowStrength);
        terrainSplitUploadBuffer.putFloat(sunlightWarmth);
        terrainSplitUploadBuffer.putFloat(shadowNightBlend);
        terrainSplitUploadBuffer.putFloat(shadowTransition);
        // Uses the flag from the last setFrameEntityShadowCasters call, so that call has to come
        // before this method to affect the current frame.
        terrainSplitUploadBuffer.putFloat(frameHasEntityShadowCasters ? 1.0f : 0.0f);
        terrainSplitUploadBuffer.putFloat(getReceiverFilterQuality(ShaderPackManager.getShadowQualityPreset()));
        terrainSplitUploadBuffer.putFloat(0.0f);
        terrainSplitUploadBuffer.putFloat(0.0f);
        terrainSplitUploadBuffer.rewind();

        // Entity: reuse the nearest cascade as a close range entity shadow receiver.
        lightEntityMat.set(terrainCascades[0].lightProjView).mul(viewRotInv);
        entityUploadBuffer.clear();
        lightEntityMat.get(entityUploadBuffer);

        entityUploadBuffer.position(64);
        viewRotInv.get(entityUploadBuffer);
        entityUploadBuffer.rewind();

        // Runs last because it needs this frame's viewRotInv.
        updateHeldLightShadow();

        // Returns the chosen indices even on the cold path, where a chosen cascade may keep an
        // older layout rather than a refit one.
        shadowMapValid = getReadyTerrainCascadeCount() >= activeTerrainCascadeCount;
        return terrainCascadesToRefresh;
    }

    /**
     * Upload all shadow matrix data to the GPU buffers using the given encoder.
     */
    public void uploadLightMatrix(CommandEncoder encoder) {
        ensureGpuResources();
        // All three cascade blocks are written whether or not they are active.
        for (int cascadeIndex = 0; cascadeIndex < MAX_TERRAIN_CASCADES; cascadeIndex++) {
            ByteBuffer uploadBuffer = terrainCascades[cascadeIndex].uploadBuffer;
            // Rewinds so each write starts at byte 0 of the staging block.
            uploadBuffer.rewind();
            encoder.writeToBuffer(shadowMatrixSlices[cascadeIndex], uploadBuffer);
        }
        terrainSplitUploadBuffer.rewind();
        entityUploadBuffer.rewind();
        heldLightShadowUploadBuffer.rewind();
        heldLightEntityUploadBuffer.rewind();
        encoder.writeToBuffer(terrainShadowSplitSlice, terrainSplitUploadBuffer);
        encoder.writeToBuffer(entityShadowMatrixSlice, entityUploadBuffer);
        encoder.writeToBuffer(heldLightShadowMatrixSlice, heldLightShadowUploadBuffer);
        encoder.writeToBuffer(heldLightEntityMatrixSlice, heldLightEntityUploadBuffer);
        // The next updateLightMatrix clears this flag.
        lightMatrixUploadedThisFrame = true;
    }

    public void ensureLightMatrixUploaded() {
        // Skips a second upload in the same frame once uploadLightMatrix has run.
        if (lightMatrixUploadedThisFrame) {
            return;
        }

        // Uses its own encoder; the finally block records the elapsed time and submits it even if
        // the upload throws.
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        long uploadStart = System.nanoTime();
        try {
            uploadLightMatrix(encoder);
        } finally {
            DrawStats.recordShadowUploadNanos(System.nanoTime() - uploadStart);
            encoder.submit();
        }
    }

    public GpuBufferSlice getTerrainCasterMatrixSlice(int cascadeIndex) {
        ensureGpuResources();
        // Out-of-range indices fall back to the nearest valid slice.
        return shadowMatrixSlices[Math.max(0, Math.min(cascadeIndex, shadowMatrixSlices.length - 1))];
    }

    public GpuBufferSlice getHeldLightTerrainCasterMatrixSlice() {
        ensureGpuResources();
        // Same slice as getHeldLightShadowMatrixSlice.
        return heldLightShadowMatrixSlice;
    }

    // -----------------------------------------------------------------------
    // Cleanup
    // -----------------------------------------------------------------------

    public static void close() {
        // Frees every target and buffer, then drops the singleton; a later ensureInitialized
        // builds a new instance that recreates them lazily.
        if (INSTANCE != null) {
            for (TerrainShadowCascade cascade : INSTANCE.terrainCascades) {
                if (cascade.target != null) {
                    cascade.target.destroyBuffers();
                }
            }
            if (INSTANCE.entityShadowTarget != null) {
                INSTANCE.entityShadowTarget.destroyBuffers();
            }
            if (INSTANCE.heldLightShadowTarget != null) {
                INSTANCE.heldLightShadowTarget.destroyBuffers();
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
            if (INSTANCE.heldLightShadowMatrixBuffer != null) {
                INSTANCE.heldLightShadowMatrixBuffer.close();
            }
            if (INSTANCE.heldLightEntityMatrixBuffer != null) {
                INSTANCE.heldLightEntityMatrixBuffer.close();
            }
            INSTANCE = null;
        }
    }
}
