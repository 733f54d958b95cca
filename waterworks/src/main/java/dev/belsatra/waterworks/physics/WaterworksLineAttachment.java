/*
 * Places one end of a line at a block in a sub-level, with x, y and z offsets.
 */
package dev.belsatra.waterworks.physics;

import java.util.UUID;

import net.minecraft.core.BlockPos;

public record WaterworksLineAttachment(
    WaterworksLineAttachmentPoint point,
    UUID subLevelId,
    BlockPos blockPos,
    double xOffset,
    double yOffset,
    double zOffset
) {
}
