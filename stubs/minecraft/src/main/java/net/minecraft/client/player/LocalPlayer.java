// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: only the members the program calls.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * The player this client controls: the client moves it itself, from its keys, and reports where it went to the
 * server. It waits, unmoved, until the chunk it stands in has arrived. Each tick its input is read (sneak, and sprint
 * while going forward), it is pushed out of a block it is stuck in (towards the nearest open side of that block), it
 * travels, and then its sprint, position, rotation and on-ground state go to the server when they changed (the
 * position at least once a second).
 */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    public ClientInput input = new KeyboardInput(Minecraft.getInstance().options);
    private double xLast, yLast, zLast;
    private float yRotLast, xRotLast;
    private boolean lastOnGround;
    private boolean wasSprinting;
    private int positionReminder;

    public LocalPlayer(ClientLevel level, ClientPacketListener connection) {
        super(level, connection.getLocalGameProfile());
        this.connection = connection;
    }

    @Override
    public void tick() {
        if (!level().hasChunkAt(blockPosition())) return;
        super.tick();
        sendPosition();
    }

    @Override
    public void aiStep() {
        input.tick();
        setShiftKeyDown(input.keyPresses.shift());
        // Sprinting starts with the sprint key held while going forward, and stops when forward is let go.
        if (!isSprinting() && input.keyPresses.sprint() && input.keyPresses.forward()) setSprinting(true);
        if (isSprinting() && !input.keyPresses.forward()) setSprinting(false);
        if (!noPhysics) {
            double half = getBbWidth() * 0.35;
            moveTowardsClosestSpace(getX() - half, getZ() + half);
            moveTowardsClosestSpace(getX() - half, getZ() - half);
            moveTowardsClosestSpace(getX() + half, getZ() - half);
            moveTowardsClosestSpace(getX() + half, getZ() + half);
        }
        super.aiStep();
    }

    /** The local player's own steering is its input: strafe and forward (slowed to 0.3 while sneaking), and jump. */
    @Override
    protected void serverAiStep() {
        Vec2 move = input.getMoveVector();
        float scale = isShiftKeyDown() ? 0.3F : 1.0F;
        xxa = move.x * scale;
        zza = move.y * scale;
        jumping = input.keyPresses.jump();
    }

    /** This client, not the server, moves its own player. */
    @Override
    public boolean isLocalInstanceAuthoritative() {
        return true;
    }

    /**
     * Sends the server a sprint start or stop when that changed, then the move packet for what changed since the last
     * one sent: position, rotation, or neither.
     */
    private void sendPosition() {
        if (isSprinting() != wasSprinting) {
            wasSprinting = isSprinting();
            connection.send(new ServerboundPlayerCommandPacket(this, wasSprinting
                ? ServerboundPlayerCommandPacket.Action.START_SPRINTING : ServerboundPlayerCommandPacket.Action.STOP_SPRINTING));
        }
        double dx = getX() - xLast, dy = getY() - yLast, dz = getZ() - zLast;
        boolean moved = dx * dx + dy * dy + dz * dz > 4.0E-8 || ++positionReminder >= 20;
        boolean turned = getYRot() != yRotLast || getXRot() != xRotLast;
        if (moved && turned) connection.send(new ServerboundMovePlayerPacket.PosRot(getX(), getY(), getZ(), getYRot(), getXRot(), onGround()));
        else if (moved) connection.send(new ServerboundMovePlayerPacket.Pos(getX(), getY(), getZ(), onGround()));
        else if (turned) connection.send(new ServerboundMovePlayerPacket.Rot(getYRot(), getXRot(), onGround()));
        else if (onGround() != lastOnGround) connection.send(new ServerboundMovePlayerPacket.StatusOnly(onGround()));
        if (moved) {
            xLast = getX();
            yLast = getY();
            zLast = getZ();
            positionReminder = 0;
        }
        if (turned) {
            yRotLast = getYRot();
            xRotLast = getXRot();
        }
        lastOnGround = onGround();
    }

    /** If the block at (x, feet, z) is solid, sets the horizontal motion to 0.1 towards its nearest open side. */
    private void moveTowardsClosestSpace(double x, double z) {
        BlockPos pos = BlockPos.containing(x, getY(), z);
        if (!suffocatesAt(pos)) return;
        double fx = x - pos.getX(), fz = z - pos.getZ();
        Direction best = null;
        double nearest = Double.MAX_VALUE;
        for (Direction side : new Direction[] {Direction.WEST, Direction.EAST, Direction.NORTH, Direction.SOUTH}) {
            double along = side.getAxis() == Direction.Axis.X ? fx : fz;
            double distance = side.getStepX() + side.getStepZ() > 0 ? 1.0 - along : along;
            if (distance < nearest && !suffocatesAt(pos.relative(side))) {
                nearest = distance;
                best = side;
            }
        }
        if (best == null) return;
        if (best.getAxis() == Direction.Axis.X) setDeltaMovement(0.1 * best.getStepX(), getDeltaMovement().y, getDeltaMovement().z);
        else setDeltaMovement(getDeltaMovement().x, getDeltaMovement().y, 0.1 * best.getStepZ());
    }

    private boolean suffocatesAt(BlockPos pos) {
        return !level().getBlockState(pos).getCollisionShape(level(), pos).isEmpty()
            && !level().getBlockState(pos.above()).getCollisionShape(level(), pos.above()).isEmpty();
    }

    /** Turns the view by mouse movement: 0.15 degrees per unit, the pitch kept within straight up and down. */
    public void turn(double yaw, double pitch) {
        setYRot(getYRot() + (float) yaw * 0.15F);
        setXRot(Mth.clamp(getXRot() + (float) pitch * 0.15F, -90.0F, 90.0F));
    }

    /** What the player looks at within the distance: the first block outline (or fluid, with fluids) on the view ray. */
    public HitResult pick(double distance, float partialTick, boolean fluids) {
        Vec3 eye = getEyePosition(partialTick);
        Vec3 end = eye.add(getViewVector(partialTick).scale(distance));
        return level().clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    /** The drop key: the server is told to throw one of the selected stack (or all of it); the client takes it out at once. */
    public void drop(boolean fullStack) {
        connection.send(new ServerboundPlayerActionPacket(fullStack ? ServerboundPlayerActionPacket.Action.DROP_ALL_ITEMS
            : ServerboundPlayerActionPacket.Action.DROP_ITEM, BlockPos.ZERO, Direction.DOWN));
        int slot = getInventory().getSelectedSlot();
        getInventory().removeItem(slot, fullStack ? getInventory().getItem(slot).getCount() : 1);
    }

    public boolean isHolding(Item item) {
        return getMainHandItem().is(item) || getOffhandItem().is(item);
    }

    /** Leaves the open container menu for the player's own inventory; the server closes it too. */
    public void closeContainer() {
        connection.send(new ServerboundContainerClosePacket(containerMenu.containerId));
        clientSideCloseContainer();
    }

    /** Leaves the open container menu for the player's own inventory, and its screen. */
    public void clientSideCloseContainer() {
        containerMenu = inventoryMenu;
        Minecraft.getInstance().gui.setScreen(null);
    }
}
