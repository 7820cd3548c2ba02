/*
 * Holds the build-script settings that the task reads: logging and feature flags, class lists, a
 * global plist path, an optional assets path, and a container of per-variant entries.
 */
package com.ca.dxapm.sdk.gradle.plugin.extension;

import javax.inject.Inject;

import org.gradle.api.NamedDomainObjectContainer;
import org.gradle.api.model.ObjectFactory;

public class CADxAPMExtension {

    public static final String extensionDSLName = "cadxapmsdk";
    public final NamedDomainObjectContainer<VariantConfig> variants;

    public boolean logVisits = false;
    public boolean disableHttp = false;
    public boolean disableUI = false;
    public boolean logInstrumentation = false;
    public String applyFor[] = null;
    public String ignoreClasses[] = {};
    public String plist;
    public String assetsPath;


    @Inject
    public CADxAPMExtension(ObjectFactory objectFactory) {
        // Gradle injects the ObjectFactory, and the container it builds creates a VariantConfig
        // for each name declared inside the variants block.
        variants = objectFactory.domainObjectContainer(VariantConfig.class);
    }

    public NamedDomainObjectContainer<VariantConfig> getVariants() {
        return variants;
    }
}
