/*
 * Sums ballast-tank contributions over a box of block positions in three ways. Load comes from
 * each tank's fill percent, mass from its stored fluid, and a signed sink bias is centred on half
 * full. Each measure has two forms. The anchor form scans 16 blocks each way horizontally and 8
 * vertically, a 33 × 17 × 33 box of 18,513 positions. The other form scans an inclusive min–max
 * box given by the caller. Every scan looks up the block entity at each position, counts only
 * BallastTankBlockEntity instances, and clamps the total with MAX_TOTAL_LOAD.
 */
package dev.belsatra.waterworks.content;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class BallastControl {
    private static final int HORIZONTAL_RADIUS = 16;
    private static final int VERTICAL_RADIUS = 8;
    /**
     * A tank at 100 percent adds 8 load units, so the 800 cap equals 100 full tanks.
     */
    private static final double FULL_TANK_LOAD = 8.0D;
    private static final double MAX_TOTAL_LOAD = 800.0D;
    /**
     * Two mass units per 1,000 mB of fluid. The mass total shares the 800 cap, which is reached at
     * 400 buckets.
     */
    private static final double MASS_PER_BUCKET = 2.0D;
    private static final int BUCKET_MB = 1_000;
    private static final double NEUTRAL_FILL_RATIO = 0.5D;

    private BallastControl() {
    }

    public static double sampleBallastLoad(Level level, BlockPos anchor) {
        double totalLoad = 0.0D;
        for (BlockPos pos : BlockPos.betweenClosed(
                anchor.offset(-HORIZONTAL_RADIUS, -VERTICAL_RADIUS, -HORIZONTAL_RADIUS),
                anchor.offset(HORIZONTAL_RADIUS, VERTICAL_RADIUS, HORIZONTAL_RADIUS))) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity instanceof BallastTankBlockEntity ballastTank) {
                double fillRatio = ballastTank.getFillPercent() / 100.0D;
                // Example: a tank at 25 percent adds 0.25 × 8 = 2.
                totalLoad += fillRatio * FULL_TANK_LOAD;
            }
        }

        return Mth.clamp(totalLoad, 0.0D, MAX_TOTAL_LOAD);
    }

    /**
     * Same sum over a box the caller gives, corners included. The cost grows with the box's
     * volume.
     */
    public static double sampleBallastLoad(Level level, BlockPos min, BlockPos max) {
        double totalLoad = 0.0D;
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity instanceof BallastTankBlockEntity ballastTank) {
                double fillRatio = ballastTank.getFillPercent() / 100.0D;
                totalLoad += fillRatio * FULL_TANK_LOAD;
            }
        }

        return Mth.clamp(totalLoad, 0.0D, MAX_TOTAL_LOAD);
    }

    public static double sampleBallastMass(Level level, BlockPos anchor) {
        double totalMass = 0.0D;
        for (BlockPos pos : BlockPos.betweenClosed(
                anchor.offset(-HORIZONTAL_RADIUS, -VERTICAL_RADIUS, -HORIZONTAL_RADIUS),
                anchor.offset(HORIZONTAL_RADIUS, VERTICAL_RADIUS, HORIZONTAL_RADIUS))) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity instanceof BallastTankBlockEntity ballastTank) {
                // Mass depends only on the fluid amount, not on tank capacity: 3,000 mB adds 3 × 2
                // = 6.
                totalMass += (ballastTank.getFluidAmount() / (double) BUCKET_MB) * MASS_PER_BUCKET;
            }
        }

        return Mth.clamp(totalMass, 0.0D, MAX_TOTAL_LOAD);
    }

    public static double sampleBallastMass(Level level, BlockPos min, BlockPos max) {
        double totalMass = 0.0D;
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity instanceof BallastTankBlockEntity ballastTank) {
                totalMass += (ballastTank.getFluidAmount() / (double) BUCKET_MB) * MASS_PER_BUCKET;
            }
        }

        return Mth.clamp(totalMass, 0.0D, MAX_TOTAL_LOAD);
    }

    public static double sampleBallastSinkBias(Level level, BlockPos anchor) {
        double totalBias = 0.0D;
        for (BlockPos pos : BlockPos.betweenClosed(
                anchor.offset(-HORIZONTAL_RADIUS, -VERTICAL_RADIUS, -HORIZONTAL_RADIUS),
                anchor.offset(HORIZONTAL_RADIUS, VERTICAL_RADIUS, HORIZONTAL_RADIUS))) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity instanceof BallastTankBlockEntity ballastTank) {
                totalBias += getTankSinkBias(ballastTank);
            }
        }

        // Bias can be negative, so this clamp runs from −800 to +800.
        return Mth.clamp(totalBias, -MAX_TOTAL_LOAD, MAX_TOTAL_LOAD);
    }

    public static double sampleBallastSinkBias(Level level, BlockPos min, BlockPos max) {
        double totalBias = 0.0D;
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity instanceof BallastTankBlockEntity ballastTank) {
                totalBias += getTankSinkBias(ballastTank);
            }
        }

        return Mth.clamp(totalBias, -MAX_TOTAL_LOAD, MAX_TOTAL_LOAD);
    }

    // A half-full tank is neutral; emptier tanks give negative bias, fuller ones positive
    public static double getTankSinkBias(BallastTankBlockEntity ballastTank) {
        // A null tank, or one with no positive capacity, adds nothing, which also avoids dividing
        // by zero.
        if (ballastTank == null || ballastTank.getCapacity() <= 0) {
            return 0.0D;
        }

        // Example: a capacity of 8,000 mB gives loadUnits 8 × 2 = 16. At 6,000 mB the ratio is
        // 0.75, so the bias is (0.75 − 0.5) × 2 × 16 = 8. An empty tank gives −16 and a full one
        // +16.
        double fillRatio = ballastTank.getFluidAmount() / (double) ballastTank.getCapacity();
        double loadUnits = (ballastTank.getCapacity() / (double) BUCKET_MB) * MASS_PER_BUCKET;
        return (fillRatio - NEUTRAL_FILL_RATIO) * 2.0D * loadUnits;
    }
}
