package Dashboard;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Extracts the bundled executable for this OS into a new temp directory, runs it to completion,
 * then removes the AlgoAF/AutoHeal directory. An OS name matching neither "windows" nor "linux"
 * does nothing.
 */
public class trigerAutohealFile {
    public static void main() {
        String exeName = null;
        String os = System.getProperty("os.name").toLowerCase();
        System.out.println("OS NAME: " + os);
        // Check the operating system
        if (os.contains("windows")) {
            // Executable file name
            exeName = "algoAI.exe";

            // Get system temporary directory path
            String tempDir = System.getProperty("java.io.tmpdir");
        	  // Base directory for the AutoHeal directory
            String workingDirectory = System.getenv("LOCALAPPDATA");

            // Construct the full path to the AutoHeal directory
            String autoHealPath = Paths.get(
                 workingDirectory, // Base directory from environment variable
                 "AlgoAF",                              // Subdirectory
                 "AutoHeal"                             // Specific directory under AlgoAF
                 ).toString();	

            // The leading "/" resolves the resource from the classpath root, not this class's
            // package.
            try (InputStream in = trigerAutohealFile.class.getResourceAsStream("/" + exeName)) {
                if (in == null) {
                    System.err.println("Executable file not found in resources.");
                    return;
                }

                System.out.println("Autoheal Running...");

                // Copy executable to a new directory under the temp directory
                Path exeDir = Files.createTempDirectory(Paths.get(tempDir), "algoAI");
                // createTempDirectory makes a new uniquely named directory each call, so separate
                // runs never share a copy.
                Path tempExePath = exeDir.resolve(exeName);
                Files.copy(in, tempExePath, StandardCopyOption.REPLACE_EXISTING);

                // Run the executable
                ProcessBuilder pb = new ProcessBuilder(tempExePath.toString());
                // The child's working directory is the temp root, not the directory holding the
                // extracted copy.
                pb.directory(new File(tempDir));
                // The child's output is never read, so it is discarded rather than left to fill a pipe.
                pb.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD);
                Process p = pb.start();
                // Blocks with no timeout, so a child that never exits blocks this call too.
                int exitCode = p.waitFor();

                if (exitCode == 0) {
                    System.out.println("Autoheal Completed !!");
                } else {
                    System.err.println("Autoheal failed with exit code: " + exitCode);
                }
                // Runs for any exit code; only an exception skips the cleanup.
                deleteDirectoryRecursively(new File(autoHealPath));
                deleteDirectoryRecursively(exeDir.toFile());
            } catch (IOException e) {
                System.err.println("Error triggering Autoheal: " + e.getMessage());
            } catch (InterruptedException e) {
                System.err.println("Process was interrupted: " + e.getMessage());
                Thread.currentThread().interrupt(); // Restore interrupted status
            }
        }
        
        if (os.contains("linux")) {
            // Executable file name
            exeName = "linuxAlgoAI";

            // Get system temporary directory path
            String tempDir = System.getProperty("java.io.tmpdir");

            // Without a leading "/", the name is resolved under this class's package directory.
            try (InputStream in = trigerAutohealFile.class.getResourceAsStream(exeName)) {
                if (in == null) {
                    System.err.println("linuxAlgoAI file not found."
                            + trigerAutohealFile.class.getResourceAsStream(exeName));
                    return;
                }

                System.out.println("Autoheal Running...");

                // Copy file to a new directory under the temp directory
                Path exeDir = Files.createTempDirectory(Paths.get(tempDir), "linuxAlgoAI");
                Path tempExePath = exeDir.resolve(exeName);
                Files.copy(in, tempExePath, StandardCopyOption.REPLACE_EXISTING);

                // Make the file executable
                File exeFile = tempExePath.toFile();
                if (os.contains("linux") || os.contains("mac")) {
                    // setExecutable returns false if the permission could not be changed, so chmod
                    // is tried instead; its exit status is not checked.
                    if (!exeFile.setExecutable(true)) {
                        ProcessBuilder chmodProcessBuilder = new ProcessBuilder("chmod", "+x", exeFile.getAbsolutePath());
                        Process chmodProcess = chmodProcessBuilder.start();
                        chmodProcess.waitFor();
                    }
                }

                // Run the executable
                ProcessBuilder pb = new ProcessBuilder(tempExePath.toString());
                pb.directory(new File(tempDir));
                // The child's output is never read, so it is discarded rather than left to fill a pipe.
                pb.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD);
                Process p = pb.start();
                int exitCode = p.waitFor();

                if (exitCode == 0) {
                    System.out.println("Autoheal Completed !!");
                } else {
                    System.err.println("Autoheal failed with exit code: " + exitCode);
                }

                // Construct the full path to the AutoHeal directory
                String workingDirectory = "/tmp";

                String autoHealPath = Paths.get(workingDirectory, "AlgoAF", "AutoHeal").toString();

                // Delete the directory after execution
                deleteDirectoryRecursively(new File(autoHealPath));
                deleteDirectoryRecursively(exeDir.toFile());

            } catch (IOException e) {
                System.err.println("Error triggering Autoheal: " + e.getMessage());
            } catch (InterruptedException e) {
                System.err.println("Process was interrupted: " + e.getMessage());
                Thread.currentThread().interrupt(); // Restore interrupted status
            }
        }
    }

 // Helper method to recursively delete a directory
    private static void deleteDirectoryRecursively(File file) {
        // listFiles returns null for a plain file or unreadable directory, so only the delete
        // below runs for it.
        File[] allContents = file.listFiles();
        if (allContents != null) {
            for (File fileorDir : allContents) {
                deleteDirectoryRecursively(fileorDir);
            }
        }
        // The result is ignored; a child that fails to delete leaves its parent non-empty, so that
        // delete fails silently too.
        file.delete();
    }
}
