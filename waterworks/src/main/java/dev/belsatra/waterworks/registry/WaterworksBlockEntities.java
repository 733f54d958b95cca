/*
 * Registers the block entity types for the waterworks namespace in a deferred register, and each
 * holder links a block entity constructor to the blocks allowed to carry it. Every supplier calls
 * get() on WaterworksBlocks holders, so it only works once those blocks are registered; calling it
 * earlier throws because the holder is not yet bound. Several types are shared: SAIL_ATTACHMENT
 * covers five blocks and ANCHOR covers two. Some types also bind to a block with a different name,
 * as DIVE_CONTROLLER does with WHEEL and DEPTH_SOUNDER does with CONSOLE_BUTTONS. Placing one of
 * these blocks therefore creates the entity class named in its holder. build(null) is given no
 * data-fixer type.
 */
package dev.belsatra.waterworks.registry;

import dev.belsatra.waterworks.content.AnchorBlockEntity;
import dev.belsatra.waterworks.content.BallastTankBlockEntity;
import dev.belsatra.waterworks.content.DepthSounderBlockEntity;
import dev.belsatra.waterworks.content.DiveControllerBlockEntity;
import dev.belsatra.waterworks.content.HelmBlockEntity;
import dev.belsatra.waterworks.content.MooringBollardBlockEntity;
import dev.belsatra.waterworks.content.NavConsoleBlockEntity;
import dev.belsatra.waterworks.content.SailAttachmentBlockEntity;
import dev.belsatra.waterworks.content.SailBlockEntity;
import dev.belsatra.waterworks.content.SeaMineBlockEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Waterworks 方块实体类型注册表。
 */
public final class WaterworksBlockEntities {
    /** 方块实体类型注册表。 */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, "waterworks");

    /** 舵的方块实体类型。 */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HelmBlockEntity>> HELM =
            BLOCK_ENTITY_TYPES.register("helm",
                    () -> BlockEntityType.Builder.of(HelmBlockEntity::new, WaterworksBlocks.HELM.get())
                            .build(null));

    /** 下潜控制器方块实体类型，绑定舵轮方块。 */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DiveControllerBlockEntity>> DIVE_CONTROLLER =
            BLOCK_ENTITY_TYPES.register("dive_controller",
                    () -> BlockEntityType.Builder.of(DiveControllerBlockEntity::new, WaterworksBlocks.WHEEL.get())
                            .build(null));

    /** 压载舱方块实体类型。 */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BallastTankBlockEntity>> BALLAST_TANK =
            BLOCK_ENTITY_TYPES.register("ballast_tank",
                    () -> BlockEntityType.Builder.of(BallastTankBlockEntity::new, WaterworksBlocks.BALLAST_TANK.get())
                            .build(null));

    /** 帆方块实体类型。 */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SailBlockEntity>> SAIL =
            BLOCK_ENTITY_TYPES.register("sail",
                    () -> BlockEntityType.Builder.of(SailBlockEntity::new, WaterworksBlocks.SAIL.get())
                            .build(null));

    /** 帆挂载部件（桅杆、帆座、横杆座、横杆、支索）共用的方块实体类型。 */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SailAttachmentBlockEntity>> SAIL_ATTACHMENT =
            BLOCK_ENTITY_TYPES.register("sail_attachment",
                    () -> BlockEntityType.Builder.of(SailAttachmentBlockEntity::new,
                            WaterworksBlocks.MAST.get(),
                            WaterworksBlocks.SAIL_MOUNT.get(),
                            WaterworksBlocks.BOOM_MOUNT.get(),
                            WaterworksBlocks.BOOM.get(),
                            WaterworksBlocks.JIB_STAY.get())
                            .build(null));

    /** 系船柱方块实体类型。 */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MooringBollardBlockEntity>> MOORING_BOLLARD =
            BLOCK_ENTITY_TYPES.register("mooring_bollard",
                    () -> BlockEntityType.Builder.of(MooringBollardBlockEntity::new,
                            WaterworksBlocks.MOORING_BOLLARD.get()).build(null));

    /** 锚（布鲁斯锚与霍尔锚）共用的方块实体类型。 */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AnchorBlockEntity>> ANCHOR =
            BLOCK_ENTITY_TYPES.register("anchor",
                    () -> BlockEntityType.Builder.of(AnchorBlockEntity::new,
                            WaterworksBlocks.BRUCE_ANCHOR.get(),
                            WaterworksBlocks.HALL_ANCHOR.get()).build(null));

    /** 水雷方块实体类型。 */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SeaMineBlockEntity>> SEA_MINE =
            BLOCK_ENTITY_TYPES.register("sea_mine",
                    () -> BlockEntityType.Builder.of(SeaMineBlockEntity::new, WaterworksBlocks.SEA_MINE.get()).build(null));

    /** 导航控制台方块实体类型。 */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NavConsoleBlockEntity>> NAV_CONSOLE =
            BLOCK_ENTITY_TYPES.register("nav_console",
                    () -> BlockEntityType.Builder.of(NavConsoleBlockEntity::new,
                            WaterworksBlocks.CONSOLE_NAV.get()).build(null));

    /** 测深仪方块实体类型，绑定按钮控制台方块。 */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DepthSounderBlockEntity>> DEPTH_SOUNDER =
            BLOCK_ENTITY_TYPES.register("depth_sounder",
                    () -> BlockEntityType.Builder.of(DepthSounderBlockEntity::new,
                            WaterworksBlocks.CONSOLE_BUTTONS.get()).build(null));

    /**
     * The class holds only static holders and is never instantiated. A holder's get() returns a
     * value only after this register has fired. Adding a block to a shared type means listing it
     * in that type's Builder.of call, or that block will not get the entity.
     */
    private WaterworksBlockEntities() {
    }
}
