/*
 * Bridges the item-model baking pipeline to procedural drawing code. The codec-built Unbaked
 * record names a base model, and baking keeps only that model's render properties plus the bake
 * transformation. On each update the model marks the render state as animated, adds one layer with
 * unit-cube extents, and packs per-frame state into an Argument: a stack copy, the display
 * context, the GUI transform, and portal or tag gun visuals. The shared RENDERER later receives
 * that Argument and runs ProceduralItemRenderer.draw inside the gun visual scopes. It records the
 * draw into a ModelDrawSource snapshot and submits that snapshot to the node collector.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;

import java.util.function.Consumer;

import net.draviria.justifylasers.loader.neoforge.item.PortalGunItem;
import net.draviria.justifylasers.loader.neoforge.item.TagGunItem;
import net.draviria.justifylasers.loader.neoforge.platform.RenderVersion;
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

/**
 * Holds the base model's render properties and its own copy of the bake transformation; the
 * geometry itself is produced at render time by ProceduralItemRenderer.
 */
public final class ProceduralItemModel implements ItemModel {
    private final ModelRenderProperties properties;
    private final Matrix4fc transform;

    private ProceduralItemModel(ModelRenderProperties properties, Matrix4fc transform) {
        this.properties = properties;
        // Copied into a new Matrix4f so that later changes to the caller's matrix cannot alter
        // this model's layer transform.
        this.transform = new Matrix4f(transform);
    }

    public void update(ItemStackRenderState output, ItemStack stack, ItemModelResolver resolver, ItemDisplayContext displayContext, ClientLevel level, ItemOwner owner, int seed) {
        // Adds this model to the render state's identity, so states built from different model
        // instances are not treated as equal.
        output.appendModelIdentityElement(this);
        // The output depends on the tick delta and on the holder's state, so the state is flagged
        // as changing every frame rather than being reused.
        output.setAnimated();

        ItemStackRenderState.LayerRenderState layer = output.newLayer();
        layer.setExtents(() -> EXTENTS);
        layer.setLocalTransform(transform);
        properties.applyToLayer(layer, displayContext);

        // Only the two third-person hand contexts keep the owning entity. First person, GUI,
        // ground and all other contexts pass a null entity to the visual extractors.
        LivingEntity entity = owner == null ? null : owner.asLivingEntity();
        boolean wearer = displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || displayContext == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        if (!wearer) {
            entity = null;
        }

        // Compares the arm implied by the display context with the entity's main arm. For example,
        // a left-hand context with a right-handed entity yields OFF_HAND, and a null entity always
        // yields MAIN_HAND.
        InteractionHand hand = entity != null && (displayContext.leftHand() ? HumanoidArm.LEFT : HumanoidArm.RIGHT) != entity.getMainArm()
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        float delta = RenderVersion.tickDelta(Minecraft.getInstance());
        // Each extractor runs only for its own item type, so at most one of portalVisual and
        // tagVisual is non-null.
        PortalGunRenderer.ItemVisual portalVisual = stack.getItem() instanceof PortalGunItem
                ? PortalGunRenderer.extractItem(entity, hand, stack, delta)
                : null;
        TagGunRenderer.ItemVisual tagVisual = stack.getItem() instanceof TagGunItem
                ? TagGunRenderer.extractItem(entity, hand, stack, delta)
                : null;

        // The GUI transform is passed for every context because the GUI mesh path in
        // ProceduralItemRenderer needs it. The stack is copied so that later changes to the live
        // stack do not change what this frame draws.
        layer.setupSpecialModel(RENDERER, new Argument(stack.copy(), displayContext,
                properties.transforms().getTransform(ItemDisplayContext.GUI), portalVisual, tagVisual));
    }

    /**
     * Serialized form with a single "base" field naming the model whose properties and textures
     * are borrowed.
     */
    public record Unbaked(Identifier base) implements ItemModel.Unbaked {
        public static final MapCodec<Unbaked> MAP_CODEC = Identifier.CODEC.fieldOf("base")
                .xmap(Unbaked::new, Unbaked::base);

        public MapCodec<Unbaked> type() {
            return MAP_CODEC;
        }

        public void resolveDependencies(ResolvableModel.Resolver resolver) {
            // Declaring base as a dependency makes it resolvable through the baker when bake later
            // calls getModel(base).
            resolver.markDependency(base);
        }

        public ItemModel bake(ItemModel.BakingContext context, Matrix4fc transformation) {
            ModelBaker baker = context.blockModelBaker();
            ResolvedModel model = baker.getModel(base);
            // Only the render properties and top texture slots of the base model are used; its
            // quads are not baked into this model.
            return new ProceduralItemModel(ModelRenderProperties.fromResolvedModel(baker, model, model.getTopTextureSlots()), transformation);
        }
    }

    private record Argument(ItemStack stack, ItemDisplayContext context, ItemTransform display,
                            PortalGunRenderer.ItemVisual portal, TagGunRenderer.ItemVisual tag) {
    }

    /**
     * The eight corners of the unit cube from 0 to 1 on each axis, shared by the layer extents and
     * the renderer's getExtents.
     */
    private static final Vector3fc[] EXTENTS = {
            new Vector3f(0, 0, 0), new Vector3f(1, 0, 0),
            new Vector3f(0, 1, 0), new Vector3f(1, 1, 0),
            new Vector3f(0, 0, 1), new Vector3f(1, 0, 1),
            new Vector3f(0, 1, 1), new Vector3f(1, 1, 1)
    };

    private static final SpecialModelRenderer<Argument> RENDERER = new SpecialModelRenderer<>() {
        @Override
        public Argument extractArgument(ItemStack stack) {
            // Arguments reach this renderer only through setupSpecialModel in update, so the
            // stack-only extraction path fails with an exception.
            throw new UnsupportedOperationException("Arguments are extracted by the containing item model");
        }

        public void getExtents(Consumer<Vector3fc> output) {
            for (Vector3fc extent : EXTENTS) {
                output.accept(extent);
            }
        }

        @Override
        public void submit(Argument argument, PoseStack matrices, SubmitNodeCollector nodeCollector, int light, int overlay, boolean glint, int outlineColor) {
            // The scopes nest with the portal visual outermost, then the tag visual, then the
            // draw, so the draw sees both visuals at once. The draw output goes into a snapshot
            // instead of straight to the collector.
            ModelDrawSource.Snapshot snapshot = ModelDrawSource.capture(consumers -> PortalGunRenderer.withItemVisual(argument.portal, () -> TagGunRenderer.withItemVisual(argument.tag, () -> ProceduralItemRenderer.draw(argument.stack,
                    argument.context, matrices, consumers, light, overlay, argument.display))));
            // The draw already used matrices while the snapshot was captured, so the snapshot is
            // replayed under a new PoseStack rather than matrices.
            snapshot.submit(new PoseStack(), nodeCollector);
        }
    };
}
