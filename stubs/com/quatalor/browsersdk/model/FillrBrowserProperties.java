/* Stand-in for the Fillr SDK's description of the host browser. */
package com.quatalor.browsersdk.model;

public class FillrBrowserProperties {
    public FillrBrowserProperties(String name, String description, int toolbarIcon) {
    }
}
