/*
 * Container menu with no item slots that shows a depth sounder's readings and forwards three
 * buttons to it. On the server, `ContainerData.get` reads live values from the block entity. On
 * the client it reads a local array, which the menu data sync fills through `set`. The client
 * constructor reads a block position from the open buffer and looks up the sounder in the client
 * level. Ping and keel buttons call straight into the block entity.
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

public class DepthSounderMenu extends AbstractContainerMenu {
    /**
     * Button ids matched in `clickMenuButton`; the client must send these same numbers.
     */
    public static final int PING_BUTTON = 0;
    public static final int KEEL_DOWN_BUTTON = 1;
    public static final int KEEL_UP_BUTTON = 2;

    /**
     * Slots 0–4 hold single values and slots 5–19 hold fifteen profile depths. `DATA_COUNT` is the
     * upper bound `get` uses for the profile, so raising it widens the profile range.
     */
    private static final int DATA_LAST_DEPTH = 0;
    private static final int DATA_LIVE_DEPTH = 1;
    private static final int DATA_KEEL_OFFSET = 2;
    private static final int DATA_CLEARANCE = 3;
    private static final int DATA_PING_AGE = 4;
    private static final int DATA_PROFILE = 5;
    private static final int DATA_COUNT = 20;

    private final DepthSounderBlockEntity sounder;
    private final ContainerLevelAccess access;
    private final BlockPos blockPos;
    private final ContainerData data;
    /**
     * Store that `set` writes into; only the client-side branch of `get` reads it.
     */
    private final int[] syncedData = new int[DATA_COUNT];

    public DepthSounderMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf extraData) {
        this(containerId, playerInventory, getSounder(playerInventory.player.level(), extraData.readBlockPos()));
    }

    public DepthSounderMenu(int containerId, Inventory playerInventory, DepthSounderBlockEntity sounder) {
        super(WaterworksMenus.DEPTH_SOUNDER.get(), containerId);
        this.sounder = sounder;
        this.blockPos = sounder.getBlockPos();
        Level level = sounder.getLevel();
        // Fixed once at construction. A block entity with no level counts as client-side, so its
        // menu reads only `syncedData`.
        boolean serverSide = level != null && !level.isClientSide;
        this.access = level == null ? ContainerLevelAccess.NULL : ContainerLevelAccess.create(level, sounder.getBlockPos());
        this.data = new ContainerData() {
            @Override
            public int get(int index) {
                if (!serverSide) {
                    // Out-of-range indexes give 0 instead of throwing.
                    return index >= 0 && index < syncedData.length ? syncedData[index] : 0;
                }
                return switch (index) {
                    case DATA_LAST_DEPTH -> sounder.getLastDepth();
                    case DATA_LIVE_DEPTH -> sounder.getLiveDepth();
                    case DATA_KEEL_OFFSET -> sounder.getKeelOffset();
                    case DATA_CLEARANCE -> sounder.getKeelClearance();
                    case DATA_PING_AGE -> sounder.getPingAgeTicks();
                    // Example: index 7 reads profile entry 2 (7 − 5). Index 20 or any negative
                    // index gives 0.
                    default -> index >= DATA_PROFILE && index < DATA_COUNT
                            ? sounder.getProfileDepth(index - DATA_PROFILE)
                            : 0;
                };
            }

            @Override
            public void set(int index, int value) {
                // Writes outside 0–19 are silently dropped.
                if (index >= 0 && index < syncedData.length) {
                    syncedData[index] = value;
                }
            }

            @Override
            public int getCount() {
                return DATA_COUNT;
            }
        };
        // Registers all twenty slots, so the server compares `get` values on each broadcast and
        // sends the ones that changed.
        addDataSlots(data);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // For ping and keel buttons the block entity decides the result; unknown ids return false.
        return switch (id) {
            case PING_BUTTON -> sounder.ping();
            case KEEL_DOWN_BUTTON -> sounder.adjustKeelOffset(-1);
            case KEEL_UP_BUTTON -> sounder.adjustKeelOffset(1);
            default -> false;
        };
    }

    @Override
    public boolean stillValid(Player player) {
        // The block at the sounder's position must still be `CONSOLE_BUTTONS` and the player must
        // be in range. With a `NULL` access the check passes.
        return stillValid(access, player, WaterworksBlocks.CONSOLE_BUTTONS.get());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no slots, so shift-clicking never moves anything.
        return ItemStack.EMPTY;
    }

    /**
     * Compares against the position captured at construction, not the sounder's current state.
     */
    public boolean isFor(BlockPos pos) {
        return blockPos.equals(pos);
    }

    public int getLastDepth() {
        return data.get(DATA_LAST_DEPTH);
    }

    public int getLiveDepth() {
        return data.get(DATA_LIVE_DEPTH);
    }

    public int getKeelOffset() {
        return data.get(DATA_KEEL_OFFSET);
    }

    public int getKeelClearance() {
        return data.get(DATA_CLEARANCE);
    }

    public int getPingAgeTicks() {
        return data.get(DATA_PING_AGE);
    }

    /**
     * Profile index 0 maps to slot 5, so indexes 0–14 cover the profile.
     */
    public int getProfileDepth(int index) {
        return data.get(DATA_PROFILE + index);
    }

    /**
     * Throws when the position holds no depth sounder, so the menu is never built without one.
     */
    private static DepthSounderBlockEntity getSounder(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof DepthSounderBlockEntity depthSounder) {
            return depthSounder;
        }
        throw new IllegalStateException("Expected depth sounder block entity at " + pos);
    }
}
