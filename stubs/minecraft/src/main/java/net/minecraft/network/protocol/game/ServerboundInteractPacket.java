// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundInteractPacket: only the members the stand-in path calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * A player clicked an entity: a right click with a hand (at a point of it, or as a whole), or a punch. The secondary
 * action is the sneak key held while clicking.
 */
public final class ServerboundInteractPacket implements Packet<ServerGamePacketListener> {
    private final int entityId;
    private final Action action;
    private final InteractionHand hand;
    private final Vec3 location;
    private final boolean usingSecondaryAction;

    private ServerboundInteractPacket(int entityId, Action action, InteractionHand hand, Vec3 location, boolean usingSecondaryAction) {
        this.entityId = entityId;
        this.action = action;
        this.hand = hand;
        this.location = location;
        this.usingSecondaryAction = usingSecondaryAction;
    }

    public static ServerboundInteractPacket createAttackPacket(Entity entity, boolean usingSecondaryAction) {
        return new ServerboundInteractPacket(entity.getId(), Action.ATTACK, InteractionHand.MAIN_HAND, null, usingSecondaryAction);
    }

    public static ServerboundInteractPacket createInteractionPacket(Entity entity, boolean usingSecondaryAction, InteractionHand hand) {
        return new ServerboundInteractPacket(entity.getId(), Action.INTERACT, hand, null, usingSecondaryAction);
    }

    /** location: the clicked point relative to the entity's position. */
    public static ServerboundInteractPacket createInteractionPacket(Entity entity, boolean usingSecondaryAction, InteractionHand hand, Vec3 location) {
        return new ServerboundInteractPacket(entity.getId(), Action.INTERACT_AT, hand, location, usingSecondaryAction);
    }

    /** The clicked entity in the server's level, or null when it is gone. */
    public Entity getTarget(ServerLevel level) {
        return level.getEntity(entityId);
    }

    public Action action() {
        return action;
    }

    public InteractionHand hand() {
        return hand;
    }

    public Vec3 location() {
        return location;
    }

    public boolean isUsingSecondaryAction() {
        return usingSecondaryAction;
    }

    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handleInteract(this);
    }

    public enum Action {
        INTERACT,
        ATTACK,
        INTERACT_AT
    }
}
