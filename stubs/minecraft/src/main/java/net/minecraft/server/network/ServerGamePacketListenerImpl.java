// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: only the members the program calls.
package net.minecraft.server.network;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.network.protocol.game.ServerboundSwingPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A player's play connection on the server. Packets sent to the client go out on the connection (kept in
 * sentPackets when it has no other end); packets from the client are handled at the connection's tick.
 */
public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    private final MinecraftServer server;
    private final Connection connection;
    public ServerPlayer player;
    public final List<Packet<?>> sentPackets;
    private double firstGoodX, firstGoodY, firstGoodZ;
    private double lastGoodX, lastGoodY, lastGoodZ;
    private boolean clientIsFloating;
    private int aboveGroundTickCount;
    private Vec3 awaitingPositionFromClient;
    private int awaitingTeleport;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player,
            CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        this.sentPackets = connection.sentPackets;
        connection.setListener(this);
        resetPosition();
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    /** The connection's tick handles what the client sent, runs the player's own tick and counts ticks spent floating. */
    public void tick() {
        connection.handleReceived();
        resetPosition();
        player.doTick();
        if (clientIsFloating && !player.isPassenger()) {
            aboveGroundTickCount++;
        } else {
            clientIsFloating = false;
            aboveGroundTickCount = 0;
        }
    }

    public Connection getConnection() {
        return connection;
    }

    public void resetPosition() {
        firstGoodX = lastGoodX = player.getX();
        firstGoodY = lastGoodY = player.getY();
        firstGoodZ = lastGoodZ = player.getZ();
    }

    /**
     * Sends the player to a position, and its client the new position and rotation (keeping the client's own motion);
     * moves are ignored until the client reports arriving there.
     */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        awaitingPositionFromClient = new Vec3(x, y, z);
        awaitingTeleport = awaitingTeleport == Integer.MAX_VALUE ? 0 : awaitingTeleport + 1;
        player.snapTo(x, y, z, yRot, xRot);
        resetPosition();
        send(new ClientboundPlayerPositionPacket(awaitingTeleport, new PositionMoveRotation(player.position(), Vec3.ZERO,
            player.getYRot(), player.getXRot()), Relative.DELTA));
    }

    /** A teleport whose position, motion and rotation parts named in relatives add to the player's own. */
    public void teleport(PositionMoveRotation change, Set<Relative> relatives) {
        PositionMoveRotation from = PositionMoveRotation.of(player);
        Vec3 p = change.position();
        teleport(relatives.contains(Relative.X) ? from.position().x + p.x : p.x,
                relatives.contains(Relative.Y) ? from.position().y + p.y : p.y,
                relatives.contains(Relative.Z) ? from.position().z + p.z : p.z,
                relatives.contains(Relative.Y_ROT) ? from.yRot() + change.yRot() : change.yRot(),
                relatives.contains(Relative.X_ROT) ? from.xRot() + change.xRot() : change.xRot());
        Vec3 d = change.deltaMovement();
        player.setDeltaMovement(relatives.contains(Relative.DELTA_X) ? from.deltaMovement().x + d.x : d.x,
                relatives.contains(Relative.DELTA_Y) ? from.deltaMovement().y + d.y : d.y,
                relatives.contains(Relative.DELTA_Z) ? from.deltaMovement().z + d.z : d.z);
    }

    /** A client move: the player moves through the level's collision towards the reported position. */
    @Override
    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        double x = packet.getX(player.getX());
        double y = packet.getY(player.getY());
        double z = packet.getZ(player.getZ());
        float yRot = packet.getYRot(player.getYRot());
        float xRot = packet.getXRot(player.getXRot());
        if (awaitingPositionFromClient != null) {
            if (awaitingPositionFromClient.distanceToSqr(x, y, z) < 1.0E-6) awaitingPositionFromClient = null;
            return;
        }
        double startY = player.getY();
        double dx = x - lastGoodX;
        double dy = y - lastGoodY;
        double dz = z - lastGoodZ;
        // A move much longer than the player's own motion is refused as too quick.
        if (dx * dx + dy * dy + dz * dz - player.getDeltaMovement().lengthSqr() > 100.0 && !player.isSpectator()) {
            teleport(player.getX(), player.getY(), player.getZ(), yRot, xRot);
            return;
        }
        AABB before = player.getBoundingBox();
        player.move(MoverType.PLAYER, new Vec3(dx, dy, dz));
        player.setYRot(yRot);
        player.setXRot(xRot);
        double errorX = x - player.getX();
        double errorY = y - player.getY();
        double errorZ = z - player.getZ();
        // A client position more than 0.25 blocks from where the move ended is not accepted.
        if (isEntityCollidingWithAnythingNew(player.level(), player, before, lastGoodX, lastGoodY, lastGoodZ)) {
            teleport(lastGoodX, lastGoodY, lastGoodZ, yRot, xRot);
            return;
        }
        if (errorX * errorX + errorY * errorY + errorZ * errorZ > 0.0625 && !player.isSpectator()) {
            teleport(player.getX(), player.getY(), player.getZ(), yRot, xRot);
            return;
        }
        player.setOnGround(packet.isOnGround());
        clientIsFloating = player.getY() - startY >= -0.03125 && !packet.isOnGround()
                && player.gameMode.getGameModeForPlayer() != GameType.SPECTATOR
                && !player.getAbilities().mayfly && noBlocksAround(player);
        lastGoodX = player.getX();
        lastGoodY = player.getY();
        lastGoodZ = player.getZ();
    }

    /** True when the entity's box now overlaps a collision shape that its box before the move did not. */
    private boolean isEntityCollidingWithAnythingNew(LevelReader level, Entity entity, AABB before, double x, double y, double z) {
        AABB after = entity.getBoundingBox().deflate(1.0E-5);
        for (VoxelShape shape : level.getPreMoveCollisions(entity, after, new Vec3(x, y, z))) {
            for (AABB box : shape.toAabbs()) {
                if (box.intersects(after) && !box.intersects(before.deflate(1.0E-5))) return true;
            }
        }
        return false;
    }

    /** True when no block at all touches the box around the entity grown 0.0625 and reaching 0.55 down. */
    private boolean noBlocksAround(Entity entity) {
        AABB box = entity.getBoundingBox().inflate(0.0625).expandTowards(0.0, -0.55, 0.0);
        for (int bx = Mth.floor(box.minX); bx <= Mth.floor(box.maxX); bx++) {
            for (int by = Mth.floor(box.minY); by <= Mth.floor(box.maxY); by++) {
                for (int bz = Mth.floor(box.minZ); bz <= Mth.floor(box.maxZ); bz++) {
                    if (!entity.level().getBlockState(new net.minecraft.core.BlockPos(bx, by, bz)).isAir()) return false;
                }
            }
        }
        return true;
    }

    @Override
    public void handleAnimate(ServerboundSwingPacket packet) {
        player.swing(packet.getHand());
    }

    /** The client closed its open menu: the server closes it too, if it is that menu. */
    @Override
    public void handleContainerClose(ServerboundContainerClosePacket packet) {
        if (player.containerMenu.containerId == packet.containerId()) player.doCloseContainer();
    }

    /** A custom payload from the client: the game itself has no use for one; Fabric's networking takes those it knows. */
    @Override
    public void handleCustomPayload(ServerboundCustomPayloadPacket packet) {
    }

    /**
     * A click on an entity: the player, sneaking as the client says, right-clicks or punches it when it is another
     * entity in the level within reach (with a buffer of 3 blocks for movement the server has not seen yet).
     */
    @Override
    public void handleInteract(ServerboundInteractPacket packet) {
        ServerLevel level = player.level();
        Entity target = packet.getTarget(level);
        player.setShiftKeyDown(packet.isUsingSecondaryAction());
        if (target == null || target == player || !player.isWithinEntityInteractionRange(target.getBoundingBox(), 3.0)) return;
        switch (packet.action()) {
            case INTERACT -> player.interactOn(target, packet.hand());
            case INTERACT_AT -> target.interactAt(player, packet.location(), packet.hand());
            case ATTACK -> player.attack(target);
        }
    }

    /**
     * A right click on a block: when the block is within the player's reach (with a buffer of 1 block) and no teleport
     * is awaited, the player's game mode uses the hand's item on it. The client then gets the clicked block and the one
     * on the clicked face as they now are, which puts right what it guessed.
     */
    @Override
    public void handleUseItemOn(ServerboundUseItemOnPacket packet) {
        ServerLevel level = player.level();
        InteractionHand hand = packet.getHand();
        BlockHitResult hit = packet.getHitResult();
        BlockPos pos = hit.getBlockPos();
        if (!player.isWithinBlockInteractionRange(pos, 1.0)) return;
        if (awaitingPositionFromClient == null && level.mayInteract(player, pos)) {
            player.gameMode.useItemOn(player, level, player.getItemInHand(hand), hand, hit);
        }
        send(new ClientboundBlockUpdatePacket(pos, level.getBlockState(pos)));
        BlockPos face = pos.relative(hit.getDirection());
        send(new ClientboundBlockUpdatePacket(face, level.getBlockState(face)));
    }

    /** A right click with the hand's item at no block or entity: the player looks the way its client did and uses it. */
    @Override
    public void handleUseItem(ServerboundUseItemPacket packet) {
        InteractionHand hand = packet.getHand();
        ItemStack stack = player.getItemInHand(hand);
        if (stack.isEmpty()) return;
        player.setYRot(packet.getYRot());
        player.setXRot(packet.getXRot());
        player.gameMode.useItem(player, player.level(), stack, hand);
    }

    /** The client started or stopped its player's sprint. */
    @Override
    public void handlePlayerCommand(ServerboundPlayerCommandPacket packet) {
        switch (packet.getAction()) {
            case START_SPRINTING -> player.setSprinting(true);
            case STOP_SPRINTING -> player.setSprinting(false);
        }
    }

    /** A button of the open menu: clicked on the server's menu when it is that menu and the player may still use it. */
    @Override
    public void handleContainerButtonClick(ServerboundContainerButtonClickPacket packet) {
        if (player.containerMenu.containerId != packet.containerId() || !player.containerMenu.stillValid(player)) return;
        if (player.containerMenu.clickMenuButton(player, packet.buttonId())) player.containerMenu.broadcastChanges();
    }

    /** A player action that is not a click on something: digging, dropping, swapping hands. */
    @Override
    public void handlePlayerAction(ServerboundPlayerActionPacket packet) {
        switch (packet.getAction()) {
            case START_DESTROY_BLOCK, ABORT_DESTROY_BLOCK, STOP_DESTROY_BLOCK -> {
                player.gameMode.handleBlockBreakAction(packet.getPos(), packet.getAction());
                // The client gets the block as it now is, which puts right a break it guessed and the server refused.
                send(new ClientboundBlockUpdatePacket(packet.getPos(), player.level().getBlockState(packet.getPos())));
            }
            case DROP_ALL_ITEMS, DROP_ITEM -> {
                if (!player.isSpectator()) player.drop(packet.getAction() == ServerboundPlayerActionPacket.Action.DROP_ALL_ITEMS);
            }
            case SWAP_ITEM_WITH_OFFHAND -> {
                if (!player.isSpectator()) {
                    ItemStack offhand = player.getItemInHand(InteractionHand.OFF_HAND);
                    player.setItemInHand(InteractionHand.OFF_HAND, player.getItemInHand(InteractionHand.MAIN_HAND));
                    player.setItemInHand(InteractionHand.MAIN_HAND, offhand);
                }
            }
        }
    }

    /** The client selected a hotbar slot (0 to 8): so does its player here. */
    @Override
    public void handleSetCarriedItem(ServerboundSetCarriedItemPacket packet) {
        player.getInventory().setSelectedSlot(packet.slot());
    }

    /**
     * A creative client put a stack into a slot of its inventory menu (1 to 45): taken from a creative player only,
     * and only a stack no bigger than its item stacks.
     */
    @Override
    public void handleSetCreativeModeSlot(ServerboundSetCreativeModeSlotPacket packet) {
        if (!player.isCreative()) return;
        ItemStack stack = packet.itemStack();
        boolean validSlot = packet.slotNum() >= 1 && packet.slotNum() <= InventoryMenu.SHIELD_SLOT;
        if (!validSlot || stack.getCount() > stack.getMaxStackSize()) return;
        player.inventoryMenu.getSlot(packet.slotNum()).setByPlayer(stack);
        player.inventoryMenu.broadcastChanges();
    }
}
