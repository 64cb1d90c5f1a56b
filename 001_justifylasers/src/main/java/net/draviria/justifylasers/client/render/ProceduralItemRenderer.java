/*
 * Chooses how to draw an item stack by testing a fixed chain of item and block types and calling
 * the first renderer that matches. Because the chain stops at the first match, its order decides
 * which renderer wins when a stack could match more than one test. Two resource-mesh lookups sit
 * inside the chain and end it early when they draw something. A check of JustifyApi.lasers() cuts
 * off every branch after it, so laser-only content draws nothing when that check is false.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.api.JustifyApi;
import net.draviria.justifylasers.block.CeilingNpcBlock;
import net.draviria.justifylasers.block.ChamberDecorBlock;
import net.draviria.justifylasers.block.ChamberDeviceBlock;
import net.draviria.justifylasers.block.FaithPlateBlock;
import net.draviria.justifylasers.block.FloorButtonBlock;
import net.draviria.justifylasers.block.FunnelBlock;
import net.draviria.justifylasers.block.IndustrialMachineBlock;
import net.draviria.justifylasers.block.LaserOpticBlock;
import net.draviria.justifylasers.block.LightBridgeBlock;
import net.draviria.justifylasers.block.MoverBlock;
import net.draviria.justifylasers.block.TurretFactoryBlock;
import net.draviria.justifylasers.item.AssemblyBlueprintItem;
import net.draviria.justifylasers.item.ExtraterrestrialTabletItem;
import net.draviria.justifylasers.item.GrowthSeedItem;
import net.draviria.justifylasers.item.LaserComponentItem;
import net.draviria.justifylasers.item.LaserConfiguratorItem;
import net.draviria.justifylasers.item.LaserCrystalItem;
import net.draviria.justifylasers.item.LaserGunItem;
import net.draviria.justifylasers.item.LaserPartItem;
import net.draviria.justifylasers.item.LaserSaberItem;
import net.draviria.justifylasers.item.LegacyCrystalSeedItem;
import net.draviria.justifylasers.item.ModelSchematicItem;
import net.draviria.justifylasers.item.PortalGunItem;
import net.draviria.justifylasers.item.PrintedModelItem;
import net.draviria.justifylasers.item.RefocusingCubeItem;
import net.draviria.justifylasers.item.TagGunItem;
import net.draviria.justifylasers.item.VacuumTubeItem;
import net.draviria.justifylasers.laser.LaserColor;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.printing.PrintData;
import net.draviria.justifylasers.registry.ModBlocks;
import net.draviria.justifylasers.registry.ModIndustry;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.core.Direction;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Dispatches procedural item rendering for {@link ProceduralItemModel}. */
final class ProceduralItemRenderer {
    /** Item dispatcher shared by GUI and first-person/third-person hand rendering. */
    static void draw(ItemStack stack, ItemDisplayContext mode, PoseStack matrices, ModelDrawSource consumers, int light, int overlay, ItemTransform display) {
        // Laser parts and crystals are tested first, so they reach LaserPartRenderer even in the
        // GUI, ahead of the GUI mesh lookup. The next branch ends the chain only in GUI mode, and
        // only when ResourceItemMeshes.renderGui reports that it drew. After that come the portal
        // laser devices, the guns and the specific chamber blocks. The general
        // ResourceItemMeshes.render lookup follows and likewise ends the chain only on success.
        // The light bridge and configurator come after it, and then the lasers() gate.
        if (stack.getItem() instanceof LaserPartItem || stack.getItem() instanceof LaserCrystalItem) LaserPartRenderer.renderItem(stack, mode, matrices, consumers, light, overlay);
        else if (mode == ItemDisplayContext.GUI && ResourceItemMeshes.renderGui(stack, matrices, consumers, light, overlay, display)) return;
        else if (PortalLaserRenderer.isDevice(stack)) PortalLaserRenderer.renderItem(stack, matrices, consumers, light, overlay);
        else if (stack.getItem() instanceof TagGunItem) TagGunRenderer.renderItem(stack, mode, matrices, consumers, light, overlay);
        else if (stack.getItem() instanceof PortalGunItem) PortalGunRenderer.renderItem(stack, mode, matrices, consumers, light, overlay);
        else if (stack.getItem() instanceof BlockItem item && item.getBlock() instanceof FunnelBlock) FunnelBlockRenderer.renderItem(stack, mode, matrices, consumers, light, overlay);
        else if (stack.getItem() instanceof BlockItem item && item.getBlock() instanceof FaithPlateBlock) FaithPlateRenderer.renderItem(stack, matrices, consumers, light, overlay);
        else if (stack.getItem() instanceof BlockItem item && item.getBlock() instanceof FloorButtonBlock) FloorButtonRenderer.renderItem(stack, matrices, consumers, light, overlay);
        else if (stack.getItem() instanceof BlockItem item && item.getBlock() instanceof TurretFactoryBlock) TurretFactoryRenderer.renderItem(stack, matrices, consumers, light, overlay);
        else if (stack.getItem() instanceof BlockItem item && item.getBlock() instanceof CeilingNpcBlock) CeilingNpcRenderer.renderItem(stack, matrices, consumers, light, overlay);
        else if (stack.getItem() instanceof VacuumTubeItem) VacuumTubeRenderer.renderItem(stack, matrices, consumers, light, overlay);
        else if (stack.getItem() instanceof BlockItem item && item.getBlock() instanceof ChamberDecorBlock) ChamberDecorRenderer.renderItem(stack, matrices, consumers, light, overlay);
        else if (stack.getItem() instanceof BlockItem item && item.getBlock() instanceof MoverBlock) MoverRenderer.renderItem(stack, matrices, consumers, light, overlay);
        else if (stack.getItem() instanceof BlockItem item && item.getBlock() instanceof ChamberDeviceBlock) ChamberDeviceRenderer.renderItem(stack, matrices, consumers, light, overlay);
        else if (ResourceItemMeshes.render(stack, mode, matrices, consumers, light, overlay)) return;
        else if (stack.getItem() instanceof BlockItem item && item.getBlock() instanceof LightBridgeBlock bridge) LightBridgeBlockRenderer.renderItem(matrices, consumers, light, bridge.corner());
        else if (LaserConfiguratorItem.isConfigurator(stack)) LaserConfiguratorModel.render(stack, matrices, consumers, light);
        else if (!JustifyApi.lasers()) return;
        else if (stack.getItem() instanceof RefocusingCubeItem) {
            // The push and pop keep the half-block translation from leaking into later drawing.
            // The translation puts the origin at the centre of the unit block space. The cube
            // colour is the LaserColor at the index read by GameVersion.cubeColor from the stack.
            matrices.pushPose();
            matrices.translate(0.5, 0.5, 0.5);
            RefocusingCubeModel.render(matrices, consumers, light, LaserColor.byIndex(GameVersion.cubeColor(stack)).rgb(), false, false);
            matrices.popPose();
        } else if (stack.getItem() instanceof PrintedModelItem) PrintedModelRenderer.render(PrintData.read(stack), Direction.NORTH, matrices, consumers, light, overlay);
        else if (stack.is(ModIndustry.SMALL_SOLAR_CONCENTRATOR.asItem())) {
            // This uses the same centring as the refocusing cube, and the model is called with
            // null and 0 as its first two arguments.
            matrices.pushPose();
            matrices.translate(0.5, 0.5, 0.5);
            SmallSolarConcentratorModel.render(null, 0, matrices, consumers, light);
            matrices.popPose();
        } else if (stack.getItem() instanceof ExtraterrestrialTabletItem) TabletRenderer.renderItem(stack, mode, matrices, consumers, light);
        else if (stack.getItem() instanceof LaserComponentItem component) LaserComponentRenderer.render(component.component(), mode, matrices, consumers, light);
        else if (stack.getItem() instanceof AssemblyBlueprintItem || stack.getItem() instanceof ModelSchematicItem || stack.is(ModIndustry.BLANK_SCHEMATIC)) BlueprintRenderer.render(stack, matrices, consumers, light, overlay);
        else if (stack.is(ModIndustry.PHOTONITE_CRYSTAL)) LaserCrystalModel.renderBare(mode, matrices, consumers, light, overlay);
        else if (stack.getItem() instanceof LegacyCrystalSeedItem seed) GrowthSeedModel.render(GrowthSeedItem.stack(seed.crystal(), seed.stage()), mode, matrices, consumers, light, overlay);
        else if (stack.getItem() instanceof GrowthSeedItem) GrowthSeedModel.render(stack, mode, matrices, consumers, light, overlay);
        else if (stack.getItem() instanceof BlockItem item && item.getBlock() instanceof IndustrialMachineBlock machine) IndustrialMachineRenderer.renderItem(machine.kind(), matrices, consumers, light, overlay);
        else if (stack.getItem() instanceof LaserSaberItem) LaserSaberRenderer.renderItem(stack, mode, matrices, consumers, light);
        else {
            // This is reached only when lasers are enabled and no earlier test matched. The gun,
            // configurator and turret checks form their own chain. The optic test below is a
            // separate if, not part of that chain, so it runs whatever those three found. A stack
            // that matches nothing here is not drawn at all.
            if (stack.getItem() instanceof LaserGunItem) LaserGunRenderer.renderItem(stack, mode, matrices, consumers, light);
            else if (stack.is(ModBlocks.CONFIGURATOR)) LaserConfiguratorModel.render(stack, matrices, consumers, light);
            else if (stack.is(ModBlocks.LASER_TURRET.asItem())) LaserTurretRenderer.renderItem(matrices, consumers, light);
            if (stack.getItem() instanceof BlockItem item && item.getBlock() instanceof LaserOpticBlock optic) LaserOpticRenderer.renderItem(optic, matrices, consumers, light, overlay);
        }
    }

    /**
     * Only the static draw method is meant to be used, so no instances are made.
     */
    private ProceduralItemRenderer() {}
}
