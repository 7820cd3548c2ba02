package com.ca.dxapm.sdk.gradle.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

    @TempDir
    Path dir;

    /** Evaluates an app that applies the plugin with the given cadxapmsdk block; cfg holds a and b camdo.plist. */
    Project evaluate(String block) throws Exception {
        Files.createDirectories(dir.resolve("cfg"));
        Files.writeString(dir.resolve("cfg/a_camdo.plist"), "a");
        Files.writeString(dir.resolve("cfg/b_camdo.plist"), "b");
        Files.writeString(dir.resolve("build.gradle"), "apply plugin: 'com.android.application'\n"
                + "apply plugin: 'com.ca.dxapm.sdk.gradle.plugin'\n"
                + "android { namespace 'com.example.app'; compileSdk 34 }\n"
                + "cadxapmsdk {\n" + block + "\n}\n");
        ProjectInternal project = (ProjectInternal) ProjectBuilder.builder().withProjectDir(dir.toFile())
                .withGradleUserHomeDir(new File("target/gradle-user-home")).build();
        project.evaluate();
        return project;
    }

    static void run(Project project, String taskName) {
        Task task = project.getTasks().getByName(taskName);
        task.getActions().forEach(action -> action.execute(task));
    }

    Path conf() {
        return dir.resolve("src/main/assets/conf");
    }

    @Test
    void eachVariantBuildsAfterItsConfigureTaskWhichCopiesThePlist() throws Exception {
        Project project = evaluate("plist = file('cfg/a_camdo.plist').path");
        for (String variant : new String[] {"Debug", "Release"}) {
            Task preBuild = project.getTasks().getByName("pre" + variant + "Build");
            Set<? extends Task> dependencies = preBuild.getTaskDependencies().getDependencies(preBuild);
            assertTrue(dependencies.contains(project.getTasks().getByName("configureCADxAPM" + variant)));
        }
        run(project, "configureCADxAPMDebug");
        assertEquals("a", Files.readString(conf().resolve("a_camdo.plist")));
    }
}
