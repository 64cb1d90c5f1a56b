/*
 * Builds an item model from a base model named by a JSON "base" field, keeping the base model's
 * display transforms and texture properties but drawing the stack itself through code. On each
 * update it adds a single animated layer and packs the per-frame state into an Argument: a copy of
 * the stack, the display context, the GUI transform, and any portal gun or tag gun visuals for a
 * third-person holder. RENDERER.submit later runs ProceduralItemRenderer inside the portal and tag
 * visual scopes, captures the geometry it writes, and submits it. The unit-cube EXTENTS serve as
 * the bounds for both the layer and the special renderer.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;

import java.util.function.Consumer;

import net.draviria.justifylasers.item.PortalGunItem;
import net.draviria.justifylasers.item.TagGunItem;
import net.draviria.justifylasers.platform.RenderVersion;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.item.ModelRenderProperties;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ResolvableModel;
import net.minecraft.client.resources.model.ResolvedModel;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Item model that takes its display properties from a base model and draws the stack procedurally. */
public final class ProceduralItemModel implements ItemModel {
    private final ModelRenderProperties properties;
    private final Matrix4fc transform;

    private ProceduralItemModel(ModelRenderProperties properties, Matrix4fc transform) {
        this.properties = properties;
        // The baking transformation is copied into this model's own Matrix4f, so later changes to
        // the caller's matrix do not move the layer.
        this.transform = new Matrix4f(transform);
    }

    @Override
    public void update(
            ItemStackRenderState output, ItemStack stack, ItemModelResolver resolver,
            ItemDisplayContext context, ClientLevel level, ItemOwner owner, int seed
    ) {
        output.appendModelIdentityElement(this);
        // Marked animated because the drawing depends on the tick delta and on the holder's state,
        // both of which change between frames.
        output.setAnimated();
        ItemStackRenderState.LayerRenderState layer = output.newLayer();
        layer.setExtents(() -> EXTENTS);
        layer.setLocalTransform(transform);
        properties.applyToLayer(layer, context);
        LivingEntity entity = owner == null ? null : owner.asLivingEntity();
        // Only third-person hand contexts keep the owner. In GUI, ground, first-person and every
        // other context, the visual extractors get a null entity.
        if (!(context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND)) entity = null;
        // The hand comes from comparing the rendered side with the holder's main arm. For example,
        // THIRD_PERSON_LEFT_HAND gives LEFT; for an entity whose main arm is RIGHT, LEFT differs
        // from RIGHT, so the result is OFF_HAND. With a null entity the result is always
        // MAIN_HAND.
        InteractionHand hand = entity != null && (context.leftHand() ? HumanoidArm.LEFT : HumanoidArm.RIGHT) != entity.getMainArm()
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        float delta = RenderVersion.tickDelta(Minecraft.getInstance());
        PortalGunRenderer.ItemVisual portal = stack.getItem() instanceof PortalGunItem ? PortalGunRenderer.extractItem(entity, hand, stack, delta) : null;
        TagGunRenderer.ItemVisual tag = stack.getItem() instanceof TagGunItem ? TagGunRenderer.extractItem(entity, hand, stack, delta) : null;
        // The GUI transform is passed whatever the context is, because it is the display transform
        // that ProceduralItemRenderer hands to the GUI mesh path. The stack is copied so the
        // Argument does not hold the live stack.
        layer.setupSpecialModel(RENDERER, new Argument(stack.copy(), context, properties.transforms().getTransform(ItemDisplayContext.GUI), portal, tag));
    }

    private record Argument(ItemStack stack, ItemDisplayContext context, ItemTransform display, PortalGunRenderer.ItemVisual portal, TagGunRenderer.ItemVisual tag) {}

    private static final SpecialModelRenderer<Argument> RENDERER = new SpecialModelRenderer<>() {
        @Override
        public Argument extractArgument(ItemStack stack) {
            // Every Argument is built in update, so asking this renderer to extract one from a
            // bare stack is refused.
            throw new UnsupportedOperationException("Arguments are extracted by the containing item model");
        }

        @Override
        public void getExtents(Consumer<Vector3fc> output) {
            for (var point : EXTENTS) output.accept(point);
        }

        @Override
        public void submit(Argument argument, PoseStack pose, SubmitNodeCollector nodes, int light, int overlay, boolean glint, int tint) {
            // The portal visual scope wraps the tag visual scope, and both are open while draw
            // writes into the capture buffer. Any visual state those scopes set up therefore
            // applies only to this one item's geometry.
            var geometry = ModelDrawSource.capture(buffer -> PortalGunRenderer.withItemVisual(argument.portal, () -> TagGunRenderer.withItemVisual(
                    argument.tag, () -> ProceduralItemRenderer.draw(argument.stack, argument.context, pose, buffer, light, overlay, argument.display))));
            // The caller's pose was handed to draw during capture, so the captured geometry is
            // submitted under a fresh PoseStack.
            geometry.submit(new PoseStack(), nodes);
        }
    };

    public record Unbaked(Identifier base) implements ItemModel.Unbaked {
        public static final MapCodec<Unbaked> MAP_CODEC = Identifier.CODEC.fieldOf("base").xmap(Unbaked::new, Unbaked::base);

        @Override
        public MapCodec<Unbaked> type() {
            return MAP_CODEC;
        }

        @Override
        public void resolveDependencies(ResolvableModel.Resolver resolver) {
            // Declaring base as a dependency makes it resolvable when bake later asks the baker
            // for it.
            resolver.markDependency(base);
        }

        @Override
        public ItemModel bake(ItemModel.BakingContext context, Matrix4fc transformation) {
            ModelBaker baker = context.blockModelBaker();
            ResolvedModel model = baker.getModel(base);
            // Render properties come from the resolved base model and its top texture slots. The
            // baking transformation becomes the layer's local transform.
            return new ProceduralItemModel(ModelRenderProperties.fromResolvedModel(baker, model, model.getTopTextureSlots()), transformation);
        }
    }

    /**
     * These are the eight corners of the cube from 0 to 1 on each axis.
     */
    private static final Vector3fc[] EXTENTS = {
            new Vector3f(0, 0, 0), new Vector3f(1, 0, 0), new Vector3f(0, 1, 0), new Vector3f(1, 1, 0),
            new Vector3f(0, 0, 1), new Vector3f(1, 0, 1), new Vector3f(0, 1, 1), new Vector3f(1, 1, 1)
    };
}
