// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: only the members the program calls.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The player this client controls. Each tick it is pushed out of a block it is stuck in, towards the nearest open
 * side of that block.
 */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    public ClientInput input = new ClientInput();

    public LocalPlayer(ClientLevel level, ClientPacketListener connection) {
        super(level, connection.getLocalGameProfile());
        this.connection = connection;
    }

    @Override
    public void tick() {
        super.tick();
        double half = getBbWidth() * 0.35;
        moveTowardsClosestSpace(getX() - half, getZ() + half);
        moveTowardsClosestSpace(getX() - half, getZ() - half);
        moveTowardsClosestSpace(getX() + half, getZ() - half);
        moveTowardsClosestSpace(getX() + half, getZ() + half);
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
