/*
 * Names which end of a line an attachment belongs to.
 */
package dev.belsatra.waterworks.physics;

public enum WaterworksLineAttachmentPoint {
    START,
    END
}
