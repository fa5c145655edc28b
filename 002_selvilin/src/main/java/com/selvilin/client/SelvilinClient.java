/*
 * Hooks the client lifecycle: shader packs initialise at mod load, Vulkan is enforced and packs
 * bootstrapped once the client starts, and the render worker is shut down when the client stops.
 */
package com.selvilin.client;

import com.selvilin.client.pack.ShaderPackManager;
import com.selvilin.client.render.SelvilinRenderWorker;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;

public class SelvilinClient implements ClientModInitializer {
  @Override
  public void onInitializeClient() {
    ShaderPackManager.init();
    ClientLifecycleEvents.CLIENT_STARTED.register(SelvilinGraphicsApi::enforceVulkan);
    ClientLifecycleEvents.CLIENT_STARTED.register(ShaderPackManager::bootstrap);
    ClientLifecycleEvents.CLIENT_STOPPING.register(client -> SelvilinRenderWorker.shutdown());
  }
}
