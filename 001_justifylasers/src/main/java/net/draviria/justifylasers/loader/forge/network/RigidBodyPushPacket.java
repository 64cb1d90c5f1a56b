/*
 * Carries a horizontal push as two floats, written x then z. apply turns them into a vector with
 * zero height and passes it, with the sending player, to RigidBodyContact.request; no range check
 * happens here.
 */
package net.draviria.justifylasers.loader.forge.network;

import net.draviria.justifylasers.loader.forge.JustifyLasers;
import net.draviria.justifylasers.loader.forge.physics.RigidBodyContact;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public record RigidBodyPushPacket(float x, float z) {
    public static final ResourceLocation ID = JustifyLasers.id("body_push");

    public RigidBodyPushPacket(FriendlyByteBuf b) { this(b.readFloat(), b.readFloat()); }

    public void write(FriendlyByteBuf b) {
        b.writeFloat(x);
        b.writeFloat(z);
    }

    public void apply(Player player) {
        RigidBodyContact.request(player, new Vec3(x, 0, z));
    }
}
