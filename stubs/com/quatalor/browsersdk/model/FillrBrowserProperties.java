/* Stand-in for the Fillr SDK's description of the host browser. */
package com.quatalor.browsersdk.model;

public class FillrBrowserProperties {
    private final String name;
    private final String description;
    private final int toolbarIcon;

    public FillrBrowserProperties(String name, String description, int toolbarIcon) {
        this.name = name;
        this.description = description;
        this.toolbarIcon = toolbarIcon;
    }
}
