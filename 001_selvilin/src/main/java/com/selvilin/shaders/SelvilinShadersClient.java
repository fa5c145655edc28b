/*
 * Fabric client entry point: it initializes the shader runtime when the mod loads, bootstraps it
 * once the client has started, and closes it when the client stops.
 */
package com.selvilin.shaders;

import com.mojang.logging.LogUtils;
import com.selvilin.shaders.runtime.ShaderRuntime;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;

import org.slf4j.Logger;

public final class SelvilinShadersClient implements ClientModInitializer {
	private static final Logger LOGGER = LogUtils.getLogger();

	@Override
	public void onInitializeClient() {
		ShaderRuntime.init();
		ClientLifecycleEvents.CLIENT_STARTED.register(ShaderRuntime::bootstrap);
		ClientLifecycleEvents.CLIENT_STOPPING.register(client -> ShaderRuntime.close());
		LOGGER.info("Selvilin Shaders initialized");
	}
}
