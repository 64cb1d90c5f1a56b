/*
 * Draws floor buttons, placed and held as items, by building a display stack whose data carries
 * ButtonMode and ButtonPressed and passing it to ResourceItemMeshes. The callbacks installed by
 * register read those two values back from the stack to pick the model file, the indicator tint
 * and the texture paths. renderGeometry must write both values before it renders, or the callbacks
 * see the defaults: mode 0 and not pressed. Each setting is read again on every call, so a change
 * to the model choice shows on the next frame.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.draviria.justifylasers.block.entity.FloorButtonBlockEntity;
import net.draviria.justifylasers.client.ClientSettings;
import net.draviria.justifylasers.geometry.DeviceMount;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class FloorButtonRenderer extends ExtractedBlockRenderer<FloorButtonBlockEntity> {
    public FloorButtonRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    /**
     * Mode 1 maps to box_socket and 2 to ball_button; 0, which is the default when the tag is
     * missing, and every other value map to portal_button.
     */
    public static String model(final int mode) {
        return switch (mode) {
            case 1 -> "box_socket";
            case 2 -> "ball_button";
            default -> "portal_button";
        };
    }

    public static boolean realistic() {
        return ClientSettings.get().floorButtonModel == ClientSettings.PortalGunModel.REALISTIC;
    }

    public static void register() {
        // The model path is built from the mode and the setting; for example, mode 2 with the
        // realistic model gives "models/item/ball_button_realistic.json". The "indicator" channel
        // is tinted 0xFFBA28 when pressed and 0x48CAFF otherwise, and every other channel gets
        // white, so its texture colours stay unchanged.
        ResourceItemMeshes.registerMaterials(ModPortals.FLOOR_BUTTON.asItem(),
                stack -> GameVersion.id(
                        "justify_portal_gun",
                        "models/item/" + model(GameVersion.itemData(stack).getIntOr("ButtonMode", 0)) + (realistic() ? "_realistic" : "") + ".json"
                ),
                (stack, channel) -> channel.equals("indicator")
                        ? (GameVersion.itemData(stack).getBooleanOr("ButtonPressed", false) ? 0xFFBA28 : 0x48CAFF)
                        : 0xFFFFFF,
                (stack, texture) -> {
                    // Unpressed buttons keep every texture as it is.
                    if (!GameVersion.itemData(stack).getBooleanOr("ButtonPressed", false)) return texture;

                    // Pressed buttons swap to the orange texture variants
                    String path = texture.getPath();

                    // A glow texture keeps its suffix after the swap, so ".../box_socket_glow.png"
                    // becomes ".../box_socket_orange_glow.png". A path that matches none of the
                    // branches is returned unchanged.
                    if (path.contains("/portal_button_blue"))
                        path = path.replace("/portal_button_blue", "/portal_button_orange");
                    else if (path.endsWith("box_socket.png") || path.endsWith("box_socket_glow.png"))
                        path = path.replace("/box_socket", "/box_socket_orange");
                    else if (path.endsWith("ball_button.png") || path.endsWith("ball_button_glow.png"))
                        path = path.replace("/ball_button", "/ball_button_orange");

                    // The namespace is kept, so only the path changes.
                    return GameVersion.id(texture.getNamespace(), path);
                }
        );
    }

    public static void renderItem(final ItemStack stack, final PoseStack matrices, final ModelDrawSource consumers,
                                  final int light, final int overlay) {
        // The push is paired with a pop in finally, so a failure while rendering still leaves the
        // caller's pose stack balanced.
        matrices.pushPose();

        try {
            matrices.translate(-1.0, 0.2, -1.0);
            matrices.scale(1.5f, 1.5f, 1.5f);
            // Items always render the pose built from zeros, so the held item shows no press
            // animation.
            ResourceItemMeshes.render(stack, matrices, consumers, light, overlay,
                    ResourceItemMeshes.pose(stack, 0.0f, 0.0f), -1);
        } finally {
            matrices.popPose();
        }
    }

    @Override
    public void renderGeometry(final FloorButtonBlockEntity btn, final float tickDelta, final PoseStack matrices, final ModelDrawSource consumers,
                               final int light, final int overlay) {
        // A new stack is built on each frame, so the data written to it never leaks between
        // buttons.
        final ItemStack disp = new ItemStack(ModPortals.FLOOR_BUTTON);

        final CompoundTag tag = GameVersion.itemData(disp);

        tag.putInt("ButtonMode", btn.settings().mode());
        tag.putBoolean("ButtonPressed", btn.pressed());
        GameVersion.setItemData(disp, tag);

        // t comes from the block entity's progress at this partial tick and drives both animation
        // paths below.
        float t = btn.progress(tickDelta);
        final String clip = btn.pressed() ? "down" : "up";

        // The realistic model plays the "down" clip when pressed and "up" otherwise, at
        // clipDuration times t or times 1 - t. For example, with a 0.5 s clip and t = 0.4, pressed
        // seeks to 0.2 s and released seeks to 0.3 s. The other model passes t straight to pose.
        final ItemMeshRig.Pose pose = realistic()
                ? ResourceItemMeshes.clipPose(disp, clip,
                ResourceItemMeshes.clipDuration(disp, clip)
                        * (btn.pressed() ? t : 1.0f - t))
                : ResourceItemMeshes.pose(disp, 0.0f, t);

        // This is the button centre as an offset from the block's lower corner, which is where the
        // matrices start.
        final Vec3 c = btn.center().subtract(Vec3.atLowerCornerOf(btn.getBlockPos()));

        matrices.pushPose();

        try {
            matrices.translate(c.x, c.y, c.z);
            // The mount rotation is applied first and the facing yaw second, so the yaw turns the
            // button about its own mounted up axis.
            matrices.mulPose(DeviceMount.rotation(btn.mount()));
            matrices.mulPose(Axis.YP.rotationDegrees(-btn.facing().toYRot()));
            // The scale is half the size, so a size of 2 renders at model scale. The -1 shift on
            // the next line happens after scaling, in model units, so model point (1, 0, 1) lands
            // on the centre.
            matrices.scale(btn.size() / 2.0f, btn.size() / 2.0f, btn.size() / 2.0f);
            matrices.translate(-1f, 0f, -1f);
            ResourceItemMeshes.render(disp, matrices, consumers, light, overlay, pose, -1);
        } finally {
            matrices.popPose();
        }
    }

    @Override
    public boolean shouldRenderOffScreen() {
        return true;
    }

    @Override
    public int getViewDistance() {
        return 96;
    }

    @Override
    public AABB getRenderBoundingBox(FloorButtonBlockEntity blockEntity) {
        // The culling bounds come from the block entity, not from the block's cell.
        return blockEntity.getRenderBoundingBox();
    }
}
