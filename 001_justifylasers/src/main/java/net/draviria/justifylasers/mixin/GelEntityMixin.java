/*
 * Attaches a gel state object to every entity, created lazily on first access through the carrier
 * interface. The hooks persist that state through entity save and load, and they run the gel
 * finishing step after each move. GelMotion does the actual reading, writing and finishing, and
 * each hook only forwards the entity.
 */
package net.draviria.justifylasers.mixin;

import net.draviria.justifylasers.gel.GelMotion;
import net.draviria.justifylasers.platform.NbtCompat;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class GelEntityMixin implements GelMotion.Carrier {
    @Unique
    private GelMotion.State justifylasers$gel;

    @Override
    public GelMotion.State justifylasers$gelState() {
        if (justifylasers$gel == null) justifylasers$gel = new GelMotion.State();
        return justifylasers$gel;
    }

    @Inject(method = "load", at = @At("RETURN"))
    private void justifylasers$readGel(ValueInput input, CallbackInfo ci) {
        // Runs at the end of load, after vanilla has read its own fields, so gel data from the
        // root tag is applied last.
        GelMotion.read((Entity) (Object) this, NbtCompat.readRoot(input));
    }

    @Inject(method = "saveWithoutId", at = @At("RETURN"))
    private void justifylasers$writeGel(ValueOutput output, CallbackInfo ci) {
        // Runs after vanilla has written the entity, adding gel fields to the same root tag that
        // load later reads.
        NbtCompat.writeRoot(output, tag -> GelMotion.write((Entity) (Object) this, tag));
    }

    @Inject(method = "move", at = @At("RETURN"))
    private void justifylasers$finishGel(MoverType type, Vec3 movement, CallbackInfo ci) {
        // Fires on every return from move, whatever the mover type, so finishing sees the position
        // that results from the move.
        GelMotion.finish((Entity) (Object) this);
    }
}
