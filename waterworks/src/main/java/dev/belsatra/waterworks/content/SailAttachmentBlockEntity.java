/*
 * Keeps the sails rigged on an attachment block as a list of immutable RiggedSail records, each a
 * three- or four-point outline with a type, a boom angle and a hoist fraction. Sails are added one
 * at a time, adjusted as a group and removed all at once. Each change that actually alters the
 * list goes through markUpdated, which marks the entity for saving and pushes a block update. The
 * NBT written by saveAdditional is also the client sync payload, and loadAdditional rebuilds the
 * list from it, dropping malformed entries and re-clamping values.
 */
package dev.belsatra.waterworks.content;

import dev.belsatra.waterworks.physics.wind_sails.SailType;
import dev.belsatra.waterworks.registry.WaterworksBlockEntities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class SailAttachmentBlockEntity extends BlockEntity {
    private static final String SAILS_TAG = "Sails";
    private static final String POINTS_TAG = "Points";
    private static final String TYPE_TAG = "Type";
    private static final String BOOM_TAG = "BoomRotation";
    private static final String HOIST_TAG = "Hoist";

    /**
     * Records are immutable, so every change to a sail replaces its slot with a new record rather
     * than editing it.
     */
    private final List<RiggedSail> sails = new ArrayList<>();

    public SailAttachmentBlockEntity(BlockPos pos, BlockState blockState) {
        super(WaterworksBlockEntities.SAIL_ATTACHMENT.get(), pos, blockState);
    }

    public List<RiggedSail> getSails() {
        // Callers get an unmodifiable snapshot, so every change has to go through the methods
        // below and reach markUpdated.
        return List.copyOf(this.sails);
    }

    public void addSail(List<BlockPos> points) {
        // Point counts other than three or four are ignored silently, with no update sent.
        if (points.size() < 3 || points.size() > 4) {
            return;
        }

        // Immutable copies stop a caller's mutable BlockPos from changing a stored sail later, and
        // make the duplicate check below compare like with like.
        List<BlockPos> normalized = points.stream().map(BlockPos::immutable).toList();
        // Only the same points in the same order count as a duplicate; the same corners listed in
        // another order are accepted as a new sail.
        for (RiggedSail sail : this.sails) {
            if (sail.points().equals(normalized)) {
                return;
            }
        }

        // Three points give a JIB and four give a SQUARE. New sails start at boom 0 and hoist 0,
        // while a loaded sail with no hoist tag defaults to 1.
        this.sails.add(new RiggedSail(normalized, normalized.size() == 3 ? SailType.JIB : SailType.SQUARE, 0.0F, 0.0F));
        this.markUpdated();
    }

    public void setSailControls(float boomRotation, float hoist) {
        // A null type makes the other overload apply to every sail.
        this.setSailControls(null, boomRotation, hoist);
    }

    public void setSailControls(SailType type, float boomRotation, float hoist) {
        if (this.sails.isEmpty()) {
            return;
        }

        // wrapDegrees first maps the angle into about -180 to 180, then clamping limits it to ±90.
        // For example, 270 wraps to -90 and stays there, and 200 wraps to -160 and clamps to -90.
        float clampedBoom = Mth.clamp(Mth.wrapDegrees(boomRotation), -90.0F, 90.0F);
        float clampedHoist = Mth.clamp(hoist, 0.0F, 1.0F);
        boolean changed = false;
        for (int i = 0; i < this.sails.size(); i++) {
            RiggedSail sail = this.sails.get(i);
            if (type != null && sail.type() != type) {
                continue;
            }

            // Square sails never swing with the boom
            float sailBoom = sail.type() == SailType.SQUARE ? 0.0F : clampedBoom;
            // The 0.001 tolerance skips updates caused by float noise, so a record is replaced
            // only when a value really moves.
            if (Math.abs(sail.boomRotation() - sailBoom) > 0.001F || Math.abs(sail.hoist() - clampedHoist) > 0.001F) {
                this.sails.set(i, new RiggedSail(sail.points(), sail.type(), sailBoom, clampedHoist));
                changed = true;
            }
        }

        // Repeating the same inputs leaves changed false and sends no block update.
        if (changed) {
            this.markUpdated();
        }
    }

    public void clearSails() {
        if (this.sails.isEmpty()) {
            return;
        }

        this.sails.clear();
        this.markUpdated();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ListTag sailTags = new ListTag();
        for (RiggedSail sail : this.sails) {
            CompoundTag sailTag = new CompoundTag();
            sailTag.putString(TYPE_TAG, sail.type().id);
            // Each point is packed into one long with asLong, and BlockPos.of reverses this on
            // load.
            long[] points = new long[sail.points().size()];
            for (int i = 0; i < sail.points().size(); i++) {
                points[i] = sail.points().get(i).asLong();
            }
            sailTag.putLongArray(POINTS_TAG, points);
            sailTag.putFloat(BOOM_TAG, sail.boomRotation());
            sailTag.putFloat(HOIST_TAG, sail.hoist());
            sailTags.add(sailTag);
        }
        tag.put(SAILS_TAG, sailTags);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Clearing first makes a load replace the list instead of appending to it, which matters
        // when sync data arrives for an entity that already holds sails.
        this.sails.clear();
        ListTag sailTags = tag.getList(SAILS_TAG, Tag.TAG_COMPOUND);
        for (int i = 0; i < sailTags.size(); i++) {
            CompoundTag sailTag = sailTags.getCompound(i);
            long[] encodedPoints = sailTag.getLongArray(POINTS_TAG);
            // Entries with the wrong point count are skipped, so they disappear at the next save.
            if (encodedPoints.length < 3 || encodedPoints.length > 4) {
                continue;
            }

            List<BlockPos> points = new ArrayList<>(encodedPoints.length);
            for (long encodedPoint : encodedPoints) {
                points.add(BlockPos.of(encodedPoint));
            }

            // A missing boom tag falls back to 0 and a missing hoist tag to 1, which is fully
            // raised.
            float boomRotation = sailTag.contains(BOOM_TAG) ? sailTag.getFloat(BOOM_TAG) : 0.0F;
            float hoist = sailTag.contains(HOIST_TAG) ? sailTag.getFloat(HOIST_TAG) : 1.0F;
            // An unknown or empty id falls back by point count, the same way addSail chooses a
            // type.
            SailType type = typeFromId(sailTag.getString(TYPE_TAG), points.size());
            // Four-point sails are always rigged as square sails
            if (points.size() == 4 && type == SailType.MAINSAIL) {
                type = SailType.SQUARE;
            }

            // The same clamping as setSailControls is applied here, so stored values outside the
            // allowed range come back normalized, and a square sail's boom is forced to 0.
            this.sails.add(new RiggedSail(
                points,
                type,
                type == SailType.SQUARE ? 0.0F : Mth.clamp(Mth.wrapDegrees(boomRotation), -90.0F, 90.0F),
                Mth.clamp(hoist, 0.0F, 1.0F)
            ));
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The update tag carries the full sail list, so the client's loadAdditional rebuilds the
        // same list the server holds.
        this.saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // ClientboundBlockEntityDataPacket.create fills the packet from getUpdateTag, so the
        // packet carries the whole list too.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Finds the type by a linear match on id; with no match it falls back to JIB for three points
     * and SQUARE otherwise.
     */
    private static SailType typeFromId(String id, int pointCount) {
        for (SailType type : SailType.values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }

        return pointCount == 3 ? SailType.JIB : SailType.SQUARE;
    }

    /**
     * setChanged marks the chunk for saving. sendBlockUpdated, given identical old and new states,
     * triggers the update packet to clients. The level check covers an entity that is not yet
     * placed in a world.
     */
    private void markUpdated() {
        this.setChanged();
        if (this.level != null) {
            BlockState state = this.getBlockState();
            this.level.sendBlockUpdated(this.worldPosition, state, state, Block.UPDATE_ALL);
        }
    }

    /**
     * points holds three or four immutable positions, boomRotation is in degrees within ±90
     * (always 0 for SQUARE), and hoist is within 0 to 1.
     */
    public record RiggedSail(List<BlockPos> points, SailType type, float boomRotation, float hoist) {}
}
