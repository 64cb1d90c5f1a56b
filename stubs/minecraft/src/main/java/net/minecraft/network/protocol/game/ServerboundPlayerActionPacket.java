// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundPlayerActionPacket: only the members the stand-in path calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.Packet;

/**
 * A player's action that is not a click on something: digging at a block (started, aborted, finished), dropping
 * the held item (one or the whole stack), letting go of the item in use, swapping the main and off hand items. The
 * actions that are not about a block carry the origin and down.
 */
public class ServerboundPlayerActionPacket implements Packet<ServerGamePacketListener> {
    private final Action action;
    private final BlockPos pos;
    private final Direction direction;
    private final int sequence;

    public ServerboundPlayerActionPacket(Action action, BlockPos pos, Direction direction, int sequence) {
        this.action = action;
        this.pos = pos.immutable();
        this.direction = direction;
        this.sequence = sequence;
    }

    public ServerboundPlayerActionPacket(Action action, BlockPos pos, Direction direction) {
        this(action, pos, direction, 0);
    }

    public Action getAction() {
        return action;
    }

    public BlockPos getPos() {
        return pos;
    }

    public Direction getDirection() {
        return direction;
    }

    public int getSequence() {
        return sequence;
    }

    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handlePlayerAction(this);
    }

    public enum Action {
        START_DESTROY_BLOCK,
        ABORT_DESTROY_BLOCK,
        STOP_DESTROY_BLOCK,
        DROP_ALL_ITEMS,
        DROP_ITEM,
        RELEASE_USE_ITEM,
        SWAP_ITEM_WITH_OFFHAND
    }
}
