/*
 * Runs the nav console screen without any item slots. Every readout travels through 39 integer
 * data slots, and every action travels as a button id. On the server, the ContainerData reads live
 * values from the console each time it is polled. On the client, set stores the synced values in
 * syncedData, and the getters decode them: tenths of a degree, hundredths of a block, and world
 * coordinates split into two halves. The client constructor reads the block position from the
 * buffer and requires a console block entity there.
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

public class NavConsoleMenu extends AbstractContainerMenu {
    public static final int MARK_BUTTON = 0;
    public static final int CLEAR_BUTTON = 1;
    public static final int SCALE_BUTTON = 2;
    public static final int REMOVE_LAST_BUTTON = 3;
    /**
     * Ids from 1000 upward are add-point requests, kept clear of the fixed ids 0 to 3.
     */
    public static final int ADD_POINT_BUTTON_BASE = 1000;

    /**
     * 1025 = 2 × 512 + 1 values, one for each offset from -512 to 512.
     */
    private static final int ADD_POINT_STRIDE = 1025;
    private static final int ADD_POINT_OFFSET = 512;
    private static final int DATA_HEADING = 0;
    private static final int DATA_DEPTH = 1;
    private static final int DATA_SCALE = 2;
    private static final int DATA_WAYPOINT_COUNT = 3;
    private static final int DATA_SPEED = 4;
    private static final int DATA_COURSE = 5;
    private static final int DATA_WORLD_X = 6;
    private static final int DATA_WORLD_Z = 7;
    private static final int DATA_WAYPOINTS = 8;
    /**
     * Slot layout: 0 to 7 are readouts, 8 to 23 are waypoint X/Z pairs, 24 to 36 are
     * topography samples, and 37 and 38 hold the upper 16 bits of world X and Z, for 39 slots in all.
     */
    private static final int DATA_TOPOGRAPHY = DATA_WAYPOINTS + NavConsoleBlockEntity.MAX_WAYPOINTS * 2;
    private static final int DATA_WORLD_X_HIGH = DATA_TOPOGRAPHY + NavConsoleBlockEntity.TOPOGRAPHY_SAMPLES;
    private static final int DATA_WORLD_Z_HIGH = DATA_WORLD_X_HIGH + 1;
    private static final int DATA_COUNT = DATA_WORLD_Z_HIGH + 1;

    private final NavConsoleBlockEntity console;
    private final ContainerLevelAccess access;
    private final BlockPos blockPos;
    private final ContainerData data;
    /**
     * Filled only through set, which is the channel the client receives; server-side reads never
     * use it.
     */
    private final int[] syncedData = new int[DATA_COUNT];

    public NavConsoleMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        this(containerId, inventory, getConsole(inventory.player.level(), buf.readBlockPos()));
    }

    public NavConsoleMenu(int containerId, Inventory inventory, NavConsoleBlockEntity console) {
        super(WaterworksMenus.NAV_CONSOLE.get(), containerId);
        this.console = console;
        this.blockPos = console.getBlockPos();
        Level level = console.getLevel();
        // Decides once, from the console's level, whether get reads live values or synced ones.
        boolean serverSide = level != null && !level.isClientSide;
        // Uses the NULL access when the console has no level.
        this.access = level == null ? ContainerLevelAccess.NULL : ContainerLevelAccess.create(level, console.getBlockPos());
        // The server reads live values from the console; the client reads what was synced.
        this.data = new ContainerData() {
            @Override
            public int get(int index) {
                if (!serverSide)
                    return index >= 0 && index < syncedData.length ? syncedData[index] : 0;
                if (index == DATA_HEADING)
                    return Math.round(console.getHeadingDegrees() * 10.0F);
                if (index == DATA_DEPTH)
                    return console.getDepthBelow();
                if (index == DATA_SCALE)
                    return console.getChartScale();
                if (index == DATA_WAYPOINT_COUNT)
                    return console.getWaypointCount();
                if (index == DATA_SPEED)
                    return console.getSpeedCentiblocks();
                if (index == DATA_COURSE)
                    return console.getCourseTenths();
                if (index == DATA_WORLD_X)
                    return console.getWorldX();
                if (index == DATA_WORLD_Z)
                    return console.getWorldZ();
                if (index == DATA_WORLD_X_HIGH)
                    return console.getWorldX() >> 16;
                if (index == DATA_WORLD_Z_HIGH)
                    return console.getWorldZ() >> 16;
                if (index >= DATA_WAYPOINTS && index < DATA_WAYPOINTS + NavConsoleBlockEntity.MAX_WAYPOINTS * 2) {
                    int local = index - DATA_WAYPOINTS;
                    // Slots alternate X and Z; slot 13 gives local 5, which is waypoint 2, and the
                    // odd local index selects Z.
                    int waypoint = local / 2;
                    return (local & 1) == 0 ? console.getWaypointRelativeX(waypoint) : console.getWaypointRelativeZ(waypoint);
                }
                if (index >= DATA_TOPOGRAPHY && index < DATA_TOPOGRAPHY + NavConsoleBlockEntity.TOPOGRAPHY_SAMPLES)
                    return console.getTopographyDepth(index - DATA_TOPOGRAPHY);
                return 0;
            }

            @Override
            public void set(int index, int value) {
                // Out-of-range indices are ignored.
                if (index >= 0 && index < syncedData.length)
                    syncedData[index] = value;
            }

            @Override
            public int getCount() {
                return DATA_COUNT;
            }
        };
        addDataSlots(data);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        return switch (id) {
            case MARK_BUTTON -> console.markCurrentPosition();
            case CLEAR_BUTTON -> console.clearRoute();
            case SCALE_BUTTON -> console.cycleChartScale();
            case REMOVE_LAST_BUTTON -> console.removeLastWaypoint();
            default -> {
                // Relative offsets are packed into the button id, see addPointButtonId.
                if (id >= ADD_POINT_BUTTON_BASE && id < ADD_POINT_BUTTON_BASE + ADD_POINT_STRIDE * ADD_POINT_STRIDE) {
                    int packed = id - ADD_POINT_BUTTON_BASE;
                    int x = packed / ADD_POINT_STRIDE - ADD_POINT_OFFSET;
                    int z = packed % ADD_POINT_STRIDE - ADD_POINT_OFFSET;
                    yield console.addRelativeWaypoint(x, z);
                }
                yield false;
            }
        };
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu closes once the block at the console's position is no longer the nav console,
        // or the player is out of reach.
        return stillValid(access, player, WaterworksBlocks.CONSOLE_NAV.get());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // With no slots, shift-clicking moves nothing.
        return ItemStack.EMPTY;
    }

    public boolean isFor(BlockPos pos) {
        return blockPos.equals(pos);
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }

    public float getHeadingDegrees() {
        return data.get(DATA_HEADING) / 10.0F;
    }

    public int getDepthBelow() {
        return data.get(DATA_DEPTH);
    }

    public int getChartScale() {
        return data.get(DATA_SCALE);
    }

    public int getWaypointCount() {
        // Caps the synced count so that callers never index past the eight waypoint slot pairs.
        return Math.min(data.get(DATA_WAYPOINT_COUNT), NavConsoleBlockEntity.MAX_WAYPOINTS);
    }

    public float getSpeedBlocksPerSecond() {
        return data.get(DATA_SPEED) / 100.0F;
    }

    public float getCourseDegrees() {
        return data.get(DATA_COURSE) / 10.0F;
    }

    public int getWorldX() {
        // Masking keeps only the lower 16 bits of the low slot; for -5, the high half -1 and
        // 0xFFFB recombine to -5.
        return (data.get(DATA_WORLD_X_HIGH) << 16) | (data.get(DATA_WORLD_X) & 0xFFFF);
    }

    public int getWorldZ() {
        return (data.get(DATA_WORLD_Z_HIGH) << 16) | (data.get(DATA_WORLD_Z) & 0xFFFF);
    }

    public int getWaypointRelativeX(int index) {
        return data.get(DATA_WAYPOINTS + index * 2);
    }

    public int getWaypointRelativeZ(int index) {
        return data.get(DATA_WAYPOINTS + index * 2 + 1);
    }

    public int getTopographyDepth(int index) {
        return data.get(DATA_TOPOGRAPHY + index);
    }

    public static int addPointButtonId(int relativeX, int relativeZ) {
        // Clamps each offset to ±512 and shifts it to 0 to 1024, so it fits within one stride.
        int x = Math.max(-ADD_POINT_OFFSET, Math.min(ADD_POINT_OFFSET, relativeX)) + ADD_POINT_OFFSET;
        int z = Math.max(-ADD_POINT_OFFSET, Math.min(ADD_POINT_OFFSET, relativeZ)) + ADD_POINT_OFFSET;
        return ADD_POINT_BUTTON_BASE + x * ADD_POINT_STRIDE + z;
    }

    private static NavConsoleBlockEntity getConsole(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof NavConsoleBlockEntity console)
            return console;
        // Fails when the position sent to the client holds no nav console block entity.
        throw new IllegalStateException("Expected nav console block entity at " + pos);
    }
}
