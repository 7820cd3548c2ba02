package com.ca.dxapm.sdk.gradle.plugin

import com.android.build.gradle.AppExtension
import com.ca.dxapm.sdk.gradle.plugin.extension.CADxAPMExtension
import com.ca.dxapm.sdk.gradle.plugin.extension.CADxAPMExtensionTask
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Adds the cadxapmsdk block and, for each application variant, a configureCADxAPM<Variant> task
 * that the variant's preBuild depends on. Apply it after com.android.application.
 */
class CADxAPMPlugin : Plugin<Project> {

    companion object {
        /** The settings of the configure task that ran last; the logger reads them. */
        var extension: CADxAPMExtension? = null
    }

    override fun apply(project: Project) {
        project.extensions.create(CADxAPMExtension.extensionDSLName, CADxAPMExtension::class.java)
        project.extensions.getByType(AppExtension::class.java).applicationVariants.all { variant ->
            val taskName = "configureCADxAPM" + variant.name.replaceFirstChar { it.uppercase() }
            val task = project.tasks.register(taskName, CADxAPMExtensionTask::class.java, project, variant.name)
            variant.preBuildProvider.configure { it.dependsOn(task) }
        }
    }
}
