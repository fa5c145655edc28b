/*
 * Holds the optional indirect-draw features reported once through captureOptionalDrawFeatures.
 * Until that call every flag reads false, so canUseIndexedMultiDrawIndirect stays false.
 */
package com.selvilin.core.backend;

public final class VulkanCapabilities {
	private static volatile boolean captured;
	private static volatile boolean multiDrawIndirect;
	private static volatile boolean drawIndirectFirstInstance;

	private VulkanCapabilities() {
	}

	public static void captureOptionalDrawFeatures(boolean supportedMultiDrawIndirect, boolean supportedDrawIndirectFirstInstance) {
		multiDrawIndirect = supportedMultiDrawIndirect;
		drawIndirectFirstInstance = supportedDrawIndirectFirstInstance;
		// Written after the two flags: a reader that sees captured true through this volatile
		// field also sees the flags stored before it.
		captured = true;
	}

	public static CapabilitySnapshot snapshot() {
		return new CapabilitySnapshot(captured, multiDrawIndirect, drawIndirectFirstInstance);
	}

	public static boolean canUseIndexedMultiDrawIndirect() {
		return captured && multiDrawIndirect && drawIndirectFirstInstance;
	}

	public record CapabilitySnapshot(boolean captured, boolean multiDrawIndirect, boolean drawIndirectFirstInstance) {
	}
}
