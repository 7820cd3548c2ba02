import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Properties;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Lays out Gradle's one-jar runtime as the Gradle installation that ProjectBuilder looks for:
 * HOME/lib/JAR (a copy), an empty HOME/lib/plugins, and in HOME/lib a link to the copy under the
 * name of each module and library that the jar's *-classpath.properties files list.
 * Run as: java GradleHome.java JAR HOME VERSION
 */
public class GradleHome {

    public static void main(String[] args) throws Exception {
        Path jar = Paths.get(args[0]);
        Path lib = Paths.get(args[1], "lib");
        Path copy = lib.resolve(jar.getFileName());
        if (Files.exists(copy) && Files.size(copy) == Files.size(jar)) {
            return;
        }
        Files.createDirectories(lib.resolve("plugins"));
        TreeSet<String> names = new TreeSet<>();
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                String name = entry.getName();
                if (name.contains("/") || !name.endsWith("-classpath.properties")) {
                    continue;
                }
                names.add(name.replace("-classpath.properties", "-" + args[2] + ".jar"));
                Properties properties = new Properties();
                properties.load(zip.getInputStream(entry));
                for (String runtime : properties.getProperty("runtime", "").split(",")) {
                    if (!runtime.isEmpty()) {
                        names.add(runtime);
                    }
                }
            }
        }
        for (String name : names) {
            Path link = lib.resolve(name);
            if (!Files.exists(link, LinkOption.NOFOLLOW_LINKS)) {
                Files.createSymbolicLink(link, copy.getFileName());
            }
        }
        // Copied last: a copy of full size marks a finished layout.
        Files.copy(jar, copy, StandardCopyOption.REPLACE_EXISTING);
    }
}
