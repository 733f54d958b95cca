/*
 * Backs the chart plotter console. It stores a route of up to eight waypoints and a chart scale,
 * and computes heading, depth, a topography strip, position, speed and course on demand through
 * NavigationSensor. Route and scale changes go through setChangedAndUpdate, which marks the data
 * for saving and sends a block update; clients then receive the saved NBT from getUpdateTag. Speed
 * and course come from the difference between world positions sampled at different game ticks,
 * kept in the lastTrack fields. NavConsoleMenu, opened through createMenu, polls these getters to
 * fill its data slots.
 */
package dev.belsatra.waterworks.content;

import dev.belsatra.waterworks.registry.WaterworksBlockEntities;
import dev.belsatra.waterworks.util.NavigationSensor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;

public class NavConsoleBlockEntity extends BlockEntity implements MenuProvider {
    public static final int MAX_WAYPOINTS = 8;
    public static final int TOPOGRAPHY_SAMPLES = 13;

    private static final String WAYPOINTS_TAG = "Waypoints";
    private static final String CHART_SCALE_TAG = "ChartScale";

    private final List<BlockPos> waypoints = new ArrayList<>();
    /**
     * Only 16, 32 or 64 survive cycleChartScale and loadAdditional.
     */
    private int chartScale = 16;
    /**
     * Long.MIN_VALUE marks that no track sample has been taken yet.
     */
    private long lastTrackTick = Long.MIN_VALUE;
    private double lastTrackX;
    private double lastTrackZ;
    /**
     * Speed is held in hundredths of a block per second, from 0 to 9999; course is held in tenths
     * of a degree.
     */
    private int speedCentiblocks;
    private int courseTenths;

    public NavConsoleBlockEntity(BlockPos pos, BlockState state) {
        super(WaterworksBlockEntities.NAV_CONSOLE.get(), pos, state);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("screen.waterworks.chart_plotter");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new NavConsoleMenu(containerId, inventory, this);
    }

    public boolean markCurrentPosition() {
        // Records the position that NavigationSensor.worldBlockPos reports for this console, not
        // the raw block position.
        return addWaypoint(NavigationSensor.worldBlockPos(level, worldPosition));
    }

    public boolean addRelativeWaypoint(int relativeX, int relativeZ) {
        // The ±512 clamp matches the range NavConsoleMenu can pack into a button id; an offset of
        // 700 becomes 512.
        int clampedX = Mth.clamp(relativeX, -512, 512);
        int clampedZ = Mth.clamp(relativeZ, -512, 512);
        BlockPos current = NavigationSensor.worldBlockPos(level, worldPosition);
        return addWaypoint(current.offset(clampedX, 0, clampedZ));
    }

    public boolean removeLastWaypoint() {
        if (waypoints.isEmpty())
            return false;
        // Removes the newest waypoint, so the route unwinds in reverse order of adding.
        waypoints.remove(waypoints.size() - 1);
        setChangedAndUpdate();
        return true;
    }

    // Drops the oldest waypoint once the route is full.
    private boolean addWaypoint(BlockPos waypoint) {
        if (waypoints.size() >= MAX_WAYPOINTS)
            waypoints.remove(0);
        // Stores an immutable copy, so a mutable position passed in cannot change the route
        // afterwards.
        waypoints.add(waypoint.immutable());
        setChangedAndUpdate();
        return true;
    }

    public boolean clearRoute() {
        // An empty route returns false and sends no update.
        if (waypoints.isEmpty())
            return false;
        waypoints.clear();
        setChangedAndUpdate();
        return true;
    }

    public boolean cycleChartScale() {
        // Cycles 16 → 32 → 64 → 16; any other value also falls back to 16.
        chartScale = switch (chartScale) {
            case 16 -> 32;
            case 32 -> 64;
            default -> 16;
        };
        setChangedAndUpdate();
        return true;
    }

    public int getChartScale() {
        return chartScale;
    }

    public int getWaypointCount() {
        return waypoints.size();
    }

    public int getWaypointRelativeX(int index) {
        if (index < 0 || index >= waypoints.size())
            return 0;
        BlockPos current = NavigationSensor.worldBlockPos(level, worldPosition);
        // An out-of-range index gives 0, and offsets are clamped to ±999, so a waypoint 1500
        // blocks east reads as 999.
        return Mth.clamp(waypoints.get(index).getX() - current.getX(), -999, 999);
    }

    public int getWaypointRelativeZ(int index) {
        if (index < 0 || index >= waypoints.size())
            return 0;
        BlockPos current = NavigationSensor.worldBlockPos(level, worldPosition);
        return Mth.clamp(waypoints.get(index).getZ() - current.getZ(), -999, 999);
    }

    public float getHeadingDegrees() {
        return NavigationSensor.headingDegrees(level, worldPosition, facing());
    }

    public int getDepthBelow() {
        return NavigationSensor.depthBelow(level, worldPosition);
    }

    // Samples depth along a line across the console's facing, centred on the console.
    public int getTopographyDepth(int index) {
        int sampleIndex = Mth.clamp(index, 0, TOPOGRAPHY_SAMPLES - 1);
        // With 13 samples the offset runs from -6 to 6, centred on the console.
        int offset = sampleIndex - TOPOGRAPHY_SAMPLES / 2;
        // Spacing is 2, 4 or 8 blocks at scales 16, 32 and 64; for index 0 at scale 32 the sample
        // lies 6 × 4 = 24 blocks along the negative right vector.
        int spacing = Math.max(2, chartScale / 8);
        Vector3d world = NavigationSensor.worldPosition(level, worldPosition);
        Vector3d right = NavigationSensor.rightVector(level, worldPosition, facing());
        // Only x and z are shifted; the depth is measured from the console's own height.
        return NavigationSensor.depthBelowWorld(level,
                world.x + right.x * offset * spacing,
                world.y,
                world.z + right.z * offset * spacing);
    }

    public int getWorldX() {
        return NavigationSensor.worldBlockPos(level, worldPosition).getX();
    }

    public int getWorldZ() {
        return NavigationSensor.worldBlockPos(level, worldPosition).getZ();
    }

    public int getSpeedCentiblocks() {
        // The first read of speed or course in a tick takes a new sample, so the interval measured
        // is the time since the previous sampled tick; later reads in that tick keep its values.
        updateTrack();
        return speedCentiblocks;
    }

    public int getCourseTenths() {
        updateTrack();
        return courseTenths;
    }

    private void updateTrack() {
        Level level = getLevel();
        // Without a level nothing is sampled and the stored track state stays untouched.
        if (level == null) {
            speedCentiblocks = 0;
            courseTenths = Math.round(getHeadingDegrees() * 10.0F);
            return;
        }

        Vector3d world = NavigationSensor.worldPosition(level, worldPosition);
        long tick = level.getGameTime();
        // A second read in the same tick keeps that tick's speed and course.
        if (tick == lastTrackTick)
            return;
        // On the first sample, or when the tick has gone back, speed is 0 and the course falls
        // back to the heading.
        if (lastTrackTick == Long.MIN_VALUE || tick < lastTrackTick) {
            speedCentiblocks = 0;
            courseTenths = Math.round(getHeadingDegrees() * 10.0F);
        } else {
            // Converts at 20 ticks per second: moving 3 blocks over 10 ticks (0.5 s) gives 6
            // blocks per second, stored as 600.
            double seconds = (tick - lastTrackTick) / 20.0;
            double dx = world.x - lastTrackX;
            double dz = world.z - lastTrackZ;
            double distance = Math.sqrt(dx * dx + dz * dz);
            double speed = seconds <= 0.0 ? 0.0 : distance / seconds;
            speedCentiblocks = Mth.clamp((int) Math.round(speed * 100.0), 0, 9999);
            // Movements of 0.03 blocks or less keep the previous course. Otherwise atan2(dx, -dz)
            // gives 0 for travel toward negative z, 90 toward positive x and 180 toward positive
            // z.
            if (distance > 0.03)
                courseTenths = Math.round(normalizeDegrees((float) Math.toDegrees(Math.atan2(dx, -dz))) * 10.0F);
        }

        // The tick and position are stored in both branches, so the next read measures from this
        // sample.
        lastTrackTick = tick;
        lastTrackX = world.x;
        lastTrackZ = world.z;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Y is saved as well, although the readout getters use only X and Z.
        tag.putInt(CHART_SCALE_TAG, chartScale);
        ListTag list = new ListTag();
        for (BlockPos waypoint : waypoints) {
            CompoundTag waypointTag = new CompoundTag();
            waypointTag.putInt("X", waypoint.getX());
            waypointTag.putInt("Y", waypoint.getY());
            waypointTag.putInt("Z", waypoint.getZ());
            list.add(waypointTag);
        }
        tag.put(WAYPOINTS_TAG, list);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing tag reads 0 and clamps to 16; an in-range value such as 40 survives the clamp
        // but is then reset to 16.
        chartScale = Mth.clamp(tag.getInt(CHART_SCALE_TAG), 16, 64);
        if (chartScale != 16 && chartScale != 32 && chartScale != 64)
            chartScale = 16;
        waypoints.clear();
        ListTag list = tag.getList(WAYPOINTS_TAG, Tag.TAG_COMPOUND);
        // Entries beyond MAX_WAYPOINTS are ignored.
        for (int i = 0; i < list.size() && waypoints.size() < MAX_WAYPOINTS; i++) {
            CompoundTag waypointTag = list.getCompound(i);
            waypoints.add(new BlockPos(waypointTag.getInt("X"), waypointTag.getInt("Y"), waypointTag.getInt("Z")));
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends the full saved data, so the client copy has the route and the scale.
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    private void setChangedAndUpdate() {
        setChanged();
        Level level = getLevel();
        if (level != null) {
            BlockState state = getBlockState();
            // Pushes the change to clients, which then request getUpdatePacket.
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_ALL);
        }
    }

    private Direction facing() {
        BlockState state = getBlockState();
        // Falls back to north when the block state has no horizontal facing.
        return state.hasProperty(HorizontalDirectionalBlock.FACING)
                ? state.getValue(HorizontalDirectionalBlock.FACING)
                : Direction.NORTH;
    }

    private static float normalizeDegrees(float degrees) {
        // wrapDegrees gives a value from -180 to 180, and the shift moves it to 0 up to 360; for
        // example, -90 becomes 270.
        return (Mth.wrapDegrees(degrees) + 360.0F) % 360.0F;
    }
}
