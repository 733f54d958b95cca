package dev.belsatra.waterworks.util;

import dev.belsatra.waterworks.WaterworksConfig;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayDeque;
import java.util.HashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Built once in the constructor. It splits the expanded box into the open area reachable from the
 * root, placed blocks, and enclosed air pockets.
 */
public class ShipHull {

    //This hashset will contain all non-empty blocks inside the expanded bounding box
    private HashSet<Long> placedBlocks;

    //This hashset will contain every enclosed air pocket on a ship that is not connected to the open area
    private HashSet<Compartment> compartments;

    private Compartment mainShipArea;

    /**
     * These return copies of the sets. The Compartment objects inside are still shared with the
     * hull.
     */
    public final class CacheQuery {
        public HashSet<Compartment> queryCachedCompartments() {
            return new HashSet<Compartment>(compartments);
        }

        public HashSet<Long> queryCachedPlacedBlocks() {
            return new HashSet<Long>(placedBlocks);
        }

        public ShipHull.Compartment getMainShipArea() {
            return new Compartment(mainShipArea);
        }
    }

    public ShipHull(SubLevel subLevel) {

        //first, get bounding box
        var boundingBox = new BoundingBox3i(new BoundingBox3d(subLevel.boundingBox()));
        //expand by 1 on all sides, so we can guarantee one empty space above the outermost point
        boundingBox.expand(1, 1, 1);

        // Starts on the top layer of the expanded box, which lies above the ship's own bounds. The
        // loop below stops at the first empty position along +z.
        BlockPos.MutableBlockPos rootPosition = new BlockPos.MutableBlockPos(boundingBox.minX(), boundingBox.maxY(), boundingBox.minZ());


        //step along z one block at a time, starting from the top min-x/min-z corner, until we hit the nearest void
        while (!subLevel.getLevel().isEmptyBlock(rootPosition)) {
            rootPosition.move(0, 0, 1);
        }

        //first, get all possible blocks inside superbox, and throw them all into a hashset.
        //(excluding the max edges)
        HashSet<Long> workingBlockSet = findAllBlocks(subLevel);

        //if this somehow happens, you're not falling in anyway so there's no point in wasting time on it
        if (workingBlockSet == null) {
            // This propagates out of the constructor; HullCache.tick catches it.
            throw new IllegalStateException("Ship hull has no working block set");
        }

        //then, run a flood fill from rootPosition and collect a list of all blocks connected to rootPosition.
        //this is the large open area
        HashSet<Long> openBlocks = findAllConnected(subLevel, rootPosition);

        //now, collect all placed blocks into the placedBlocks hashset
        placedBlocks = findAllPlaced(subLevel, workingBlockSet);

        //remove the open area and all placed blocks from workingBlockSet before we run the algorithm
        workingBlockSet.removeAll(openBlocks);
        // The order does not matter. What remains is every empty position that cannot be reached
        // from the root, which means the enclosed pockets.
        workingBlockSet.removeAll(placedBlocks);

        //then, run a flood fill on each point until it's impossible to find any more points
        compartments = buildCompartments(
                subLevel, workingBlockSet
        );

        //put all the open blocks in a single compartment and store it
        mainShipArea = new Compartment(rootPosition.immutable(), openBlocks, 0.0);//no data for flood % of mainShipArea

    }

    public static void tick() {

    }

    /**
     * Compartment has no equals or hashCode, so the set keys on identity, and two pockets with
     * identical blocks stay separate entries.
     */
    private static HashSet<Compartment> buildCompartments(SubLevel subLevel, HashSet<Long> unreachableBlocks) {

        HashSet<Compartment> compartments = new HashSet<>();

        ArrayDeque<Long> workingBlockSet = new ArrayDeque<>(unreachableBlocks);

        Long blockLong;

        Compartment compartment;

        while (!workingBlockSet.isEmpty()) {

            blockLong = workingBlockSet.poll();

            if (blockLong == null) {
                continue;
            }

            compartment = Compartment.floodFill(subLevel, BlockPos.of(blockLong));

            // A null result drops only this seed. The pocket's other positions stay queued, and
            // each is retried, each costing up to the configured cap.
            if (compartment == null) {
                continue;
            }

            compartments.add(compartment);

            // Removing the filled pocket means each pocket produces one compartment, not one per
            // seed position.
            workingBlockSet.removeAll(compartment.getConstituents());

        }

        return compartments;
    }

    private static HashSet<Long> findAllBlocks(SubLevel subLevel) {

        HashSet<Long> blocks = new HashSet<>();

        BoundingBox3i boundingBox = new BoundingBox3i(new BoundingBox3d(subLevel.boundingBox()));
        //expand by 1 on all sides, so we can guarantee one empty space above the outermost point
        boundingBox.expand(1, 1, 1);

        for (int x = boundingBox.minX(); x < boundingBox.maxX(); x++) {

            for (int y = boundingBox.minY(); y < boundingBox.maxY(); y++) {

                for (int z = boundingBox.minZ(); z < boundingBox.maxZ(); z++) {
                    blocks.add(BlockPos.asLong(x, y, z));
                }
            }
        }

        if (blocks.isEmpty()) {
            return null;
        } else {
            return blocks;
        }
    }

    /**
     * Only positions in allBlocks are checked, so the exclusive max faces are never recorded as
     * placed.
     */
    private static HashSet<Long> findAllPlaced(SubLevel subLevel, HashSet<Long> allBlocks) {

        HashSet<Long> placedBlocks = new HashSet();

        var level = subLevel.getLevel();

        //iterate through every block in the box
        allBlocks.forEach(block -> {

            //if the block isn't empty, store it in the placedBlocks hashset because it's a placed block
            if (!level.isEmptyBlock(BlockPos.of(block))) {
                placedBlocks.add(block);
            }
        });

        return placedBlocks;
    }

    private static HashSet<Long> findConnectedCompartmentBlocks(SubLevel subLevel, BlockPos rootPosition) {
        if (subLevel == null || rootPosition == null) {
            throw new IllegalArgumentException("Null value supplied to space-filler algorithm");
        }

        int maxVisited = WaterworksConfig.maxCompartmentBlocksChecked();

        //first, get bounding box
        var boundingBox = new BoundingBox3i(new BoundingBox3d(subLevel.boundingBox()));
        //expand by 1 on all sides, so we can guarantee one empty space above the outermost point
        boundingBox.expand(1, 1, 1);

        //initialize the hashsets. Visited is used to avoid revisiting positions.
        HashSet<BlockPos> visited = new HashSet<>();
        HashSet<BlockPos> queued = new HashSet<>();
        HashSet<Long> open = new HashSet<>();

        //add the first airblock position to the queue
        queued.add(rootPosition);

        int x, y, z;


        // Breadth-first, one wave at a time. The cap is checked only between waves, so visited can
        // exceed maxVisited within the last wave.
        while (!queued.isEmpty()) {
            if (visited.size() >= maxVisited) {
                // Compartment.floodFill catches this and returns null.
                throw new IllegalStateException("Compartment with BlockPos " + rootPosition + " is too large");
            }

            ArrayDeque<BlockPos> nowVisiting = new ArrayDeque(queued);

            BlockPos block;
            queued.clear();

            while (!nowVisiting.isEmpty()) {
                block = nowVisiting.poll();

                if (block == null) {
                    continue;
                }

                x = block.getX();
                y = block.getY();
                z = block.getZ();

                //get rid of all duplicate values that will inevitably be re-added
                visited.add(block);

                //only visit empty, inbounds block positions
                if (!boundingBox.contains(x, y, z) || !subLevel.getLevel().isEmptyBlock(block)) {
                    continue; //if out of bounds, or solid, skip this one.
                }

                //if all filters passed, the location is inbounds and empty
                open.add(block.asLong());//so add it to the open set
                BlockPos nowTesting = new BlockPos(x, y, z);
                for (Direction dir : Direction.values()) { //for all six directions around the position
                    if (!visited.contains(nowTesting.relative(dir))) { //if not in the visited set add it to the queue
                        // queued is a set, so a neighbour reached from several positions in one
                        // wave is queued only once.
                        queued.add(nowTesting.relative(dir));
                    }
                }

            }
        }
        return open;
    }

    private static HashSet<Long> findAllConnected(SubLevel subLevel, BlockPos rootPosition) {
        if (subLevel == null || rootPosition == null) {
            throw new IllegalArgumentException("Null value supplied to space-filler algorithm");
        }

        //first, get bounding box
        var boundingBox = new BoundingBox3i(new BoundingBox3d(subLevel.boundingBox()));
        //expand by 1 on all sides, so we can guarantee one empty space above the outermost point
        boundingBox.expand(1, 1, 1);

        //initialize the hashsets. Visited is used to avoid revisiting positions.
        HashSet<BlockPos> visited = new HashSet<>();
        HashSet<BlockPos> queued = new HashSet<>();
        HashSet<Long> open = new HashSet<>();

        //add the first airblock position to the queue
        queued.add(rootPosition);

        int x, y, z;


        // This fill has no size cap. It covers everything empty and connected to the root inside
        // the box.
        while (!queued.isEmpty()) {
            ArrayDeque<BlockPos> nowVisiting = new ArrayDeque(queued);

            BlockPos block;
            queued.clear();

            while (!nowVisiting.isEmpty()) {
                block = nowVisiting.poll();

                if (block == null) {
                    continue;
                }

                x = block.getX();
                y = block.getY();
                z = block.getZ();

                //only visit inbounds block positions
                if (!boundingBox.contains(x, y, z)) {
                    // Out-of-bounds positions are never marked visited, so they can be queued
                    // again, and this check rejects them each time.
                    continue; //if out of bounds, skip this one.
                }

                //get rid of all duplicate values that will inevitably be re-added
                visited.add(block);

                //only flood through empty block positions
                if (subLevel.getLevel().isEmptyBlock(block)) {
                    open.add(block.asLong());

                    BlockPos nowTesting = new BlockPos(x, y, z);

                    for (Direction dir : Direction.values()) { //for all six directions around the position
                        if (!visited.contains(nowTesting.relative(dir))) { //if not in the visited set add it to the queue
                            queued.add(nowTesting.relative(dir));
                        }
                    }
                }
            }
        }
        return open;
    }

    public static class Compartment {
        private HashSet<Long> constituents;
        private BlockPos rootPosition;
        /**
         * a compartment will be stored as a point in space, and a list of all blocks within that point
         */

        private double floodPercent;

        /**
         * The given set is stored without copying and becomes owned by this compartment; merge and
         * mergeAll add to it.
         */
        public Compartment(BlockPos rootPosition, HashSet<Long> constituents, double floodPercent) {
            this.rootPosition = rootPosition;
            this.constituents = constituents;
            this.floodPercent = floodPercent;
        }

        public Compartment(BlockPos rootPosition, HashSet<Long> constituents) {
            this.rootPosition = rootPosition;
            this.constituents = constituents;
            this.floodPercent = 0.0;
        }

        /**
         * getConstituents and getRootPosition return copies, so the new compartment does not share
         * its block set with the original.
         */
        public Compartment(Compartment copying) {
            this.rootPosition = copying.getRootPosition();
            this.constituents = copying.getConstituents();
            this.floodPercent = copying.getFloodPercent();
        }

        public BlockPos getRootPosition() {
            return new BlockPos(rootPosition);
        }

        public HashSet<Long> getConstituents() {
            return new HashSet<Long>(constituents);
        }

        public double getFloodPercent() {
            return floodPercent;
        }

        public static Compartment floodFill(SubLevel subLevel, BlockPos rootPosition) {
            try {
                return new Compartment(rootPosition, findConnectedCompartmentBlocks(subLevel, rootPosition));
            } catch (IllegalStateException ignored) {
                return null;
            }
            //if the function takes too much time (more than config number of blocks), it throws an IllegalStateException.
        }

        public void mergeAll(HashSet<Compartment> mergingIn) {

            if (mergingIn == null || mergingIn.isEmpty()) {
                throw new IllegalArgumentException("Cannot merge compartments, none supplied");
            }

            HashSet<Long> workingBlockSet = new HashSet<Long>(); //the new master list

            // This is a size-weighted average. For example, 10 cells at 0.5 merged with 30 cells
            // at 0.1 gives (5 + 3) / 40 = 0.2.
            double workingFloodPercent = this.getFloodPercent() * this.getConstituents().size();

            // Both counters start at this compartment's size.
            int totalCells, cellsMerging = totalCells = this.getConstituents().size();

            for (Compartment compartment : mergingIn) {

                workingBlockSet.addAll(compartment.getConstituents());

                // Weights use each set's size before the union, so a position shared with another
                // compartment is counted once for each.
                cellsMerging = compartment.getConstituents().size();

                totalCells += cellsMerging;

                workingFloodPercent += compartment.getFloodPercent() * cellsMerging;
            }

            this.constituents.addAll(workingBlockSet);

            // If every set is empty, this is 0.0 / 0, which gives NaN.
            this.floodPercent = workingFloodPercent / totalCells;
        }

        /**
         * Merges the contents of the target Compartment into this Compartment and then updates the flood percent
         *
         * @param mergingIn Compartment to merge in to this Compartment
         */
        public void merge(Compartment mergingIn) {

            int cellsMerging = mergingIn.getConstituents().size();

            int currentCount = this.getConstituents().size();

            int totalCells = cellsMerging + currentCount;

            // For example, 10 cells at 0.5 and 30 incoming cells at 0.1 give 8.0, which divided by
            // 40 is 0.2. If both sets are empty, the result is NaN.
            double workingPercent = (this.getFloodPercent() * currentCount) + (mergingIn.getFloodPercent() * cellsMerging);

            this.constituents.addAll(mergingIn.getConstituents());

            this.floodPercent = workingPercent / totalCells;
        }
    }
}
