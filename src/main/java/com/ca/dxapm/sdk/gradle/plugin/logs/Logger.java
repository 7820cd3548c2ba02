package com.ca.dxapm.sdk.gradle.plugin.logs;

import com.ca.dxapm.sdk.gradle.plugin.CADxAPMPlugin;
import com.ca.dxapm.sdk.gradle.plugin.extension.CADxAPMExtension;

import java.io.FileWriter;

/**
 * Debug lines are appended to the file at debugFilePath while the settings in use have
 * logInstrumentation on, and dropped otherwise. Critical messages always go to the build's output.
 */
public class Logger {

    public static String debugFilePath;

    public static void debug(String message) {
        CADxAPMExtension ext = CADxAPMPlugin.Companion.getExtension();
        if (ext == null || !ext.logInstrumentation || debugFilePath == null) {
            return;
        }
        try (FileWriter writer = new FileWriter(debugFilePath, true)) {
            writer.write(message + System.lineSeparator());
        } catch (Exception e) {
            System.out.println("Error writing to logfile" + debugFilePath);
        }
    }

    public static void printCritical(String message) {
        System.out.println(message);
    }
}
