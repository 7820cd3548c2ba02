/*
 * Tests the plugin the way Run hosts it: each test writes a build.gradle into a fresh temporary
 * folder, evaluates it with ProjectBuilder and calls the configure task's actions directly.
 * evaluate, run and failure are used together in that order, and failure reads the task's message
 * from the cause of the thrown exception. Between evaluations in one test, the folder keeps
 * whatever the previous run wrote, such as the conf folder. The tests cover the task wiring, the
 * choice of plist for each variant, assetsPath, the failure messages and the debug log.
 */
package com.ca.dxapm.sdk.gradle.plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.dxapm.sdk.gradle.plugin.extension.CADxAPMExtension;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Hosts the plugin as Gradle does: a build.gradle evaluated by ProjectBuilder, tasks run through their actions. */
class CADxAPMPluginTest {

    /**
     * A line of the cadxapmsdk block that sets the global plist; tests put it before their other
     * settings, and file() resolves the path against the project folder.
     */
    static final String PLIST_A = "plist = file('cfg/a_camdo.plist').path\n";

    @TempDir
    Path dir;

    /** Evaluates an app that applies the plugin with the given cadxapmsdk block; cfg holds a and b camdo.plist. */
    Project evaluate(String block) throws Exception {
        // Rewritten on every call, so a test may evaluate several projects in the same folder.
        Files.createDirectories(dir.resolve("cfg"));
        Files.writeString(dir.resolve("cfg/a_camdo.plist"), "a");
        Files.writeString(dir.resolve("cfg/b_camdo.plist"), "b");
        Files.writeString(dir.resolve("build.gradle"), "apply plugin: 'com.android.application'\n"
                + "apply plugin: 'com.ca.dxapm.sdk.gradle.plugin'\n"
                + "android { namespace 'com.example.app'; compileSdk 34 }\n"
                + "cadxapmsdk {\n" + block + "\n}\n");
        // The user home sits under target rather than in the temporary folder, so it outlives each
        // test.
        ProjectInternal project = (ProjectInternal) ProjectBuilder.builder().withProjectDir(dir.toFile())
                .withGradleUserHomeDir(new File("target/gradle-user-home")).build();
        // The android variants, and with them the configure and preBuild tasks, are looked up only
        // after this evaluation.
        project.evaluate();
        return project;
    }

    static void run(Project project, String taskName) {
        Task task = project.getTasks().getByName(taskName);
        // Actions run in list order with no dependencies or up-to-date checks; an action's
        // exception reaches the caller wrapped, its message on the cause.
        task.getActions().forEach(action -> action.execute(task));
    }

    /** Runs the debug task, which must fail, and gives its message. */
    static String failure(Project project) {
        return assertThrows(RuntimeException.class, () -> run(project, "configureCADxAPMDebug")).getCause().getMessage();
    }

    Path conf() {
        // Where the plist is copied when assetsPath is not set.
        return dir.resolve("src/main/assets/conf");
    }

    @Test
    void eachVariantBuildsAfterItsConfigureTaskWhichCopiesThePlist() throws Exception {
        Project project = evaluate(PLIST_A);
        for (String variant : new String[] {"Debug", "Release"}) {
            Task preBuild = project.getTasks().getByName("pre" + variant + "Build");
            Set<? extends Task> dependencies = preBuild.getTaskDependencies().getDependencies(preBuild);
            // The edge comes from the plugin's preBuildProvider.configure call.
            assertTrue(dependencies.contains(project.getTasks().getByName("configureCADxAPM" + variant)));
        }
        run(project, "configureCADxAPMDebug");
        assertEquals("a", Files.readString(conf().resolve("a_camdo.plist")));
    }

    @Test
    void variantEntryChoosesThePlistOrDisablesTheVariant() throws Exception {
        // DEBUG matches the debug variant despite the case, and its plist replaces the global one.
        Project project = evaluate(PLIST_A + "variants { DEBUG { plist = file('cfg/b_camdo.plist').path }\n"
                + "release { enabled = false } }");
        Files.createDirectories(conf());
        Files.writeString(conf().resolve("old_camdo.plist"), "old");
        run(project, "configureCADxAPMDebug");
        run(project, "configureCADxAPMRelease");
        // Only b is left: the debug run removed old_camdo.plist, and the disabled release variant
        // copied nothing.
        assertArrayEquals(new String[] {"b_camdo.plist"}, conf().toFile().list());
    }

    @Test
    void assetsPathReceivesTheConfFolderAndMustExist() throws Exception {
        Files.createDirectories(dir.resolve("assets"));
        run(evaluate(PLIST_A + "assetsPath = file('assets').path"), "configureCADxAPMDebug");
        assertTrue(Files.exists(dir.resolve("assets/conf/a_camdo.plist")));
        // A missing assetsPath fails the task instead of being created.
        assertTrue(failure(evaluate(PLIST_A + "assetsPath = file('none').path")).contains("assets path doesnot exists"));
    }

    @Test
    void invalidSettingsFailTheTask() throws Exception {
        Project project = evaluate("");
        assertTrue(failure(project).contains("no plist is specified"));
        // The settings are published before validation, so they are set even though the task
        // failed.
        assertSame(project.getExtensions().getByType(CADxAPMExtension.class), CADxAPMPlugin.Companion.getExtension());
        assertTrue(failure(evaluate("plist = file('cfg/x_camdo.plist').path")).contains("does not exists"));
        Files.writeString(dir.resolve("cfg/a_camdo.plist.bak"), "a");
        // The .bak file exists, so this failure comes from its name alone.
        assertTrue(failure(evaluate("plist = file('cfg/a_camdo.plist.bak').path")).contains("valid name"));
        // A folder in conf that can't be deleted stands where the plist would be copied.
        Files.createDirectories(conf().resolve("a_camdo.plist/x"));
        assertTrue(failure(evaluate(PLIST_A)).contains("plist file '" + dir.resolve("cfg/a_camdo.plist") + "'"));
    }

    @Test
    void logInstrumentationKeepsTheDebugLog() throws Exception {
        Path log = dir.resolve("cadxapmsdk/logger.txt");
        run(evaluate(PLIST_A), "configureCADxAPMDebug");
        // Without logInstrumentation, no log file is created.
        assertFalse(Files.exists(log));
        run(evaluate(PLIST_A + "logInstrumentation = true"), "configureCADxAPMDebug");
        assertTrue(Files.readString(log).contains("Global plist " + dir.resolve("cfg/a_camdo.plist")));
    }
}
