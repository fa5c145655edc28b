/*
 * Builds resource identifiers under the fixed selvilin namespace. id keeps the path unchanged,
 * while coreShader prefixes core/, mapping a name to selvilin:core/<name>.
 */
package com.selvilin.shaders.runtime;

import net.minecraft.resources.Identifier;

public final class ShaderResourceIds {
    private static final String NAMESPACE = "selvilin";

    private ShaderResourceIds() {
    }

    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(NAMESPACE, path);
    }

    /**
     * For example, coreShader("fxaa") gives selvilin:core/fxaa.
     */
    public static Identifier coreShader(String name) {
        return id("core/" + name);
    }
}
