/*
 * Declares every block of the waterworks namespace on one NeoForge deferred register, pairing each
 * registry name with a block factory and a properties builder. Pixel-space voxel shapes come first
 * and are handed through lambdas to generic shaped block classes, so many blocks reuse one class
 * with different outlines, while blocks with their own behaviour get a constructor reference. Four
 * private helpers build the shared property presets for wooden decor, metal decor, glass and hull.
 * The DeferredBlock holders resolve only after BLOCKS has been attached to the mod event bus and
 * block registration has run, so callers must not ask for a block before then.
 */
package dev.belsatra.waterworks.registry;

import dev.belsatra.waterworks.content.AnchorBlock;
import dev.belsatra.waterworks.content.BallastTankBlock;
import dev.belsatra.waterworks.content.DepthSounderBlock;
import dev.belsatra.waterworks.content.DiveControllerBlock;
import dev.belsatra.waterworks.content.HelmBlock;
import dev.belsatra.waterworks.content.IndustrialAlarmBlock;
import dev.belsatra.waterworks.content.MaritimeConnectedBlock;
import dev.belsatra.waterworks.content.MooringBollardBlock;
import dev.belsatra.waterworks.content.NavConsoleBlock;
import dev.belsatra.waterworks.content.SailAttachmentBlock;
import dev.belsatra.waterworks.content.SailAttachmentHorizontalBlock;
import dev.belsatra.waterworks.content.SailBlock;
import dev.belsatra.waterworks.content.SeaMineBlock;
import dev.belsatra.waterworks.content.SeaMineChainBlock;
import dev.belsatra.waterworks.content.ShapedBlock;
import dev.belsatra.waterworks.content.ShapedHorizontalBlock;
import dev.belsatra.waterworks.content.WeightedBallastBlock;
import dev.belsatra.waterworks.content.block.RudderBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * All mod blocks.
 */
public final class WaterworksBlocks {

    /**
     * Each holder below is added to this register under the waterworks namespace; the block
     * objects themselves are built later, when the register fires, so until then the static fields
     * hold only names, factories and properties.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("waterworks");

    // VoxelShape constants for decorative and functional blocks.
    private static final VoxelShape HELM_SHAPE = Block.box(1.0D, 0.0D, 1.0D, 15.0D, 16.0D, 15.0D);
    private static final VoxelShape WHEEL_SHAPE = Block.box(1.0D, 0.0D, 3.0D, 15.0D, 16.0D, 13.0D);
    /**
     * Block.box takes pixel coordinates from 0 to 16 and divides them by 16, so this box runs from
     * 0.125 to 0.875 on x and z over the full height: a 12 by 16 by 12 pixel column centred in the
     * cell.
     */
    private static final VoxelShape TELEGRAPH_SHAPE = Block.box(2.0D, 0.0D, 2.0D, 14.0D, 16.0D, 14.0D);

    /**
     * A low bar lying on the floor: 14 pixels along x, 6 tall and 4 deep, centred on z between 6
     * and 10.
     */
    private static final VoxelShape SMALL_CLEAT_SHAPE = Block.box(1.0D, 0.0D, 6.0D, 15.0D, 6.0D, 10.0D);
    /**
     * Full width and height but only 10 pixels deep, from z 3 to 13.
     */
    private static final VoxelShape BIG_CLEAT_SHAPE = Block.box(0.0D, 0.0D, 3.0D, 16.0D, 16.0D, 13.0D);
    private static final VoxelShape MOORING_BOLLARD_SHAPE = Block.box(3.0D, 0.0D, 3.0D, 13.0D, 14.0D, 13.0D);
    /**
     * A 10 by 12 by 10 box, so the top 4 pixels of the cell stay open.
     */
    private static final VoxelShape BRUCE_ANCHOR_SHAPE = Block.box(3.0D, 0.0D, 3.0D, 13.0D, 12.0D, 13.0D);
    /**
     * An 8 pixel square column over the full height, narrower than the other anchor.
     */
    private static final VoxelShape HALL_ANCHOR_SHAPE = Block.box(4.0D, 0.0D, 4.0D, 12.0D, 16.0D, 12.0D);

    private static final VoxelShape SAIL_SHAPE = Block.box(1.0D, 0.0D, 5.0D, 15.0D, 16.0D, 11.0D);
    /**
     * A 4 by 4 post over the full height, so masts stacked vertically meet with no gap.
     */
    private static final VoxelShape MAST_SHAPE = Block.box(6.0D, 0.0D, 6.0D, 10.0D, 16.0D, 10.0D);
    /**
     * A centred 8 pixel cube that touches neither floor nor ceiling (y 4 to 12).
     */
    private static final VoxelShape SAIL_MOUNT_SHAPE = Block.box(4.0D, 4.0D, 4.0D, 12.0D, 12.0D, 12.0D);
    /**
     * 14 pixels along x, 4 tall (y 5 to 9) and 4 deep.
     */
    private static final VoxelShape BOOM_MOUNT_SHAPE = Block.box(1.0D, 5.0D, 6.0D, 15.0D, 9.0D, 10.0D);
    /**
     * Spans x from 0 to 16, so booms placed side by side along x touch with no gap; the bar itself
     * is 4 tall and 2 deep.
     */
    private static final VoxelShape BOOM_SHAPE = Block.box(0.0D, 6.0D, 7.0D, 16.0D, 10.0D, 9.0D);
    private static final VoxelShape JIB_STAY_SHAPE = Block.box(5.0D, 0.0D, 5.0D, 11.0D, 16.0D, 11.0D);
    /**
     * A thin panel only 2 pixels thick, from z 7 to 9.
     */
    private static final VoxelShape SAIL_CANVAS_SHAPE = Block.box(2.0D, 0.0D, 7.0D, 14.0D, 16.0D, 9.0D);
    /**
     * Inset one pixel on every side, top and bottom included, leaving a 14 pixel cube.
     */
    private static final VoxelShape PORTHOLE_SHAPE = Block.box(1.0D, 1.0D, 1.0D, 15.0D, 15.0D, 15.0D);

    /**
     * Shared by seven blocks, the alarm and six instruments; it is 12 pixels tall, so 4 pixels
     * above it stay open.
     */
    private static final VoxelShape SMALL_PANEL_SHAPE = Block.box(1.0D, 0.0D, 1.0D, 15.0D, 12.0D, 15.0D);

    /**
     * HelmBlock receives only the properties; HELM_SHAPE is not passed here but is reused by three
     * console blocks further down.
     */
    public static final DeferredBlock<Block> HELM = BLOCKS.registerBlock(
            "helm",
            HelmBlock::new,
            decoProperties(SoundType.WOOD));

    /**
     * The registry name is wheel while the class is DiveControllerBlock, so every resource keyed
     * by the block id uses wheel.
     */
    public static final DeferredBlock<Block> WHEEL = BLOCKS.registerBlock(
            "wheel",
            DiveControllerBlock::new,
            decoProperties(SoundType.WOOD));

    /**
     * The lambda adapts the two-argument constructor to the one-argument factory registerBlock
     * expects; TELEGRAPH_SHAPE is read when the factory runs.
     */
    public static final DeferredBlock<Block> TELEGRAPH = BLOCKS.registerBlock(
            "telegraph",
            properties -> new ShapedHorizontalBlock(properties, TELEGRAPH_SHAPE),
            decoProperties(SoundType.WOOD));

    // Sail and rigging blocks.
    public static final DeferredBlock<Block> SAIL = BLOCKS.registerBlock(
            "sail",
            SailBlock::new,
            decoProperties(SoundType.WOOL));

    public static final DeferredBlock<Block> MAST = BLOCKS.registerBlock(
            "mast",
            properties -> new SailAttachmentBlock(properties, MAST_SHAPE),
            decoProperties(SoundType.WOOD));

    public static final DeferredBlock<Block> SAIL_MOUNT = BLOCKS.registerBlock(
            "sail_mount",
            properties -> new SailAttachmentBlock(properties, SAIL_MOUNT_SHAPE),
            decoProperties(SoundType.WOOD));

    /**
     * Boom pieces use the horizontal attachment class while mast, mount and jib stay use the plain
     * one.
     */
    public static final DeferredBlock<Block> BOOM_MOUNT = BLOCKS.registerBlock(
            "boom_mount",
            properties -> new SailAttachmentHorizontalBlock(properties, BOOM_MOUNT_SHAPE),
            decoProperties(SoundType.WOOD));

    public static final DeferredBlock<Block> BOOM = BLOCKS.registerBlock(
            "boom",
            properties -> new SailAttachmentHorizontalBlock(properties, BOOM_SHAPE),
            decoProperties(SoundType.WOOD));

    public static final DeferredBlock<Block> JIB_STAY = BLOCKS.registerBlock(
            "jib_stay",
            properties -> new SailAttachmentBlock(properties, JIB_STAY_SHAPE),
            decoProperties(SoundType.WOOD));

    public static final DeferredBlock<Block> SAIL_CANVAS = BLOCKS.registerBlock(
            "sail_canvas",
            properties -> new ShapedHorizontalBlock(properties, SAIL_CANVAS_SHAPE),
            decoProperties(SoundType.WOOL));

    // Portholes share one shape and glass properties.
    public static final DeferredBlock<Block> PORTHOLE = BLOCKS.registerBlock(
            "porthole",
            properties -> new ShapedHorizontalBlock(properties, PORTHOLE_SHAPE),
            glassProperties());

    /**
     * Same shape as the plain porthole; each glassProperties call builds a new properties object,
     * so the three portholes share no builder.
     */
    public static final DeferredBlock<Block> PORTHOLE_BRASS = BLOCKS.registerBlock(
            "porthole_brass",
            properties -> new ShapedHorizontalBlock(properties, PORTHOLE_SHAPE),
            glassProperties());

    public static final DeferredBlock<Block> PORTHOLE_REINFORCED = BLOCKS.registerBlock(
            "porthole_reinforced",
            properties -> new ShapedHorizontalBlock(properties, PORTHOLE_SHAPE),
            glassProperties());

    /**
     * This is the only block whose class comes from the content.block subpackage.
     */
    public static final DeferredBlock<Block> RUDDER = BLOCKS.registerBlock(
            "rudder",
            RudderBlock::new,
            decoProperties(SoundType.WOOD));

    // Loading gear: cleats, bollard, anchors.
    public static final DeferredBlock<Block> SMALL_CLEAT = BLOCKS.registerBlock(
            "small_cleat",
            properties -> new ShapedBlock(properties, SMALL_CLEAT_SHAPE),
            metalDecoProperties());

    public static final DeferredBlock<Block> BIG_CLEAT = BLOCKS.registerBlock(
            "big_cleat",
            properties -> new ShapedBlock(properties, BIG_CLEAT_SHAPE),
            metalDecoProperties());

    public static final DeferredBlock<Block> MOORING_BOLLARD = BLOCKS.registerBlock(
            "mooring_bollard",
            MooringBollardBlock::new,
            metalDecoProperties());

    /**
     * Both anchors share AnchorBlock; the AnchorKind argument and the shape are the only things
     * that tell them apart.
     */
    public static final DeferredBlock<Block> BRUCE_ANCHOR = BLOCKS.registerBlock(
            "bruce_anchor",
            properties -> new AnchorBlock(properties, BRUCE_ANCHOR_SHAPE, AnchorBlock.AnchorKind.BRUCE),
            metalDecoProperties());

    public static final DeferredBlock<Block> HALL_ANCHOR = BLOCKS.registerBlock(
            "hall_anchor",
            properties -> new AnchorBlock(properties, HALL_ANCHOR_SHAPE, AnchorBlock.AnchorKind.HALL),
            metalDecoProperties());

    // Sea mine and its chain.
    public static final DeferredBlock<Block> SEA_MINE_CHAIN = BLOCKS.registerBlock(
            "sea_mine_chain",
            SeaMineChainBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(2.0F)
                    .sound(SoundType.CHAIN)
                    .noOcclusion());

    /**
     * Same inline properties as the chain: strength with one argument sets hardness and blast
     * resistance both to 2.
     */
    public static final DeferredBlock<Block> SEA_MINE = BLOCKS.registerBlock(
            "sea_mine",
            SeaMineBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(2.0F)
                    .sound(SoundType.CHAIN)
                    .noOcclusion());

    // Buoyancy and ballast devices.
    public static final DeferredBlock<Block> BALLAST_TANK = BLOCKS.registerBlock(
            "ballast_tank",
            BallastTankBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(3.5F, 6.0F)
                    .sound(SoundType.METAL)
                    .requiresCorrectToolForDrops());

    /**
     * Hardness 4 and blast resistance 8, the same values as the hull preset, and it drops only
     * when mined with the correct tool.
     */
    public static final DeferredBlock<Block> WEIGHTED_BALLAST = BLOCKS.registerBlock(
            "weighted_ballast",
            WeightedBallastBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(4.0F, 8.0F)
                    .sound(SoundType.METAL)
                    .requiresCorrectToolForDrops());

    /**
     * registerSimpleBlock builds a plain Block with no custom class; noOcclusion keeps
     * neighbouring faces rendered even though the block has no shape of its own.
     */
    public static final DeferredBlock<Block> FLOATER = BLOCKS.registerSimpleBlock(
            "floater",
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOL)
                    .strength(1.0F, 2.0F)
                    .sound(SoundType.WOOL)
                    .noOcclusion());

    // Sensor suite and instruments.
    public static final DeferredBlock<Block> INDUSTRIAL_ALARM = BLOCKS.registerBlock(
            "industrial_alarm",
            properties -> new IndustrialAlarmBlock(properties, SMALL_PANEL_SHAPE),
            metalDecoProperties());

    /**
     * This and the next five instruments differ only by name: same horizontal class, shape and
     * metal properties.
     */
    public static final DeferredBlock<Block> BILGE_PUMP = BLOCKS.registerBlock(
            "bilge_pump",
            properties -> new ShapedHorizontalBlock(properties, SMALL_PANEL_SHAPE),
            metalDecoProperties());

    public static final DeferredBlock<Block> BULKHEAD_HATCH = BLOCKS.registerBlock(
            "bulkhead_hatch",
            properties -> new ShapedHorizontalBlock(properties, SMALL_PANEL_SHAPE),
            metalDecoProperties());

    public static final DeferredBlock<Block> GYRO = BLOCKS.registerBlock(
            "gyro",
            properties -> new ShapedHorizontalBlock(properties, SMALL_PANEL_SHAPE),
            metalDecoProperties());

    public static final DeferredBlock<Block> HYDROPHONE = BLOCKS.registerBlock(
            "hydrophone",
            properties -> new ShapedHorizontalBlock(properties, SMALL_PANEL_SHAPE),
            metalDecoProperties());

    public static final DeferredBlock<Block> PERISCOPE = BLOCKS.registerBlock(
            "periscope",
            properties -> new ShapedHorizontalBlock(properties, SMALL_PANEL_SHAPE),
            metalDecoProperties());

    public static final DeferredBlock<Block> PERISCOPE_MAST = BLOCKS.registerBlock(
            "periscope_mast",
            properties -> new ShapedHorizontalBlock(properties, SMALL_PANEL_SHAPE),
            metalDecoProperties());

    /**
     * Registered as a plain Block, so it has none of the shaped behaviour the other instruments
     * get.
     */
    public static final DeferredBlock<Block> SONAR = BLOCKS.registerSimpleBlock(
            "sonar",
            metalDecoProperties());

    // Hull blocks.
    public static final DeferredBlock<Block> MARITIME_ALLOY_BLOCK = BLOCKS.registerSimpleBlock(
            "maritime_alloy_block",
            hullProperties());

    /**
     * Same hull properties as the alloy block, but built by MaritimeConnectedBlock instead of a
     * plain Block.
     */
    public static final DeferredBlock<Block> MARITIME_CASING = BLOCKS.registerBlock(
            "maritime_casing",
            MaritimeConnectedBlock::new,
            hullProperties());

    // Console surfaces.
    public static final DeferredBlock<Block> CONSOLE_BUTTONS = BLOCKS.registerBlock(
            "console_buttons",
            DepthSounderBlock::new,
            metalDecoProperties());

    /**
     * Reuses HELM_SHAPE, a 14 by 16 by 14 box inset one pixel on each side; steering and
     * switchboard below do the same.
     */
    public static final DeferredBlock<Block> CONSOLE_COMMS = BLOCKS.registerBlock(
            "console_comms",
            properties -> new ShapedHorizontalBlock(properties, HELM_SHAPE),
            metalDecoProperties());

    public static final DeferredBlock<Block> CONSOLE_NAV = BLOCKS.registerBlock(
            "console_nav",
            NavConsoleBlock::new,
            metalDecoProperties());

    public static final DeferredBlock<Block> CONSOLE_STEERING = BLOCKS.registerBlock(
            "console_steering",
            properties -> new ShapedHorizontalBlock(properties, HELM_SHAPE),
            metalDecoProperties());

    public static final DeferredBlock<Block> CONSOLE_SWITCHBOARD = BLOCKS.registerBlock(
            "console_switchboard",
            properties -> new ShapedHorizontalBlock(properties, HELM_SHAPE),
            metalDecoProperties());

    /**
     * The map colour is always WOOD whatever sound is passed, so the sail and canvas keep wooden
     * map colour with wool sounds; one strength value sets hardness and resistance both to 2.
     */
    private static BlockBehaviour.Properties decoProperties(SoundType soundType) {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.WOOD)
                .strength(2.0F)
                .sound(soundType)
                .noOcclusion();
    }

    /**
     * Unlike the hull preset this one has no requiresCorrectToolForDrops, so these blocks drop
     * whatever they are mined with.
     */
    private static BlockBehaviour.Properties metalDecoProperties() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(3.0F)
                .sound(SoundType.METAL)
                .noOcclusion();
    }

    /**
     * Hardness 1.5 with blast resistance 6, so portholes break quickly yet resist explosions more
     * than their hardness suggests.
     */
    private static BlockBehaviour.Properties glassProperties() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_LIGHT_BLUE)
                .strength(1.5F, 6.0F)
                .sound(SoundType.GLASS)
                .noOcclusion();
    }

    /**
     * This is the only preset without noOcclusion, so hull blocks hide neighbouring faces as full
     * solid cubes.
     */
    private static BlockBehaviour.Properties hullProperties() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(4.0F, 8.0F)
                .sound(SoundType.METAL)
                .requiresCorrectToolForDrops();
    }

    /**
     * The private constructor keeps the class a static holder that is never instantiated.
     */
    private WaterworksBlocks() {
    }
}
