/*
 * Hooks the start of the shared options-screen footer builder. For a video settings screen it adds
 * its own two-button row to the layout footer and cancels the original method. Every other options
 * screen runs the original method unchanged.
 */
package com.selvilin.client.mixin;

import com.selvilin.client.screen.ShadersScreen;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(OptionsSubScreen.class)
public abstract class OptionsSubScreenMixin extends Screen {
    /**
     * Screen takes a title, so extending it needs this constructor. Extending it also gives access
     * to minecraft and onClose.
     */
    protected OptionsSubScreenMixin(Component title) {
        super(title);
    }

    // On the video settings screen, the default footer is replaced by a "Shaders" button next to "Done".
    @Inject(method = "addFooter", at = @At("HEAD"), cancellable = true)
    private void selvilin$replaceVideoSettingsFooter(CallbackInfo ci) {
        // Casting to Object lets the check see the runtime target instance rather than the mixin
        // type.
        if ((Object) this instanceof VideoSettingsScreen videoSettingsScreen) {
            // With two 150-wide buttons and 8 spacing, the row is 308 wide.
            LinearLayout footerRow = LinearLayout.horizontal().spacing(8);
            footerRow.addChild(Button.builder(
                            Component.literal("Shaders"),
                            button -> this.minecraft.setScreenAndShow(new ShadersScreen(videoSettingsScreen)))
                    .width(150)
                    .build());
            footerRow.addChild(Button.builder(CommonComponents.GUI_DONE, button -> this.onClose())
                    .width(150)
                    .build());
            ((OptionsSubScreen) (Object) this).layout.addToFooter(footerRow);
            // Cancelling skips the rest of addFooter, so the default footer is not added as well.
            ci.cancel();
        }
    }
}
