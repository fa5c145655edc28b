/*
 * Makes the Vulkan backend mandatory at client start. enforceVulkan first saves Vulkan as the
 * preferred graphics API, then reads the active backend's name and records it in backendInfo for
 * other code to read. A backend whose name lacks vulkan raises IllegalStateException.
 */
package com.selvilin.core.backend;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.PreferredGraphicsApi;

import org.slf4j.Logger;

public final class BackendGuard {
	private static final Logger LOGGER = LogUtils.getLogger();
	private static final String REQUIRED_BACKEND = "vulkan";
	/**
	 * Volatile so readers on other threads see the value written by enforceVulkan; it holds
	 * BackendInfo.unknown() until that runs.
	 */
	private static volatile BackendInfo backendInfo = BackendInfo.unknown();

	private BackendGuard() {
	}

	public static void enforceVulkan(Minecraft minecraft) {
		// Runs before the check, so the saved option asks for Vulkan on the next launch even when
		// this start throws.
		forceVulkanPreference(minecraft);

		String activeBackend = activeBackendName();
		backendInfo = new BackendInfo(activeBackend, isVulkanBackend(activeBackend));
		if (!backendInfo.vulkan()) {
			String message = "Selvilin requires Minecraft's Vulkan graphics backend. Active backend: "
					+ activeBackend + ". The Graphics API preference has been set to Prefer Vulkan; restart Minecraft with Vulkan available.";
			LOGGER.error(message);
			throw new IllegalStateException(message);
		}

		LOGGER.info("Selvilin confirmed Vulkan backend: {}", activeBackend);
	}

	public static BackendInfo backendInfo() {
		return backendInfo;
	}

	private static void forceVulkanPreference(Minecraft minecraft) {
		OptionInstance<PreferredGraphicsApi> preferredGraphicsBackend = minecraft.options.preferredGraphicsBackend();
		// Options are saved only when the value changes, so a launch already set to Vulkan does no
		// write.
		if (preferredGraphicsBackend.get() == PreferredGraphicsApi.VULKAN) {
			return;
		}

		preferredGraphicsBackend.set(PreferredGraphicsApi.VULKAN);
		minecraft.options.save();
		LOGGER.info("Selvilin set Graphics API preference to Prefer Vulkan");
	}

	/**
	 * Prefers the device's reported name, falls back to the backend description, then to the
	 * literal unknown, which never passes the Vulkan check.
	 */
	private static String activeBackendName() {
		GpuDevice device = RenderSystem.tryGetDevice();
		if (device != null) {
			String backendName = device.getDeviceInfo().backendName();
			if (backendName != null && !backendName.isBlank()) {
				return backendName;
			}
		}

		String backendDescription = RenderSystem.getBackendDescription();
		if (backendDescription != null && !backendDescription.isBlank()) {
			return backendDescription;
		}

		return "unknown";
	}

	private static boolean isVulkanBackend(String backendName) {
		// Case-insensitive substring test, so a name such as Vulkan 1.3 passes.
		return backendName.toLowerCase(Locale.ROOT).contains(REQUIRED_BACKEND);
	}
}
