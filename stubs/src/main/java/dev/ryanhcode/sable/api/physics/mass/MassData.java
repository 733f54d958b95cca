// Stand-in for Sable's dev.ryanhcode.sable.api.physics.mass.MassData: a sub-level's mass and centre of mass (plot
// coordinates). Set by the host or a test, or recomputed from the plot's blocks at MASS_PER_BLOCK each.
package dev.ryanhcode.sable.api.physics.mass;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public class MassData {
    /** Mass of every solid (non-air, non-liquid) block when the mass is recomputed from the plot. */
    public static final double MASS_PER_BLOCK = 1.0;

    private double mass;
    private final Vector3d centerOfMass = new Vector3d();

    public double getMass() {
        return mass;
    }

    /** In plot coordinates. */
    public Vector3dc getCenterOfMass() {
        return centerOfMass;
    }

    /** True while no positive, finite mass is known (a new or empty sub-level). */
    public boolean isInvalid() {
        return !(mass > 0.0) || !Double.isFinite(mass);
    }

    /** Sums the solid blocks inside the bounds, each at its block centre; null bounds give no mass. */
    public void recompute(Level level, BoundingBox3ic bounds) {
        mass = 0.0;
        centerOfMass.zero();
        if (bounds == null) {
            return;
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                    BlockState state = level.getBlockState(pos.set(x, y, z));
                    if (state.isAir() || state.getBlock() instanceof LiquidBlock) {
                        continue;
                    }
                    mass += MASS_PER_BLOCK;
                    centerOfMass.add((x + 0.5) * MASS_PER_BLOCK, (y + 0.5) * MASS_PER_BLOCK, (z + 0.5) * MASS_PER_BLOCK);
                }
            }
        }
        if (mass > 0.0) {
            centerOfMass.div(mass);
        }
    }
}
