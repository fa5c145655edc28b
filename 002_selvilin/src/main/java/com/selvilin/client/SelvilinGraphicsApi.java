/*
 * Checks at client start that the game runs on the Vulkan backend, and fails startup with an
 * exception otherwise. enforceVulkan first forces and saves the Vulkan preference in the game
 * options. It then reads the active backend name from the GPU device or the render system
 * description and matches it case-insensitively.
 */
package com.selvilin.client;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.PreferredGraphicsApi;

import org.slf4j.Logger;

public final class SelvilinGraphicsApi {
  private static final Logger LOGGER = LogUtils.getLogger();
  private static final String REQUIRED_BACKEND_NAME = "vulkan";

  private SelvilinGraphicsApi() {
  }

  /**
   * The preference is changed before the check, so the saved option already prefers Vulkan when
   * the exception aborts this launch.
   */
  public static void enforceVulkan(Minecraft minecraft) {
    forceVulkanPreference(minecraft);

    String backendName = getActiveBackendName();
    if (!isVulkanBackend(backendName)) {
      String message = "Selvilin requires the Vulkan graphics backend. Active backend: " + backendName
          + ". The Graphics API preference has been forced to Prefer Vulkan. Restart Minecraft with Vulkan available.";
      LOGGER.error(message);
      throw new IllegalStateException(message);
    }

    LOGGER.info("Selvilin confirmed Vulkan backend: {}", backendName);
  }

  /**
   * Falls back from the device's backend name to the render system's description, and to "unknown"
   * if both are null or blank. "unknown" never contains "vulkan", so it fails the check.
   */
  public static String getActiveBackendName() {
    GpuDevice device = RenderSystem.tryGetDevice();
    if (device != null) {
      String deviceInfoBackend = device.getDeviceInfo().backendName();
      if (deviceInfoBackend != null && !deviceInfoBackend.isBlank()) {
        return deviceInfoBackend;
      }
    }

    String backendDescription = RenderSystem.getBackendDescription();
    if (backendDescription != null && !backendDescription.isBlank()) {
      return backendDescription;
    }
    return "unknown";
  }

  private static void forceVulkanPreference(Minecraft minecraft) {
    OptionInstance<PreferredGraphicsApi> preference = minecraft.options.preferredGraphicsBackend();
    // Returns early so the options file is only rewritten when the value actually changes.
    if (preference.get() == PreferredGraphicsApi.VULKAN) {
      return;
    }

    preference.set(PreferredGraphicsApi.VULKAN);
    minecraft.options.save();
    LOGGER.info("Selvilin forced the Graphics API preference to Prefer Vulkan.");
  }

  private static boolean isVulkanBackend(String backendName) {
    // Substring match with root-locale lowercasing, so a name such as "Vulkan 1.3" passes whatever
    // the default locale is.
    return backendName.toLowerCase(Locale.ROOT).contains(REQUIRED_BACKEND_NAME);
  }
}
