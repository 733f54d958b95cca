/*
 * Backs a depth sounder block with a menu and a few navigation readings. A ping stores the depth
 * that NavigationSensor reports below the block, along with the game time, plays a bell note and
 * pushes the update to clients. The keel offset, adjustable within 0..32, is subtracted from that
 * stored depth to give the clearance. Live and profile readings query NavigationSensor again on
 * each call instead of using the stored ping. The stored values are saved, restored with range
 * checks and sent to clients as the full saved tag.
 */
package dev.belsatra.waterworks.content;

import dev.belsatra.waterworks.registry.WaterworksBlockEntities;
import dev.belsatra.waterworks.util.NavigationSensor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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

public class DepthSounderBlockEntity extends BlockEntity implements MenuProvider {
    public static final int MIN_KEEL_OFFSET = 0;
    public static final int MAX_KEEL_OFFSET = 32;
    /**
     * The number of side-by-side depth samples in the profile; with an odd count, index 7 sits
     * directly at the sounder.
     */
    public static final int PROFILE_SAMPLES = 15;

    private static final String KEEL_OFFSET_TAG = "KeelOffset";
    private static final String LAST_DEPTH_TAG = "LastDepth";
    private static final String LAST_PING_TAG = "LastPing";

    private int keelOffset;
    /**
     * -1 and Long.MIN_VALUE mean no ping has happened yet, and both keep that meaning through save
     * and load.
     */
    private int lastDepth = -1;
    private long lastPingTick = Long.MIN_VALUE;

    public DepthSounderBlockEntity(BlockPos pos, BlockState blockState) {
        super(WaterworksBlockEntities.DEPTH_SOUNDER.get(), pos, blockState);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("screen.waterworks.depth_sounder");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new DepthSounderMenu(containerId, playerInventory, this);
    }

    /**
     * Returns false only when there is no level; otherwise it always records a ping.
     */
    public boolean ping() {
        Level level = getLevel();
        if (level == null) {
            return false;
        }

        this.lastDepth = sampleDepth(this.worldPosition);
        this.lastPingTick = level.getGameTime();
        // With a null player, the bell plays for every nearby player, including the one who
        // pinged.
        level.playSound(null, this.worldPosition, SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.BLOCKS, 0.65f, 1.8f);
        setChangedAndUpdate();
        return true;
    }

    public boolean adjustKeelOffset(int delta) {
        // Example: offset 30 plus a delta of 5 clamps to 32. When clamping leaves the value
        // unchanged, it returns false and sends no update.
        int adjusted = Mth.clamp(this.keelOffset + delta, MIN_KEEL_OFFSET, MAX_KEEL_OFFSET);
        if (adjusted == this.keelOffset) {
            return false;
        }
        this.keelOffset = adjusted;
        setChangedAndUpdate();
        return true;
    }

    public int getKeelOffset() {
        return keelOffset;
    }

    public int getLastDepth() {
        return lastDepth;
    }

    public int getKeelClearance() {
        // -1 until a ping exists; otherwise the depth minus the offset, floored at 0, so depth 10
        // with offset 3 gives 7 and with offset 12 gives 0.
        if (lastDepth < 0) {
            return -1;
        }
        return Math.max(0, lastDepth - keelOffset);
    }

    public int getLiveDepth() {
        return NavigationSensor.depthBelow(this.level, this.worldPosition);
    }

    public int getProfileDepth(int index) {
        // The index is clamped to 0..14 and centered to an offset of -7..7. Samples sit 2 units
        // apart along the right vector at the sounder's height, so index 0 samples 14 units to the
        // left and index 14 samples 14 units to the right.
        int sampleIndex = Mth.clamp(index, 0, PROFILE_SAMPLES - 1);
        int offset = sampleIndex - (PROFILE_SAMPLES / 2);
        Vector3d world = NavigationSensor.worldPosition(this.level, this.worldPosition);
        Vector3d right = NavigationSensor.rightVector(this.level, this.worldPosition, facing());

        return NavigationSensor.depthBelowWorld(
                this.level,
                world.x + right.x * offset * 2.0,
                world.y,
                world.z + right.z * offset * 2.0
        );
    }

    public int getPingAgeTicks() {
        Level level = getLevel();
        // 9999 also stands for no level or no ping.
        if (level == null || lastPingTick == Long.MIN_VALUE) {
            return 9999;
        }
        // Ticks since the last ping, capped at 9999; a stored time later than the current game
        // time reads as 0.
        return (int) Math.min(9999L, Math.max(0L, level.getGameTime() - lastPingTick));
    }

    private int sampleDepth(BlockPos samplePos) {
        return NavigationSensor.depthBelow(getLevel(), samplePos);
    }

    private Direction facing() {
        BlockState state = getBlockState();
        // Blocks without a horizontal facing are treated as facing north.
        return state.hasProperty(HorizontalDirectionalBlock.FACING)
                ? state.getValue(HorizontalDirectionalBlock.FACING)
                : Direction.NORTH;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt(KEEL_OFFSET_TAG, keelOffset);
        tag.putInt(LAST_DEPTH_TAG, lastDepth);
        tag.putLong(LAST_PING_TAG, lastPingTick);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Clamped so stored data can't leave the adjustable range; missing depth or ping tags
        // restore the no-ping values.
        keelOffset = Mth.clamp(tag.getInt(KEEL_OFFSET_TAG), MIN_KEEL_OFFSET, MAX_KEEL_OFFSET);
        lastDepth = tag.contains(LAST_DEPTH_TAG) ? tag.getInt(LAST_DEPTH_TAG) : -1;
        lastPingTick = tag.contains(LAST_PING_TAG) ? tag.getLong(LAST_PING_TAG) : Long.MIN_VALUE;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    private void setChangedAndUpdate() {
        // Marks the entity for saving and sends a block update so clients get the new values.
        setChanged();
        Level level = getLevel();
        if (level != null) {
            BlockState state = getBlockState();
            level.sendBlockUpdated(this.worldPosition, state, state, Block.UPDATE_ALL);
        }
    }
}
