/*
 * Container menu with no item slots that exposes the dive controller through seven data slots and
 * six buttons. `get` always asks the controller on the side it runs on. `set` only pushes the two
 * targets into the client's copy, so on the client slots 2–6 are computed from the client level's
 * own controller and tanks. Buttons move targets in steps of 10 or run dive and surface on the
 * controller. The client constructor reads a block position from the open buffer to find the
 * controller.
 */
package dev.belsatra.waterworks.content;

import dev.belsatra.waterworks.registry.WaterworksBlocks;
import dev.belsatra.waterworks.registry.WaterworksMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class DiveControllerMenu extends AbstractContainerMenu {
    public static final int FRONT_DOWN_BUTTON = 0;
    public static final int FRONT_UP_BUTTON = 1;
    public static final int REAR_DOWN_BUTTON = 2;
    public static final int REAR_UP_BUTTON = 3;
    public static final int DIVE_BUTTON = 4;
    public static final int SURFACE_BUTTON = 5;

    /**
     * Slots: 0 and 1 are the front and rear targets, 2 and 3 the current fill percents, 4 the
     * presence flags, 5 and 6 the tank cluster sizes.
     */
    private static final int DATA_COUNT = 7;
    private static final int FILL_STEP = 10;
    /**
     * Bit flags packed into slot 4: both tanks give 3, only rear gives 2, neither gives 0.
     */
    private static final int FRONT_PRESENT_MASK = 1;
    private static final int REAR_PRESENT_MASK = 2;

    private final DiveControllerBlockEntity controller;
    private final ContainerLevelAccess access;
    private final ContainerData data;

    public DiveControllerMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf extraData) {
        this(containerId, playerInventory, getController(playerInventory.player.level(), extraData.readBlockPos()));
    }

    public DiveControllerMenu(int containerId, Inventory playerInventory, DiveControllerBlockEntity controller) {
        super(WaterworksMenus.DIVE_CONTROLLER.get(), containerId);
        this.controller = controller;
        Level level = controller.getLevel();
        this.access = level == null ? ContainerLevelAccess.NULL : ContainerLevelAccess.create(level, controller.getBlockPos());
        this.data = new ContainerData() {
            @Override
            public int get(int index) {
                // An unforced refresh, so reading all seven slots in one broadcast scans at most
                // once per interval.
                controller.refreshLayout(false);
                return switch (index) {
                    case 0 -> controller.getTargetFrontFill();
                    case 1 -> controller.getTargetRearFill();
                    case 2 -> controller.getCurrentFrontFill();
                    case 3 -> controller.getCurrentRearFill();
                    case 4 -> (controller.hasFrontTank() ? FRONT_PRESENT_MASK : 0)
                            | (controller.hasRearTank() ? REAR_PRESENT_MASK : 0);
                    case 5 -> controller.getFrontTankCount();
                    case 6 -> controller.getRearTankCount();
                    default -> 0;
                };
            }

            @Override
            public void set(int index, int value) {
                // The client's copy of the controller takes the synced targets.
                switch (index) {
                    // The setters clamp and skip unchanged values. Slots 2–6 have no case here, so
                    // synced values for them are dropped.
                    case 0 -> controller.setTargetFrontFill(value);
                    case 1 -> controller.setTargetRearFill(value);
                    default -> {
                    }
                }
            }

            @Override
            public int getCount() {
                return DATA_COUNT;
            }
        };
        addDataSlots(this.data);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // The four fill buttons always return true, even when clamping leaves the target unchanged
        // (front at 0 plus −10 stays 0). Dive and surface return whether both tanks were found.
        return switch (id) {
            case FRONT_DOWN_BUTTON -> {
                this.controller.adjustFrontFill(-FILL_STEP);
                yield true;
            }
            case FRONT_UP_BUTTON -> {
                this.controller.adjustFrontFill(FILL_STEP);
                yield true;
            }
            case REAR_DOWN_BUTTON -> {
                this.controller.adjustRearFill(-FILL_STEP);
                yield true;
            }
            case REAR_UP_BUTTON -> {
                this.controller.adjustRearFill(FILL_STEP);
                yield true;
            }
            case DIVE_BUTTON -> this.controller.applyDive();
            case SURFACE_BUTTON -> this.controller.surface();
            default -> false;
        };
    }

    @Override
    public boolean stillValid(Player player) {
        // Valid only while the block at the controller position is `WHEEL` and the player is in
        // range.
        return stillValid(this.access, player, WaterworksBlocks.WHEEL.get());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    /**
     * Getters read through `data`, so they work the same on both sides.
     */
    public int getTargetFrontFill() {
        return this.data.get(0);
    }

    public int getTargetRearFill() {
        return this.data.get(1);
    }

    public int getCurrentFrontFill() {
        return this.data.get(2);
    }

    public int getCurrentRearFill() {
        return this.data.get(3);
    }

    public boolean hasFrontTank() {
        // Tests bit 1 of slot 4; `hasRearTank` below tests bit 2.
        return (this.data.get(4) & FRONT_PRESENT_MASK) != 0;
    }

    public boolean hasRearTank() {
        return (this.data.get(4) & REAR_PRESENT_MASK) != 0;
    }

    public int getFrontTankCount() {
        return this.data.get(5);
    }

    public int getRearTankCount() {
        return this.data.get(6);
    }

    /**
     * Throws when the position holds no dive controller, so the menu is never built without one.
     */
    private static DiveControllerBlockEntity getController(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof DiveControllerBlockEntity diveControllerBlockEntity) {
            return diveControllerBlockEntity;
        }
        throw new IllegalStateException("Expected dive controller block entity at " + pos);
    }
}
