import java.io.File;

import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * Does Gradle's part for the example app, as no Gradle launcher is at hand: evaluates
 * example/build.gradle with ProjectBuilder, then runs the tasks named on the command line in order
 * and stops at the first that fails, printing its message.
 */
public class Run {

    public static void main(String[] args) {
        ProjectInternal project = (ProjectInternal) ProjectBuilder.builder()
                .withProjectDir(new File("example").getAbsoluteFile()).build();
        project.evaluate();
        for (String name : args) {
            Task task = project.getTasks().getByName(name);
            System.out.println("> Task :" + name);
            try {
                task.getActions().forEach(action -> action.execute(task));
            } catch (RuntimeException e) {
                Throwable failure = e.getCause() == null ? e : e.getCause();
                System.out.println("> Task :" + name + " FAILED\n\nExecution failed for task ':" + name + "'.\n> "
                        + failure.getMessage() + "\n\nBUILD FAILED");
                System.exit(1);
            }
        }
        System.exit(0);
    }
}
