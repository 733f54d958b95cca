/*
 * Draws a sagging rope or cable between two world points as bundles of coloured line segments.
 * renderStrand and renderCable share one path: the sag depth comes from the span, interpolate
 * samples a parabolic curve at evenly spaced parameters, and each pair of samples gets a
 * perpendicular frame. emitSegment then draws offset copies of that segment around the frame, with
 * colours and sizes taken from a StrandStyle or CableStyle record. Both methods finish by marking
 * each endpoint with a small three-axis cross from renderConnector, and all output goes to the
 * lines render type relative to the origin block.
 */
package dev.belsatra.waterworks.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class RopeRenderUtil {
    private RopeRenderUtil() {
    }

    /**
     * Takes start and end in world coordinates and subtracts origin from every emitted point. If
     * style.segments() is zero or negative, the loop draws nothing and only the two endpoint
     * crosses appear.
     */
    public static void renderStrand(
        PoseStack poseStack,
        MultiBufferSource bufferSource,
        BlockPos origin,
        Vec3 start,
        Vec3 end,
        StrandStyle style
    ) {
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.lines());
        double distance = start.distanceTo(end);
        // Sag grows linearly with span and is capped. With baseSag 0.1, sagScale 0.05 and maxSag
        // 0.5, a 6-block span gives 0.4, while a 10-block span would give 0.6 and is cut to 0.5.
        double sag = Math.min(style.maxSag(), style.baseSag() + distance * style.sagScale());

        for (int segment = 0; segment < style.segments(); segment++) {
            // t0 and t1 split the span into equal parameter steps, so consecutive segments share
            // endpoints; with 4 segments the pairs are 0 to 0.25, 0.25 to 0.5, 0.5 to 0.75 and
            // 0.75 to 1.
            double t0 = (double) segment / style.segments();
            double t1 = (double) (segment + 1) / style.segments();
            Vec3 a = interpolate(start, end, origin, t0, sag);
            Vec3 b = interpolate(start, end, origin, t1, sag);
            Vec3 tangent = b.subtract(a);
            // Crossing the segment direction with world up gives a horizontal side vector. That
            // vector vanishes when the segment is vertical or has no length, so the world X axis
            // is used instead to keep the offsets finite.
            Vec3 lateral = tangent.cross(new Vec3(0.0, 1.0, 0.0));
            if (lateral.lengthSqr() < 1.0E-6) {
                lateral = new Vec3(1.0, 0.0, 0.0);
            } else {
                lateral = lateral.normalize();
            }
            // Crossing the tangent with the side vector gives the third axis of the frame, which
            // points up or down for a horizontal rope; the Z axis fallback covers a zero-length
            // tangent.
            Vec3 vertical = tangent.cross(lateral);
            if (vertical.lengthSqr() < 1.0E-6) {
                vertical = new Vec3(0.0, 0.0, 1.0);
            } else {
                vertical = vertical.normalize();
            }

            // Four copies of the segment are drawn, shifted to both sides and above and below the
            // centre line, so the rope reads as having thickness; the positive offsets use the
            // main colour and the negative offsets the shadow colour.
            emitSegment(poseStack, consumer, a, b, lateral.scale(style.radius()), style.mainRed(), style.mainGreen(), style.mainBlue());
            emitSegment(poseStack, consumer, a, b, lateral.scale(-style.radius()), style.shadowRed(), style.shadowGreen(), style.shadowBlue());
            // The vertical offsets are only 0.65 of the radius, which gives a flatter
            // cross-section than the side offsets.
            emitSegment(poseStack, consumer, a, b, vertical.scale(style.radius() * 0.65), style.mainRed(), style.mainGreen(), style.mainBlue());
            emitSegment(poseStack, consumer, a, b, vertical.scale(-style.radius() * 0.65), style.shadowRed(), style.shadowGreen(), style.shadowBlue());
        }

        // Each endpoint cross has arms of 2.2 times the radius, is drawn in the main colour and
        // sits at the unsagged start and end points.
        renderConnector(poseStack, consumer, origin, start, style.radius() * 2.2, style.mainRed(), style.mainGreen(), style.mainBlue());
        renderConnector(poseStack, consumer, origin, end, style.radius() * 2.2, style.mainRed(), style.mainGreen(), style.mainBlue());
    }

    /**
     * Follows the same sag and frame steps as renderStrand but draws six lines per segment: sheath
     * and shadow lines on four sides at full and 0.72 radius, plus a highlight line and a core
     * line.
     */
    public static void renderCable(
        PoseStack poseStack,
        MultiBufferSource bufferSource,
        BlockPos origin,
        Vec3 start,
        Vec3 end,
        CableStyle style
    ) {
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.lines());
        double distance = start.distanceTo(end);
        double sag = Math.min(style.maxSag(), style.baseSag() + distance * style.sagScale());

        for (int segment = 0; segment < style.segments(); segment++) {
            double t0 = (double) segment / style.segments();
            double t1 = (double) (segment + 1) / style.segments();
            Vec3 a = interpolate(start, end, origin, t0, sag);
            Vec3 b = interpolate(start, end, origin, t1, sag);
            Vec3 tangent = b.subtract(a);
            Vec3 lateral = tangent.cross(new Vec3(0.0, 1.0, 0.0));
            if (lateral.lengthSqr() < 1.0E-6) {
                lateral = new Vec3(1.0, 0.0, 0.0);
            } else {
                lateral = lateral.normalize();
            }
            Vec3 vertical = tangent.cross(lateral);
            if (vertical.lengthSqr() < 1.0E-6) {
                vertical = new Vec3(0.0, 0.0, 1.0);
            } else {
                vertical = vertical.normalize();
            }

            // phase is 1 on even segments and -1 on odd ones, so the highlight and core lines jump
            // to the other side at each segment boundary.
            double phase = (segment & 1) == 0 ? 1.0 : -1.0;

            emitSegment(poseStack, consumer, a, b, lateral.scale(style.radius()), style.sheathRed(), style.sheathGreen(), style.sheathBlue());
            emitSegment(poseStack, consumer, a, b, lateral.scale(-style.radius()), style.shadowRed(), style.shadowGreen(), style.shadowBlue());
            emitSegment(poseStack, consumer, a, b, vertical.scale(style.radius() * 0.72), style.sheathRed(), style.sheathGreen(), style.sheathBlue());
            emitSegment(poseStack, consumer, a, b, vertical.scale(-style.radius() * 0.72), style.shadowRed(), style.shadowGreen(), style.shadowBlue());
            // The highlight sits 0.82 radius above the centre and 0.36 radius to one side; the
            // core line mirrors it below, so the two always lie on opposite sides of the cable.
            emitSegment(poseStack, consumer, a, b, lateral.scale(style.radius() * 0.36 * phase).add(vertical.scale(style.radius() * 0.82)), style.highlightRed(), style.highlightGreen(), style.highlightBlue());
            emitSegment(poseStack, consumer, a, b, lateral.scale(style.radius() * -0.36 * phase).add(vertical.scale(-style.radius() * 0.82)), style.coreRed(), style.coreGreen(), style.coreBlue());
        }

        // Cable endpoint crosses are smaller than rope ones, at 1.75 times the radius, and use the
        // highlight colour.
        renderConnector(poseStack, consumer, origin, start, style.radius() * 1.75, style.highlightRed(), style.highlightGreen(), style.highlightBlue());
        renderConnector(poseStack, consumer, origin, end, style.radius() * 1.75, style.highlightRed(), style.highlightGreen(), style.highlightBlue());
    }

    /**
     * RenderType.lines consumes vertices in pairs, so each call must add exactly two. The normal
     * is the line direction and alpha 255 makes every line opaque.
     */
    private static void emitSegment(PoseStack poseStack, VertexConsumer consumer, Vec3 a, Vec3 b, Vec3 offset, int red, int green, int blue) {
        emitPlainLine(poseStack, consumer, a.add(offset), b.add(offset), red, green, blue);
    }

    /**
     * Receives the unsagged world endpoint rather than an interpolated point, so it converts that
     * point to origin-relative coordinates itself. It then draws one line along each world axis,
     * each twice radius long and centred on the point.
     */
    private static void renderConnector(PoseStack poseStack, VertexConsumer consumer, BlockPos origin, Vec3 worldPoint, double radius, int red, int green, int blue) {
        Vec3 point = new Vec3(worldPoint.x - origin.getX(), worldPoint.y - origin.getY(), worldPoint.z - origin.getZ());
        emitPlainLine(poseStack, consumer, point.add(-radius, 0.0, 0.0), point.add(radius, 0.0, 0.0), red, green, blue);
        emitPlainLine(poseStack, consumer, point.add(0.0, -radius, 0.0), point.add(0.0, radius, 0.0), red, green, blue);
        emitPlainLine(poseStack, consumer, point.add(0.0, 0.0, -radius), point.add(0.0, 0.0, radius), red, green, blue);
    }

    /**
     * Writes both vertices of one line through the current pose, so any transform already pushed
     * on poseStack applies to the positions and to the normal alike.
     */
    private static void emitPlainLine(PoseStack poseStack, VertexConsumer consumer, Vec3 from, Vec3 to, int red, int green, int blue) {
        Vec3 normal = to.subtract(from).normalize();
        consumer.addVertex(poseStack.last(), (float) from.x, (float) from.y, (float) from.z)
                .setColor(red, green, blue, 255).setNormal(poseStack.last(), (float) normal.x, (float) normal.y, (float) normal.z);
        consumer.addVertex(poseStack.last(), (float) to.x, (float) to.y, (float) to.z)
                .setColor(red, green, blue, 255).setNormal(poseStack.last(), (float) normal.x, (float) normal.y, (float) normal.z);
    }

    /**
     * Returns the rope point at parameter t in origin-relative coordinates: a straight-line lerp
     * between start and end, lowered on Y by a parabolic sag.
     */
    private static Vec3 interpolate(Vec3 start, Vec3 end, BlockPos origin, double t, double sag) {
        double inverse = 1.0 - t;
        // 4t(1 - t) is 0 at both ends and 1 at t = 0.5, so the endpoints stay fixed and the
        // midpoint drops by the full sag; at t = 0.25 the factor is 0.75.
        double curve = 4.0 * t * inverse;
        double x = Mth.lerp(t, start.x, end.x) - origin.getX();
        double y = Mth.lerp(t, start.y, end.y) - origin.getY() - curve * sag;
        double z = Mth.lerp(t, start.z, end.z) - origin.getZ();
        return new Vec3(x, y, z);
    }

    /**
     * Colour components go straight to setColor alongside alpha 255, so they are expected in the 0
     * to 255 range; radius scales every offset and the endpoint crosses.
     */
    public record StrandStyle(int segments, double radius, double baseSag, double sagScale, double maxSag, int mainRed, int mainGreen, int mainBlue, int shadowRed, int shadowGreen, int shadowBlue) {
    }

    /**
     * The shadow colour draws the negative-side lines, the highlight and core colours draw the two
     * diagonal lines, and the highlight colour also draws the endpoint crosses.
     */
    public record CableStyle(int segments, double radius, double baseSag, double sagScale, double maxSag, int sheathRed, int sheathGreen, int sheathBlue, int shadowRed, int shadowGreen, int shadowBlue, int highlightRed, int highlightGreen, int highlightBlue, int coreRed, int coreGreen, int coreBlue) {
    }
}
