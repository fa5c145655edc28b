/*
 * Finds each static RenderPipeline field in the mod's render classes, builds it inside a host run,
 * then compiles its vertex and fragment shaders with glslangValidator and checks their reflected
 * bindings. A run started with "quit" leaves a class loader holding the game and mod classes, and
 * everything is read from it by reflection. Each pipeline contributes its shader ids, defines and
 * bind group entry names. A sampler or uniform block the reflection dump reports passes only if
 * its binding equals its name's position in that pipeline's entry list.
 */
package com.selvilin.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuiltInShadersTest {
    /** A sampler or uniform block in glslangValidator's reflection dump, with its binding. */
    private static final Pattern BINDING = Pattern.compile("(?m)^(\\w+): offset .*, binding (\\d+),");

    @TempDir
    Path gameDir;

    @Test
    void everyPipelineShaderExistsCompilesAndBindsItsEntriesInOrder() throws Throwable {
        HostRun run = HostRun.start(gameDir, "quit");
        // The loader of a class the run loaded, so the mod classes found below resolve against the
        // same game classes as the pipelines.
        ClassLoader host = run.staticField("net.minecraft.client.renderer.RenderPipelines", "SOLID_TERRAIN")
                .getClass().getClassLoader();
        Class<?> pipelineClass = Class.forName("com.mojang.blaze3d.pipeline.RenderPipeline", false, host);

        // Every pipeline that a class of the program's render package builds (ensureInitialized), with its
        // shader files: stage, path, defines, and the bind group entry names whose index is their binding.
        Set<List<Object>> jobs = new LinkedHashSet<>();
        Path classes = Path.of(SelvilinClient.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (Stream<Path> files = Files.walk(classes.resolve("com/selvilin/client/render"))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                // A path relative to the classes root becomes a binary class name, e.g.
                // a/b/C.class becomes a.b.C.
                String name = classes.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                // Loaded without initializing; the pipeline fields are read only after
                // ensureInitialized has run.
                Class<?> cls = Class.forName(name, false, host);
                for (Field field : cls.getDeclaredFields()) {
                    if (field.getType() != pipelineClass || !Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    cls.getMethod("ensureInitialized").invoke(null);
                    Object pipeline = field.get(null);
                    List<String> entries = new ArrayList<>();
                    // Entry names flattened in layout order, then entry order; an entry's index in
                    // this list is the binding the shader must declare.
                    for (Object layout : (List<?>) call(pipeline, "getBindGroupLayouts")) {
                        for (Object entry : (List<?>) call(layout, "entries")) {
                            entries.add((String) call(entry, "name"));
                        }
                    }
                    Object defines = call(pipeline, "getShaderDefines");
                    // The set keeps discovery order and drops a job equal to one already added, so
                    // identical shader setups compile once.
                    jobs.add(List.of("vert", call(pipeline, "getVertexShader") + ".vsh", defines, entries));
                    jobs.add(List.of("frag", call(pipeline, "getFragmentShader") + ".fsh", defines, entries));
                }
            }
        }
        // Without this, a walk that finds no pipelines would pass with nothing checked.
        assertFalse(jobs.isEmpty());

        Path spirv = gameDir.resolve("shader.spv");
        for (List<Object> job : jobs) {
            // An id "namespace:path" is split at its first colon into the resource
            // assets/namespace/shaders/path.
            String[] id = ((String) job.get(1)).split(":", 2);
            URL source = host.getResource("assets/" + id[0] + "/shaders/" + id[1]);
            assertNotNull(source, "missing shader " + job);
            // -V emits SPIR-V, -q dumps reflection and -S names the stage; a define with an empty
            // value is passed as a bare -DNAME.
            List<String> command = new ArrayList<>(List.of("glslangValidator", "-V", "-q", "-S", (String) job.get(0)));
            ((Map<?, ?>) job.get(2)).forEach((key, value) -> command.add("-D" + key + ("".equals(value) ? "" : "=" + value)));
            command.addAll(List.of(Path.of(source.toURI()).toString(), "-o", spirv.toString()));
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // Stderr is merged into this stream and read to its end before waiting, so a failure
            // message carries the compiler's errors.
            String output = new String(process.getInputStream().readAllBytes());
            assertEquals(0, process.waitFor(), job + "\n" + output);
            Matcher binding = BINDING.matcher(output);
            while (binding.find()) {
                // A reflected name absent from the entries gives indexOf -1, which never equals a
                // binding.
                assertEquals(Integer.parseInt(binding.group(2)), ((List<?>) job.get(3)).indexOf(binding.group(1)),
                        binding.group(1) + " in " + job);
            }
        }
    }

    /**
     * Calls a public no-argument method by name, as the host loader's types can't be used directly
     * here.
     */
    private static Object call(Object target, String method) throws ReflectiveOperationException {
        return target.getClass().getMethod(method).invoke(target);
    }
}
