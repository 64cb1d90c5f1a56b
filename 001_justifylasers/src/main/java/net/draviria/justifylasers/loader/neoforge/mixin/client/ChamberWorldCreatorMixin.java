/*
 * Replaces the preset editor offered on the world creation screen when the selected overworld
 * generator is a ChamberGenerator. In that case TestChamberScreen opens instead of the vanilla
 * editor.
 */
package net.draviria.justifylasers.loader.neoforge.mixin.client;

import net.draviria.justifylasers.loader.neoforge.client.screen.TestChamberScreen;
import net.draviria.justifylasers.loader.neoforge.world.ChamberGenerator;
import net.minecraft.client.gui.screens.worldselection.PresetEditor;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WorldCreationUiState.class)
abstract class ChamberWorldCreatorMixin {
    /**
     * For any other generator the callback leaves the return value alone, so the vanilla lookup
     * proceeds unchanged.
     */
    @Inject(method = "getPresetEditor", at = @At("HEAD"), cancellable = true)
    private void chamberEditor(CallbackInfoReturnable<PresetEditor> cir) {
        // The editor lambda reads the generator from the options it receives when opened, not from
        // this state object.
        WorldCreationUiState self = (WorldCreationUiState) (Object) this;
        // A chamber overworld generator gets its own preset editor screen.
        if (self.getSettings().selectedDimensions().overworld() instanceof ChamberGenerator)
            cir.setReturnValue((parent, options) -> new TestChamberScreen(parent,
                    (ChamberGenerator) options.selectedDimensions().overworld()));
    }
}
