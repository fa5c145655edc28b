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
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Frame effects, draw path and F3 lines (issue 6), from the console through the launcher. */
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
    void plantAndLeafVerticesCarryWindTagsInTheirLight() throws Throwable {
        run(ALL, "frames 1", "read Section 0,0,0 CUTOUT vertices", "read Section 0,0,0 SOLID vertices");
        run(OFF, "frames 1", "read Section 0,0,0 CUTOUT vertices");

        // The low four bits of each 28-byte block vertex's light (byte 24): leaves WIND (2), plants WIND|ANCHORED (6)
        // at the foot and also TOP (14) above; stone and grass blocks none; shaders off, none.
        assertEquals(Set.of(2, 6, 14), lightTags(taken.get(0)));
        assertEquals(Set.of(0), lightTags(taken.get(1)));
        assertEquals(Set.of(0), lightTags(taken.get(2)));
    }

    @Test
    void waterVerticesCarryTheWaterTagInTheirLight() throws Throwable {
        run(ALL, "frames 1", "read Section 16,0,16 TRANSLUCENT vertices");
        run(OFF, "frames 1", "read Section 16,0,16 TRANSLUCENT vertices");

        assertEquals(Set.of(1), lightTags(taken.get(0)));
        assertEquals(Set.of(0), lightTags(taken.get(1)));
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
        assertEquals(2, off.split("pass 'Section layers for \\w+' color #1 Main").length - 1, off);
    }

    /** The entry (a line with its indented lines) of the last frame's record that starts with this text. */
    static String block(String output, String start) {
        return output.substring(output.indexOf(start)).split("\n(?! )")[0];
    }

    static Set<Integer> lightTags(Object vertices) {
        ByteBuffer bytes = (ByteBuffer) vertices;
        return IntStream.range(0, bytes.limit() / 28).map(i -> bytes.get(i * 28 + 24) & 0xF).boxed().collect(Collectors.toSet());
    }
}
