/*
 * Wraps another vertex consumer and filters the quads sent through it against a sealed volume
 * described by a boundary clip context. Each vertex's attributes are staged in fields. They are
 * committed into four-slot arrays when setNormal or the next addVertex arrives, and every fourth
 * commit flushes a quad. A quad with all four corners inside is dropped. Otherwise a mask-backed
 * context cuts it into a grid of cells tested against the mask; without a mask, a quad with no
 * corner inside passes unchanged and the rest is clipped against the one volume face nearest an
 * inside corner. Positions are shifted by the origin on the way in and back by it on the way out,
 * so the delegate sees the caller's frame.
 */
package dev.belsatra.waterworks.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belsatra.waterworks.WaterworksConfig;
import dev.belsatra.waterworks.util.SealedVolumeTracker;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

import org.joml.Vector3d;

public final class ClippingVertexConsumer implements VertexConsumer {
    /**
     * The stream is grouped strictly in fours with no reset, so if its length is not a multiple of
     * four, the leftover vertices stay in the slot arrays and join the next group.
     */
    private static final int VERTS_PER_QUAD = 4;
    /**
     * Serves both as the tolerance for face tests and as the threshold for treating an edge as
     * parallel to the clip plane.
     */
    private static final float EPSILON = 1.0e-6f;
    /**
     * One constant per face of the context's local bounds; declaration order decides ties in
     * findDominantClipPlane.
     */
    private enum Plane {X_MIN, X_MAX, Y_MIN, Y_MAX, Z_MIN, Z_MAX}

    private final VertexConsumer delegate;
    private final SealedVolumeTracker.BoundaryClipContext clipContext;
    /**
     * Incoming positions are relative to this origin (the tesselated block's section); they are
     * clipped in the world and handed on relative to it again.
     */
    private final BlockPos origin;

    /**
     * Staging fields for the vertex being built. They are not reset after a commit, so an
     * attribute left unset on a vertex inherits the previous vertex's value, and ca starts at 255
     * so a stream that never sets a colour gets full alpha.
     */
    private float vx;
    private float vy;
    private float vz;
    private int cr;
    private int cg;
    private int cb;
    private int ca = 255;
    private float tu;
    private float tv;
    private int ou;
    private int ov;
    private int lu;
    private int lv;
    private float nx;
    private float ny;
    private float nz;
    /**
     * True from addVertex until the commit, so a setNormal followed by the next addVertex commits
     * the vertex only once.
     */
    private boolean vertexOpen;

    /**
     * Parallel arrays indexed by the vertex's slot within the current quad; ClipVertex(int)
     * snapshots one slot from all six.
     */
    private final float[][] positions = new float[VERTS_PER_QUAD][3];
    private final int[][] colors = new int[VERTS_PER_QUAD][4];
    private final float[][] uvs = new float[VERTS_PER_QUAD][2];
    private final int[][] overlays = new int[VERTS_PER_QUAD][2];
    private final int[][] lightmaps = new int[VERTS_PER_QUAD][2];
    private final float[][] normals = new float[VERTS_PER_QUAD][3];
    /**
     * Slot the next commit writes; it stays within 0..3 between calls because it wraps to 0 right
     * after the fourth commit flushes.
     */
    private int quadVertIdx;

    public ClippingVertexConsumer(final VertexConsumer delegate, final SealedVolumeTracker.BoundaryClipContext clipContext,
                                  final BlockPos origin) {
        this.delegate = delegate;
        this.clipContext = clipContext;
        this.origin = origin;
    }

    @Override
    public VertexConsumer addVertex(final float x, final float y, final float z) {
        // A vertex whose setNormal never came is committed here when the next one starts, carrying
        // whatever normal the staging fields held.
        if (this.vertexOpen) {
            commitStagedVertex();
        }
        // Moves the position into world space, e.g. origin (16, 64, 32) and x = 3.5 give vx =
        // 19.5.
        this.vx = x + this.origin.getX();
        this.vy = y + this.origin.getY();
        this.vz = z + this.origin.getZ();
        this.vertexOpen = true;
        return this;
    }

    @Override
    public VertexConsumer setColor(final int r, final int g, final int b, final int a) {
        this.cr = r;
        this.cg = g;
        this.cb = b;
        this.ca = a;
        return this;
    }

    @Override
    public VertexConsumer setUv(final float u, final float v) {
        this.tu = u;
        this.tv = v;
        return this;
    }

    @Override
    public VertexConsumer setUv1(final int u, final int v) {
        this.ou = u;
        this.ov = v;
        return this;
    }

    @Override
    public VertexConsumer setUv2(final int u, final int v) {
        this.lu = u;
        this.lv = v;
        return this;
    }

    @Override
    public VertexConsumer setNormal(final float x, final float y, final float z) {
        this.nx = x;
        this.ny = y;
        this.nz = z;
        // A vertex is closed as soon as its normal arrives, so the clipping sees complete quads
        // without waiting for the next addVertex.
        if (this.vertexOpen) {
            commitStagedVertex();
        }
        return this;
    }

    private void commitStagedVertex() {
        final int i = this.quadVertIdx;
        this.positions[i][0] = this.vx;
        this.positions[i][1] = this.vy;
        this.positions[i][2] = this.vz;
        this.colors[i][0] = this.cr;
        this.colors[i][1] = this.cg;
        this.colors[i][2] = this.cb;
        this.colors[i][3] = this.ca;
        this.uvs[i][0] = this.tu;
        this.uvs[i][1] = this.tv;
        this.overlays[i][0] = this.ou;
        this.overlays[i][1] = this.ov;
        this.lightmaps[i][0] = this.lu;
        this.lightmaps[i][1] = this.lv;
        this.normals[i][0] = this.nx;
        this.normals[i][1] = this.ny;
        this.normals[i][2] = this.nz;

        this.quadVertIdx++;
        this.vertexOpen = false;

        // flushQuad reads only the slot arrays, so the index can be reset after it returns.
        if (this.quadVertIdx == VERTS_PER_QUAD) {
            flushQuad();
            this.quadVertIdx = 0;
        }
    }

    private void flushQuad() {
        // How many corners the context reports inside decides which path the quad takes.
        int insideCount = 0;
        for (int i = 0; i < VERTS_PER_QUAD; i++) {
            if (this.clipContext.isInsideLocal(this.positions[i][0], this.positions[i][1], this.positions[i][2])) {
                insideCount++;
            }
        }
        // A fully covered quad is hidden by emitting nothing.
        if (insideCount == VERTS_PER_QUAD) {
            return;
        }

        // Taken even when no corner is inside: the grid test samples cell centres and corners, so
        // it can also remove inner parts of a quad whose four corners all lie outside.
        if (this.clipContext.maskBacked()) {
            emitMaskSubdividedQuad();
            return;
        }

        if (insideCount == 0 || this.clipContext.maskBacked()) {
            // No vertex lies inside the sealed volume: emit the quad unchanged.
            for (int i = 0; i < VERTS_PER_QUAD; i++) {
                emitVertex(new ClipVertex(i));
            }
            return;
        }

        // An empty list (no corner within the local bounds) or a result with fewer than three
        // vertices falls back to the original quad below.
        final List<ClipVertex> clipped = clipAgainstDominantPlane();
        if (clipped.size() < 3) {
            // If plane clipping leaves no usable polygon, fall back to the original quad.
            for (int i = 0; i < VERTS_PER_QUAD; i++) {
                emitVertex(new ClipVertex(i));
            }
            return;
        }
        // A clipped polygon of n vertices is sent as n - 2 quads.
        emitAsQuads(clipped);
    }

    private void emitMaskSubdividedQuad() {
        final ClipVertex v00 = new ClipVertex(0);
        final ClipVertex v01 = new ClipVertex(1);
        final ClipVertex v11 = new ClipVertex(2);
        final ClipVertex v10 = new ClipVertex(3);

        // A count s gives s * s cells of side 1 / s in the quad's parameter space, e.g. s = 4
        // gives step 0.25 and 16 cells, cell (1, 2) covering u 0.25..0.5 and v 0.5..0.75; a count
        // of zero yields no cells, so nothing is emitted.
        final int subdivisions = WaterworksConfig.waterOcclusionEdgeSubdivisions();
        final float step = 1.0f / subdivisions;
        for (int x = 0; x < subdivisions; x++) {
            final float u0 = x * step;
            final float u1 = (x + 1) * step;
            for (int y = 0; y < subdivisions; y++) {
                final float v0 = y * step;
                final float v1 = (y + 1) * step;

                // At the parameter extremes bilerpVertex returns corners 0, 1, 2 and 3 for (0,0),
                // (0,1), (1,1) and (1,0), so a, b, c and d keep the winding of the source quad.
                final ClipVertex a = bilerpVertex(v00, v01, v11, v10, u0, v0);
                final ClipVertex b = bilerpVertex(v00, v01, v11, v10, u0, v1);
                final ClipVertex c = bilerpVertex(v00, v01, v11, v10, u1, v1);
                final ClipVertex d = bilerpVertex(v00, v01, v11, v10, u1, v0);

                // A cell is dropped if any one of its five samples is inside, so cells only partly
                // covered are removed as well.
                if (isMaskCovered(v00, v01, v11, v10, u0, v0, u1, v1)) {
                    continue;
                }

                emitVertex(a);
                emitVertex(b);
                emitVertex(c);
                emitVertex(d);
            }
        }
    }

    private boolean isMaskCovered(
            final ClipVertex v00,
            final ClipVertex v01,
            final ClipVertex v11,
            final ClipVertex v10,
            final float u0,
            final float v0,
            final float u1,
            final float v1
    ) {
        // The centre sample catches coverage that touches none of the cell's four corners.
        final float centerU = (u0 + u1) * 0.5f;
        final float centerV = (v0 + v1) * 0.5f;
        return isInsideMask(v00, v01, v11, v10, centerU, centerV)
                || isInsideMask(v00, v01, v11, v10, u0, v0)
                || isInsideMask(v00, v01, v11, v10, u0, v1)
                || isInsideMask(v00, v01, v11, v10, u1, v1)
                || isInsideMask(v00, v01, v11, v10, u1, v0);
    }

    private boolean isInsideMask(
            final ClipVertex v00,
            final ClipVertex v01,
            final ClipVertex v11,
            final ClipVertex v10,
            final float u,
            final float v
    ) {
        // Only the interpolated position is used; the other blended attributes of the sample are
        // discarded.
        final ClipVertex sample = bilerpVertex(v00, v01, v11, v10, u, v);
        return this.clipContext.isInsideLocal(sample.x, sample.y, sample.z);
    }

    private List<ClipVertex> clipAgainstDominantPlane() {
        final Plane plane = findDominantClipPlane();
        if (plane == null) {
            return List.of();
        }

        // Working copy of the four staged corners in commit order.
        List<ClipVertex> clipped = new ArrayList<>(4);
        for (int i = 0; i < VERTS_PER_QUAD; i++) {
            clipped.add(new ClipVertex(i));
        }

        // Keeps the part of the quad lying at or beyond the chosen face, together with the
        // crossing points on that face.
        clipped = sutherlandHodgmanOutside(clipped, plane);
        return clipped;
    }

    /**
     * Only corners within the inclusive local bounds contribute. If none does, this returns null
     * and the caller falls back to the original quad. The face nearest to an inside corner is
     * picked: a candidate replaces the pick only when its distance is strictly smaller, so ties
     * keep the plane that comes earlier in enum order.
     */
    private Plane findDominantClipPlane() {
        // Example with local bounds 0..1 on every axis and an inside corner at (0.1, 0.5, 0.95):
        // the distances are X_MIN 0.1, X_MAX 0.9, Y_MIN 0.5, Y_MAX 0.5, Z_MIN 0.95 and Z_MAX 0.05,
        // so Z_MAX is picked with bestDistance 0.05, and a later corner must beat 0.05 to change
        // it.
        double bestDistance = Double.MAX_VALUE;
        Plane best = null;

        for (int i = 0; i < VERTS_PER_QUAD; i++) {
            final Vector3d local = this.clipContext.toLocal(
                    this.positions[i][0],
                    this.positions[i][1],
                    this.positions[i][2]
            );

            if (local.x >= this.clipContext.localMinX() && local.x <= this.clipContext.localMaxX()
                    && local.y >= this.clipContext.localMinY() && local.y <= this.clipContext.localMaxY()
                    && local.z >= this.clipContext.localMinZ() && local.z <= this.clipContext.localMaxZ()) {
                best = maybePick(best, Plane.X_MIN, local.x - this.clipContext.localMinX(), bestDistance);
                // The comparison is repeated so that bestDistance moves only when this candidate
                // just won, not when best already held this plane from an earlier corner.
                if (best == Plane.X_MIN && local.x - this.clipContext.localMinX() < bestDistance) {
                    bestDistance = local.x - this.clipContext.localMinX();
                }
                best = maybePick(best, Plane.X_MAX, this.clipContext.localMaxX() - local.x, bestDistance);
                if (best == Plane.X_MAX && this.clipContext.localMaxX() - local.x < bestDistance) {
                    bestDistance = this.clipContext.localMaxX() - local.x;
                }
                best = maybePick(best, Plane.Y_MIN, local.y - this.clipContext.localMinY(), bestDistance);
                if (best == Plane.Y_MIN && local.y - this.clipContext.localMinY() < bestDistance) {
                    bestDistance = local.y - this.clipContext.localMinY();
                }
                best = maybePick(best, Plane.Y_MAX, this.clipContext.localMaxY() - local.y, bestDistance);
                if (best == Plane.Y_MAX && this.clipContext.localMaxY() - local.y < bestDistance) {
                    bestDistance = this.clipContext.localMaxY() - local.y;
                }
                best = maybePick(best, Plane.Z_MIN, local.z - this.clipContext.localMinZ(), bestDistance);
                if (best == Plane.Z_MIN && local.z - this.clipContext.localMinZ() < bestDistance) {
                    bestDistance = local.z - this.clipContext.localMinZ();
                }
                best = maybePick(best, Plane.Z_MAX, this.clipContext.localMaxZ() - local.z, bestDistance);
                if (best == Plane.Z_MAX && this.clipContext.localMaxZ() - local.z < bestDistance) {
                    bestDistance = this.clipContext.localMaxZ() - local.z;
                }
            }
        }

        return best;
    }

    /**
     * Strict comparison: an equal distance keeps the current pick.
     */
    private Plane maybePick(final Plane current, final Plane candidate, final double candidateDist, final double currentBest) {
        if (candidateDist < currentBest) {
            return candidate;
        }
        return current;
    }

    private List<ClipVertex> sutherlandHodgmanOutside(final List<ClipVertex> input, final Plane plane) {
        if (input.isEmpty()) {
            return List.of();
        }

        final List<ClipVertex> output = new ArrayList<>(input.size() + 2);
        // Starting from the last vertex makes the first step handle the closing edge from the last
        // vertex back to the first.
        ClipVertex previous = input.get(input.size() - 1);
        boolean previousOutside = isOutside(previous, plane);

        for (final ClipVertex current : input) {
            final boolean currentOutside = isOutside(current, plane);
            // Four cases per edge: both ends outside keeps the current vertex; crossing outward
            // adds the crossing point then the current vertex; crossing inward adds only the
            // crossing point; both ends inside adds nothing.
            if (currentOutside && previousOutside) {
                output.add(current);
            } else if (currentOutside) {
                output.add(interpolateToPlane(previous, current, plane));
                output.add(current);
            } else if (previousOutside) {
                output.add(interpolateToPlane(previous, current, plane));
            }

            previous = current;
            previousOutside = currentOutside;
        }

        return output;
    }

    private boolean isOutside(final ClipVertex vertex, final Plane plane) {
        // Positions are mapped into the context's local frame before being compared with its
        // bounds.
        final Vector3d local = this.clipContext.toLocal(vertex.x, vertex.y, vertex.z);
        return switch (plane) {
            // Points on the face or up to EPSILON inside it count as outside, so vertices lying on
            // the boundary are kept, not cut.
            case X_MIN -> local.x <= this.clipContext.localMinX() + EPSILON;
            case X_MAX -> local.x >= this.clipContext.localMaxX() - EPSILON;
            case Y_MIN -> local.y <= this.clipContext.localMinY() + EPSILON;
            case Y_MAX -> local.y >= this.clipContext.localMaxY() - EPSILON;
            case Z_MIN -> local.z <= this.clipContext.localMinZ() + EPSILON;
            case Z_MAX -> local.z >= this.clipContext.localMaxZ() - EPSILON;
        };
    }

    private ClipVertex interpolateToPlane(final ClipVertex a, final ClipVertex b, final Plane plane) {
        final Vector3d localA = this.clipContext.toLocal(a.x, a.y, a.z);
        final Vector3d localB = this.clipContext.toLocal(b.x, b.y, b.z);
        final double aCoord = axisCoordinate(localA, plane);
        final double bCoord = axisCoordinate(localB, plane);
        final double planeValue = planeCoordinate(plane);
        final double denom = bCoord - aCoord;
        // Example: a at 0.2 and b at -0.3 with the plane at 0 give denom -0.5 and t = 0.4; a
        // near-zero denominator gives t = 0, returning a copy of a, and the clamp keeps the point
        // on the segment.
        float t = Math.abs(denom) < EPSILON ? 0.0f : (float) ((planeValue - aCoord) / denom);
        t = Math.max(0.0f, Math.min(1.0f, t));
        return lerpVertex(a, b, t);
    }

    private double axisCoordinate(final Vector3d value, final Plane plane) {
        return switch (plane) {
            // Both faces of an axis read the same coordinate; planeCoordinate supplies which
            // bound.
            case X_MIN, X_MAX -> value.x;
            case Y_MIN, Y_MAX -> value.y;
            case Z_MIN, Z_MAX -> value.z;
        };
    }

    private double planeCoordinate(final Plane plane) {
        return switch (plane) {
            case X_MIN -> this.clipContext.localMinX();
            case X_MAX -> this.clipContext.localMaxX();
            case Y_MIN -> this.clipContext.localMinY();
            case Y_MAX -> this.clipContext.localMaxY();
            case Z_MIN -> this.clipContext.localMinZ();
            case Z_MAX -> this.clipContext.localMaxZ();
        };
    }

    private void emitAsQuads(final List<ClipVertex> polygon) {
        // Fans out from the first vertex and sends each triangle as a quad whose fourth corner
        // repeats the anchor, e.g. p0..p4 become (p0, p1, p2, p0), (p0, p2, p3, p0) and (p0, p3,
        // p4, p0).
        final ClipVertex anchor = polygon.get(0);
        for (int i = 1; i < polygon.size() - 1; i++) {
            final ClipVertex b = polygon.get(i);
            final ClipVertex c = polygon.get(i + 1);
            emitVertex(anchor);
            emitVertex(b);
            emitVertex(c);
            emitVertex(anchor);
        }
    }

    private void emitVertex(final ClipVertex vertex) {
        // Subtracting the origin reverses the shift applied in addVertex; attributes are sent in
        // the same order this class expects, ending with the normal.
        this.delegate.addVertex(vertex.x - this.origin.getX(), vertex.y - this.origin.getY(), vertex.z - this.origin.getZ())
                .setColor(vertex.r, vertex.g, vertex.b, vertex.a)
                .setUv(vertex.u, vertex.v)
                .setUv1(vertex.ou, vertex.ov)
                .setUv2(vertex.lu, vertex.lv)
                .setNormal(vertex.nx, vertex.ny, vertex.nz);
    }

    private static float lerp(final float a, final float b, final float t) {
        // Not clamped; callers keep t within 0..1 or pass grid fractions in that range.
        return a + ((b - a) * t);
    }

    private static int lerpInt(final int a, final int b, final float t) {
        // Rounds to the nearest integer, e.g. a lightmap value going from 240 to 0 at t = 0.4
        // gives 144, and 255 to 0 at t = 0.5 gives 127.5, which rounds to 128.
        return Math.round(a + ((b - a) * t));
    }

    private ClipVertex lerpVertex(final ClipVertex a, final ClipVertex b, final float t) {
        return new ClipVertex(
                lerp(a.x, b.x, t),
                lerp(a.y, b.y, t),
                lerp(a.z, b.z, t),
                lerpInt(a.r, b.r, t),
                lerpInt(a.g, b.g, t),
                lerpInt(a.b, b.b, t),
                lerpInt(a.a, b.a, t),
                lerp(a.u, b.u, t),
                lerp(a.v, b.v, t),
                lerpInt(a.ou, b.ou, t),
                lerpInt(a.ov, b.ov, t),
                lerpInt(a.lu, b.lu, t),
                lerpInt(a.lv, b.lv, t),
                lerp(a.nx, b.nx, t),
                lerp(a.ny, b.ny, t),
                lerp(a.nz, b.nz, t)
        );
    }

    private ClipVertex bilerpVertex(
            final ClipVertex v00,
            final ClipVertex v01,
            final ClipVertex v11,
            final ClipVertex v10,
            final float u,
            final float v
    ) {
        // u runs from corner 0 toward corner 3 and from corner 1 toward corner 2, then v blends
        // between those two points.
        final ClipVertex uLeft = lerpVertex(v00, v10, u);
        final ClipVertex uRight = lerpVertex(v01, v11, u);
        return lerpVertex(uLeft, uRight, v);
    }

    /**
     * Immutable snapshot of one vertex; it is an inner class so the index constructor can read the
     * enclosing slot arrays, and each snapshot is taken during flushQuad, before the next commit
     * overwrites any slot.
     */
    private final class ClipVertex {
        private final float x;
        private final float y;
        private final float z;
        private final int r;
        private final int g;
        private final int b;
        private final int a;
        private final float u;
        private final float v;
        private final int ou;
        private final int ov;
        private final int lu;
        private final int lv;
        private final float nx;
        private final float ny;
        private final float nz;

        /**
         * Copies each attribute out of the given slot of the parallel arrays.
         */
        private ClipVertex(final int index) {
            this(
                    positions[index][0],
                    positions[index][1],
                    positions[index][2],
                    colors[index][0],
                    colors[index][1],
                    colors[index][2],
                    colors[index][3],
                    uvs[index][0],
                    uvs[index][1],
                    overlays[index][0],
                    overlays[index][1],
                    lightmaps[index][0],
                    lightmaps[index][1],
                    normals[index][0],
                    normals[index][1],
                    normals[index][2]
            );
        }

        private ClipVertex(
                final float x,
                final float y,
                final float z,
                final int r,
                final int g,
                final int b,
                final int a,
                final float u,
                final float v,
                final int ou,
                final int ov,
                final int lu,
                final int lv,
                final float nx,
                final float ny,
                final float nz
        ) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.r = r;
            this.g = g;
            this.b = b;
            this.a = a;
            this.u = u;
            this.v = v;
            this.ou = ou;
            this.ov = ov;
            this.lu = lu;
            this.lv = lv;
            this.nx = nx;
            this.ny = ny;
            this.nz = nz;
        }
    }
}
