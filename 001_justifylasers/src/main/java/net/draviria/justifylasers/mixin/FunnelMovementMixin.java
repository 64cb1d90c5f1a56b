/*
 * Gives every entity a funnel state object that is created on first request and then reused,
 * reached through the carrier interface so funnel code can get per-entity state from any entity.
 */
package net.draviria.justifylasers.mixin;

import net.draviria.justifylasers.funnel.FunnelMotion;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(Entity.class)
public abstract class FunnelMovementMixin implements FunnelMotion.Carrier {
    @Unique private FunnelMotion.State justifylasers$funnel;

    @Override
    public FunnelMotion.State justifylasers$funnelState() {
        if (justifylasers$funnel == null) justifylasers$funnel = new FunnelMotion.State();
        return justifylasers$funnel;
    }
}
