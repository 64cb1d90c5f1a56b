/*
 * Tracks which vacuum tube controllers claim this tube segment, stores their positions as packed
 * longs, and pushes every change to clients. The controller and the collision shape are both
 * looked up live from those positions, so they depend on the owners' chunks being loaded.
 */
package net.draviria.justifylasers.loader.neoforge.block.entity;

import java.util.ArrayList;
import java.util.List;

import net.draviria.justifylasers.loader.neoforge.platform.InventoryNbt;
import net.draviria.justifylasers.loader.neoforge.platform.LaserBlockEntity;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class TubePartBlockEntity extends LaserBlockEntity {
    /**
     * Drops default to true; prepareBreak turns them off for a player with instant-build abilities
     * and must run before dropOnBreak is read.
     */
    private final List<BlockPos> owners=new ArrayList<>(2);private boolean dropOnBreak=true;public void prepareBreak(Player p){dropOnBreak=!p.getAbilities().instabuild;}public boolean dropOnBreak(){return dropOnBreak;}
    public TubePartBlockEntity(BlockPos p,BlockState s){super(ModPortals.TUBE_PART_ENTITY,p,s);}
    public List<BlockPos> owners(){return List.copyOf(owners);}
    /**
     * Duplicate positions and anything past eight owners are ignored silently; the stored copy is
     * immutable, so a mutable position from the caller cannot change it later.
     */
    public void add(BlockPos p){if(owners.size()<8&&!owners.contains(p)){owners.add(p.immutable());sync();}}
    public void remove(BlockPos p){if(owners.remove(p))sync();}
    private void sync(){setChanged();if(level!=null)level.sendBlockUpdated(worldPosition,getBlockState(),getBlockState(),Block.UPDATE_CLIENTS);}
    /**
     * Returns the first loaded, non-removed owner in insertion order, or null.
     */
    public VacuumTubeBlockEntity controller(){if(level!=null)for(BlockPos p:owners)if(level.hasChunkAt(p)&&level.getBlockEntity(p)instanceof VacuumTubeBlockEntity t&&!t.isRemoved())return t;return null;}
    /**
     * The key is this position minus the owner's; a part at (5,64,3) owned from (4,64,3) looks up
     * (1,0,0).
     */
    public VoxelShape shape(){VoxelShape r=Shapes.empty();if(level!=null)for(BlockPos p:owners)if(level.hasChunkAt(p)&&level.getBlockEntity(p)instanceof VacuumTubeBlockEntity t)r=Shapes.or(r,t.shapes().getOrDefault(worldPosition.subtract(p),Shapes.empty()));return r;}
    @Override protected void writeLaserNbt(CompoundTag nbt,InventoryNbt in){nbt.putLongArray("Owners",owners.stream().mapToLong(BlockPos::asLong).toArray());}
    // keeps at most 8 distinct owners, each within 32 blocks on every axis
    @Override protected void readLaserNbt(CompoundTag nbt,InventoryNbt in){owners.clear();for(long v:nbt.getLongArray("Owners").orElseGet(()->new long[0])){if(owners.size()==8)break;BlockPos p=BlockPos.of(v);if(Math.abs(p.getX()-worldPosition.getX())<=32&&Math.abs(p.getY()-worldPosition.getY())<=32&&Math.abs(p.getZ()-worldPosition.getZ())<=32&&!owners.contains(p))owners.add(p);}}
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket(){return ClientboundBlockEntityDataPacket.create(this);}
}
