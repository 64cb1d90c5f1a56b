/*
 * Chooses which procedural renderer draws a given item stack. draw is a single if/else chain
 * tested from top to bottom, so the first matching branch wins and the order decides priority.
 * Laser parts and crystals come first, then the GUI resource-mesh path, portal laser devices, the
 * two guns and several block items. After those come generic resource meshes, bridges and
 * configurators, and finally laser content that is drawn only while JustifyApi.lasers() is true.
 * Branches with empty bodies rely on their condition call to do the drawing and to return true
 * when it handled the stack.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.loader.neoforge.api.JustifyApi;
import net.draviria.justifylasers.loader.neoforge.block.CeilingNpcBlock;
import net.draviria.justifylasers.loader.neoforge.block.ChamberDecorBlock;
import net.draviria.justifylasers.loader.neoforge.block.ChamberDeviceBlock;
import net.draviria.justifylasers.loader.neoforge.block.FaithPlateBlock;
import net.draviria.justifylasers.loader.neoforge.block.FloorButtonBlock;
import net.draviria.justifylasers.loader.neoforge.block.FunnelBlock;
import net.draviria.justifylasers.loader.neoforge.block.IndustrialMachineBlock;
import net.draviria.justifylasers.loader.neoforge.block.LaserOpticBlock;
import net.draviria.justifylasers.loader.neoforge.block.LightBridgeBlock;
import net.draviria.justifylasers.loader.neoforge.block.MoverBlock;
import net.draviria.justifylasers.loader.neoforge.block.TurretFactoryBlock;
import net.draviria.justifylasers.loader.neoforge.item.AssemblyBlueprintItem;
import net.draviria.justifylasers.loader.neoforge.item.ExtraterrestrialTabletItem;
import net.draviria.justifylasers.loader.neoforge.item.GrowthSeedItem;
import net.draviria.justifylasers.loader.neoforge.item.LaserComponentItem;
import net.draviria.justifylasers.loader.neoforge.item.LaserConfiguratorItem;
import net.draviria.justifylasers.loader.neoforge.item.LaserCrystalItem;
import net.draviria.justifylasers.loader.neoforge.item.LaserGunItem;
import net.draviria.justifylasers.loader.neoforge.item.LaserPartItem;
import net.draviria.justifylasers.loader.neoforge.item.LaserSaberItem;
import net.draviria.justifylasers.loader.neoforge.item.LegacyCrystalSeedItem;
import net.draviria.justifylasers.loader.neoforge.item.ModelSchematicItem;
import net.draviria.justifylasers.loader.neoforge.item.PortalGunItem;
import net.draviria.justifylasers.loader.neoforge.item.PrintedModelItem;
import net.draviria.justifylasers.loader.neoforge.item.RefocusingCubeItem;
import net.draviria.justifylasers.loader.neoforge.item.TagGunItem;
import net.draviria.justifylasers.loader.neoforge.item.VacuumTubeItem;
import net.draviria.justifylasers.loader.neoforge.laser.LaserColor;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.printing.PrintData;
import net.draviria.justifylasers.loader.neoforge.registry.ModBlocks;
import net.draviria.justifylasers.loader.neoforge.registry.ModIndustry;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.core.Direction;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Static-only holder; the private constructor prevents instances.
 */
final class ProceduralItemRenderer {
    private ProceduralItemRenderer() {
    }

    /**
     * Draws stack into consumers using the current matrices. display is the GUI transform, which
     * only the GUI resource-mesh branch uses.
     */
    static void draw(ItemStack stack, ItemDisplayContext displayContext, PoseStack matrices, ModelDrawSource consumers, int light, int overlay, ItemTransform display) {
        if (stack.getItem() instanceof LaserPartItem || stack.getItem() instanceof LaserCrystalItem) {
            // Laser parts and crystals take this branch in every display context, before the GUI
            // resource-mesh path is even tried.
            LaserPartRenderer.renderItem(stack, displayContext, matrices, consumers, light, overlay);
        } else if (displayContext == ItemDisplayContext.GUI && ResourceItemMeshes.renderGui(stack, matrices, consumers, light, overlay, display)) {
        } else if (PortalLaserRenderer.isDevice(stack)) {
            // Reached in the GUI context only when ResourceItemMeshes.renderGui returned false,
            // because that call both tests for a GUI mesh and draws it.
            PortalLaserRenderer.renderItem(stack, matrices, consumers, light, overlay);
        } else if (stack.getItem() instanceof TagGunItem) {
            TagGunRenderer.renderItem(stack, displayContext, matrices, consumers, light, overlay);
        } else if (stack.getItem() instanceof PortalGunItem) {
            PortalGunRenderer.renderItem(stack, displayContext, matrices, consumers, light, overlay);
        } else if (stack.getItem() instanceof BlockItem block && block.getBlock() instanceof FunnelBlock) {
            // Funnel, faith plate, button, turret factory and ceiling NPC block items each go to
            // their own renderer. These checks run before ResourceItemMeshes.render, so a mesh
            // registered for such an item is not used outside the GUI path.
            FunnelBlockRenderer.renderItem(stack, displayContext, matrices, consumers, light, overlay);
        } else if (stack.getItem() instanceof BlockItem block && block.getBlock() instanceof FaithPlateBlock) {
            FaithPlateRenderer.renderItem(stack, matrices, consumers, light, overlay);
        } else if (stack.getItem() instanceof BlockItem block && block.getBlock() instanceof FloorButtonBlock) {
            FloorButtonRenderer.renderItem(stack, matrices, consumers, light, overlay);
        } else if (stack.getItem() instanceof BlockItem block && block.getBlock() instanceof TurretFactoryBlock) {
            TurretFactoryRenderer.renderItem(stack, matrices, consumers, light, overlay);
        } else if (stack.getItem() instanceof BlockItem block && block.getBlock() instanceof CeilingNpcBlock) {
            CeilingNpcRenderer.renderItem(stack, matrices, consumers, light, overlay);
        } else if (stack.getItem() instanceof VacuumTubeItem) {
            VacuumTubeRenderer.renderItem(stack, matrices, consumers, light, overlay);
        } else if (stack.getItem() instanceof BlockItem block && block.getBlock() instanceof ChamberDecorBlock) {
            ChamberDecorRenderer.renderItem(stack, matrices, consumers, light, overlay);
        } else if (stack.getItem() instanceof BlockItem block && block.getBlock() instanceof MoverBlock) {
            MoverRenderer.renderItem(stack, matrices, consumers, light, overlay);
        } else if (stack.getItem() instanceof BlockItem block && block.getBlock() instanceof ChamberDeviceBlock) {
            // The empty branch after this one lets ResourceItemMeshes.render draw any stack it has
            // a mesh for. Every later case runs only when that call returned false.
            ChamberDeviceRenderer.renderItem(stack, matrices, consumers, light, overlay);
        } else if (ResourceItemMeshes.render(stack, displayContext, matrices, consumers, light, overlay)) {
        } else if (stack.getItem() instanceof BlockItem block && block.getBlock() instanceof LightBridgeBlock bridge) {
            // The block's corner() value is the only data passed along; the stack itself is not
            // used.
            LightBridgeBlockRenderer.renderItem(matrices, consumers, light, bridge.corner());
        } else if (LaserConfiguratorItem.isConfigurator(stack)) {
            LaserConfiguratorModel.render(stack, matrices, consumers, light);
        } else if (!JustifyApi.lasers()) {
        } else if (stack.getItem() instanceof RefocusingCubeItem) {
            // Only reached while JustifyApi.lasers() is true. Otherwise the empty branch before
            // this stops the chain, and refocusing cubes, printed models, laser guns and every
            // other later case draw nothing. The cube is moved to the block centre (0.5, 0.5, 0.5)
            // before drawing.
            matrices.pushPose();
            matrices.translate(.5, .5, .5);
            // The colour comes from the stack's cube colour index, looked up in LaserColor and
            // converted to RGB.
            RefocusingCubeModel.render(matrices, consumers, light, LaserColor.byIndex(GameVersion.cubeColor(stack)).rgb(), false, false);
            matrices.popPose();
        } else if (stack.getItem() instanceof PrintedModelItem) {
            // Printed models are rebuilt from the data stored on the stack and always face north.
            PrintedModelRenderer.render(PrintData.read(stack), Direction.NORTH, matrices, consumers, light, overlay);
        } else if (stack.is(ModIndustry.SMALL_SOLAR_CONCENTRATOR.asItem())) {
            matrices.pushPose();
            matrices.translate(.5, .5, .5);
            SmallSolarConcentratorModel.render(null, 0, matrices, consumers, light);
            // Popping here undoes the centring translation, so later drawing with the same
            // matrices is unaffected.
            matrices.popPose();
        } else if (stack.getItem() instanceof ExtraterrestrialTabletItem) {
            TabletRenderer.renderItem(stack, displayContext, matrices, consumers, light);
        } else if (stack.getItem() instanceof LaserComponentItem part) {
            LaserComponentRenderer.render(part.component(), displayContext, matrices, consumers, light);
        } else if (stack.getItem() instanceof AssemblyBlueprintItem
                || stack.getItem() instanceof ModelSchematicItem
                || stack.is(ModIndustry.BLANK_SCHEMATIC)) {
            BlueprintRenderer.render(stack, matrices, consumers, light, overlay);
        } else if (stack.is(ModIndustry.PHOTONITE_CRYSTAL)) {
            LaserCrystalModel.renderBare(displayContext, matrices, consumers, light, overlay);
        } else if (stack.getItem() instanceof LegacyCrystalSeedItem seed) {
            // A legacy seed is turned into an equivalent growth-seed stack from its crystal and
            // stage, so both seed items render through the same GrowthSeedModel path.
            GrowthSeedModel.render(GrowthSeedItem.stack(seed.crystal(), seed.stage()), displayContext, matrices, consumers, light, overlay);
        } else if (stack.getItem() instanceof GrowthSeedItem) {
            GrowthSeedModel.render(stack, displayContext, matrices, consumers, light, overlay);
        } else if (stack.getItem() instanceof BlockItem block && block.getBlock() instanceof IndustrialMachineBlock machine) {
            IndustrialMachineRenderer.renderItem(machine.kind(), matrices, consumers, light, overlay);
        } else if (stack.getItem() instanceof LaserSaberItem) {
            LaserSaberRenderer.renderItem(stack, displayContext, matrices, consumers, light);
        } else {
            // Fallback for everything else. At most one of gun, configurator or turret is drawn,
            // and a stack that matches none of them draws nothing here unless it is a laser optic.
            if (stack.getItem() instanceof LaserGunItem) {
                LaserGunRenderer.renderItem(stack, displayContext, matrices, consumers, light);
            } else if (stack.is(ModBlocks.CONFIGURATOR)) {
                LaserConfiguratorModel.render(stack, matrices, consumers, light);
            } else if (stack.is(ModBlocks.LASER_TURRET.asItem())) {
                LaserTurretRenderer.renderItem(matrices, consumers, light);
            }
            // This is a separate if, not part of the chain above, so it is tested for every stack
            // that reaches the fallback.
            if (stack.getItem() instanceof BlockItem block && block.getBlock() instanceof LaserOpticBlock optic) {
                LaserOpticRenderer.renderItem(optic, matrices, consumers, light, overlay);
            }
        }
    }
}
