/*
 * A named effect that can be switched on and off, with reload and close hooks that do nothing by
 * default.
 */
package com.selvilin.shaders.effect;

public interface ShaderEffect {
    String id();

    boolean enabled();

    void setEnabled(boolean enabled);

    default void reloadResources() {
    }

    default void close() {
    }
}
