/*
 * Pairs the active backend's name with whether it is Vulkan.
 */
package com.selvilin.core.backend;

public record BackendInfo(String name, boolean vulkan) {
	public static BackendInfo unknown() {
		return new BackendInfo("unknown", false);
	}
}
