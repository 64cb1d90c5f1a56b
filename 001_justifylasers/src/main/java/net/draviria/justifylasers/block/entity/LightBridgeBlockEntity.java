/*
 * Reads an emitter's pose from its block state, keeps its bridge settings in NBT, and works out
 * how adjacent emitters join into one wider bridge. independentLength steps along the side vector.
 * If a matching emitter sits just behind this block, it returns 0. Otherwise it counts matching
 * emitters ahead, up to 16. LightBridgeNetwork builds spans from that width together with powered
 * and connections. setLevel, clearRemoved and setRemoved keep this position registered with
 * LightBridgeNetwork, and getRenderBoundingBox asks that network for the span so the bridge is
 * sized for rendering.
 */
package net.draviria.justifylasers.block.entity;

import net.draviria.justifylasers.block.LightBridgeBlock;
import net.draviria.justifylasers.bridge.BridgeOrientation;
import net.draviria.justifylasers.bridge.LightBridgeNetwork;
import net.draviria.justifylasers.bridge.LightBridgeSpan;
import net.draviria.justifylasers.bridge.PortalBridgeSettings;
import net.draviria.justifylasers.platform.InventoryNbt;
import net.draviria.justifylasers.platform.LaserBlockEntity;
import net.draviria.justifylasers.platform.LaserScreenFactory;
import net.draviria.justifylasers.registry.ModPortals;
import net.draviria.justifylasers.screen.PortalBridgeScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A light-bridge emitter's settings. The first block of a row of joined emitters is independent
 * and holds the settings of the whole row.
 */
public final class LightBridgeBlockEntity extends LaserBlockEntity implements LaserScreenFactory {
    /** The widest bridge a row of emitters makes. */
    private static final int MAX_WIDTH = 16;

    /**
     * Settings stay at DEFAULT until configure or an NBT read replaces them.
     */
    private PortalBridgeSettings settings = PortalBridgeSettings.DEFAULT;

    public LightBridgeBlockEntity(BlockPos pos, BlockState state) {
        super(ModPortals.BRIDGE_ENTITY, pos, state);
    }

    public Direction facing() {
        return getBlockState().getValue(LightBridgeBlock.FACING);
    }

    public Direction mount() {
        return getBlockState().getValue(LightBridgeBlock.MOUNT);
    }

    public int rotation() {
        return getBlockState().getValue(LightBridgeBlock.ROTATION);
    }

    public boolean rolled() {
        return getBlockState().getValue(LightBridgeBlock.ROLLED);
    }

    public boolean corner() {
        return ((LightBridgeBlock) getBlockState().getBlock()).corner();
    }

    public BridgeOrientation orientation() {
        return new BridgeOrientation(facing(), mount(), rotation(), rolled());
    }

    public PortalBridgeSettings settings() {
        return settings;
    }

    public void configure(PortalBridgeSettings value) {
        settings = value;
        setChanged();
        // Flag 2 pushes the new settings to clients through getUpdatePacket.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    public boolean independent() {
        // True for the head of a row and for any emitter that cannot join; false only for emitters
        // that continue a row.
        return independentLength() > 0;
    }

    /**
     * The width of the bridge this block heads: 1 for a lone or corner emitter, more when
     * emitters in the same pose continue beside it across the sheet, and 0 when an emitter before
     * it heads the row. Slanted sheets never join.
     */
    public int independentLength() {
        Direction side = side();
        // An emitter that cannot join, or one with no level yet, counts as a lone bridge of width
        // 1.
        if (side == null || level == null) return 1;
        // Example: matching emitters at x = 0, 1 and 2 with side EAST. The block at x = 1 finds a
        // match at x = 0 and returns 0. The block at x = 0 finds nothing at -1, then counts the
        // blocks at 1 and 2 and returns 3.
        if (joins(worldPosition.relative(side, -1))) return 0;
        int width = 1;
        while (width < MAX_WIDTH && joins(worldPosition.relative(side, width))) width++;
        return width;
    }

    /** Any emitter of the row receiving a signal powers the bridge. */
    public boolean powered() {
        if (level == null) return false;
        Direction side = side();
        // For a non-head block, width is 0, so Math.max(1, width) still checks this block's own
        // position. When side is null, width is 1 and the loop checks only worldPosition.
        int width = independentLength();
        for (int i = 0; i < Math.max(1, width); i++)
            if (level.hasNeighborSignal(side == null ? worldPosition : worldPosition.relative(side, i))) return true;
        return false;
    }

    /** Bit mask, by 3D data value, of the sides touching other light-bridge blocks. */
    public int connections() {
        // Example: light-bridge blocks directly below (DOWN, data value 0) and above (UP, data
        // value 1) give a mask of 0b11 = 3.
        int mask = 0;
        if (level != null)
            for (Direction direction : Direction.values())
                if (level.getBlockState(worldPosition.relative(direction)).getBlock() instanceof LightBridgeBlock)
                    mask |= 1 << direction.get3DDataValue();
        return mask;
    }

    // The side along which joined emitters continue, or null when this one cannot join.
    private Direction side() {
        // Corner emitters never join, so they always head a bridge of width 1.
        if (corner()) return null;
        Vec3 across = LightBridgeSpan.across(facing(), mount(), rotation(), rolled());
        // The nearest axis direction is kept only when it almost equals the across vector. A
        // diagonal across vector has a dot product of about 0.707 and so returns null.
        Direction side = Direction.getApproximateNearest(across.x, across.y, across.z);
        return Vec3.atLowerCornerOf(side.getUnitVec3i()).dot(across) > 0.999 ? side : null;
    }

    private boolean joins(BlockPos pos) {
        // A neighbour matches only if it is the same block with the same four pose properties and
        // still has this block entity type. Callers check level for null before calling this.
        BlockState other = level.getBlockState(pos);
        BlockState own = getBlockState();
        return other.getBlock() == own.getBlock() && other.getValue(LightBridgeBlock.FACING) == facing()
                && other.getValue(LightBridgeBlock.MOUNT) == mount() && other.getValue(LightBridgeBlock.ROTATION) == rotation()
                && other.getValue(LightBridgeBlock.ROLLED) == rolled() && level.getBlockEntity(pos) instanceof LightBridgeBlockEntity;
    }

    @Override
    public void setLevel(Level newLevel) {
        super.setLevel(newLevel);
        // Registering on the client side is ignored by the network, so this line matters only on
        // the server.
        LightBridgeNetwork.register(newLevel, worldPosition);
    }

    @Override
    public void clearRemoved() {
        super.clearRemoved();
        // A block entity that is restored after removal goes back into the network's emitter set.
        if (level != null) LightBridgeNetwork.register(level, worldPosition);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Unregistering also drops this emitter's cached route and any spans that originate here.
        if (level != null) LightBridgeNetwork.unregister(level, worldPosition);
    }

    @Override
    protected void writeLaserNbt(CompoundTag nbt, InventoryNbt inventory) {
        nbt.put("Bridge", settings.write());
    }

    @Override
    protected void readLaserNbt(CompoundTag nbt, InventoryNbt inventory) {
        settings = PortalBridgeSettings.read(nbt.getCompoundOrEmpty("Bridge"));
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /** Covers the span this block heads, so a long bridge is not culled with its emitter. */
    public AABB getRenderBoundingBox() {
        // The span is null when the network holds none for this block, for example before a client
        // has received spans. In that case only the block's own cell is covered.
        LightBridgeSpan span = LightBridgeNetwork.at(level, worldPosition);
        AABB box = new AABB(worldPosition);
        return (span == null ? box : box.minmax(span.bounds())).inflate(0.05);
    }

    @Override
    public BlockPos screenPosition() {
        return worldPosition;
    }

    @Override
    public void writeScreenOpeningData(ServerPlayer player, FriendlyByteBuf buf) {
        buf.writeBlockPos(worldPosition);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new PortalBridgeScreenHandler(id, inventory, this);
    }
}
