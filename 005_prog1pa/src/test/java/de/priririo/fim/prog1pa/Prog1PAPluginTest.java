/*
 * Applies the de.priririo.fim.prog1pa plugin to a small project in a temporary folder and checks
 * what it sets up: Java 17 with UTF-8 for compiling and Javadoc, the idea and eclipse plugins,
 * JUnit dependencies and platform, the solutionZip archive and the codeToPDF output. project
 * writes the same five files before each plugin application. run creates the task's output folder
 * and runs the task through Example.execute.
 */
package de.priririo.fim.prog1pa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.gradle.api.JavaVersion;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.plugins.JavaPluginExtension;
import org.gradle.api.tasks.bundling.Zip;
import org.gradle.api.tasks.compile.JavaCompile;
import org.gradle.api.tasks.javadoc.Javadoc;
import org.gradle.api.tasks.testing.Test;
import org.gradle.api.tasks.testing.junitplatform.JUnitPlatformOptions;
import org.gradle.external.javadoc.MinimalJavadocOptions;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.io.TempDir;

class Prog1PAPluginTest {

    @TempDir
    Path dir;

    private Project project(final String name) throws IOException {
        // The leading tab and the arrow character let the PDF test check tab expansion and the
        // replacement of glyphs the font lacks.
        write("src/main/java/a/A.java", "package a;\n\tclass A {} // \u2192\n");
        write("src/main/java/b/B.java", "package b;\nclass B {}\n");
        write("src/test/java/a/ATest.java", "package a;\n");
        write("build.gradle", "");
        write("notes.txt", "");
        final Project project = ProjectBuilder.builder().withName(name).withProjectDir(dir.toFile()).build();
        project.getPluginManager().apply("de.priririo.fim.prog1pa");
        return project;
    }

    private File write(final String path, final String text) throws IOException {
        final Path file = dir.resolve(path);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text).toFile();
    }

    private static void run(final Task task, final File outDir) {
        // Example.execute only runs the task actions, so the output folder that Gradle would
        // create beforehand must already exist.
        outDir.mkdirs();
        Example.execute(task);
    }

    @org.junit.jupiter.api.Test
    void appliesJavaIdeAndTestSetup() throws IOException {
        final Project project = project("ex");
        final JavaPluginExtension java = project.getExtensions().getByType(JavaPluginExtension.class);
        assertEquals(JavaVersion.VERSION_17, java.getSourceCompatibility());
        assertEquals(JavaVersion.VERSION_17, java.getTargetCompatibility());
        project.getTasks().withType(JavaCompile.class)
            .forEach(task -> assertEquals("UTF-8", task.getOptions().getEncoding()));
        final MinimalJavadocOptions javadoc = ((Javadoc) project.getTasks().getByName("javadoc")).getOptions();
        assertEquals("UTF-8", javadoc.getEncoding());
        assertTrue(project.getPlugins().hasPlugin("idea") && project.getPlugins().hasPlugin("eclipse"));
        final Set<String> deps = new TreeSet<>();
        for (final String conf : List.of("testImplementation", "testRuntimeOnly")) {
            project.getConfigurations().getByName(conf).getDependencies()
                .forEach(d -> deps.add(d.getName() + ":" + d.getVersion()));
        }
        // Names and versions are compared exactly, across both test configurations together.
        assertEquals(Set.of("junit-jupiter-api:6.1.3", "junit-jupiter-params:6.1.3",
            "junit-jupiter-engine:6.1.3", "junit-platform-launcher:6.1.3"), deps);
        final Test test = (Test) project.getTasks().getByName("test");
        assertTrue(test.getOptions() instanceof JUnitPlatformOptions);
    }

    @org.junit.jupiter.api.Test
    void solutionZipPacksSourcesAndBuildFilesUnderProjectOrPropertyName() throws IOException {
        // null covers the default, where the archive takes the project name; Blatt1 sets
        // p1ex_archive_name, which must then name the archive.
        for (final String archiveName : new String[] {null, "Blatt1"}) {
            final Project project = project("ex");
            if (archiveName != null) {
                project.getExtensions().getExtraProperties().set("p1ex_archive_name", archiveName);
            }
            final Zip zip = (Zip) project.getTasks().getByName("solutionZip");
            run(zip, zip.getDestinationDirectory().get().getAsFile());
            final File file = zip.getArchiveFile().get().getAsFile();
            assertEquals((archiveName == null ? "ex" : archiveName) + ".zip", file.getName());
            final Set<String> entries = new TreeSet<>();
            try (ZipFile zipFile = new ZipFile(file)) {
                zipFile.stream().filter(e -> !e.isDirectory()).forEach(e -> entries.add(e.getName()));
            }
            // Directories are filtered out above, so only files count: build.gradle and the three
            // sources, without notes.txt.
            assertEquals(Set.of("build.gradle", "src/main/java/a/A.java", "src/main/java/b/B.java",
                "src/test/java/a/ATest.java"), entries);
        }
    }

    @org.junit.jupiter.api.Test
    void codeToPDFWritesOnePagePerSourceWithMissingGlyphsReplaced() throws IOException {
        final TextToPDFTask task = (TextToPDFTask) project("Exercise1").getTasks().getByName("codeToPDF");
        run(task, task.getOutputDir().get().getAsFile());
        // The combined PDF is named after the project and written to build/pdf.
        try (PDDocument pdf = Loader.loadPDF(dir.resolve("build/pdf/Exercise1.pdf").toFile())) {
            assertEquals(2, pdf.getNumberOfPages());
            final String text = new PDFTextStripper().getText(pdf);
            assertTrue(text.contains("src/main/java/a/A.java"), text);
            // The tab comes out as four spaces, and the arrow, which the font cannot show, comes
            // out as a question mark.
            assertTrue(text.contains("    class A {} // ?"), text);
        }
    }

    @org.junit.jupiter.api.Test
    void separatePDFsGetDistinctShortNames() throws IOException {
        final Project project = project("ex");
        final TextToPDFTask task = project.getTasks().create("pdfs", TextToPDFTask.class);
        task.getAllInOne().set(false);
        // Two inputs share the name U.java in different folders, so their PDFs get the parent
        // folder as a prefix (a_U.java and b_U.java), while the unique V.java keeps its plain
        // name.
        task.getInputFiles().from(write("x/a/U.java", "a"), write("y/b/U.java", "b"), write("x/V.java", "v"));
        // With allInOne false this name is not used, as the expected file set shows.
        task.getOutputFileName().set("unused");
        task.getProjectDir().set(dir.toFile());
        task.getOutputDir().set(dir.resolve("out").toFile());
        run(task, dir.resolve("out").toFile());
        assertEquals(Set.of("a_U.java.pdf", "b_U.java.pdf", "V.java.pdf"),
            Set.of(dir.resolve("out").toFile().list()));
    }
}
