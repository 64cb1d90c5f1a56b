/*
 * Runs a multi-block chamber device (a button, a redstone-driven door, or a portal emitter) whose
 * settings, activation state and animation progress sit in one block entity at the device's origin
 * cell. Player or menu input enters through setting and activate. The server tick then turns
 * timers, latches and redstone into an active flag, and from that flag either gives a redstone
 * output, steps the door's OPEN stage on every cell, or places or removes one portal endpoint.
 * Every state change goes through sync so clients get the fields, and through notifyOutput so
 * neighbours see new redstone.
 */
package net.draviria.justifylasers.loader.forge.block.entity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.draviria.justifylasers.loader.forge.block.ChamberDeviceBlock;
import net.draviria.justifylasers.loader.forge.chamber.ChamberDevice;
import net.draviria.justifylasers.loader.forge.chambers.ChamberTimeline;
import net.draviria.justifylasers.loader.forge.platform.InventoryNbt;
import net.draviria.justifylasers.loader.forge.platform.LaserBlockEntity;
import net.draviria.justifylasers.loader.forge.platform.LaserScreenFactory;
import net.draviria.justifylasers.loader.forge.portal.PortalAudio;
import net.draviria.justifylasers.loader.forge.portal.PortalFrame;
import net.draviria.justifylasers.loader.forge.portal.PortalNetwork;
import net.draviria.justifylasers.loader.forge.portal.PortalPair;
import net.draviria.justifylasers.loader.forge.portal.PortalPalette;
import net.draviria.justifylasers.loader.forge.portal.TemporalPortals;
import net.draviria.justifylasers.loader.forge.redstone.RedstoneSides;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.draviria.justifylasers.loader.forge.screen.ChamberDeviceScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.PortalAuthoringScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ChamberDeviceBlockEntity extends LaserBlockEntity implements LaserScreenFactory {
    /**
     * Runs in place of the server logic when tick is called on the client side; it does nothing
     * until something assigns it.
     */
    public static Consumer<ChamberDeviceBlockEntity> clientTicker=blockEntity->{};
    public static final int MAX_TIMER=12_000,MAX_CHANNEL=Short.MAX_VALUE;
    private boolean enabled=true,retrigger=true,sounds=true,manual=true,safe=true,second,active,lastPower,latched,legacyMount;
    private int control,timer=100,strength=15,channel=1,status;
    private long until,changedAt=Long.MIN_VALUE;private float from;
    /**
     * Buttons start in control mode 0, which is momentary and timed, while doors and emitters
     * start in mode 1, which follows redstone power.
     */
    public ChamberDeviceBlockEntity(BlockPos at,BlockState state){super(ModPortals.CHAMBER_DEVICE_ENTITY,at,state);control=kind()==ChamberDevice.BUTTON?0:1;}

    public ChamberDevice kind(){return((ChamberDeviceBlock)getBlockState().getBlock()).kind;}public boolean active(){return active;}public boolean second(){return second;}
    /**
     * Only a button in mode 0 uses the countdown in until; latched modes clear it instead.
     */
    public boolean timerRunning(){return kind()==ChamberDevice.BUTTON&&active&&enabled&&sounds&&control==0;}
    public int output(){return kind()==ChamberDevice.BUTTON&&active?strength:0;}public Vec3 center(){return ChamberDeviceBlock.center(worldPosition,getBlockState());}
    /**
     * Reads each setting as an int by key, with booleans as 0 or 1. Key 12 is the remaining
     * countdown, clamped to 0..MAX_TIMER, so a countdown that has run out reads 0 rather than a
     * negative number.
     */
    public int value(int key){return switch(key){case 0->kind().ordinal();case 1->enabled?1:0;case 2->control;case 3->timer;case 4->strength;case 5->retrigger?1:0;case 6->sounds?1:0;case 7->manual?1:0;case 8->safe?1:0;case 9->channel;case 10->second?1:0;case 11->active?1:0;case 12->level==null?0:(int)Mth.clamp(until-level.getGameTime(),0,MAX_TIMER);case 13->status;default->0;};}
    /**
     * Key 14 is a reset action for buttons only and takes no value. An unchanged value returns
     * before any side effect. An emitter removes its portal before channel or second change,
     * because removePortal looks up the endpoint from the current channel and side. Values out of
     * range are clamped, not rejected; for example, a timer of 0 becomes 1.
     */
    public void setting(int key,int value){if(key==14&&kind()==ChamberDevice.BUTTON){latched=false;until=0;setActive(false);sync();return;}if(key<1||key>10)throw new IllegalArgumentException("Unknown device setting");if(value(key)==value)return;if(kind()==ChamberDevice.EMITTER&&(key==9||key==10))removePortal();switch(key){case 1->enabled=value!=0;case 2->control=Mth.clamp(value,0,kind()==ChamberDevice.BUTTON?2:3);case 3->timer=Mth.clamp(value,1,MAX_TIMER);case 4->strength=Mth.clamp(value,1,15);case 5->retrigger=value!=0;case 6->sounds=value!=0;case 7->manual=value!=0;case 8->safe=value!=0;case 9->channel=Mth.clamp(value,1,MAX_CHANNEL);case 10->second=value!=0;default->throw new IllegalArgumentException("Unknown device setting");}sync();notifyOutput();}
    /**
     * A button in mode 1 toggles its latch on each press, and in mode 2 it always latches on.
     * Otherwise the press starts a timed pulse: with timer 100 at game time 500, until becomes
     * 600. An already active device only extends its pulse when retrigger is set. setChanged is
     * needed because setActive does nothing when the device is already active.
     */
    public void activate(){if(level==null||level.isClientSide||!enabled||kind()==ChamberDevice.EMITTER||kind()==ChamberDevice.DOOR&&!manual)return;if(kind()==ChamberDevice.BUTTON&&control>0){latched=control==2||!latched;until=0;setActive(latched);}else if(!active||retrigger){until=level.getGameTime()+timer;setActive(true);setChanged();}}
    /**
     * Animation fraction from 0 to 1 over 5 ticks for buttons and 16 for other kinds, counted from
     * the fraction at the last change. Example: a door at 0.5 starts closing; 4 ticks later step
     * is 4/16 = 0.25, which gives 0.25.
     */
    public float progress(float delta){if(level==null||changedAt==Long.MIN_VALUE)return active?1:0;float duration=kind()==ChamberDevice.BUTTON?5:16,step=Mth.clamp((level.getGameTime()-changedAt+delta)/duration,0,1);return active?Math.min(1,from+step):Math.max(0,from-step);}

    /**
     * from is captured before changedAt moves, so a reversal partway through continues from the
     * current position instead of jumping. Sound slots 0 and 1 are button press and release, and 2
     * and 3 are open and close for other kinds; an empty slot is skipped.
     */
    private void setActive(boolean next){if(next==active)return;from=progress(0);changedAt=level.getGameTime();active=next;sync();notifyOutput();if(sounds&&kind()!=ChamberDevice.EMITTER){int sound=kind()==ChamberDevice.BUTTON?(next?0:1):(next?2:3);SoundEvent event=ModPortals.CHAMBER_SOUNDS[sound];if(event!=null)level.playSound(null,center().x,center().y,center().z,event,SoundSource.BLOCKS,0.7f,1);}}

    /**
     * For each cell, updates neighbours both at the cell and at the cell on the side opposite the
     * UP direction, so blocks next to that cell also see the button's power change.
     */
    private void notifyOutput(){if(level==null||kind()!=ChamberDevice.BUTTON)return;for(BlockPos cell:ChamberDeviceBlock.cells(worldPosition,getBlockState())){level.updateNeighborsAt(cell,getBlockState().getBlock());level.updateNeighborsAt(cell.relative(getBlockState().getValue(ChamberDeviceBlock.UP).getOpposite()),getBlockState().getBlock());}}

    /**
     * The server tick waits until every cell's chunk is loaded. A rising redstone edge flips
     * latched, which drives mode 3. Mode 0 keeps an emitter on and a door shut. A safe door that
     * would close while still partly open stays open as long as a living, non-spectator entity is
     * inside its passage. A legacy emitter first removes its endpoint at the old frame one block
     * out along the normal, and does this once. Door stages are progress times 16 rounded, and are
     * written only to cells whose PART matches their index.
     */
    public static void tick(Level world,BlockPos pos,BlockState state,ChamberDeviceBlockEntity blockEntity){if(world.isClientSide){clientTicker.accept(blockEntity);return;}if(!(world instanceof ServerLevel server))return;List<BlockPos> cells=ChamberDeviceBlock.cells(pos,state);for(BlockPos cell:cells)if(!world.hasChunkAt(cell))return;boolean next;if(blockEntity.kind()==ChamberDevice.BUTTON){next=blockEntity.enabled&&(blockEntity.control>0?blockEntity.latched:world.getGameTime()<blockEntity.until);}else{boolean power=RedstoneSides.sample(world,cells).enable();if(power&&!blockEntity.lastPower){blockEntity.latched=!blockEntity.latched;blockEntity.setChanged();}blockEntity.lastPower=power;next=blockEntity.enabled&&switch(blockEntity.control){case 0->blockEntity.kind()==ChamberDevice.EMITTER;case 1->power;case 2->!power;default->blockEntity.latched;};if(blockEntity.kind()==ChamberDevice.DOOR){next|=blockEntity.enabled&&blockEntity.manual&&world.getGameTime()<blockEntity.until;if(!next&&blockEntity.safe&&blockEntity.progress(0)>0)next=!world.getEntities(null,ChamberDeviceBlock.passage(pos,state).inflate(.08),e->e.isAlive()&&!e.isSpectator()).isEmpty();}}blockEntity.setActive(next);if(blockEntity.kind()==ChamberDevice.EMITTER){if(blockEntity.legacyMount){PortalFrame old=blockEntity.frame(),legacy=new PortalFrame(old.center().add(old.normal()),old.face(),old.up(),old.width(),old.height());PortalNetwork.removeEndpoint(server,blockEntity.channel(),blockEntity.second,legacy,false);blockEntity.legacyMount=false;blockEntity.setChanged();}if(next)blockEntity.ensurePortal(server);else blockEntity.removePortal();}else if(blockEntity.kind()==ChamberDevice.DOOR){int stage=Mth.clamp(Math.round(blockEntity.progress(0)*16),0,16);if(state.getValue(ChamberDeviceBlock.OPEN)!=stage)for(int i=0;i<cells.size();i++){BlockPos cell=cells.get(i);BlockState cellState=world.getBlockState(cell);if(cellState.is(state.getBlock())&&cellState.getValue(ChamberDeviceBlock.PART)==i)world.setBlock(cell,cellState.setValue(ChamberDeviceBlock.OPEN,stage),3);}}}
    /**
     * The id is derived from the dimension and the channel number, so equal channels in different
     * dimensions never pair. Blocks in era 1 of a timeline map that id through
     * TemporalPortals.future.
     */
    public UUID channel(){UUID base=UUID.nameUUIDFromBytes(("justify:autoportal:"+level.dimension().location()+":"+channel).getBytes(StandardCharsets.UTF_8));ChamberTimeline timeline=TemporalPortals.timeline(level);return timeline!=null&&timeline.era(Vec3.atCenterOf(worldPosition))==1?TemporalPortals.future(base):base;}
    /**
     * The aperture sits 0.488 blocks behind the device centre along its facing and measures 1.5 by
     * 2.35.
     */
    public PortalFrame frame(){BlockState state=getBlockState();return new PortalFrame(center().add(Vec3.atLowerCornerOf(state.getValue(ChamberDeviceBlock.FACING).getNormal()).scale(-.488)),state.getValue(ChamberDeviceBlock.FACING),state.getValue(ChamberDeviceBlock.UP),1.5,2.35);}
    /**
     * Checks that a portal frame is still backed by an emitter. It steps 0.1 along the frame
     * normal to find the device block, and the origin entity must be active, hold the identical
     * frame, be intact and be supported.
     */
    public static boolean supports(Level world,PortalFrame frame){BlockPos pos=BlockPos.containing(frame.center().add(frame.normal().scale(.1)));BlockState state=world.getBlockState(pos);return state.getBlock()instanceof ChamberDeviceBlock block&&block.kind==ChamberDevice.EMITTER&&world.getBlockEntity(ChamberDeviceBlock.origin(pos,state))instanceof ChamberDeviceBlockEntity be&&be.active&&be.frame().equals(frame)&&be.intact()&&ChamberDeviceBlock.supported(world,be.getBlockPos(),be.getBlockState());}
    /**
     * Every cell must hold this same block, with PART equal to its position in cells and the same
     * FACING and UP as the origin.
     */
    private boolean intact(){BlockState state=getBlockState();int part=0;for(BlockPos cell:ChamberDeviceBlock.cells(worldPosition,state)){BlockState other=level.getBlockState(cell);if(!other.is(state.getBlock())||other.getValue(ChamberDeviceBlock.PART)!=part++||other.getValue(ChamberDeviceBlock.FACING)!=state.getValue(ChamberDeviceBlock.FACING)||other.getValue(ChamberDeviceBlock.UP)!=state.getValue(ChamberDeviceBlock.UP))return false;}return true;}
    /**
     * Status 1 means this side's endpoint matches the aperture. Status 2 is set when this side
     * already holds a different frame, or when the aperture overlaps any endpoint, its own pair
     * included, within a 0.03 margin. Status 3 is set when the device is unsupported, broken or
     * outside the world border, or when 256 pairs already exist and a new one is needed. An era-0
     * device registers its id with itself as a timeline link before pairing.
     */
    private void ensurePortal(ServerLevel world){if(!ChamberDeviceBlock.supported(world,worldPosition,getBlockState())){removePortal();setStatus(3);return;}UUID id=channel();ChamberTimeline timeline=TemporalPortals.timeline(world);if(timeline!=null&&timeline.era(Vec3.atCenterOf(worldPosition))==0)TemporalPortals.register(world,id,id);PortalPair pair=PortalNetwork.pair(world,id);PortalFrame aperture=frame(),current=pair==null?null:second?pair.orange():pair.blue();if(aperture.equals(current)){setStatus(1);return;}if(current!=null||!intact()||!world.getWorldBorder().isWithinBounds(BlockPos.containing(aperture.center()))){setStatus(current==null?3:2);return;}for(PortalPair other:PortalNetwork.pairs(world))for(PortalFrame f:new PortalFrame[]{other.blue(),other.orange()})if(f!=null&&f.bounds(.03).intersects(aperture.bounds(.03))){setStatus(2);return;}if(pair==null){if(PortalNetwork.pairs(world).size()>=256){setStatus(3);return;}pair=new PortalPair(id,id,PortalPalette.CLASSIC,null,null,-1,-1);}PortalNetwork.put(world,pair.with(second,aperture,world.getGameTime()));setStatus(1);if(sounds)PortalAudio.play(world,aperture.center(),second?PortalAudio.Cue.OPEN_ORANGE:PortalAudio.Cue.OPEN_BLUE,.8f);}
    /**
     * Syncs only on a real change, because ensurePortal calls this on every tick.
     */
    private void setStatus(int value){if(status!=value){status=value;sync();}}
    /**
     * Uses the current channel, side and frame, so it has to run before any of them changes.
     */
    public void removePortal(){if(kind()!=ChamberDevice.EMITTER||!(level instanceof ServerLevel server))return;PortalNetwork.removeEndpoint(server,channel(),second,frame(),sounds);setStatus(0);}
    /**
     * Block update flag 2 sends the new data to clients without a neighbour update; notifyOutput
     * handles redstone on its own.
     */
    private void sync(){setChanged();if(level!=null)level.sendBlockUpdated(worldPosition,getBlockState(),getBlockState(),2);}
    /**
     * MountVersion 100 marks the current frame offset; readLaserNbt uses it to detect emitters
     * saved with the older mount.
     */
    @Override protected void writeLaserNbt(CompoundTag tag,InventoryNbt inv){tag.putBoolean("Enabled",enabled);tag.putBoolean("Retrigger",retrigger);tag.putBoolean("Sounds",sounds);tag.putBoolean("Manual",manual);tag.putBoolean("Safe",safe);tag.putBoolean("Second",second);tag.putBoolean("Active",active);tag.putBoolean("LastPower",lastPower);tag.putBoolean("Latched",latched);tag.putInt("Control",control);tag.putInt("Timer",timer);tag.putInt("Strength",strength);tag.putInt("Channel",channel);tag.putLong("Until",until);tag.putLong("ChangedAt",changedAt);tag.putFloat("From",from);tag.putInt("Status",status);tag.putInt("MountVersion",100);}
    /**
     * An empty tag keeps the constructor defaults. Loaded numbers are clamped back into their
     * setting ranges. A missing ChangedAt means no animation has run, so progress returns 0 or 1.
     * A non-finite From resets to 0. A missing MountVersion reads 0 and marks an emitter as
     * legacy.
     */
    @Override protected void readLaserNbt(CompoundTag tag,InventoryNbt inv){if(tag.isEmpty())return;enabled=tag.getBoolean("Enabled");retrigger=tag.getBoolean("Retrigger");sounds=tag.getBoolean("Sounds");manual=tag.getBoolean("Manual");safe=tag.getBoolean("Safe");second=tag.getBoolean("Second");active=tag.getBoolean("Active");lastPower=tag.getBoolean("LastPower");latched=tag.getBoolean("Latched");control=Mth.clamp(tag.getInt("Control"),0,kind()==ChamberDevice.BUTTON?2:3);timer=Mth.clamp(tag.getInt("Timer"),1,MAX_TIMER);strength=Mth.clamp(tag.getInt("Strength"),1,15);channel=Mth.clamp(tag.getInt("Channel"),1,MAX_CHANNEL);until=tag.getLong("Until");changedAt=tag.contains("ChangedAt")?tag.getLong("ChangedAt"):Long.MIN_VALUE;from=Float.isFinite(tag.getFloat("From"))?Mth.clamp(tag.getFloat("From"),0,1):0;status=Mth.clamp(tag.getInt("Status"),0,3);legacyMount=kind()==ChamberDevice.EMITTER&&tag.getInt("MountVersion")<100;}
    public ClientboundBlockEntityDataPacket toUpdatePacket(){return ClientboundBlockEntityDataPacket.create(this);}
    /**
     * The screen receives the device kind's ordinal in the x coordinate rather than a world
     * position.
     */
    @Override public BlockPos screenPosition(){return new BlockPos(kind().ordinal(),0,0);}
    @Override public void writeScreenOpeningData(ServerPlayer player,FriendlyByteBuf buf){buf.writeBlockPos(screenPosition());}
    public Component getDisplayName(){return Component.translatable("block.justify_portal_gun."+kind().id);}
    /**
     * Players without authoring permission get no menu.
     */
    public AbstractContainerMenu createMenu(int id,Inventory inv,Player player){return PortalAuthoringScreenHandler.permitted(player)?new ChamberDeviceScreenHandler(id,inv,this):null;}
    /**
     * Doors widen their render box by 1.5 blocks to each side along the block's right direction.
     */
    @Override public AABB getRenderBoundingBox(){AABB bounds=ChamberDeviceBlock.bounds(worldPosition,getBlockState()).inflate(.15);if(kind()==ChamberDevice.DOOR){Vec3 right=Vec3.atLowerCornerOf(ChamberDeviceBlock.right(getBlockState()).getNormal()).scale(1.5);bounds=bounds.minmax(bounds.move(right)).minmax(bounds.move(right.scale(-1)));}return bounds;}
    @Override public Packet<ClientGamePacketListener> getUpdatePacket(){return toUpdatePacket();}
}
