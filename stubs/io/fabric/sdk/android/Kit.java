// Stand-in for Fabric's Kit: one SDK that Fabric.with starts.
package io.fabric.sdk.android;

/**
 * Declares no abstract methods, unlike Fabric's Kit.
 */
public abstract class Kit {
}
