/*
 * Configures a Gradle project for Java exercises. It applies the Java and IDE plugins, sets Java
 * 17 with UTF-8 encoding, adds JUnit test dependencies from Maven Central, and makes the test task
 * run on the JUnit Platform with detailed logging on every build. It also registers two exercise
 * tasks: solutionZip packs sources, resources and build scripts from the root directory, and
 * codeToPDF renders the main Java sources into one PDF. Both tasks take their output name from the
 * same property or, failing that, from the project name. apply runs its steps in a fixed order
 * because later steps depend on what the Java plugin creates.
 */
package de.priririo.fim.prog1pa;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.gradle.api.JavaVersion;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.file.SourceDirectorySet;
import org.gradle.api.plugins.JavaPlugin;
import org.gradle.api.plugins.JavaPluginExtension;
import org.gradle.api.tasks.bundling.Zip;
import org.gradle.api.tasks.compile.JavaCompile;
import org.gradle.api.tasks.javadoc.Javadoc;
import org.gradle.api.tasks.testing.Test;
import org.gradle.api.tasks.testing.logging.TestExceptionFormat;
import org.gradle.api.tasks.testing.logging.TestLoggingContainer;
import org.gradle.plugins.ide.eclipse.EclipsePlugin;
import org.gradle.plugins.ide.idea.IdeaPlugin;

/**
 * Main plugin entry point.
 */
public class Prog1PAPlugin implements Plugin<Project> {

    /**
     * Used for both source and target compatibility, so classes compile for and run on Java 17.
     */
    private static final JavaVersion JAVA_VERSION = JavaVersion.VERSION_17;

    private static final String JUNIT_VERSION = "6.1.3";

    private static final String JUNIT_PLATFORM_LAUNCHER_VERSION = "6.1.3";

    /**
     * Gradle project property that, when set to a String, replaces the project name as the base
     * name of the solution ZIP and the PDF, e.g. -Pp1ex_archive_name=Exercise3.
     */
    private static final String ARCHIVE_NAME_PROPERTY = "p1ex_archive_name";

    @Override
    public void apply(final Project project) {
        // The Java plugin must come first: the dependency step needs its testImplementation and
        // testRuntimeOnly configurations, the test step needs its test task, and the PDF task
        // needs its source sets. Without them, add or getByName would fail.
        applyJavaPlugin(project);
        applyIDEPlugins(project);
        configureDependencies(project);
        configureTestTask(project);
        addSolutionZipTask(project);
        addJavaCodeToPDFTask(project);
    }

    /**
     * Applies the {@link IdeaPlugin} and {@link EclipsePlugin}.
     *
     * @param project current project
     */
    private void applyIDEPlugins(final Project project) {
        project.getPluginManager().apply(IdeaPlugin.class);
        project.getPluginManager().apply(EclipsePlugin.class);
    }

    /**
     * Applies and initially configures the {@link JavaPlugin}.
     *
     * @param project current project
     */
    private void applyJavaPlugin(final Project project) {
        project.getPluginManager().apply(JavaPlugin.class);

        final JavaPluginExtension javaPluginExt = project.getExtensions().getByType(JavaPluginExtension.class);
        javaPluginExt.setSourceCompatibility(JAVA_VERSION);
        javaPluginExt.setTargetCompatibility(javaPluginExt.getSourceCompatibility());

        final String utf8 = StandardCharsets.UTF_8.name();
        // UTF-8 stops non-ASCII characters in sources and Javadoc from depending on the platform's
        // default charset.
        project.getTasks().withType(JavaCompile.class).forEach(task -> task.getOptions().setEncoding(utf8));
        project.getTasks().withType(Javadoc.class).forEach(task -> task.getOptions().setEncoding(utf8));
    }

    /**
     * Configures the available dependencies.
     *
     * @param project current project
     */
    private void configureDependencies(final Project project) {
        project.getRepositories().mavenCentral();

        project.getDependencies().add("testImplementation", "org.junit.jupiter:junit-jupiter-api:" + JUNIT_VERSION);
        project.getDependencies().add("testImplementation", "org.junit.jupiter:junit-jupiter-params:" + JUNIT_VERSION);
        // The engine and launcher are needed only when tests run; tests compile against the API
        // and params artifacts.
        project.getDependencies().add("testRuntimeOnly", "org.junit.jupiter:junit-jupiter-engine:" + JUNIT_VERSION);
        project.getDependencies().add(
            "testRuntimeOnly", "org.junit.platform:junit-platform-launcher:" + JUNIT_PLATFORM_LAUNCHER_VERSION);
    }

    /**
     * Configures the {@link Test} task.
     *
     * @param project current project
     */
    private void configureTestTask(final Project project) {
        final Test test = (Test) project.getTasks().getByName("test");
        final TestLoggingContainer testLogging = test.getTestLogging();
        testLogging.events("failed", "passed");
        // Failures show the full exception message while stack traces stay hidden.
        testLogging.setExceptionFormat(TestExceptionFormat.FULL);
        testLogging.setShowStackTraces(false);

        test.useJUnitPlatform();

        // Gradle would otherwise skip the test task when its inputs are unchanged; returning false
        // prevents that.
        test.getOutputs().upToDateWhen(task -> false); // always run tests
    }

    /**
     * Adds the task that produces a ZIP archive containing all relevant files for the exercise.
     *
     * @param project current project
     */
    private void addSolutionZipTask(final Project project) {
        project.getTasks().register("solutionZip", Zip.class, solutionZip -> {
            solutionZip.setGroup("exercise");
            solutionZip.setDescription(
                "Produces an archive containing files that must be turned in as the solution for this exercise.");

            // This sets the base name only; the Zip task appends the version, if any, and the .zip
            // extension.
            solutionZip.getArchiveBaseName().set(getSolutionZipArchiveName(project));

            // Include patterns are matched relative to the root directory. Both Groovy and Kotlin
            // script names are listed, and a pattern that matches no file adds nothing.
            solutionZip.from(project.getRootDir());
            solutionZip.include("gradle/**");
            solutionZip.include("src/main/java/**/*.java");
            solutionZip.include("src/main/resources/**");
            solutionZip.include("src/test/java/**/*.java");
            solutionZip.include("src/test/resources/**");
            solutionZip.include("build.gradle");
            solutionZip.include("build.gradle.kts");
            solutionZip.include("gradlew");
            solutionZip.include("gradlew.bat");
            solutionZip.include("settings.gradle");
            solutionZip.include("settings.gradle.kts");
        });
    }

    private static String getSolutionZipArchiveName(final Project project) {
        String archiveName = project.getName();
        // Only a String value replaces the project name; a value of another type, or no value,
        // keeps the project name.
        if (project.hasProperty(ARCHIVE_NAME_PROPERTY)) {
            final Object objArchiveName = project.findProperty(ARCHIVE_NAME_PROPERTY);
            if (objArchiveName instanceof final String s) {
                archiveName = s;
            }
        }

        return archiveName;
    }

    private void addJavaCodeToPDFTask(final Project project) {
        final JavaPluginExtension javaPluginExt = project.getExtensions().getByType(JavaPluginExtension.class);
        // Takes the main source set's Java sources, so test sources are not rendered.
        final SourceDirectorySet javaSource = javaPluginExt.getSourceSets().getByName("main").getJava();

        project.getTasks().register("codeToPDF", TextToPDFTask.class, codeToPDF -> {
            codeToPDF.setGroup("exercise");
            codeToPDF.setDescription(
                "Converts all *.java files in the src/main/java folder into PDFs and stores them " +
                    "in build/pdf. Does not adhere to A4 format!");

            // All sources go into one PDF named after the archive name. The worker appends .pdf
            // unless the name already ends that way, e.g. Exercise1 becomes Exercise1.pdf.
            codeToPDF.getAllInOne().set(true);
            codeToPDF.getInputFiles().setFrom(javaSource);
            // Uses the same name as the ZIP, so both files of a submission share a base name.
            codeToPDF.getOutputFileName().set(getSolutionZipArchiveName(project));
            codeToPDF.getProjectDir().set(project.getLayout().getProjectDirectory().getAsFile());

            // The build directory is read when the task is configured, and the PDFs go into its
            // pdf subdirectory.
            final File buildDir = project.getLayout().getBuildDirectory().get().getAsFile();
            codeToPDF.getOutputDir().set(new File(buildDir, "pdf"));
        });
    }
}
