/*
 * Container menu for the helm screen that holds no item slots and exists to carry button presses
 * to the server and readings back to the client. The ten button ids dispatch to HelmBlockEntity
 * actions on the server; on the client they are only range-checked. Eight integer data slots carry
 * the readings: on the server ContainerData.get computes each value fresh from the helm, and on
 * the client vanilla data-slot sync calls set, which caches values in syncedData for get to
 * return. Readings are fixed point: current, wind and pressure times 100 and heading times 10
 * degrees. The network constructor reads position and name from the opening buffer, the
 * block-entity constructor takes them from the helm, and both feed the private constructor.
 */
package dev.belsatra.waterworks.content;

import dev.belsatra.waterworks.WaterworksConfig;
import dev.belsatra.waterworks.physics.wind_sails.SailingMode;
import dev.belsatra.waterworks.registry.WaterworksBlocks;
import dev.belsatra.waterworks.registry.WaterworksMenus;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;

public class HelmMenu extends AbstractContainerMenu {
    /**
     * Ids must stay contiguous from HORN_BUTTON to SAIL_JIBE_BUTTON, because the client-side check
     * in clickMenuButton accepts exactly that range.
     */
    public static final int HORN_BUTTON = 0;
    public static final int ABANDON_SHIP_BUTTON = 1;
    public static final int DISTRESS_BUTTON = 2;
    public static final int SAIL_AUTO_BUTTON = 3;
    public static final int SAIL_SHEET_IN_BUTTON = 4;
    public static final int SAIL_SHEET_OUT_BUTTON = 5;
    public static final int SAIL_BOOM_PORT_BUTTON = 6;
    public static final int SAIL_BOOM_STARBOARD_BUTTON = 7;
    public static final int SAIL_TACK_BUTTON = 8;
    public static final int SAIL_JIBE_BUTTON = 9;

    /**
     * Must equal the number of cases 0 to 7 in get and the indexes used by the accessors below.
     */
    private static final int DATA_COUNT = 8;

    private final HelmBlockEntity helm;
    private final ContainerLevelAccess access;
    private final ContainerData data;
    private final BlockPos blockPos;
    private final String initialShipName;
    /**
     * Holds values only on the client side; the server computes everything live and never reads
     * it.
     */
    private final int[] syncedData = new int[DATA_COUNT];

    public HelmMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf extraData) {
        // Position is read before the name, so the buffer has to be written in that order; getHelm
        // throws if no helm is at the position.
        this(containerId, playerInventory, getHelm(playerInventory.player.level(), extraData.readBlockPos()), extraData.readUtf(48));
    }

    public HelmMenu(int containerId, Inventory playerInventory, HelmBlockEntity helm) {
        this(containerId, playerInventory, helm, helm.getShipName());
    }

    private HelmMenu(int containerId, Inventory playerInventory, HelmBlockEntity helm, String initialShipName) {
        super(WaterworksMenus.HELM.get(), containerId);
        this.helm = helm;
        this.blockPos = helm.getBlockPos();
        this.initialShipName = initialShipName;
        Level level = helm.getLevel();
        // Captured once so get knows whether to sample the helm or return cached synced values.
        boolean serverSide = level != null && !level.isClientSide;
        // With no level the NULL access is used, and the vanilla stillValid check then passes by
        // default instead of closing the menu.
        this.access = level == null ? ContainerLevelAccess.NULL : ContainerLevelAccess.create(level, helm.getBlockPos());
        this.data = new ContainerData() {
            @Override
            public int get(int index) {
                if (!serverSide) {
                    return index >= 0 && index < syncedData.length ? syncedData[index] : 0;
                }

                // Every query resamples the helm, so current and wind are sampled once per
                // component; wind x of 0.347 becomes 35 and a heading of 93.46 degrees becomes
                // 935. Synced data slots carry 16-bit values, so each scaled reading must fit the
                // short range, as the heading's 0 to 3599 does.
                return switch (index) {
                    case 0 -> (int) Math.round(helm.getCurrent().x * 100.0);
                    case 1 -> (int) Math.round(helm.getCurrent().z * 100.0);
                    case 2 -> (int) Math.round(helm.getWind().x * 100.0);
                    case 3 -> (int) Math.round(helm.getWind().z * 100.0);
                    case 4 -> (int) Math.round(helm.getPressure() * 100.0);
                    case 5 -> helm.isSailAutoTrim() ? 1 : 0;
                    case 6 -> Math.round(headingFromHelm(level, helm.getBlockPos()) * 10.0f);
                    case 7 -> WaterworksConfig.sailingMode() == SailingMode.ARCADE ? 1 : 0;
                    default -> 0;
                };
            }

            @Override
            public void set(int index, int value) {
                // Indexes outside the array are ignored rather than thrown on.
                if (index >= 0 && index < syncedData.length) {
                    syncedData[index] = value;
                }
            }

            @Override
            public int getCount() {
                return DATA_COUNT;
            }
        };
        this.addDataSlots(this.data);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // No action runs on the client; it only reports whether the id is known, and unknown ids
        // also yield false on the server.
        if (player.level().isClientSide) {
            return id >= HORN_BUTTON && id <= SAIL_JIBE_BUTTON;
        }

        return switch (id) {
            case HORN_BUTTON -> this.helm.soundHorn();
            case ABANDON_SHIP_BUTTON -> this.helm.soundAbandonShip();
            case DISTRESS_BUTTON -> this.helm.sendDistressSignal();
            case SAIL_AUTO_BUTTON -> this.helm.toggleSailAutoTrim();
            // Sign conventions: sheet in is +1 and out is -1, port boom is -1 and starboard is +1.
            case SAIL_SHEET_IN_BUTTON -> this.helm.adjustSailMainsheet(1.0f);
            case SAIL_SHEET_OUT_BUTTON -> this.helm.adjustSailMainsheet(-1.0f);
            case SAIL_BOOM_PORT_BUTTON -> this.helm.adjustSailBoom(-1.0f);
            case SAIL_BOOM_STARBOARD_BUTTON -> this.helm.adjustSailBoom(1.0f);
            case SAIL_TACK_BUTTON -> this.helm.startTack();
            case SAIL_JIBE_BUTTON -> this.helm.startJibe();
            default -> false;
        };
    }

    @Override
    public boolean stillValid(Player player) {
        // Closes the menu once the block is no longer a helm or the player is out of range.
        return stillValid(this.access, player, WaterworksBlocks.HELM.get());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // There are no slots, so shift-clicking moves nothing.
        return ItemStack.EMPTY;
    }

    public int getCurrentX() {
        return this.data.get(0);
    }

    public int getCurrentZ() {
        return this.data.get(1);
    }

    public int getWindX() {
        return this.data.get(2);
    }

    public int getWindZ() {
        return this.data.get(3);
    }

    public int getPressureScaled() {
        return this.data.get(4);
    }

    public boolean isSailAutoTrim() {
        return this.data.get(5) != 0;
    }

    public float getHeadingDegrees() {
        // Undoes the times-10 scaling, so a synced 935 reads as 93.5 degrees.
        return this.data.get(6) / 10.0f;
    }

    public boolean isArcadeSailingMode() {
        return this.data.get(7) != 0;
    }

    public BlockPos getBlockPos() {
        return this.blockPos;
    }

    public String getInitialShipName() {
        return this.initialShipName;
    }

    public boolean isFor(BlockPos pos) {
        return this.blockPos.equals(pos);
    }

    private static HelmBlockEntity getHelm(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof HelmBlockEntity helm) {
            return helm;
        }

        // Failing here stops the client from building a menu that has no helm behind it.
        throw new IllegalStateException("Expected helm block entity at " + pos);
    }

    /**
     * Compass heading in degrees with 0 at north (-z) and 90 at east (+x), via atan2(x, -z): east
     * (1,0,0) gives 90, south (0,0,1) gives 180, west gives -90, which normalizes to 270. Inside a
     * sub-level the facing vector is first rotated by the sub-level's orientation, so the heading
     * follows the ship's rotation; with no state facing it returns 0.
     */
    private static float headingFromHelm(Level level, BlockPos pos) {
        if (level == null || pos == null) {
            return 0.0f;
        }

        BlockState state = level.getBlockState(pos);
        if (!state.hasProperty(HorizontalDirectionalBlock.FACING)) {
            return 0.0f;
        }

        Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);
        Vector3d forward = vectorFromDirection(facing);
        SubLevel subLevel = findContainingSubLevel(level, pos);
        if (subLevel != null) {
            subLevel.logicalPose().orientation().transform(forward);
        }

        return normalizeDegrees((float) Math.toDegrees(Math.atan2(forward.x, -forward.z)));
    }

    private static SubLevel findContainingSubLevel(Level level, BlockPos pos) {
        // Same search as in HelmBlockEntity, but static and returning null for any non-server
        // level, so client-side headings are never rotated.
        if (!(level instanceof ServerLevel serverLevel) || pos == null) {
            return null;
        }

        try {
            SubLevel subLevel = Sable.HELPER.getContaining(serverLevel, pos);
            if (subLevel != null && !subLevel.isRemoved()) {
                return subLevel;
            }
        } catch (Throwable ignored) {
        }

        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return null;
        }

        double x = pos.getX() + 0.5;
        double y = pos.getY() + 0.5;
        double z = pos.getZ() + 0.5;
        for (SubLevel subLevel : container.getAllSubLevels()) {
            if (subLevel != null && !subLevel.isRemoved() && subLevel.boundingBox() != null
                    && subLevel.boundingBox().contains(x, y, z)) {
                return subLevel;
            }
        }

        return null;
    }

    private static Vector3d vectorFromDirection(Direction direction) {
        return switch (direction) {
            case EAST -> new Vector3d(1.0, 0.0, 0.0);
            case SOUTH -> new Vector3d(0.0, 0.0, 1.0);
            case WEST -> new Vector3d(-1.0, 0.0, 0.0);
            // The default case supplies the north vector, for NORTH and any other value.
            default -> new Vector3d(0.0, 0.0, -1.0);
        };
    }

    private static float normalizeDegrees(float degrees) {
        // wrapDegrees yields roughly -180 to 180; adding 360 and taking the remainder maps it to 0
        // up to 360, so -90 becomes 270.
        return (Mth.wrapDegrees(degrees) + 360.0f) % 360.0f;
    }
}
