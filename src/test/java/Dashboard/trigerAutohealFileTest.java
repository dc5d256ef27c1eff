/*
 * Runs trigerAutohealFile.main() by reflection under chosen system properties with captured
 * console output, then checks the printed status and whether /tmp/AlgoAF/AutoHeal is left behind.
 * Every test goes through runMain, which changes the JVM-wide java.io.tmpdir, os.name, System.out
 * and System.err and restores them in a finally block, so tests run in parallel would see each
 * other's settings. Some tests prepare AUTO_HEAL first to shape the run, either with a large log
 * or with a plain file in its place. One test loads the class through its own loader so the
 * executable resource comes from a jar.
 */
package Dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class trigerAutohealFileTest {
    // The work directory that the executable makes and main() deletes on Linux.
    private static final Path AUTO_HEAL = Paths.get("/tmp", "AlgoAF", "AutoHeal");

    @TempDir
    Path tempDir;

    // Runs the given class's main() with java.io.tmpdir at tempDir and os.name as given; returns
    // what it printed to System.out and System.err.
    private String runMain(String osName, Class<?> autoheal) throws Exception {
        // The old values are saved before any change so the finally block can put back these
        // process-wide settings even when main() throws.
        String oldTempDir = System.getProperty("java.io.tmpdir");
        String oldOsName = System.getProperty("os.name");
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Out and err share one autoflushing buffer, so their messages appear in the order they
        // were written.
        PrintStream capture = new PrintStream(output, true);
        System.setProperty("java.io.tmpdir", tempDir.toString());
        System.setProperty("os.name", osName);
        System.setOut(capture);
        System.setErr(capture);
        try {
            // main takes no parameters and is static, so invoke gets a null receiver; anything
            // main() throws arrives wrapped in InvocationTargetException after the finally block
            // restores the old settings.
            autoheal.getMethod("main").invoke(null);
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
            System.setProperty("java.io.tmpdir", oldTempDir);
            System.setProperty("os.name", oldOsName);
        }
        return output.toString();
    }

    @Test
    void linuxRunExtractsAndRunsTheExecutableThenDeletesItsWorkDirectory() throws Exception {
        // The host's own os.name is passed, so the Linux branch runs only when the tests run on
        // Linux.
        String output = runMain(System.getProperty("os.name"), trigerAutohealFile.class);

        assertTrue(output.contains("Autoheal Completed !!"), output);
        assertFalse(Files.exists(AUTO_HEAL));
    }

    @Test
    void executablePrintingALongLogStillCompletes() throws Exception {
        // The stand-in prints its whole log, here far more than a pipe holds.
        Files.createDirectories(AUTO_HEAL);
        // 20000 lines of 21 characters each is 420,000 bytes of log.
        Files.writeString(AUTO_HEAL.resolve("autoheal.log"), "AutoHeal run earlier\n".repeat(20000));

        // The lambda runs on another thread and is abandoned after 30 seconds, so a run that
        // blocks fails the test instead of hanging the build.
        String output = assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> runMain(System.getProperty("os.name"), trigerAutohealFile.class));

        assertTrue(output.contains("Autoheal Completed !!"), output);
        assertFalse(Files.exists(AUTO_HEAL));
    }

    @Test
    void linuxRunFindsTheExecutableBundledInAJar() throws Exception {
        Path jar = tempDir.resolve("autoheal.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
                InputStream exe = trigerAutohealFile.class.getResourceAsStream("/Dashboard/linuxAlgoAI")) {
            out.putNextEntry(new JarEntry("Dashboard/linuxAlgoAI"));
            exe.transferTo(out);
        }
        // The jar comes first in the loader's search order, so the executable resource is read
        // from the jar, while the class itself still comes from the compiled classes.
        URL classes = trigerAutohealFile.class.getProtectionDomain().getCodeSource().getLocation();
        try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL(), classes},
                ClassLoader.getPlatformClassLoader())) {
            String output = runMain(System.getProperty("os.name"),
                    loader.loadClass("Dashboard.trigerAutohealFile"));

            assertTrue(output.contains("Autoheal Completed !!"), output);
        }
    }

    @Test
    void failedRunReportsItsExitCodeAndStillCleansUp() throws Exception {
        // A plain file where the executable makes its work directory makes its work fail.
        Files.createDirectories(AUTO_HEAL.getParent());
        // createFile throws if the path already exists, so this test needs AUTO_HEAL to be absent
        // beforehand.
        Files.createFile(AUTO_HEAL);

        String output = runMain(System.getProperty("os.name"), trigerAutohealFile.class);

        // (?s) lets .* cross line breaks, [1-9][0-9]* requires a nonzero code without a leading
        // zero, and \R requires a line break after the code.
        assertTrue(output.matches("(?s).*Autoheal failed with exit code: [1-9][0-9]*\\R.*"), output);
        assertFalse(Files.exists(AUTO_HEAL));
    }

    @Test
    void otherOsDoesNothing() throws Exception {
        String output = runMain("SunOS", trigerAutohealFile.class);

        assertFalse(output.contains("Autoheal Completed !!"), output);
        assertFalse(output.contains("Autoheal failed"), output);
        // Files.list keeps a directory handle open until the stream is closed.
        try (Stream<Path> files = Files.list(tempDir)) {
            assertEquals(0, files.count());
        }
    }
}
