package com.selvilin.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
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
        InputStream in = System.in;
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(buffer, true, StandardCharsets.UTF_8);
        System.setIn(new ByteArrayInputStream(String.join("\n", lines).getBytes(StandardCharsets.UTF_8)));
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

    /** A static field of a game or mod class as the run left it. */
    public Object staticField(String className, String fieldName) throws ReflectiveOperationException {
        Field field = Class.forName(className, false, loader).getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(null);
    }
}
