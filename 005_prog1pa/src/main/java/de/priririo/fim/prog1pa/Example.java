package de.priririo.fim.prog1pa;

import java.io.File;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.tasks.bundling.Zip;
import org.gradle.internal.operations.BuildOperationContext;
import org.gradle.internal.operations.BuildOperationDescriptor;
import org.gradle.internal.operations.BuildOperationRunner;
import org.gradle.internal.operations.RunnableBuildOperation;
import org.gradle.testfixtures.ProjectBuilder;
import org.gradle.workers.WorkerExecutor;

/**
 * Example doing Gradle's part: applies the plugin by its id to the exercise folder given as first
 * argument, passes an optional second argument as p1ex_archive_name, then runs solutionZip and
 * codeToPDF and prints the files they wrote.
 */
public final class Example {

    private Example() {
    }

    public static void main(final String[] args) {
        // The project's services keep threads alive, so the example ends the JVM itself.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> {
            e.printStackTrace();
            System.exit(1);
        });
        final File dir = new File(args[0]).getAbsoluteFile();
        final Project project = ProjectBuilder.builder().withName(dir.getName()).withProjectDir(dir)
            .withGradleUserHomeDir(new File(dir, "build/userHome")).build();
        if (args.length > 1) {
            project.getExtensions().getExtraProperties().set("p1ex_archive_name", args[1]);
        }
        project.getPluginManager().apply("de.priririo.fim.prog1pa");

        final Zip zip = (Zip) project.getTasks().getByName("solutionZip");
        final TextToPDFTask pdf = (TextToPDFTask) project.getTasks().getByName("codeToPDF");
        final File pdfDir = pdf.getOutputDir().get().getAsFile();
        // Gradle creates the output folders before it runs a task.
        zip.getDestinationDirectory().get().getAsFile().mkdirs();
        pdfDir.mkdirs();
        execute(zip);
        execute(pdf);

        System.out.println(zip.getArchiveFile().get().getAsFile());
        for (final File file : pdfDir.listFiles()) {
            System.out.println(file);
        }
        System.exit(0);
    }

    /**
     * Runs the actions of the task within a build operation, as Gradle does, and waits for the work
     * they submit.
     */
    static void execute(final Task task) {
        final ProjectInternal project = (ProjectInternal) task.getProject();
        project.getServices().get(BuildOperationRunner.class).run(new RunnableBuildOperation() {
            @Override
            public void run(final BuildOperationContext context) {
                task.getActions().forEach(action -> action.execute(task));
                project.getServices().get(WorkerExecutor.class).await();
            }

            @Override
            public BuildOperationDescriptor.Builder description() {
                return BuildOperationDescriptor.displayName(task.getPath());
            }
        });
    }
}
