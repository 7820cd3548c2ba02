package com.ca.dxapm.sdk.gradle.plugin.extension;

import javax.inject.Inject;

/**
 * One entry of the variants block, named after the build variant it configures. An entry is
 * enabled unless it sets enabled = false.
 */
public class VariantConfig {

    private final String name;
    private String plist;
    private boolean enabled = true;

    @Inject
    public VariantConfig(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getPlist() {
        return plist;
    }

    public void setPlist(String plist) {
        this.plist = plist;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
