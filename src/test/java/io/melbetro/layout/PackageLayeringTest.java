/*
 * Walks every Java source under the main layout package and fails if any file outside the mcp
 * subdirectory has an import line naming the mcp package. Matching is textual, line by line, so no
 * class loading or compilation is involved.
 */
package io.melbetro.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * MCP tooling sits on top of the services. Nothing outside the tools package may
 * import it back; this test keeps that direction of dependency intact.
 */
public class PackageLayeringTest {

  /**
   * Relative path, resolved against the working directory, so the test only finds the sources when
   * run from the module root.
   */
  private static final Path                SOURCES = Path.of("src/main/java/io/melbetro/layout");

  @Test
  public void noPackageButTheToolsImportsTheToolsPackage() throws IOException {
    // Confirms the excluded directory really exists, so the exclusion filter below refers to a
    // real package.
    assertTrue(Files.isDirectory(SOURCES.resolve("mcp")));

    try (Stream<Path> files = Files.walk(SOURCES)) {
      List<String> offenders = files.filter(file -> file.toString().endsWith(".java"))
                                    .filter(file -> !file.startsWith(SOURCES.resolve("mcp")))
                                    .filter(PackageLayeringTest::importsTheTools)
                                    .map(file -> SOURCES.relativize(file).toString())
                                    .toList();
      // Comparing against an empty list makes a failure report the offending relative paths.
      assertEquals(List.of(), offenders);
    }
  }

  private static boolean importsTheTools(Path file) {
    try {
      // Any import line beginning with this prefix counts, including wildcard imports of the
      // package.
      return Files.readAllLines(file)
                  .stream()
                  .anyMatch(line -> line.startsWith("import io.melbetro.layout.mcp."));
    } catch (IOException e) {
      // The stream filter cannot throw the checked IOException, so an unreadable file is wrapped
      // and aborts the test.
      throw new IllegalStateException(e);
    }
  }

}
