/*
 * Block entity that stores front and rear ballast fill targets (0–100) and finds the ballast tanks
 * it drives by scanning a box around itself. Every tank lookup first calls `refreshLayout`, which
 * rescans at most once per 20 game ticks unless forced, so cached tank positions can lag behind
 * block changes. `applyDive` and `surface` force a rescan, write fill percents to both tank
 * clusters, then call `shareFluidWithNeighbors`. Only the targets are saved and sent in the update
 * tag; tank positions are rebuilt by scanning. `createMenu` wraps this instance in a
 * `DiveControllerMenu`.
 */
package dev.belsatra.waterworks.content;

import dev.belsatra.waterworks.registry.WaterworksBlockEntities;
import dev.belsatra.waterworks.registry.WaterworksSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class DiveControllerBlockEntity extends BlockEntity implements MenuProvider {
    private static final String FRONT_TARGET_TAG = "FrontTarget";
    private static final String REAR_TARGET_TAG = "RearTarget";
    /**
     * The box reaches 16 blocks each way horizontally and 4 vertically, 33 × 9 × 33 positions,
     * each checked on every scan.
     */
    private static final int SCAN_RADIUS = 16;
    /**
     * Minimum game ticks between unforced rescans.
     */
    private static final int SCAN_INTERVAL_TICKS = 20;

    private int targetFrontFill;
    private int targetRearFill;
    private long lastScanTick = Long.MIN_VALUE;

    @Nullable
    private BlockPos frontTankPos;
    @Nullable
    private BlockPos rearTankPos;

    public DiveControllerBlockEntity(BlockPos pos, BlockState blockState) {
        super(WaterworksBlockEntities.DIVE_CONTROLLER.get(), pos, blockState);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("screen.waterworks.dive_controller");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new DiveControllerMenu(containerId, playerInventory, this);
    }

    public int getTargetFrontFill() {
        return this.targetFrontFill;
    }

    public int getTargetRearFill() {
        return this.targetRearFill;
    }

    /**
     * Reads 0 both when no tank is found and when the tank is empty; `hasFrontTank` tells the two
     * apart.
     */
    public int getCurrentFrontFill() {
        BallastTankBlockEntity tank = getFrontTank();
        return tank == null ? 0 : tank.getClusterFillPercent();
    }

    public int getCurrentRearFill() {
        BallastTankBlockEntity tank = getRearTank();
        return tank == null ? 0 : tank.getClusterFillPercent();
    }

    public int getFrontTankCount() {
        BallastTankBlockEntity tank = getFrontTank();
        return tank == null ? 0 : tank.getClusterSize();
    }

    public int getRearTankCount() {
        BallastTankBlockEntity tank = getRearTank();
        return tank == null ? 0 : tank.getClusterSize();
    }

    public boolean hasFrontTank() {
        return getFrontTank() != null;
    }

    public boolean hasRearTank() {
        return getRearTank() != null;
    }

    /**
     * Goes through the setter, so the result is clamped: a target of 95 plus 10 becomes 100.
     */
    public void adjustFrontFill(int delta) {
        setTargetFrontFill(this.targetFrontFill + delta);
    }

    public void adjustRearFill(int delta) {
        setTargetRearFill(this.targetRearFill + delta);
    }

    /**
     * An unchanged value returns before `setChanged`. Only a new target of zero reaches the tank
     * at once; nonzero targets wait for `applyDive`.
     */
    public void setTargetFrontFill(int value) {
        int clamped = clampFill(value);
        if (this.targetFrontFill == clamped) {
            return;
        }

        this.targetFrontFill = clamped;
        BallastTankBlockEntity frontTank = getFrontTank();
        if (frontTank != null && this.targetFrontFill == 0) {
            frontTank.setClusterFillPercent(0);
        }
        setChanged();
    }

    public void setTargetRearFill(int value) {
        int clamped = clampFill(value);
        if (this.targetRearFill == clamped) {
            return;
        }

        this.targetRearFill = clamped;
        BallastTankBlockEntity rearTank = getRearTank();
        if (rearTank != null && this.targetRearFill == 0) {
            rearTank.setClusterFillPercent(0);
        }
        setChanged();
    }

    /**
     * A forced rescan comes first, so tanks placed or removed since the last scan are seen. If
     * either side lacks a tank, neither tank is touched. When a lone FRONT or REAR tank resolves
     * to both sides, both fill calls hit the same cluster, and the rear call runs last.
     */
    public boolean applyDive() {
        refreshLayout(true);
        BallastTankBlockEntity frontTank = getFrontTank();
        BallastTankBlockEntity rearTank = getRearTank();
        Level level = getLevel();
        if (level == null || frontTank == null || rearTank == null) {
            return false;
        }

        frontTank.setClusterFillPercent(this.targetFrontFill);
        rearTank.setClusterFillPercent(this.targetRearFill);
        frontTank.shareFluidWithNeighbors();
        rearTank.shareFluidWithNeighbors();
        // A null player means the sound is sent to all nearby players, including whoever pressed
        // the button.
        level.playSound(null, this.worldPosition, WaterworksSounds.SUBMERGE_ALARM.get(), SoundSource.BLOCKS, 1.0F, 1.0F);
        return true;
    }

    /**
     * Unlike `applyDive`, there is no level check and no sound. Targets are zeroed directly,
     * bypassing the setters and their early return.
     */
    public boolean surface() {
        refreshLayout(true);
        BallastTankBlockEntity frontTank = getFrontTank();
        BallastTankBlockEntity rearTank = getRearTank();
        if (frontTank == null || rearTank == null) {
            return false;
        }

        this.targetFrontFill = 0;
        this.targetRearFill = 0;
        frontTank.setClusterFillPercent(0);
        rearTank.setClusterFillPercent(0);
        frontTank.shareFluidWithNeighbors();
        rearTank.shareFluidWithNeighbors();
        setChanged();
        return true;
    }

    /**
     * Explicit FRONT and REAR roles win; AUTO tanks are split by which side of the facing they lie
     * on. Missing sides are then filled from the other side.
     */
    public void refreshLayout(boolean force) {
        Level level = getLevel();
        if (level == null) {
            this.frontTankPos = null;
            this.rearTankPos = null;
            return;
        }

        long gameTime = level.getGameTime();
        // Long.MIN_VALUE marks "never scanned"; the subtraction would overflow for it
        if (!force && this.lastScanTick != Long.MIN_VALUE && gameTime - this.lastScanTick < SCAN_INTERVAL_TICKS) {
            return;
        }
        this.lastScanTick = gameTime;

        // Cleared before scanning so a removed tank drops out instead of lingering.
        this.frontTankPos = null;
        this.rearTankPos = null;
        BlockPos autoFrontTankPos = null;
        BlockPos autoRearTankPos = null;
        double frontDistance = Double.MAX_VALUE;
        double rearDistance = Double.MAX_VALUE;
        double autoFrontDistance = Double.MAX_VALUE;
        double autoRearDistance = Double.MAX_VALUE;
        // The block state must have `FACING`; `getValue` throws otherwise.
        Direction facing = getBlockState().getValue(HorizontalDirectionalBlock.FACING);

        for (BlockPos scanPos : BlockPos.betweenClosed(
                this.worldPosition.offset(-SCAN_RADIUS, -4, -SCAN_RADIUS),
                this.worldPosition.offset(SCAN_RADIUS, 4, SCAN_RADIUS)
        )) {
            BlockEntity blockEntity = level.getBlockEntity(scanPos);
            if (!(blockEntity instanceof BallastTankBlockEntity ballastTank)) {
                continue;
            }
            // Skips tanks linked to another controller; unlinked tanks are candidates for any
            // controller in range.
            if (ballastTank.getLinkedControllerPos() != null && !ballastTank.isLinkedTo(this.worldPosition)) {
                continue;
            }

            // Squared distance is used; the nearest tank per role wins, and on a tie the first one
            // visited stays.
            double distance = scanPos.distSqr(this.worldPosition);
            switch (ballastTank.getRole()) {
                case FRONT -> {
                    if (distance < frontDistance) {
                        frontDistance = distance;
                        this.frontTankPos = scanPos.immutable();
                    }
                }
                case REAR -> {
                    if (distance < rearDistance) {
                        rearDistance = distance;
                        this.rearTankPos = scanPos.immutable();
                    }
                }
                case AUTO -> {
                    // Dot product of the horizontal offset with the facing. Facing east (stepX 1,
                    // stepZ 0), a tank at x+3 gives 3 (front) and at x−2 gives −2 (rear). A tank
                    // level with the controller gives 0 and is taken for neither side.
                    int forward = (scanPos.getX() - this.worldPosition.getX()) * facing.getStepX()
                            + (scanPos.getZ() - this.worldPosition.getZ()) * facing.getStepZ();
                    if (forward > 0 && distance < autoFrontDistance) {
                        autoFrontDistance = distance;
                        autoFrontTankPos = scanPos.immutable();
                    } else if (forward < 0 && distance < autoRearDistance) {
                        autoRearDistance = distance;
                        autoRearTankPos = scanPos.immutable();
                    }
                }
                default -> {
                }
            }
        }

        // AUTO results are used only where no explicit role was found.
        if (this.frontTankPos == null) {
            this.frontTankPos = autoFrontTankPos;
        }
        if (this.rearTankPos == null) {
            this.rearTankPos = autoRearTankPos;
        }
        // A tank found on only one side covers both.
        if (this.frontTankPos == null && this.rearTankPos != null) {
            this.frontTankPos = this.rearTankPos;
        }
        if (this.rearTankPos == null && this.frontTankPos != null) {
            this.rearTankPos = this.frontTankPos;
        }
        // When both sides point at one AUTO tank, rear is reset to the nearest AUTO tank behind.
        // This separates them only if that is a different tank, and leaves rear null when none
        // lies behind.
        if (this.frontTankPos != null && this.frontTankPos.equals(this.rearTankPos)) {
            BallastTankBlockEntity frontTank = getTank(this.frontTankPos);
            if (frontTank != null && frontTank.getRole() == BallastTankBlockEntity.BallastRole.AUTO) {
                this.rearTankPos = autoRearTankPos;
            }
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Only the targets are persisted.
        tag.putInt(FRONT_TARGET_TAG, this.targetFrontFill);
        tag.putInt(REAR_TARGET_TAG, this.targetRearFill);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Clamped on load so stored values land in 0–100; missing tags read as 0.
        this.targetFrontFill = clampFill(tag.getInt(FRONT_TARGET_TAG));
        this.targetRearFill = clampFill(tag.getInt(REAR_TARGET_TAG));
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag carries the same targets written by `saveAdditional`.
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Nullable
    private BallastTankBlockEntity getFrontTank() {
        // Every tank getter triggers an unforced refresh, so many calls within the interval cause
        // at most one scan.
        refreshLayout(false);
        return getTank(this.frontTankPos);
    }

    @Nullable
    private BallastTankBlockEntity getRearTank() {
        refreshLayout(false);
        return getTank(this.rearTankPos);
    }

    @Nullable
    private BallastTankBlockEntity getTank(@Nullable BlockPos pos) {
        if (pos == null) {
            return null;
        }
        if (this.level == null) {
            return null;
        }

        // If the block at a cached position is no longer a ballast tank, this returns null and the
        // side counts as having no tank.
        BlockEntity blockEntity = this.level.getBlockEntity(pos);
        return blockEntity instanceof BallastTankBlockEntity ballastTank ? ballastTank : null;
    }

    private static int clampFill(int value) {
        return Mth.clamp(value, 0, 100);
    }
}
