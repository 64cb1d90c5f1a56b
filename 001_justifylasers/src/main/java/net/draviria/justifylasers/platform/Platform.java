/*
 * Gathers the program's Fabric registrations, menus, payload networking and loader hooks behind
 * static methods. Modules hand registration work to onRegister, keyed by registry;
 * runRegistrations sets the registered flag and then drains PENDING, first in ORDER and then the
 * remaining keys in the order they were first queued, after which onRegister runs callbacks at
 * once. Menus carry a block position from server to client through SCREEN_POSITION: screenType
 * builds the client side from it and openScreen supplies it from the factory.
 * registerSettingsReceiver registers the payload types that the send helpers at the end wrap their
 * packets in.
 */
package net.draviria.justifylasers.platform;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.draviria.justifylasers.network.AntlinePreviewPacket;
import net.draviria.justifylasers.network.AntlinePreviewPayload;
import net.draviria.justifylasers.network.ChamberMusicPacket;
import net.draviria.justifylasers.network.ChamberMusicPayload;
import net.draviria.justifylasers.network.ChamberRunPacket;
import net.draviria.justifylasers.network.ChamberRunPayload;
import net.draviria.justifylasers.network.ConfiguratorModePayload;
import net.draviria.justifylasers.network.FaithLaunchPacket;
import net.draviria.justifylasers.network.FaithLaunchPayload;
import net.draviria.justifylasers.network.FizzlerPacket;
import net.draviria.justifylasers.network.FizzlerPayload;
import net.draviria.justifylasers.network.FunnelPacket;
import net.draviria.justifylasers.network.FunnelPayload;
import net.draviria.justifylasers.network.GelInputPayload;
import net.draviria.justifylasers.network.GelPacket;
import net.draviria.justifylasers.network.GelPayload;
import net.draviria.justifylasers.network.GunControlPayload;
import net.draviria.justifylasers.network.IndustryRecipesPayload;
import net.draviria.justifylasers.network.LightBridgePacket;
import net.draviria.justifylasers.network.LightBridgePayload;
import net.draviria.justifylasers.network.MirrorAimPayload;
import net.draviria.justifylasers.network.PlayerCharacterPayload;
import net.draviria.justifylasers.network.PlayerCharacterStatePayload;
import net.draviria.justifylasers.network.PolicyPayload;
import net.draviria.justifylasers.network.PortalControlPayload;
import net.draviria.justifylasers.network.PortalStatePacket;
import net.draviria.justifylasers.network.PortalStatePayload;
import net.draviria.justifylasers.network.PortalTransitPayload;
import net.draviria.justifylasers.network.RailWatchPacket;
import net.draviria.justifylasers.network.RailWatchPayload;
import net.draviria.justifylasers.network.RigidBodyPushPayload;
import net.draviria.justifylasers.network.SaberStatePayload;
import net.draviria.justifylasers.network.SaberTogglePayload;
import net.draviria.justifylasers.network.SettingsPayload;
import net.draviria.justifylasers.network.TagControlPayload;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Fabric side of every registration, menu, payload and tick hook of the program.
 */
public final class Platform {
    /**
     * The game's registry order for the registries the program fills: fluids before blocks,
     * entity types before items, then block entities, menus and the rest.
     */
    private static final List<ResourceKey<? extends Registry<?>>> ORDER = List.of(Registries.SOUND_EVENT,
            Registries.FLUID, Registries.BLOCK, Registries.ENTITY_TYPE, Registries.ITEM,
            Registries.BLOCK_ENTITY_TYPE, Registries.MENU, Registries.CHUNK_GENERATOR,
            Registries.CREATIVE_MODE_TAB, Registries.TICKET_TYPE);
    /**
     * A LinkedHashMap keeps the order in which each registry key was first queued, and
     * runRegistrations relies on that order for keys outside ORDER; callbacks under one key run in
     * the order they were added.
     */
    private static final Map<ResourceKey<? extends Registry<?>>, List<Runnable>> PENDING = new LinkedHashMap<>();
    /**
     * Stays false until runRegistrations starts; once it is true, onRegister stops queueing, and
     * nothing resets it.
     */
    private static boolean registered;

    /**
     * One codec serves both ends: the server writes the position returned by getScreenOpeningData,
     * and the client reads it back before its menu factory is called.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, BlockPos> SCREEN_POSITION =
            StreamCodec.ofMember((BlockPos pos, RegistryFriendlyByteBuf buffer) -> buffer.writeBlockPos(pos),
                    RegistryFriendlyByteBuf::readBlockPos);

    /**
     * Returns the registered value itself, so a caller can register and keep the object in a field
     * in one expression.
     */
    public static <T> T register(Registry<? super T> registry, Identifier id, T value) {
        return Registry.register(registry, id, value);
    }

    /**
     * Queues a callback for the given registry; runRegistrations runs the queue. Once it has run,
     * a late callback runs at once.
     */
    public static void onRegister(ResourceKey<? extends Registry<?>> registry, Runnable callback) {
        // A late callback runs now rather than in ORDER; for example, a BLOCK callback queued
        // after runRegistrations still runs even though ITEM callbacks have already run.
        if (registered) callback.run();
        else PENDING.computeIfAbsent(registry, key -> new ArrayList<>()).add(callback);
    }

    /**
     * Fabric has no registration event: this runs the queued callbacks, grouped by registry in
     * the game's order, once every module has queued its own. Registries outside ORDER follow in
     * the order they were first named.
     */
    public static void runRegistrations() {
        // The flag is set before draining, so a callback that calls onRegister runs its nested
        // callback at once. Otherwise the nested callback would add to a list or map that forEach
        // is walking, and Java's collections throw ConcurrentModificationException in that case.
        registered = true;
        // A key with nothing queued yields an empty list. For example, with ITEM queued first and
        // BLOCK queued second, the BLOCK callbacks still run first because BLOCK comes earlier in
        // ORDER.
        for (var key : ORDER) PENDING.getOrDefault(key, List.of()).forEach(Runnable::run);
        // The second pass covers only registries not named in ORDER, so each queued callback runs
        // exactly once.
        PENDING.forEach((key, callbacks) -> {
            if (!ORDER.contains(key)) callbacks.forEach(Runnable::run);
        });
        // Releases the callbacks; with registered still true nothing is queued again, so a second
        // call of runRegistrations runs nothing.
        PENDING.clear();
    }

    public static <T extends BlockEntity> BlockEntityType<T> blockEntityType(
            BlockEntityType.BlockEntitySupplier<T> supplier, Block... blocks) {
        // Set.of rejects a null block with NullPointerException and a block listed twice with
        // IllegalArgumentException, so each block must appear once.
        return new BlockEntityType<>(supplier, Set.of(blocks));
    }

    /** The client builds the menu from the block position the factory sends. */
    public static <T extends AbstractContainerMenu> MenuType<T> screenType(LaserScreenFactory.MenuFactory<T> factory) {
        // On the client, the position decoded by SCREEN_POSITION goes to factory.create together
        // with the menu's sync id and inventory.
        return new ExtendedScreenHandlerType<>(factory::create, SCREEN_POSITION);
    }

    /** Opens the factory's menu as the player's container menu, sending its screen position. */
    public static void openScreen(Player player, LaserScreenFactory factory) {
        // Fabric encodes the opening data with the menu type's codec, so the factory's menu type
        // must be one built by screenType. Each of the three methods below hands its call to the
        // factory.
        player.openMenu(new ExtendedScreenHandlerFactory<BlockPos>() {
            @Override
            public BlockPos getScreenOpeningData(ServerPlayer serverPlayer) {
                // Every viewer gets the same position, whichever player is opening the screen.
                return factory.screenPosition();
            }

            @Override
            public Component getDisplayName() {
                return factory.getDisplayName();
            }

            @Override
            public AbstractContainerMenu createMenu(int id, Inventory inventory, Player menuPlayer) {
                // Builds the server-side menu under the container id that the game assigns for
                // this opening.
                return factory.createMenu(id, inventory, menuPlayer);
            }
        });
    }

    public static CreativeModeTab.Builder itemGroupBuilder() {
        // The caller adds its entries and builds the tab from this builder.
        return FabricItemGroup.builder();
    }

    public static void onEndWorldTick(Consumer<ServerLevel> tick) {
        // Fabric fires this event after each loaded server level finishes its tick, so the
        // consumer runs once for each level on every server tick.
        ServerTickEvents.END_WORLD_TICK.register(tick::accept);
    }

    public static boolean isModLoaded(String id) {
        // The id is matched against the mods the Fabric loader knows; the answer stays the same
        // for the whole run.
        return FabricLoader.getInstance().isModLoaded(id);
    }

    public static Path configDirectory() {
        // The instance's configuration directory, as resolved by the loader.
        return FabricLoader.getInstance().getConfigDir();
    }

    /**
     * Registers every payload type of the program, and a server receiver for each payload a
     * client sends. Fabric runs those receivers on the server thread.
     */
    public static void registerSettingsReceiver() {
        // Server-to-client types, each registered with its codec so that the server can encode it
        // and the client can decode it.
        var toClient = PayloadTypeRegistry.playS2C();
        toClient.register(AntlinePreviewPayload.ID, AntlinePreviewPayload.CODEC);
        toClient.register(ChamberMusicPayload.ID, ChamberMusicPayload.CODEC);
        toClient.register(ChamberRunPayload.ID, ChamberRunPayload.CODEC);
        toClient.register(FaithLaunchPayload.ID, FaithLaunchPayload.CODEC);
        toClient.register(FizzlerPayload.ID, FizzlerPayload.CODEC);
        toClient.register(FunnelPayload.ID, FunnelPayload.CODEC);
        toClient.register(GelPayload.ID, GelPayload.CODEC);
        toClient.register(IndustryRecipesPayload.ID, IndustryRecipesPayload.CODEC);
        toClient.register(LightBridgePayload.ID, LightBridgePayload.CODEC);
        toClient.register(PlayerCharacterStatePayload.ID, PlayerCharacterStatePayload.CODEC);
        toClient.register(PolicyPayload.ID, PolicyPayload.CODEC);
        toClient.register(PortalStatePayload.ID, PortalStatePayload.CODEC);
        toClient.register(RailWatchPayload.ID, RailWatchPayload.CODEC);
        toClient.register(SaberStatePayload.ID, SaberStatePayload.CODEC);

        // Client-to-server types; each of these eleven gets a matching receiver below.
        var toServer = PayloadTypeRegistry.playC2S();
        toServer.register(SettingsPayload.ID, SettingsPayload.CODEC);
        toServer.register(ConfiguratorModePayload.ID, ConfiguratorModePayload.CODEC);
        toServer.register(GunControlPayload.ID, GunControlPayload.CODEC);
        toServer.register(GelInputPayload.ID, GelInputPayload.CODEC);
        toServer.register(MirrorAimPayload.ID, MirrorAimPayload.CODEC);
        toServer.register(PlayerCharacterPayload.ID, PlayerCharacterPayload.CODEC);
        toServer.register(PortalControlPayload.ID, PortalControlPayload.CODEC);
        toServer.register(PortalTransitPayload.ID, PortalTransitPayload.CODEC);
        toServer.register(RigidBodyPushPayload.ID, RigidBodyPushPayload.CODEC);
        toServer.register(SaberTogglePayload.ID, SaberTogglePayload.CODEC);
        toServer.register(TagControlPayload.ID, TagControlPayload.CODEC);

        // Each receiver unwraps the payload's packet and applies it on behalf of the player who
        // sent it, leaving all checks to the packet's own apply method.
        ServerPlayNetworking.registerGlobalReceiver(SettingsPayload.ID, (payload, context) -> payload.packet().apply(context.player()));
        ServerPlayNetworking.registerGlobalReceiver(ConfiguratorModePayload.ID, (payload, context) -> payload.packet().apply(context.player()));
        ServerPlayNetworking.registerGlobalReceiver(GunControlPayload.ID, (payload, context) -> payload.packet().apply(context.player()));
        ServerPlayNetworking.registerGlobalReceiver(GelInputPayload.ID, (payload, context) -> payload.packet().apply(context.player()));
        ServerPlayNetworking.registerGlobalReceiver(MirrorAimPayload.ID, (payload, context) -> payload.packet().apply(context.player()));
        ServerPlayNetworking.registerGlobalReceiver(PlayerCharacterPayload.ID, (payload, context) -> payload.packet().apply(context.player()));
        ServerPlayNetworking.registerGlobalReceiver(PortalControlPayload.ID, (payload, context) -> payload.packet().apply(context.player()));
        ServerPlayNetworking.registerGlobalReceiver(PortalTransitPayload.ID, (payload, context) -> payload.packet().apply(context.player()));
        ServerPlayNetworking.registerGlobalReceiver(RigidBodyPushPayload.ID, (payload, context) -> payload.packet().apply(context.player()));
        ServerPlayNetworking.registerGlobalReceiver(SaberTogglePayload.ID, (payload, context) -> payload.packet().apply(context.player()));
        ServerPlayNetworking.registerGlobalReceiver(TagControlPayload.ID, (payload, context) -> payload.packet().apply(context.player()));
    }

    /**
     * Sends a game packet as it is on the player's connection, without a payload wrapper.
     */
    public static void sendVanilla(ServerPlayer player, Packet<?> packet) {
        player.connection.send(packet);
    }

    public static void sendAntlinePreview(ServerPlayer player, AntlinePreviewPacket packet) {
        // This and the helpers after it each wrap one packet in its registered payload record and
        // send it only to the given player.
        ServerPlayNetworking.send(player, new AntlinePreviewPayload(packet));
    }

    public static void sendChamberMusic(ServerPlayer player, ChamberMusicPacket packet) {
        ServerPlayNetworking.send(player, new ChamberMusicPayload(packet));
    }

    public static void sendChamberRun(ServerPlayer player, ChamberRunPacket packet) {
        ServerPlayNetworking.send(player, new ChamberRunPayload(packet));
    }

    public static void sendFaithLaunch(ServerPlayer player, FaithLaunchPacket packet) {
        ServerPlayNetworking.send(player, new FaithLaunchPayload(packet));
    }

    public static void sendFizzlers(ServerPlayer player, FizzlerPacket packet) {
        ServerPlayNetworking.send(player, new FizzlerPayload(packet));
    }

    public static void sendFunnels(ServerPlayer player, FunnelPacket packet) {
        ServerPlayNetworking.send(player, new FunnelPayload(packet));
    }

    public static void sendGels(ServerPlayer player, GelPacket packet) {
        ServerPlayNetworking.send(player, new GelPayload(packet));
    }

    public static void sendLightBridges(ServerPlayer player, LightBridgePacket packet) {
        ServerPlayNetworking.send(player, new LightBridgePayload(packet));
    }

    public static void sendPortalState(ServerPlayer player, PortalStatePacket packet) {
        ServerPlayNetworking.send(player, new PortalStatePayload(packet));
    }

    public static void sendRailWatch(ServerPlayer player, RailWatchPacket packet) {
        ServerPlayNetworking.send(player, new RailWatchPayload(packet));
    }

    /**
     * The class has only static members and is never instantiated.
     */
    private Platform() {
    }
}
