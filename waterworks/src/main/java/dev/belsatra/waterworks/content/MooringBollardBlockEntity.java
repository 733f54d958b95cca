/*
 * Create kinetic block entity that holds up to four mooring line endpoints, stored as cleat
 * positions with a rope retraction value each, capped at 12. Retraction grows either by a fixed
 * manual step for all lines at once or, each server tick, by an amount proportional to the shaft's
 * rotation speed. serverTick runs Create's kinetic tick, then the powered retraction, then passes
 * the entity to MooringLineSystem. Every change to connections or retraction goes through
 * markUpdated, which marks the data for saving and sends a block update to clients, and write and
 * read store the lines as two parallel NBT long arrays.
 */
package dev.belsatra.waterworks.content;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import dev.belsatra.waterworks.physics.MooringLineSystem;
import dev.belsatra.waterworks.registry.WaterworksBlockEntities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class MooringBollardBlockEntity extends KineticBlockEntity {
    private static final String CLEATS_TAG = "Cleats";
    private static final String RETRACTION_TAG = "RopeRetraction";
    private static final int MAX_CONNECTIONS = 4;
    /**
     * One manual pull adds 0.15 to every line, so going from 0 to the 12.0 cap takes 80 pulls.
     */
    private static final double RETRACTION_INCREMENT = 0.15;
    private static final double MAX_RETRACTION = 12.0;
    private static final float MIN_POWERED_SPEED = 1.0f;
    /**
     * Powered retraction is speed times this per tick: 64 RPM gives 0.048, and anything from 80
     * RPM up is clamped to MAX_POWERED_RETRACTION_PER_TICK.
     */
    private static final double POWERED_RETRACTION_PER_RPM_TICK = 0.00075;
    private static final double MAX_POWERED_RETRACTION_PER_TICK = 0.06;

    /**
     * Insertion order is kept and defines the order of both NBT arrays.
     */
    private final List<BlockPos> cleatConnections = new ArrayList<>();
    /**
     * Keyed by the same immutable positions held in cleatConnections.
     */
    private final Map<BlockPos, Double> ropeRetraction = new HashMap<>();

    public MooringBollardBlockEntity(BlockPos pos, BlockState blockState) {
        super(WaterworksBlockEntities.MOORING_BOLLARD.get(), pos, blockState);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, MooringBollardBlockEntity blockEntity) {
        // Create's kinetic tick runs first; retraction and the MooringLineSystem step run only on
        // the server, with the line-system step after the retraction.
        blockEntity.tick();
        if (level instanceof ServerLevel serverLevel) {
            blockEntity.applyPoweredRetraction();
            MooringLineSystem.tickBollard(serverLevel, blockEntity);
        }
    }

    public List<BlockPos> getCleatConnections() {
        // Returns an unmodifiable copy, so callers cannot alter the connections without going
        // through add or remove.
        return List.copyOf(this.cleatConnections);
    }

    public boolean hasConnection(BlockPos cleatPos) {
        return this.cleatConnections.contains(cleatPos);
    }

    public boolean canAcceptConnection() {
        return this.cleatConnections.size() < MAX_CONNECTIONS;
    }

    public boolean addConnection(BlockPos cleatPos) {
        // Stored as an immutable copy so a mutable position passed in cannot change later;
        // duplicates and additions beyond four are rejected, and each new line starts at zero
        // retraction.
        final var normalized = cleatPos.immutable();
        if (!this.cleatConnections.contains(normalized) && this.canAcceptConnection()) {
            this.cleatConnections.add(normalized);
            this.ropeRetraction.put(normalized, 0.0);
            this.markUpdated();
            return true;
        }

        return false;
    }

    public boolean removeConnection(BlockPos cleatPos) {
        // Removal matches by position value, and the retraction entry is dropped only when a line
        // was actually removed.
        final var removed = this.cleatConnections.remove(cleatPos);
        if (removed) {
            this.ropeRetraction.remove(cleatPos);
            this.markUpdated();
        }

        return removed;
    }

    public void incrementRopeRetraction() {
        this.retractAll(RETRACTION_INCREMENT);
    }

    public double getRopeRetraction(BlockPos cleatPos) {
        return this.ropeRetraction.getOrDefault(cleatPos, 0.0);
    }

    public void clearConnections() {
        // Returning early when nothing is connected avoids a needless save and block update.
        if (this.cleatConnections.isEmpty()) {
            return;
        }

        this.cleatConnections.clear();
        this.ropeRetraction.clear();
        this.markUpdated();
    }

    public void pruneMissingConnections() {
        if (this.level == null || this.cleatConnections.isEmpty()) {
            return;
        }

        // Drops every position that MooringLineSystem no longer reports as a cleat, and only syncs
        // if something was removed.
        final var changed = this.cleatConnections.removeIf(pos -> !MooringLineSystem.isCleat(this.level, pos));
        if (changed) {
            this.markUpdated();
        }
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        final var positions = new long[this.cleatConnections.size()];
        final var retractions = new double[this.cleatConnections.size()];
        for (int index = 0; index < this.cleatConnections.size(); index++) {
            final var pos = this.cleatConnections.get(index);
            positions[index] = pos.asLong();
            retractions[index] = this.ropeRetraction.getOrDefault(pos, 0.0);
        }

        tag.putLongArray(CLEATS_TAG, positions);
        // Retractions are stored as raw double bit patterns in a long array, so 0.15 reads back
        // exactly.
        final long[] encoded = new long[retractions.length];
        for (int i = 0; i < retractions.length; i++) {
            encoded[i] = Double.doubleToLongBits(retractions[i]);
        }
        tag.putLongArray(RETRACTION_TAG, encoded);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // Both collections are cleared first so loaded or synced data replaces the old state
        // instead of merging with it.
        this.cleatConnections.clear();
        this.ropeRetraction.clear();
        final var positions = tag.getLongArray(CLEATS_TAG);
        final var encoded = tag.getLongArray(RETRACTION_TAG);
        final double[] retractions = new double[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            retractions[i] = Double.longBitsToDouble(encoded[i]);
        }

        for (int i = 0; i < positions.length; i++) {
            final var pos = BlockPos.of(positions[i]);
            this.cleatConnections.add(pos);
            // A missing retraction entry defaults to zero, and extra retraction entries beyond the
            // position count are ignored.
            double retraction = i < retractions.length ? retractions[i] : 0.0;
            this.ropeRetraction.put(pos, retraction);
        }
    }

    private void applyPoweredRetraction() {
        if (this.cleatConnections.isEmpty()) {
            return;
        }

        // The absolute value means either rotation direction retracts; below 1 RPM nothing
        // happens.
        final float speed = Math.abs(this.getSpeed());
        if (speed < MIN_POWERED_SPEED) {
            return;
        }

        final double amount = Mth.clamp(speed * POWERED_RETRACTION_PER_RPM_TICK, 0.0, MAX_POWERED_RETRACTION_PER_TICK);
        this.retractAll(amount);
    }

    private void retractAll(double amount) {
        if (this.cleatConnections.isEmpty() || amount <= 0.0) {
            return;
        }

        boolean changed = false;
        for (final var cleatPos : this.cleatConnections) {
            final double currentRetraction = this.ropeRetraction.getOrDefault(cleatPos, 0.0);
            // Each line is capped at 12.0, e.g. 11.9 plus 0.15 gives 12.0; once every line sits at
            // the cap, nothing changes and no update is sent.
            final double newRetraction = Math.min(MAX_RETRACTION, currentRetraction + amount);
            if (newRetraction != currentRetraction) {
                this.ropeRetraction.put(cleatPos, newRetraction);
                changed = true;
            }
        }

        if (changed) {
            this.markUpdated();
        }
    }

    private void markUpdated() {
        this.setChanged();
        if (this.level != null) {
            BlockState state = this.getBlockState();
            // Flag 3 sends the change to clients, where read applies the synced connections and
            // retractions.
            this.level.sendBlockUpdated(this.worldPosition, state, state, 3);
        }
    }
}
