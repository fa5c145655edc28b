/*
 * Adds Selvilin's counters to the debug screen by injecting at the head of extractLines, on the
 * left column only. It pulls from four sources: frame stats, terrain region stats, the indirect
 * command cache and the captured Vulkan features. Each source is read once per call, so every
 * line's numbers come from one snapshot object.
 */
package com.selvilin.core.mixin;

import com.selvilin.core.backend.BackendGuard;
import com.selvilin.core.backend.VulkanCapabilities;
import com.selvilin.core.render.IndirectCommandBuffer;
import com.selvilin.core.render.TerrainRegionManager;
import com.selvilin.core.stats.CoreStats;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.DebugScreenOverlay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Appends Selvilin counters to the left column of the debug screen.
 */
@Mixin(DebugScreenOverlay.class)
public class DebugScreenOverlayMixin {
	/**
	 * Runs at HEAD, before the rest of extractLines, and only adds to the list it is given.
	 */
	@Inject(method = "extractLines", at = @At("HEAD"))
	private void selvilin$appendDebugLines(GuiGraphicsExtractor guiGraphicsExtractor, List<String> lines, boolean left, CallbackInfo ci) {
		// The right column gets nothing.
		if (!left) {
			return;
		}

		CoreStats.Snapshot stats = CoreStats.lastSnapshot();
		TerrainRegionManager.Stats regionStats = TerrainRegionManager.lastStats();
		IndirectCommandBuffer.CacheStats cacheStats = IndirectCommandBuffer.cacheStats();
		VulkanCapabilities.CapabilitySnapshot capabilities = VulkanCapabilities.snapshot();
		// A blank line separates these lines from the ones around them.
		lines.add("");
		lines.add("Selvilin Core");
		lines.add("Backend: " + BackendGuard.backendInfo().name());
		// Locale.ROOT keeps number formatting independent of the player's locale.
		lines.add(String.format(Locale.ROOT,
				"Draws vanilla=%d optimized=%d descriptors=%d",
				stats.vanillaDraws(), stats.optimizedDraws(), stats.descriptorPushes()));
		lines.add(String.format(Locale.ROOT,
				"Indirect cache hits=%d misses=%d entries=%d",
				stats.indirectCacheHits(), stats.indirectCacheMisses(), cacheStats.entries()));
		lines.add(String.format(Locale.ROOT,
				"Terrain batches candidates=%d submitted=%d indirectDraws=%d directDraws=%d",
				stats.terrainBatchCandidates(), stats.terrainBatches(), stats.terrainIndirectDraws(), stats.terrainDirectDraws()));
		lines.add(String.format(Locale.ROOT,
				"Regions total=%d touched=%d batches=%d submitted=%d",
				regionStats.totalRegions(), regionStats.touchedRegions(),
				regionStats.layerBatches(), regionStats.submittedRegionBatches()));
		// Dirty counts are shown as sections, then layer batches.
		lines.add(String.format(Locale.ROOT,
				"Region sections=%d commands=%d dirty=%d/%d",
				regionStats.visibleSections(), regionStats.submittedCommands(),
				regionStats.dirtySections(), regionStats.dirtyLayerBatches()));
		// Before the features are captured, both values print as false.
		lines.add(String.format(Locale.ROOT,
				"Vulkan MDI=%s firstInstance=%s",
				capabilities.multiDrawIndirect(), capabilities.drawIndirectFirstInstance()));
	}
}
