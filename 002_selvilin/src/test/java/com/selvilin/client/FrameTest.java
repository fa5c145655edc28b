package com.selvilin.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Frame effects, draw path and F3 lines, from the console through the launcher. */
class FrameTest {
    static final String ALL = "{\"shadowQualityPreset\": \"high\", \"aoQualityPreset\": \"high\", \"waterQualityPreset\": \"high\", "
            + "\"cloudQualityPreset\": \"high\", \"atmosphericQualityPreset\": \"high\", \"bloomEnabled\": true, "
            + "\"antiAliasingMode\": \"fxaa\"}";
    static final String OFF = ALL.replace("{", "{\"enabled\": false, ");

    @TempDir
    Path gameDir;

    /** What the console's Callable parts (and "read <buffer label>" lines) returned, in order. */
    final List<Object> taken = new ArrayList<>();

    /**
     * Writes the settings, then runs the host on the console parts: a String is a line, except "read <label>", which
     * copies that GPU buffer's bytes; a Callable runs inside the run when the console reaches it.
     */
    HostRun run(String settings, Object... console) throws Throwable {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/selvilin-shaders.json"), settings);
        List<InputStream> parts = new ArrayList<>();
        for (Object part : console) {
            String line = part.toString();
            Callable<?> action = part instanceof Callable<?> callable ? callable
                    : line.startsWith("read ") ? () -> HostRun.bufferBytes(line.substring(5)) : null;
            parts.add(action == null ? new ByteArrayInputStream((line + "\n").getBytes(StandardCharsets.UTF_8))
                    : new InputStream() {
                        @Override
                        public int read() throws IOException {
                            try {
                                taken.add(action.call());
                            } catch (Exception e) {
                                throw new IOException(e);
                            }
                            return -1;
                        }
                    });
        }
        return HostRun.start(gameDir, new SequenceInputStream(Collections.enumeration(parts)));
    }

    @Test
    void chunkLayersTakeShadowReceiverWindWaterAndShadowCasterPipelines() throws Throwable {
        String on = run(ALL, "frames 2", "passes").output;
        String plain = run("{\"shadowQualityPreset\": \"off\", \"waterQualityPreset\": \"off\"}", "frames 2", "passes").output;
        String off = run(OFF, "frames 2", "passes").output;

        // Shadow passes (before the main frame pass) cast with shadow_*, the main pass receives with terrain_*_recv.
        String[] shadowAndMain = on.split("frame pass main\n");
        assertTrue(shadowAndMain[0].contains("  pipeline selvilin:pipeline/shadow_solid\n")
                && shadowAndMain[0].contains("  pipeline selvilin:pipeline/shadow_cutout\n"), on);
        assertTrue(shadowAndMain[1].contains("  pipeline selvilin:pipeline/terrain_solid_recv\n")
                && shadowAndMain[1].contains("  pipeline selvilin:pipeline/terrain_cutout_recv\n")
                && shadowAndMain[1].contains("  pipeline selvilin:pipeline/tagged_translucent_terrain_no_shadows\n"), on);
        assertFalse(shadowAndMain[1].contains("shadow_solid"), on);
        // Without shadows the wind pipelines; without water translucent stays vanilla.
        assertTrue(plain.contains("  pipeline selvilin:pipeline/wind_solid_terrain\n"), plain);
        assertTrue(plain.contains("  pipeline selvilin:pipeline/wind_cutout_terrain\n"), plain);
        assertTrue(plain.contains("  pipeline minecraft:pipeline/translucent_terrain\n"), plain);
        assertFalse(plain.contains("shadow_solid"), plain);
        // Shaders off: vanilla.
        assertTrue(off.contains("  pipeline minecraft:pipeline/solid_terrain\n"), off);
        assertTrue(off.contains("  pipeline minecraft:pipeline/cutout_terrain\n"), off);
        assertTrue(off.contains("  pipeline minecraft:pipeline/translucent_terrain\n"), off);
        assertFalse(off.contains("selvilin:pipeline"), off);
    }

    @Test
    void plantLeafAndWaterVerticesCarryWindAndWaterTagsInTheirLight() throws Throwable {
        String[] reads = {"read Section 0,0,0 CUTOUT vertices", "read Section 0,0,0 SOLID vertices",
            "read Section 16,0,16 TRANSLUCENT vertices"};
        run(ALL, "frames 1", reads[0], reads[1], reads[2]);
        run(OFF, "frames 1", reads[0], reads[1], reads[2]);

        // The low four bits of each 28-byte block vertex's light (byte 24) over a section layer's vertices.
        List<Set<Integer>> tags = taken.stream().map(ByteBuffer.class::cast).map(bytes -> IntStream
                .range(0, bytes.limit() / 28).map(i -> bytes.get(i * 28 + 24) & 0xF).boxed().collect(Collectors.toSet())).toList();
        // Leaves WIND (2), plants WIND|ANCHORED (6) at the foot and also TOP (14) above; stone and grass blocks none;
        // water WATER (1). Shaders off: none.
        assertEquals(List.of(Set.of(2, 6, 14), Set.of(0), Set.of(1), Set.of(0), Set.of(0), Set.of(0)), tags);
    }

    @Test
    void sectionGroupsCaptureWaterRunAoFirstTargetShadowMapsAndBindTheExtras() throws Throwable {
        String on = run(ALL, "frames 3", "passes").output;
        String off = run(OFF, "frames 3", "passes").output;

        int translucent = on.indexOf("pass 'Section layers for TRANSLUCENT'");
        int ao = on.indexOf("pass 'AO Apply' color #1 Main");
        assertTrue(ao >= 0 && ao < translucent, on);
        // Scene colour and depth are captured before the translucent group, which samples them.
        Matcher capture = Pattern.compile("copy #1 Main / Color -> (#\\d+) .*\ncopy #2 Main / Depth -> (#\\d+) ").matcher(on);
        assertTrue(capture.find() && capture.start() < translucent, on);
        String water = block(on, "pass 'Section layers for TRANSLUCENT'");
        assertTrue(water.contains("  sampler Sampler3 " + capture.group(1) + " ")
                && water.contains("  sampler Sampler5 " + capture.group(2) + " "), water);
        assertTrue(water.contains("  uniform WaveUniforms ") && water.contains("  uniform SceneLightUniforms "), water);
        // Cascade passes draw into the cascade's map with its caster matrices; the held-light pass into its own map.
        assertTrue(block(on, "pass 'Section layers for OPAQUE' color #").matches("(?s)[^\\n]*target 4096x4096 / Color depth "
                + "#\\d+ target 4096x4096 / Depth\n.*  uniform ShadowMatrices #\\d+ selvilin:shadow_matrices \\[0\\+96\\]\n.*"), on);
        assertTrue(Pattern.compile("pass 'Section layers for OPAQUE' color #\\d+ target 1024x1024 / Color depth #\\d+ target "
                + "1024x1024 / Depth\n(  .*\n)*  uniform ShadowMatrices #\\d+ selvilin:held_light_shadow_matrices ").matcher(on).find(), on);
        // The main opaque group receives: waves, splits, scene light and every shadow map.
        String opaque = block(on, "pass 'Section layers for OPAQUE' color #1 Main");
        for (String bound : List.of("uniform WaveUniforms", "uniform TerrainShadowSplits", "uniform SceneLightUniforms",
                "sampler Sampler4 ", "sampler Sampler6 ", "sampler Sampler7 ", "sampler Sampler8 ", "sampler Sampler9 ")) {
            assertTrue(opaque.contains("\n  " + bound), bound + " in " + opaque);
        }
        // Shaders off: the groups bind only the atlas, draw into main and nothing is captured.
        assertFalse(off.contains("WaveUniforms") || off.contains("Sampler3") || off.contains("copy "), off);
        assertFalse(Pattern.compile("pass 'Section layers for \\w+' color #(?!1 Main)").matcher(off).find(), off);
    }

    @Test
    void shadowDepthPassRefreshesCascadesAsThePresetSaysThenHeldLightAndEntityCasters() throws Throwable {
        String high = run(ALL, "frames 1", "passes", "frames 1", "passes", "frames 1", "passes").output;
        String low = run("{\"shadowQualityPreset\": \"low\"}", "frames 3", "passes").output;
        String off = run(OFF, "frames 3", "passes").output;
        // The ShadowMatrices the terrain shadow passes of a frame bind, in order.
        Function<String, String> shadowMatrices = frame -> Pattern.compile("  uniform ShadowMatrices #\\d+ selvilin:(\\S+ \\S+)")
                .matcher(frame).results().map(r -> r.group(1)).collect(Collectors.joining(", "));

        // HIGH keeps three cascades (refresh every 0, 1 and 12 ticks, at most two a frame): frame 1 draws the cold
        // cascades 0 and 1, frame 2 the cold cascade 2, frame 3 cascades 0 and 1; each frame then the held light.
        String[] frames = high.split("frame pass selvilin:shadow_depth\n");
        assertEquals(4, frames.length, high);
        String nearCascades = "shadow_matrices [0+96], shadow_matrices [256+96], held_light_shadow_matrices [0+96]";
        assertEquals(nearCascades, shadowMatrices.apply(frames[1]));
        assertEquals("shadow_matrices [512+96], held_light_shadow_matrices [0+96]", shadowMatrices.apply(frames[2]));
        assertEquals(nearCascades, shadowMatrices.apply(frames[3]));
        // LOW keeps one cascade.
        assertEquals("shadow_matrices [0+96], held_light_shadow_matrices [0+96]",
                shadowMatrices.apply(low.split("frame pass selvilin:shadow_depth\n")[1]));
        // Both entities cast with the caster pipeline and that map's light matrices into the entity shadow map, then
        // into the held-light map: the maps the main pass samples as Sampler9 and Sampler8.
        List<String> casts = Pattern.compile("pass 'Entity model' color #\\d+ \\S+ \\S+ / Color depth (#\\d+) .*\n"
                + "  pipeline selvilin:pipeline/entity_cutout_cast\n  uniform EntityShadowMatrices #\\d+ selvilin:(\\S+) ")
                .matcher(frames[3]).results().map(r -> r.group(1) + " " + r.group(2)).toList();
        Matcher maps = Pattern.compile("  sampler Sampler9 (#\\d+) (?s:.*)  sampler Sampler8 (#\\d+) ").matcher(frames[3]);
        assertTrue(maps.find(), frames[3]);
        String entity = maps.group(1) + " entity_shadow_matrices";
        String held = maps.group(2) + " held_light_entity_shadow_matrices";
        assertEquals(List.of(entity, entity, held, held), casts, frames[3]);
        // Shaders off: no shadow pass of any kind.
        assertFalse(off.contains("selvilin:shadow") || off.contains("entity_cutout_cast"), off);
    }

    @Test
    void heldLightSitsOnTheSideOfTheHandThatHoldsIt() throws Throwable {
        // The player looks along +Z with a torch in its main hand, the right one, so the light lies towards -X of the
        // eye. The light's position, relative to the camera at the eye, is the first float of SceneLightUniforms.
        run(ALL, "frames 2", "read selvilin:scene_light_uniforms");

        float x = ((ByteBuffer) taken.get(0)).getFloat(0);
        assertTrue(x < -0.2F, "held light x " + x);
    }

    @Test
    void volumetricCloudsReplaceVanillaCloudsAndFollowTheTimeOfDay() throws Throwable {
        String on = run(ALL, "time 6000", "frames 2", "read selvilin:volumetric_cloud_params",
                "time 18000", "frames 2", "read selvilin:volumetric_cloud_params", "passes").output;
        String off = run(OFF, "frames 2", "passes").output;

        assertTrue(on.contains("pass 'Selvilin Cloud Trace'") && on.contains("pass 'Selvilin Cloud Composite'"), on);
        assertFalse(on.contains("pass 'Clouds'"), on);
        // CloudParams: sun direction and visibility at byte 160, the moon's at 176.
        ByteBuffer noon = (ByteBuffer) taken.get(0);
        ByteBuffer midnight = (ByteBuffer) taken.get(1);
        assertTrue(noon.getFloat(164) > 0.9F && noon.getFloat(172) == 1.0F && noon.getFloat(188) == 0.0F);
        assertTrue(midnight.getFloat(164) < -0.9F && midnight.getFloat(172) == 0.0F && midnight.getFloat(188) == 1.0F);
        assertTrue(off.contains("pass 'Clouds' color #1 Main") && !off.contains("Selvilin Cloud"), off);
    }

    @Test
    void latePostChainRunsCloudsAtmosphereBloomThenFxaaAndCopiesBackOnlyWhenEnabled() throws Throwable {
        String all = run(ALL, "frames 2", "passes").output;
        String bloom = run("{\"shadowQualityPreset\": \"off\", \"waterQualityPreset\": \"off\", \"atmosphericQualityPreset\": \"off\"}",
                "frames 2", "passes").output;
        String off = run(OFF, "frames 2", "passes").output;

        // Each pass reads the one before; FXAA, the last, writes main itself, so nothing is copied back.
        assertTrue(Pattern.compile("pass 'Selvilin Cloud Composite' color (#\\d+) (?s:.*?)"
                + "pass 'Selvilin Atmosphere Composite' color (#\\d+) .*\n(?:  .*\n)*?  sampler SceneColorSampler \\1 (?s:.*?)"
                + "pass 'Bloom Prefilter' .*\n(?:  .*\n)*?  sampler SceneColorSampler \\2 (?s:.*?)"
                + "pass 'Bloom Composite' color (#\\d+) (?s:.*?)"
                + "pass 'FXAA Apply' color #1 Main / Color\n(?:  .*\n)*?  sampler SceneColorSampler \\3 ").matcher(all).find(), all);
        assertFalse(all.contains("-> #1 Main / Color"), all);
        // Bloom alone writes a ping-pong target, which is copied back to main.
        Matcher composite = Pattern.compile("pass 'Bloom Composite' color (#\\d+) ").matcher(bloom);
        assertTrue(composite.find() && bloom.contains("copy " + composite.group(1) + " target 854x480 / Color -> #1 Main / Color"),
                bloom);
        assertFalse(bloom.contains("pass 'Selvilin") || bloom.contains("pass 'FXAA"), bloom);
        assertFalse(off.contains("pass 'Selvilin") || off.contains("pass 'Bloom") || off.contains("pass 'FXAA")
                || off.contains("-> #1 Main / Color"), off);
    }

    @Test
    void ambientOcclusionEvaluatesDenoisesAndAppliesToMain() throws Throwable {
        String on = run(ALL, "frames 2", "passes").output;
        String off = run(OFF, "frames 2", "passes").output;

        // Evaluate reads main depth into a raw AO target, denoise blurs that, apply shades main from a copy of it.
        assertTrue(Pattern.compile("pass 'XeGTAO Evaluate' color (#\\d+) .*\n(?:  .*\n)*?  sampler DepthBufferSampler #2 Main / Depth "
                + "(?s:.*?)"
                + "pass 'XeGTAO Denoise' color (#\\d+) .*\n(?:  .*\n)*?  sampler AORawSampler \\1 (?s:.*?)"
                + "copy #1 Main / Color -> (#\\d+) .*\n"
                + "pass 'AO Apply' color #1 Main / Color\n(?:  .*\n)*?  sampler AOBlurredSampler \\2 .*\n  sampler SceneColorSampler \\3 ")
                .matcher(on).find(), on);
        assertFalse(off.contains("XeGTAO") || off.contains("AO Apply"), off);
    }

    @Test
    void multiDrawsPushOnlyTheirDynamicUniformAndAreCounted() throws Throwable {
        HostRun run = run(OFF, "frames 2", "f3", "passes");

        // Each opaque layer's 4 section draws: the first is recorded as usual, the other 3 go straight to the Vulkan
        // command buffer after a push of ChunkSection alone (6 + 3 pushes). The lone translucent draw takes the
        // vanilla loop (6).
        assertTrue(run.output.contains("core draws total 9 | vanilla 1 | opt 8 | desc pushes 24"), run.output);
        String opaque = block(run.output, "pass 'Section layers for OPAQUE' color #1 Main");
        assertEquals(2, opaque.split("\n  drawIndexed ").length - 1, opaque);
        assertEquals(8, opaque.split("\n  uniform ChunkSection ").length - 1, opaque);
        assertEquals(1, block(run.output, "pass 'Section layers for TRANSLUCENT'").split("\n  drawIndexed ").length - 1, run.output);
    }

    @Test
    void selvilinUsageBitsAddIndirectAndStorageFlags() throws Throwable {
        // Buffers with IndirectTerrainRenderer's usages, made on the host's device between two frames.
        Callable<?> indirectBuffers = () -> {
            ClassLoader host = Thread.currentThread().getContextClassLoader();
            Object device = Class.forName("com.mojang.blaze3d.systems.RenderSystem", true, host).getMethod("getDevice")
                    .invoke(null);
            for (int usage : new int[] {1538, 1154}) {
                device.getClass().getMethod("createBuffer", Supplier.class, int.class, long.class)
                        .invoke(device, (Supplier<String>) () -> "indirect", usage, 96L);
            }
            return device;
        };
        String out = run(ALL, "frames 1", indirectBuffers, "frames 1", "passes").output;

        // 512 adds INDIRECT_BUFFER (0x100), 1024 STORAGE_BUFFER (0x20), next to UNIFORM_BUFFER (0x10) for 128.
        assertTrue(out.contains(" indirect size 96 usage 1538 vk 0x120\n"), out);
        assertTrue(out.contains(" indirect size 96 usage 1154 vk 0x30\n"), out);
        assertTrue(out.contains(" Chunk sections size 384 usage 128 vk 0x10\n"), out);
    }

    @Test
    void chunkSectionUploadsRegisterTheirSectionInfos() throws Throwable {
        Callable<?> registry = () -> {
            Field field = Class.forName("com.selvilin.client.render.indirect.ChunkSectionInfoRegistry", true,
                    Thread.currentThread().getContextClassLoader()).getDeclaredField("INFO_BY_SLICE");
            field.setAccessible(true);
            return new HashMap<>((Map<?, ?>) field.get(null));
        };
        run(ALL, "frames 1", registry);

        // Per upload (the main view's and the shadow cascades'), each 96-byte ChunkSection slice maps to the info of
        // the section it was written from: together the world's four sections.
        Map<String, Set<String>> sectionsPerUpload = ((Map<?, ?>) taken.get(0)).entrySet().stream().collect(
                Collectors.groupingBy(e -> e.getKey().toString().replaceAll(" \\[\\d+\\+96\\]$", ""), Collectors.mapping(
                        e -> e.getValue().toString().replaceAll("(?s).*, x=(-?\\d+), y=(-?\\d+), z=(-?\\d+),.*", "$1,$2,$3"),
                        Collectors.toSet())));
        assertTrue(sectionsPerUpload.keySet().stream().allMatch(upload -> upload.matches("#\\d+ Chunk sections")),
                sectionsPerUpload.toString());
        assertTrue(sectionsPerUpload.containsValue(Set.of("0,0,0", "16,0,0", "0,0,16", "16,0,16")), sectionsPerUpload.toString());
    }

    @Test
    void f3RightColumnShowsVersionDrawCountersTimingsCloudAndBloomOrShadersOff() throws Throwable {
        String on = run(ALL, "frames 2", "f3").output;
        String off = run(OFF, "frames 2", "f3").output;

        String version;
        try (InputStreamReader mod = new InputStreamReader(getClass().getResourceAsStream("/fabric.mod.json"),
                StandardCharsets.UTF_8)) {
            version = JsonParser.parseReader(mod).getAsJsonObject().get("version").getAsString();
        }
        // The right column (after the left one's last line) opens with the Selvilin lines.
        String head = "Entities: 2\n\nSelvilin " + Pattern.quote(version)
                + "\ncore draws total \\d+ \\| vanilla \\d+ \\| opt \\d+ \\| desc pushes \\d+\n";
        String ms = "\\d+\\.\\d\\dms";
        String busy = "(?!0\\.00)" + ms;
        assertTrue(Pattern.compile(head + "cpu shadow " + busy + " \\| cpu ao " + ms + " \\| cpu water " + ms + "\n"
                + "cpu cloud " + ms + " \\| cpu atmos " + ms + " \\| cpu bloom " + busy + " \\| cpu fxaa " + ms + "\n"
                + "cloud trace 427x240 \\| steps \\d+ \\| bands \\d+\n"
                + "bloom exposure .*\n"
                + "cpu misc " + ms + " \\| cpu frame " + busy + "\n"
                + "gpu ao " + ms + " \\| gpu water " + ms + " \\| gpu cloud " + ms + "\n"
                + "gpu atmos " + ms + " \\| gpu bloom " + ms + " \\| gpu fxaa " + ms + " \\| gpu post " + ms + "\n").matcher(on).find(), on);
        assertTrue(Pattern.compile(head + "Shaders off\n").matcher(off).find(), off);
        assertFalse(off.contains("cpu shadow") || off.contains("cloud trace") || off.contains("bloom exposure"), off);
    }

    @Test
    void sunShadowFadesAtSunsetLikeTheSunAtTheSameHeightAtSunrise() throws Throwable {
        // 100 and 11900 ticks put the sun at about the same height, after sunrise and before sunset. Only the evening
        // one lies in the sunset fade (11600 to 13400), so its shadow is weaker. Strength is the float at byte 256.
        run("{\"shadowQualityPreset\": \"high\"}", "time 100", "frames 2", "read selvilin:terrain_shadow_splits",
                "time 11900", "frames 2", "read selvilin:terrain_shadow_splits");

        float morning = ((ByteBuffer) taken.get(0)).getFloat(256);
        float evening = ((ByteBuffer) taken.get(1)).getFloat(256);
        assertTrue(morning > 0.0F && evening < 0.8F * morning, morning + " " + evening);
    }

    @Test
    void multiDrawWhoseDynamicUniformNoBufferTakesIsCountedAsVanilla() throws Throwable {
        Callable<Object> probe = () -> ((Callable<?>) Class.forName("com.selvilin.client.VanillaFallbackProbe", true,
                Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance()).call();
        run(ALL, "frames 1", probe);

        assertEquals(List.of(2), taken);
    }

    /** The entry (a line with its indented lines) of the last frame's record that starts with this text. */
    static String block(String output, String start) {
        return output.substring(output.indexOf(start)).split("\n(?! )")[0];
    }
}
