/*
 * When the overworld generator chosen in the world creation settings is a ChamberGenerator,
 * getPresetEditor returns an editor that opens TestChamberScreen for that generator. Any other
 * generator falls through to the vanilla lookup.
 */
package net.draviria.justifylasers.loader.forge.mixin.client;

import net.draviria.justifylasers.loader.forge.client.screen.TestChamberScreen;
import net.draviria.justifylasers.loader.forge.world.ChamberGenerator;
import net.minecraft.client.gui.screens.worldselection.PresetEditor;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WorldCreationUiState.class)
abstract class ChamberWorldCreatorMixin {
    @Inject(method = "getPresetEditor()Lnet/minecraft/client/gui/screens/worldselection/PresetEditor;", at = @At("HEAD"), cancellable = true)
    private void chamberEditor(CallbackInfoReturnable<PresetEditor> cir) {
        WorldCreationUiState self = (WorldCreationUiState) (Object) this;
        // Checked on every call, so switching presets in the creation screen changes which editor
        // is offered.
        if (self.getSettings().selectedDimensions().overworld() instanceof ChamberGenerator)
            cir.setReturnValue((PresetEditor) (parent, options) -> new TestChamberScreen(
                    parent,
                    (ChamberGenerator) options.selectedDimensions().overworld()
            ));
    }
}
