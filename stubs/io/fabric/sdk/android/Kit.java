/* Stand-in for a Fabric kit. */
package io.fabric.sdk.android;

public abstract class Kit {
}
