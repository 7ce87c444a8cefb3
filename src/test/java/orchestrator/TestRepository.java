/*
 * Sets up the files the tests depend on and starts ScriptManager as a separate Java process.
 * installTranslator links the translator path under GMQLHOME to stubs/gqlc.rkt, and
 * putExampleDataset lays out a dataset from the example folder. writeScript and read handle script
 * and result files. Relative paths resolve against the working directory, so the tests expect to
 * run from the project root.
 */
package orchestrator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import orchestrator.scripts.ScriptManager;
import orchestrator.util.Utilities;

/**
 * Prepares the repository that the tests run on: the stand-in translator at its installed place
 * and the README's example dataset under a repository root; and starts the program in a JVM of its
 * own, for the commands that end it with System.exit.
 */
public final class TestRepository {

    private TestRepository() {
    }

    public static void installTranslator() throws IOException {
        Path link = Paths.get(Utilities.getInstance().GMQLHOME, "GMQL", "gmqlc", "gqlc.rkt");
        Files.createDirectories(link.getParent());
        // createSymbolicLink fails when the link path already exists, so any earlier link or file
        // is removed first.
        Files.deleteIfExists(link);
        // The target is made absolute so the link resolves from its own folder.
        Files.createSymbolicLink(link, Paths.get("stubs", "gqlc.rkt").toAbsolutePath());
    }

    /**
     * Copies example/peaks and its schema into root/user as the dataset name.
     */
    public static void putExampleDataset(String root, String name) throws IOException {
        Path userDir = Paths.get(root, Utilities.Username);
        // Gives root/user/regions/name, where user is Utilities.Username, matching the layout
        // RepositoryManagerV1 uses.
        Path regions = Files.createDirectories(userDir.resolve("regions").resolve(name));
        for (File sample : new File("example/peaks").listFiles()) {
            Files.copy(sample.toPath(), regions.resolve(sample.getName()), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.createDirectories(userDir.resolve("schema"));
        Files.copy(Paths.get("example/peaks.schema"), userDir.resolve("schema").resolve(name + ".schema"),
                StandardCopyOption.REPLACE_EXISTING);
    }

    public static ProcessBuilder scriptManager(String... args) {
        // Uses the running JVM's java binary and class path so the child sees the same classes.
        // args are appended after the main class.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ScriptManager.class.getName()));
        command.addAll(List.of(args));
        // Returned unstarted, so the caller can set the directory, environment or redirection
        // first.
        return new ProcessBuilder(command);
    }

    public static Path writeScript(Path dir, String name, String text) throws IOException {
        // Writes with the platform default charset and replaces an existing file.
        return Files.write(Files.createDirectories(dir).resolve(name), text.getBytes());
    }

    public static String read(Path file) throws IOException {
        // Also decodes with the platform default charset, matching writeScript.
        return new String(Files.readAllBytes(file));
    }
}
