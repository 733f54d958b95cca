/*
 * Draws sail cloth and a wind-direction arrow into the game's buffered vertex consumers.
 * renderSail builds a subdivided flat panel in a frame translated to sailPosition and turned by
 * boomRotation, picks its size and grid by SailType, and pushes each cell corner along local Z
 * using clothDeflection. renderRiggedSail instead takes three or four corner points in the
 * caller's current pose, lowers them toward the lowest point by the sheet amount, shifts them
 * sideways, and fans triangles from a center pushed along a wind-facing normal. All geometry ends
 * in addTexturedQuad or addTexturedTriangleUv, which emit front and back faces with constant light
 * and a force-tinted color.
 */
package dev.belsatra.waterworks.physics.wind_sails.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.belsatra.waterworks.physics.wind_sails.SailType;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Client-side rendering of sail cloth and the wind direction indicator.
 */
public class SailRenderer {

    /**
     * Wool texture shared by both sail paths, always bound with a cutout, no-cull entity render
     * type.
     */
    private static final ResourceLocation SAIL_TEXTURE =
        ResourceLocation.withDefaultNamespace("textures/block/white_wool.png");
    /**
     * Used only by the wind indicator, with a translucent render type so its alpha of 220 applies.
     */
    private static final ResourceLocation LINE_TEXTURE =
        ResourceLocation.withDefaultNamespace("textures/block/oak_planks.png");

    /**
     * Grid for the default branch: 30 columns by 5 rows gives 150 cells, each 0.15 wide and 1.2
     * tall on the 4.5 by 6 panel.
     */
    private static final int MAIN_HORIZONTAL_SECTIONS = 30;
    private static final int MAIN_VERTICAL_SECTIONS = 5;
    /**
     * Jib grid: a single row, so its shape comes only from the per-column heights in
     * drawTriangularSail.
     */
    private static final int JIB_HORIZONTAL_SECTIONS = 13;
    private static final int JIB_VERTICAL_SECTIONS = 1;

    /**
     * One packed light value passed to every vertex, so sail brightness never follows world
     * lighting.
     */
    private static final int DEFAULT_LIGHT = 0xF000F0;

    /**
     * Mainsail shortcut with windDifference fixed at 90, which clothDeflection maps to fullness
     * 0.92 (halved to 0.46 when windStrength is under 0.05).
     */
    public static void renderSail(PoseStack poseStack, MultiBufferSource bufferSource,
                                  Vec3 sailPosition, float boomRotation, float sailForce,
                                  float windStrength, float partialTick) {
        renderSail(poseStack, bufferSource, SailType.MAINSAIL, sailPosition,
            boomRotation, sailForce, windStrength, 90.0f, partialTick);
    }

    /**
     * Translate first, then rotate, so the boom rotation turns the panel about the vertical axis
     * through sailPosition; the panel spans x from -width/2 to width/2 and y from 0 to height in
     * that frame.
     */
    public static void renderSail(PoseStack poseStack, MultiBufferSource bufferSource,
                                  SailType sailType, Vec3 sailPosition, float boomRotation,
                                  float sailForce, float windStrength, float windDifference,
                                  float partialTick) {
        // Paired with the popPose at the end so the translate and rotation do not leak into the
        // caller's later draws.
        poseStack.pushPose();

        poseStack.translate(sailPosition.x, sailPosition.y, sailPosition.z);
        poseStack.mulPose(Axis.YP.rotationDegrees(boomRotation));

        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(SAIL_TEXTURE));
        Matrix4f pose = poseStack.last().pose();
        // Tint is computed once per sail, so every cell shares one color.
        int color = getColorForWindForce(sailForce);

        // Arguments after the consumer are columns, rows, width and height; JIB and SPINNAKER pass
        // leanForward true so height rises toward +x, LATEEN passes false so it falls, and
        // MAINSAIL or any unlisted type takes the default branch.
        switch (sailType) {
            case JIB -> drawTriangularSail(pose, consumer, JIB_HORIZONTAL_SECTIONS, JIB_VERTICAL_SECTIONS,
                3.25f, 6.0f, sailForce, windStrength, windDifference, partialTick, color, true);
            case SQUARE -> drawSquareSail(pose, consumer, 24, 4, 5.5f, 5.0f,
                sailForce, windStrength, windDifference, partialTick, color);
            case LATEEN -> drawTriangularSail(pose, consumer, 20, 3, 4.75f, 5.75f,
                sailForce, windStrength, windDifference, partialTick, color, false);
            case SPINNAKER -> drawTriangularSail(pose, consumer, 20, 4, 5.0f, 5.5f,
                sailForce, windStrength, windDifference, partialTick, color, true);
            default -> drawSquareSail(pose, consumer, MAIN_HORIZONTAL_SECTIONS, MAIN_VERTICAL_SECTIONS,
                4.5f, 6.0f, sailForce, windStrength, windDifference, partialTick, color);
        }

        poseStack.popPose();
    }

    /**
     * Corners are used as given in the current pose, with no translate or push here. Anything
     * other than 3 or 4 non-null points draws nothing.
     */
    public static void renderRiggedSail(PoseStack poseStack, MultiBufferSource bufferSource,
                                        Vec3[] points, SailType sailType, int sailIndex,
                                        float sailForce, float windStrength, float windAngle,
                                        float animationTime, float boomVisual,
                                        float sheetVisual, float maneuverVisual) {
        if (points == null || points.length < 3 || points.length > 4) return;
        for (Vec3 point : points) if (point == null) return;

        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(SAIL_TEXTURE));
        Matrix4f pose = poseStack.last().pose();
        // Force is clamped to 0..1 for the tint only; the raw value still feeds the flutter and
        // billow formulas below.
        int color = getColorForWindForce(Mth.clamp(sailForce, 0.0f, 1.0f));
        int alpha = 255;

        // Ripple amplitude is 0.13 times wind clamped to 0.35..3, so it ranges from about 0.046 to
        // 0.39.
        float flutter = 0.13f * Mth.clamp(windStrength, 0.35f, 3.0f);
        // Unit wind direction in the XZ plane, cosine on X and sine on Z, matching billowNormal
        // and renderWindIndicator.
        float windX = Mth.cos((float) Math.toRadians(windAngle));
        float windZ = Mth.sin((float) Math.toRadians(windAngle));
        Vec3 side = sailSide(points);
        // Computed from the unsheeted points; it keeps only x and z, so the vertical sheeting
        // below cannot move it.
        Vec3 mast = mastAxis(points);
        double bottom = minY(points);
        float sheet = Mth.clamp(sheetVisual, 0.0f, 1.0f);

        // A sheet amount of 0.02 or less counts as furled and draws nothing.
        if (sheet <= 0.02f) return;

        // Boom and maneuver offsets displace the sail sideways, weighted toward
        // the points farthest from the mast so the free edge swings the most.
        double boomOffset = Mth.clamp(boomVisual, -1.0f, 1.0f) * 2.4;
        double maneuverOffset = Mth.clamp(maneuverVisual, -1.0f, 1.0f) * 2.0;

        // Square sails stay centered: only ripple, leech flutter and row offset move them.
        if (sailType == SailType.SQUARE) {
            boomOffset = 0;
            maneuverOffset = 0;
        }

        // Each sail index gets a constant sideways shift, clamped to index ±8, so at most ±0.28;
        // index 3 moves 0.105 along the side vector.
        double rowOffset = Mth.clamp(sailIndex, -8, 8) * 0.035;
        Vec3[] animated = new Vec3[points.length];
        for (int i = 0; i < points.length; i++) {
            Vec3 point = points[i];
            // Scales each point's height above the lowest point by the sheet amount; with bottom
            // 60, y 66 and sheet 0.5 the point drops to 63, while the lowest point stays put.
            Vec3 sheeted = new Vec3(point.x, bottom + (point.y - bottom) * sheet, point.z);
            // A per-index phase of 1.7 radians keeps the corners from rippling in lockstep; the
            // ripple is applied along the wind direction.
            float ripple = Mth.sin(animationTime * 0.24f + i * 1.7f) * flutter * sheet;
            double edgeWeight = boomEndInfluence(points, mast, sheeted);
            // Leech flutter amplitude runs from 0.15 to 0.43 as force plus 0.18 times wind goes
            // from 0 to 1, and it is scaled by the edge weight so points at the mast barely move.
            double leechFlutter = (0.15 + 0.28 * Mth.clamp(sailForce + windStrength * 0.18f, 0.0f, 1.0f))
                * edgeWeight * Mth.sin(animationTime * 0.32f + i * 2.15f);
            // Every displacement is horizontal; y keeps the sheeted height.
            animated[i] = sheeted.add(
                windX * ripple + side.x * (((boomOffset + maneuverOffset) * edgeWeight) + leechFlutter + rowOffset),
                0,
                windZ * ripple + side.z * (((boomOffset + maneuverOffset) * edgeWeight) + leechFlutter + rowOffset));
        }

        if (animated.length == 3) {
            addInflatedTriangle(pose, consumer, animated, color, alpha, sailForce, windStrength, windAngle, animationTime);
        } else {
            addInflatedQuad(pose, consumer, animated, color, alpha, sailForce, windStrength, windAngle, animationTime);
        }
    }

    // Inflated sail: the panel is fanned out from a center vertex that is pushed
    // along the wind-facing normal, so the cloth bows toward the wind.
    private static void addInflatedTriangle(Matrix4f pose, VertexConsumer consumer, Vec3[] points,
                                            int color, int alpha, float sailForce, float windStrength,
                                            float windAngle, float animationTime) {
        Vec3 center = inflatedCenter(points, sailForce, windStrength, windAngle, animationTime);
        // Triangle corners map to texture points (0,0), (1,0) and (0.5,1), and the center to
        // (0.5,0.5), so the fan covers the texture without seams.
        addTexturedTriangleUv(pose, consumer, points[0], points[1], center, 0, 0, 1, 0, 0.5f, 0.5f, color, alpha);
        addTexturedTriangleUv(pose, consumer, points[1], points[2], center, 1, 0, 0.5f, 1, 0.5f, 0.5f, color, alpha);
        addTexturedTriangleUv(pose, consumer, points[2], points[0], center, 0.5f, 1, 0, 0, 0.5f, 0.5f, color, alpha);
    }

    /**
     * Four triangles are fanned from one center, with the corners mapped to texture corners in
     * order, so the points must run around the perimeter or the triangles overlap.
     */
    private static void addInflatedQuad(Matrix4f pose, VertexConsumer consumer, Vec3[] points,
                                        int color, int alpha, float sailForce, float windStrength,
                                        float windAngle, float animationTime) {
        Vec3 center = inflatedCenter(points, sailForce, windStrength, windAngle, animationTime);
        addTexturedTriangleUv(pose, consumer, points[0], points[1], center, 0, 0, 1, 0, 0.5f, 0.5f, color, alpha);
        addTexturedTriangleUv(pose, consumer, points[1], points[2], center, 1, 0, 1, 1, 0.5f, 0.5f, color, alpha);
        addTexturedTriangleUv(pose, consumer, points[2], points[3], center, 1, 1, 0, 1, 0.5f, 0.5f, color, alpha);
        addTexturedTriangleUv(pose, consumer, points[3], points[0], center, 0, 1, 0, 0, 0.5f, 0.5f, color, alpha);
    }

    /**
     * Starts from the plain average of the corners, which is returned unchanged when both clamped
     * force and wind are 0.02 or less.
     */
    private static Vec3 inflatedCenter(Vec3[] points, float sailForce, float windStrength,
                                       float windAngle, float animationTime) {
        Vec3 center = Vec3.ZERO;
        for (Vec3 point : points) center = center.add(point);
        center = center.scale(1.0 / points.length);

        float drive = Mth.clamp(sailForce, 0.0f, 1.0f);
        float wind = Mth.clamp(windStrength, 0.0f, 2.0f);
        if (wind <= 0.02f && drive <= 0.02f) return center;

        Vec3 normal = billowNormal(points, windAngle);
        // Slow ±14% oscillation so the bulge eases off and refills
        // instead of holding a fixed full inflation.
        double breath = 0.86 + 0.14 * Mth.sin(animationTime * 0.11f);
        // With drive 0.5 and wind 1.0: 0.28 + 0.625 + 0.42×0.35 ≈ 1.052, then × 0.65 ≈ 0.684, and
        // × breath gives a push of about 0.49 to 0.68.
        double billow = 0.28 + drive * 1.25 + Mth.clamp(wind * 0.42f, 0.0f, 1.15f) * 0.35;
        billow *= Mth.clamp(wind * 0.65f, 0.18f, 1.25f) * breath;
        return center.add(normal.scale(billow));
    }

    /**
     * The normal comes from the first two edges at points[0], so a quad's fourth point never
     * affects it.
     */
    private static Vec3 billowNormal(Vec3[] points, float windAngle) {
        Vec3 a = points[1].subtract(points[0]);
        Vec3 b = points[2].subtract(points[0]);
        Vec3 normal = a.cross(b);
        // Collinear or coincident points give a near-zero cross product; the horizontal side
        // vector is used instead.
        if (normal.lengthSqr() <= 0.000001) {
            normal = sailSide(points);
        } else {
            normal = normal.normalize();
        }

        Vec3 wind = new Vec3(Mth.cos((float) Math.toRadians(windAngle)), 0,
            Mth.sin((float) Math.toRadians(windAngle)));
        // Flipping keeps the normal in the same half-space as the wind vector; a normal exactly
        // perpendicular to the wind is left as is.
        if (normal.dot(wind) < 0) {
            normal = normal.scale(-1.0);
        }
        return normal;
    }

    /**
     * Returns the horizontal perpendicular of the first-to-last edge, (x, z) → (-z, x); an edge of
     * (2, 5, 0) gives (0, 0, 1).
     */
    private static Vec3 sailSide(Vec3[] points) {
        Vec3 first = points[points.length - 1].subtract(points[0]);
        // A purely vertical first-to-last edge has no horizontal part, so the edge to points[2] is
        // tried next.
        if (first.horizontalDistanceSqr() <= 0.000001 && points.length > 2) {
            first = points[2].subtract(points[0]);
        }
        Vec3 side = new Vec3(-first.z, 0, first.x);
        // If every candidate edge is vertical, +X is used so callers always get a unit vector.
        if (side.horizontalDistanceSqr() <= 0.000001) {
            return new Vec3(1, 0, 0);
        }
        return side.normalize();
    }

    private static double minY(Vec3[] points) {
        double y = points[0].y;
        for (Vec3 point : points) {
            y = Math.min(y, point.y);
        }
        return y;
    }

    /**
     * Scores every point pair by vertical span minus 0.75 times horizontal span and keeps the most
     * upright pair. For (0,0,0), (0,6,0) and (4,0,0), the first pair scores 6 and wins. Only the
     * midpoint's x and z are kept.
     */
    private static Vec3 mastAxis(Vec3[] points) {
        Vec3 bestTop = points[0];
        Vec3 bestBottom = points[0];
        double bestScore = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < points.length; i++) {
            for (int j = i + 1; j < points.length; j++) {
                Vec3 a = points[i];
                Vec3 b = points[j];
                double horizontal = a.subtract(b).horizontalDistance();
                double vertical = Math.abs(a.y - b.y);
                double score = vertical - horizontal * 0.75;
                if (score > bestScore) {
                    bestScore = score;
                    bestTop = a;
                    bestBottom = b;
                }
            }
        }
        return new Vec3((bestTop.x + bestBottom.x) * 0.5, 0, (bestTop.z + bestBottom.z) * 0.5);
    }

    private static double topInfluence(Vec3[] points, Vec3 point) {
        double minY = point.y;
        double maxY = point.y;
        for (Vec3 sailPoint : points) {
            minY = Math.min(minY, sailPoint.y);
            maxY = Math.max(maxY, sailPoint.y);
        }
        double span = Math.max(0.25, maxY - minY);
        return Mth.clamp((float) ((point.y - minY) / span), 0.0f, 1.0f);
    }

    /**
     * Squared ratio of a point's horizontal distance from the mast to the farthest corner's; with
     * a farthest distance of 4 and a point at 2 the weight is 0.25.
     */
    private static double boomEndInfluence(Vec3[] points, Vec3 mast, Vec3 point) {
        double maxHorizontal = 0.0;
        for (Vec3 sailPoint : points) {
            maxHorizontal = Math.max(maxHorizontal, horizontalDistance(mast, sailPoint));
        }
        // When all corners sit on the mast axis, full weight is returned instead of dividing by
        // zero.
        if (maxHorizontal <= 0.0001) return 1.0;

        double horizontal = horizontalDistance(mast, point);
        double falloff = Mth.clamp((float) (horizontal / maxHorizontal), 0.0f, 1.0f);
        return falloff * falloff;
    }

    private static double horizontalDistance(Vec3 a, Vec3 b) {
        double dx = b.x - a.x;
        double dz = b.z - a.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Walks columns, then rows, emitting one cell per grid slot; zero or negative section counts
     * draw nothing.
     */
    private static void drawSquareSail(Matrix4f pose, VertexConsumer consumer, int horizontalSections,
                                       int verticalSections, float width, float height, float sailForce,
                                       float windStrength, float windDifference, float partialTick, int color) {
        if (horizontalSections <= 0 || verticalSections <= 0) return;

        for (int u = 0; u < horizontalSections; u++) {
            for (int v = 0; v < verticalSections; v++) {
                float u0 = (float) u / horizontalSections;
                float u1 = (float) (u + 1) / horizontalSections;
                float v0 = (float) v / verticalSections;
                float v1 = (float) (v + 1) / verticalSections;

                float x0 = u0 * width - width * 0.5f;
                float x1 = u1 * width - width * 0.5f;
                float sy0 = v0 * height;
                float sy1 = v1 * height;

                emitClothQuad(pose, consumer, x0, sy0, x1, sy1, u, v, horizontalSections,
                    sailForce, windStrength, windDifference, partialTick, color);
            }
        }
    }

    /**
     * Each column is a rectangle whose height is the shorter of its two edge heights, at least
     * 0.25, giving a stepped triangle. For the jib (13 columns, height 6), column 0 is 0.25 tall
     * and column 12 is about 5.54.
     */
    private static void drawTriangularSail(Matrix4f pose, VertexConsumer consumer, int horizontalSections,
                                           int verticalSections, float width, float height, float sailForce,
                                           float windStrength, float windDifference, float partialTick,
                                           int color, boolean leanForward) {
        if (horizontalSections <= 0 || verticalSections <= 0) return;

        for (int u = 0; u < horizontalSections; u++) {
            float u0 = (float) u / horizontalSections;
            float u1 = (float) (u + 1) / horizontalSections;
            float h0 = height * (leanForward ? u0 : 1.0f - u0);
            float h1 = height * (leanForward ? u1 : 1.0f - u1);
            float localHeight = Math.max(0.25f, Math.min(h0, h1));

            for (int v = 0; v < verticalSections; v++) {
                float v0 = (float) v / verticalSections;
                float v1 = (float) (v + 1) / verticalSections;
                float x0 = u0 * width - width * 0.5f;
                float x1 = u1 * width - width * 0.5f;
                float sy0 = v0 * localHeight;
                float sy1 = v1 * localHeight;

                emitClothQuad(pose, consumer, x0, sy0, x1, sy1, u, v, horizontalSections,
                    sailForce, windStrength, windDifference, partialTick, color);
            }
        }
    }

    /**
     * Deflection is taken at integer grid corners, so neighboring cells share edge values and the
     * cloth has no gaps between cells.
     */
    private static void emitClothQuad(Matrix4f pose, VertexConsumer consumer, float x0, float sy0,
                                      float x1, float sy1, int u, int v, int horizontalSections,
                                      float sailForce, float windStrength, float windDifference,
                                      float partialTick, int color) {
        float z00 = clothDeflection(u, v, horizontalSections, sailForce, windStrength, windDifference, partialTick);
        float z10 = clothDeflection(u + 1, v, horizontalSections, sailForce, windStrength, windDifference, partialTick);
        float z11 = clothDeflection(u + 1, v + 1, horizontalSections, sailForce, windStrength, windDifference, partialTick);
        float z01 = clothDeflection(u, v + 1, horizontalSections, sailForce, windStrength, windDifference, partialTick);

        float texU0 = (float) u / horizontalSections;
        float texU1 = (float) (u + 1) / horizontalSections;
        // Texture V maps 6 units of height to one texture repeat and clamps, so cells above height
        // 6 reuse the top row of the texture.
        float texV0 = Mth.clamp(sy0 / 6.0f, 0.0f, 1.0f);
        float texV1 = Mth.clamp(sy1 / 6.0f, 0.0f, 1.0f);

        addTexturedQuad(pose, consumer,
            x0, sy0, z00,
            x1, sy0, z10,
            x1, sy1, z11,
            x0, sy1, z01,
            texU0, texU1, texV0, texV1,
            color, 255);
    }

    /**
     * Returns the local-Z offset of one grid corner from the wind angle, strength, force and
     * partialTick.
     */
    private static float clothDeflection(int u, int v, int horizontalSections, float sailForce,
                                         float windStrength, float windDifference, float partialTick) {
        if (horizontalSections <= 0) return 0.0f;

        // Fullness by the absolute wrapped angle: 0° gives 0, 15° gives 0.5, 30° through 150°
        // gives 0.92 after the clamp, and 165° gives 0.5.
        float differenceAbs = Math.abs(Mth.wrapDegrees(windDifference));
        float fullness;
        if (differenceAbs > 30.0f && differenceAbs < 150.0f) {
            fullness = 0.92f;
        } else if (differenceAbs > 150.0f) {
            fullness = Math.abs(differenceAbs - 180.0f) / 30.0f;
        } else {
            fullness = differenceAbs / 30.0f;
        }
        if (windStrength < 0.05f) fullness *= 0.5f;
        fullness = Mth.clamp(fullness, 0.0f, 0.92f);

        // Chooses which side the cloth bulges toward; a wrapped difference of exactly 0 counts as
        // negative.
        int phaseSign = Mth.wrapDegrees(windDifference) > 0 ? 1 : -1;
        float center = horizontalSections * 0.25f;
        // Parabola that peaks at 0.65 a quarter of the way across; with 30 columns the center is
        // 7.5 and u=0 gives about -0.36.
        float lift = ((-0.018f * ((u - center) * (u - center))) + 0.65f) * phaseSign;
        // Logarithmic ramp from the nearer edge: u=0 gives 0.1, and u=10 reaches above 1 before
        // the clamp; the far edge (horizontalSections - u = 0) also gives 0.1.
        float edgeFalloff = 0.4f * (float) Math.log(Math.max(1.0f, u + 1.0f)) + 0.1f;
        if (u > horizontalSections * 0.5f) {
            edgeFalloff = 0.4f * (float) Math.log(Math.max(1.0f, horizontalSections - u)) + 0.1f;
        }
        edgeFalloff = Mth.clamp(edgeFalloff, 0.0f, 1.0f);

        // Phase moves only with partialTick, at a rate of windStrength×20 with a floor of 0.1.
        float frameTime = -(Math.max(0.1f, windStrength * 20.0f)) * partialTick;
        float flutter = 0.35f * Mth.sin(0.1f * ((float) u * 4.0f + (float) v * 4.0f + frameTime));
        // Near full fullness the flutter ignores the row, so each column moves as one piece.
        if (fullness >= 0.9f) {
            flutter = 0.35f * Mth.sin(0.1f * ((float) u * 4.0f + frameTime));
        }

        // Blends the steady bulge with flutter by fullness, then scales by force plus 0.2 clamped
        // to 0.2..1, so a sail with no force still moves at 20%.
        float offset = ((lift * fullness) + (flutter * (1.0f - fullness))) * edgeFalloff;
        offset *= Mth.clamp(sailForce + 0.2f, 0.2f, 1.0f);
        return Float.isFinite(offset) ? offset : 0.0f;
    }

    private static void addTexturedQuad(Matrix4f pose, VertexConsumer consumer,
                                        float x0, float y0, float z0, float x1, float y1, float z1,
                                        float x2, float y2, float z2, float x3, float y3, float z3,
                                        float u0, float u1, float v0, float v1, int color, int alpha) {
        // One non-finite value drops the whole quad, so no half-built primitive reaches the
        // buffer.
        if (!allFinite(x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, z3, u0, u1, v0, v1)) {
            return;
        }

        // Unpacks 8-bit RGB from the packed tint; alpha comes separately from the caller.
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;

        // The front face is the quad (0,1,2,3) with normal +Z; the back face repeats it in
        // reverse winding with normal -Z, so both sides are drawn.
        addVertex(pose, consumer, x0, y0, z0, r, g, b, alpha, u0, v0, 1);
        addVertex(pose, consumer, x1, y1, z1, r, g, b, alpha, u1, v0, 1);
        addVertex(pose, consumer, x2, y2, z2, r, g, b, alpha, u1, v1, 1);
        addVertex(pose, consumer, x3, y3, z3, r, g, b, alpha, u0, v1, 1);

        addVertex(pose, consumer, x3, y3, z3, r, g, b, alpha, u0, v1, -1);
        addVertex(pose, consumer, x2, y2, z2, r, g, b, alpha, u1, v1, -1);
        addVertex(pose, consumer, x1, y1, z1, r, g, b, alpha, u1, v0, -1);
        addVertex(pose, consumer, x0, y0, z0, r, g, b, alpha, u0, v0, -1);
    }

    private static void addTexturedTriangle(Matrix4f pose, VertexConsumer consumer,
                                            Vec3 a, Vec3 b, Vec3 c, int color, int alpha) {
        addTexturedTriangleUv(pose, consumer, a, b, c, 0, 0, 1, 0, 0.5f, 1, color, alpha);
    }

    /**
     * Entity render types take quads, so each face repeats one vertex and collapses the quad to a
     * triangle: c on the front face and a on the back.
     */
    private static void addTexturedTriangleUv(Matrix4f pose, VertexConsumer consumer,
                                              Vec3 a, Vec3 b, Vec3 c,
                                              float u0, float v0, float u1, float v1,
                                              float u2, float v2, int color, int alpha) {
        if (!allFinite((float) a.x, (float) a.y, (float) a.z,
                (float) b.x, (float) b.y, (float) b.z,
                (float) c.x, (float) c.y, (float) c.z,
                u0, v0, u1, v1, u2, v2)) return;
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int bl = color & 0xFF;

        addVertex(pose, consumer, (float) a.x, (float) a.y, (float) a.z, r, g, bl, alpha, u0, v0, 1);
        addVertex(pose, consumer, (float) b.x, (float) b.y, (float) b.z, r, g, bl, alpha, u1, v1, 1);
        addVertex(pose, consumer, (float) c.x, (float) c.y, (float) c.z, r, g, bl, alpha, u2, v2, 1);
        addVertex(pose, consumer, (float) c.x, (float) c.y, (float) c.z, r, g, bl, alpha, u2, v2, 1);

        addVertex(pose, consumer, (float) c.x, (float) c.y, (float) c.z, r, g, bl, alpha, u2, v2, -1);
        addVertex(pose, consumer, (float) b.x, (float) b.y, (float) b.z, r, g, bl, alpha, u1, v1, -1);
        addVertex(pose, consumer, (float) a.x, (float) a.y, (float) a.z, r, g, bl, alpha, u0, v0, -1);
        addVertex(pose, consumer, (float) a.x, (float) a.y, (float) a.z, r, g, bl, alpha, u0, v0, -1);
    }

    /**
     * Normals are always (0,0,±1) in pose space, whatever the actual surface orientation is.
     */
    private static void addVertex(Matrix4f pose, VertexConsumer consumer, float x, float y, float z,
                                  int r, int g, int b, int alpha, float u, float v, int normalDirection) {
        consumer.addVertex(pose, x, y, z)
            .setColor(r, g, b, alpha)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(DEFAULT_LIGHT)
            .setNormal(0.0f, 0.0f, normalDirection);
    }

    private static boolean allFinite(float... values) {
        for (float value : values) {
            if (!Float.isFinite(value)) return false;
        }
        return true;
    }

    /**
     * Each channel is interpolated from 255 toward (200, 220, 240) as force goes from 0 to 1;
     * force 0.5 gives (227, 237, 247).
     */
    private static int getColorForWindForce(float sailForce) {
        int r = (int) Mth.lerp(sailForce, 255f, 200f);
        int g = (int) Mth.lerp(sailForce, 255f, 220f);
        int bl = (int) Mth.lerp(sailForce, 255f, 240f);
        return (r << 16) | (g << 8) | bl;
    }

    /**
     * The shaft length is 2 plus twice the wind speed, so a speed of 0.5 gives 3, drawn in the
     * plane y = 1 around the translated position.
     */
    public static void renderWindIndicator(PoseStack poseStack, MultiBufferSource bufferSource,
                                           Vec3 position, float windAngle, float windSpeed) {
        poseStack.pushPose();
        poseStack.translate(position.x, position.y, position.z);

        float length = 2.0f + windSpeed * 2.0f;
        float rad = (float) Math.toRadians(windAngle);
        float endX = (float) Math.cos(rad) * length;
        float endZ = (float) Math.sin(rad) * length;

        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityTranslucent(LINE_TEXTURE));
        Matrix4f pose = poseStack.last().pose();
        int color = getColorForWindForce(Mth.clamp(windSpeed, 0f, 1f));

        // Shaft corners are offset by ±thickness on both X and Z at each end.
        float thickness = 0.035f;
        addTexturedQuad(pose, consumer,
            -thickness, 1.0f, -thickness,
            thickness, 1.0f, thickness,
            endX + thickness, 1.0f, endZ + thickness,
            endX - thickness, 1.0f, endZ - thickness,
            0, 1, 0, 1, color, 220);

        // The two barbs sit 0.35 back from the tip at ±0.55 radians from the shaft, and the fourth
        // vertex raises the tip by 0.08.
        float arrow = 0.35f;
        float leftX = endX - (float) Math.cos(rad - 0.55f) * arrow;
        float leftZ = endZ - (float) Math.sin(rad - 0.55f) * arrow;
        float rightX = endX - (float) Math.cos(rad + 0.55f) * arrow;
        float rightZ = endZ - (float) Math.sin(rad + 0.55f) * arrow;
        addTexturedQuad(pose, consumer,
            endX, 1.0f, endZ,
            leftX, 1.0f, leftZ,
            endX, 1.08f, endZ,
            rightX, 1.0f, rightZ,
            0, 1, 0, 1, color, 220);

        poseStack.popPose();
    }
}
