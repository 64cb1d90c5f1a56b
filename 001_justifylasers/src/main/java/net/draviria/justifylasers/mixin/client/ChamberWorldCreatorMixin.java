/*
 * When the world-creation settings select a ChamberGenerator for the overworld, replaces the
 * preset editor with one that opens TestChamberScreen; otherwise vanilla's editor lookup runs
 * unchanged.
 */
package net.draviria.justifylasers.mixin.client;

import net.draviria.justifylasers.client.screen.TestChamberScreen;
import net.draviria.justifylasers.world.ChamberGenerator;
import net.minecraft.client.gui.screens.worldselection.PresetEditor;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Opens the chamber configurator when the overworld uses the chamber generator. */
@Mixin(WorldCreationUiState.class)
abstract class ChamberWorldCreatorMixin {
  @Inject(method = "getPresetEditor", at = @At("HEAD"), cancellable = true)
  private void chamberEditor(CallbackInfoReturnable<PresetEditor> cir) {
    WorldCreationUiState self = (WorldCreationUiState) (Object) this;
    // Checked on every call, so switching the world type back restores the vanilla editor.
    if (self.getSettings().selectedDimensions().overworld() instanceof ChamberGenerator) {
      // The lambda reads the overworld generator from the options it is given when the editor
      // opens, not from the settings tested above.
      cir.setReturnValue((parent, options) -> new TestChamberScreen(parent,
          (ChamberGenerator) options.selectedDimensions().overworld()));
    }
  }
}
