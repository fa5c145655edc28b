/*
 * Hooks Selvilin into the Fabric client lifecycle. At client start it checks the graphics backend,
 * and that check can abort with an exception. At the start of every tick it resets per-frame state
 * for stats, indirect buffers and terrain regions. At the end of each tick it publishes stats, and
 * on shutdown it releases indirect buffers, regions and the render worker.
 */
package com.selvilin.core;

import com.mojang.logging.LogUtils;
import com.selvilin.core.backend.BackendGuard;
import com.selvilin.core.render.IndirectCommandBuffer;
import com.selvilin.core.render.RenderWorker;
import com.selvilin.core.render.TerrainRegionManager;
import com.selvilin.core.stats.CoreStats;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import org.slf4j.Logger;

public final class SelvilinCoreClient implements ClientModInitializer {
	private static final Logger LOGGER = LogUtils.getLogger();

	@Override
	public void onInitializeClient() {
		ClientLifecycleEvents.CLIENT_STARTED.register(BackendGuard::enforceVulkan);
		ClientTickEvents.START_CLIENT_TICK.register(client -> {
			CoreStats.beginFrame();
			// IndirectCommandBuffer.beginFrame advances the frame serial and rewinds the next
			// upload slot, so it has to run before any upload in the tick.
			IndirectCommandBuffer.beginFrame();
			TerrainRegionManager.beginFrame();
		});
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			CoreStats.publishFrame();
			TerrainRegionManager.publishFrameStats();
		});
		ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
			IndirectCommandBuffer.closeAll();
			TerrainRegionManager.close();
			RenderWorker.shutdown();
		});
		LOGGER.info("Selvilin Core initialized");
	}
}
