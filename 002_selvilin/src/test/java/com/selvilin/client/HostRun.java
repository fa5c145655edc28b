package com.selvilin.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import standin.launch.Launcher;

/**
 * Starts the stand-in host in this JVM through the launcher (so the mixins apply) with the given game directory,
 * feeds it console lines, and keeps what it printed: the console's output and the log, in order. Each start has a
 * fresh class loader, so the game's and the mod's static state is fresh.
 */
public final class HostRun {
    public final String output;
    private final ClassLoader loader;

    private HostRun(String output, ClassLoader loader) {
        this.output = output;
        this.loader = loader;
    }

    /** Runs the console lines (end of input quits); a failed start throws its cause. */
    public static HostRun start(Path gameDir, String... lines) throws Throwable {
        return start(gameDir, new ByteArrayInputStream(String.join("\n", lines).getBytes(StandardCharsets.UTF_8)));
    }

    /** The same, reading the console from that stream. */
    public static HostRun start(Path gameDir, InputStream input) throws Throwable {
        InputStream in = System.in;
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(buffer, true, StandardCharsets.UTF_8);
        System.setIn(input);
        System.setOut(capture);
        System.setErr(capture);
        try {
            ClassLoader loader = Launcher.run(new String[] {"--gameDir", gameDir.toString()});
            return new HostRun(buffer.toString(StandardCharsets.UTF_8), loader);
        } finally {
            System.setIn(in);
            System.setOut(out);
            System.setErr(err);
            out.print(buffer.toString(StandardCharsets.UTF_8));
        }
    }

    /**
     * Inside a run (e.g. from the console stream's read, between lines): a copy of the bytes of the live GPU buffer
     * whose label ends with that text. Stopping closes the device, so buffers can't be read after the run.
     */
    public static ByteBuffer bufferBytes(String label) throws ReflectiveOperationException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Object device = Class.forName("com.mojang.blaze3d.systems.RenderSystem", true, loader).getMethod("getDevice").invoke(null);
        Field backendField = device.getClass().getDeclaredField("backend");
        backendField.setAccessible(true);
        Object backend = backendField.get(device);
        for (Object buffer : (Iterable<?>) backend.getClass().getField("buffers").get(backend)) {
            if (buffer.toString().endsWith(label)) {
                Object size = buffer.getClass().getMethod("size").invoke(buffer);
                Object view = buffer.getClass().getMethod("map", long.class, long.class).invoke(buffer, 0L, size);
                ByteBuffer data = (ByteBuffer) view.getClass().getMethod("data").invoke(view);
                return ByteBuffer.allocate(data.remaining()).order(ByteOrder.LITTLE_ENDIAN).put(data).flip();
            }
        }
        throw new IllegalArgumentException("No live buffer " + label);
    }

    /** A static field of a game or mod class as the run left it. */
    public Object staticField(String className, String fieldName) throws ReflectiveOperationException {
        Field field = Class.forName(className, false, loader).getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(null);
    }
}
