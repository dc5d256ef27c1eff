package Dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class trigerAutohealFileTest {
    // The work directory that the executable makes and main() deletes on Linux.
    private static final Path AUTO_HEAL = Paths.get("/tmp", "AlgoAF", "AutoHeal");

    @TempDir
    Path tempDir;

    // Runs main() with java.io.tmpdir at tempDir and os.name as given; returns what it printed
    // to System.out and System.err.
    private String runMain(String osName) {
        String oldTempDir = System.getProperty("java.io.tmpdir");
        String oldOsName = System.getProperty("os.name");
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(output, true);
        System.setProperty("java.io.tmpdir", tempDir.toString());
        System.setProperty("os.name", osName);
        System.setOut(capture);
        System.setErr(capture);
        try {
            trigerAutohealFile.main();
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
        String output = runMain(System.getProperty("os.name"));

        assertTrue(output.contains("Autoheal Completed !!"), output);
        try (Stream<Path> dirs = Files.list(tempDir)) {
            assertTrue(dirs.anyMatch(dir -> dir.getFileName().toString().startsWith("linuxAlgoAI")
                    && Files.isRegularFile(dir.resolve("linuxAlgoAI"))));
        }
        assertFalse(Files.exists(AUTO_HEAL));
    }

    @Test
    void failedRunReportsItsExitCodeAndStillCleansUp() throws Exception {
        // A plain file where the executable makes its work directory makes its work fail.
        Files.createDirectories(AUTO_HEAL.getParent());
        Files.createFile(AUTO_HEAL);

        String output = runMain(System.getProperty("os.name"));

        assertTrue(output.matches("(?s).*Autoheal failed with exit code: [1-9][0-9]*\\R.*"), output);
        assertFalse(Files.exists(AUTO_HEAL));
    }

    @Test
    void otherOsDoesNothing() throws Exception {
        String output = runMain("SunOS");

        assertFalse(output.contains("Autoheal Completed !!"), output);
        assertFalse(output.contains("Autoheal failed"), output);
        try (Stream<Path> files = Files.list(tempDir)) {
            assertEquals(0, files.count());
        }
    }
}
