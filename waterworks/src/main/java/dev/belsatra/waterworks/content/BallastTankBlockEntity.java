/*
 * Holds one 8000 mB water-only tank per ballast block and treats ballast blocks that touch face to
 * face as one cluster. Any change to a tank rewrites the block's fill level state, marks the
 * entity for saving and pushes a block update, so clients receive the full saved tag. The server
 * ticker evens out water with adjacent tanks every fourth tick. Cluster totals, percentage targets
 * and the exposed fluid handler all walk a flood-filled list of tanks that is cached for a few
 * ticks. The entity also stores a role, cycled by crouching clicks, and an optional linked
 * controller position, both saved and synced with the tank.
 */
package dev.belsatra.waterworks.content;

import dev.belsatra.waterworks.registry.WaterworksBlockEntities;
import dev.belsatra.waterworks.registry.WaterworksBlocks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

import org.jetbrains.annotations.Nullable;

public class BallastTankBlockEntity extends BlockEntity {
    /**
     * Per-tank capacity in millibuckets; cluster capacities are multiples of it.
     */
    public static final int CAPACITY_MB = 8000;
    private static final String FILL_PERCENT_TAG = "FillPercent";
    private static final String ROLE_TAG = "Role";
    private static final String LINKED_CONTROLLER_TAG = "LinkedController";
    private static final String TANK_TAG = "Tank";

    /**
     * The tank accepts only water. The override runs after every fill or drain that changes the
     * contents, including those made by neighbors and by the cluster handler, so each path keeps
     * the block state, the save flag and clients in step.
     */
    private final FluidTank tank = new FluidTank(CAPACITY_MB, stack -> stack.getFluid().isSame(Fluids.WATER)) {
        @Override
        protected void onContentsChanged() {
            updateFillLevelState();
            setChanged();
            sync();
        }
    };
    private BallastRole role = BallastRole.AUTO;
    @Nullable
    private BlockPos linkedControllerPos;
    /**
     * Cached flood-fill result and the game time it was built at; Long.MIN_VALUE makes the first
     * call rebuild it.
     */
    private List<BallastTankBlockEntity> cachedCluster;
    private long clusterCacheTick = Long.MIN_VALUE;

    public BallastTankBlockEntity(BlockPos pos, BlockState blockState) {
        super(WaterworksBlockEntities.BALLAST_TANK.get(), pos, blockState);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, BallastTankBlockEntity tank) {
        // Runs the neighbor exchange only on game times divisible by 4, so once every fourth tick.
        if ((level.getGameTime() & 3L) == 0L) {
            tank.shareFluidWithNeighbors();
        }
    }

    // UI helpers use a 0..100 range.
    public int getFillPercent() {
        // Rounds to the nearest percent, so 4000 mB gives 50 and 8000 mB gives 100.
        return Mth.clamp(Math.round(tank.getFluidAmount() * 100f / CAPACITY_MB), 0, 100);
    }

    // Block states use a 0..8 fill level.
    public int getFillLevel() {
        // Rounds to the nearest 1000 mB, so 4499 mB gives 4 and 4500 mB gives 5.
        return Mth.clamp(Math.round(tank.getFluidAmount() / 1000f), 0, 8);
    }

    // Fills or drains this tank to the given percentage.
    public void setFillPercent(int fillPercent) {
        int clamped = Mth.clamp(fillPercent, 0, 100);
        // Example: 37% gives round(8000 * 0.37) = 2960 mB. Only the difference is filled or
        // drained, so an exact match changes nothing and fires no update.
        int targetAmount = Math.round(CAPACITY_MB * (clamped / 100f));
        int currentAmount = tank.getFluidAmount();
        if (currentAmount == targetAmount) {
            return;
        }
        if (targetAmount > currentAmount) {
            tank.fill(new FluidStack(Fluids.WATER, targetAmount - currentAmount), IFluidHandler.FluidAction.EXECUTE);
        } else {
            tank.drain(currentAmount - targetAmount, IFluidHandler.FluidAction.EXECUTE);
        }
    }

    public int getFluidAmount() {
        return tank.getFluidAmount();
    }

    public int getCapacity() {
        return CAPACITY_MB;
    }

    public int getClusterSize() {
        return getCluster().size();
    }

    public int getClusterTotalCapacity() {
        return getCluster().size() * CAPACITY_MB;
    }

    public int getClusterTotalAmount() {
        int total = 0;
        for (BallastTankBlockEntity tankBlockEntity : getCluster()) {
            total += tankBlockEntity.tank.getFluidAmount();
        }
        return total;
    }

    public int getClusterFillPercent() {
        int totalCapacity = getClusterTotalCapacity();
        if (totalCapacity <= 0) {
            return getFillPercent();
        }
        // Total water over total capacity: three tanks holding 6000, 0 and 3000 mB give round(9000
        // * 100 / 24000) = round(37.5) = 38.
        return Mth.clamp(Math.round(getClusterTotalAmount() * 100f / totalCapacity), 0, 100);
    }

    /**
     * Sets the whole cluster to a percentage of its combined capacity by moving only the
     * difference, tank by tank in cluster order. With three empty tanks and 50%, the target is
     * 12000 mB, so the first tank gets 8000 mB and the second 4000 mB; the tick exchange spreads
     * the water out later.
     */
    public void setClusterFillPercent(int fillPercent) {
        List<BallastTankBlockEntity> cluster = getCluster();
        if (cluster.isEmpty()) {
            setFillPercent(fillPercent);
            return;
        }

        int clamped = Mth.clamp(fillPercent, 0, 100);
        int totalCapacity = cluster.size() * CAPACITY_MB;
        int targetAmount = Math.round(totalCapacity * (clamped / 100f));
        int currentAmount = 0;
        for (BallastTankBlockEntity tankBlockEntity : cluster) {
            currentAmount += tankBlockEntity.tank.getFluidAmount();
        }

        // A zero difference means the cluster already sits at the target.
        int remaining = Math.abs(targetAmount - currentAmount);
        if (remaining <= 0) {
            return;
        }

        if (targetAmount > currentAmount) {
            for (BallastTankBlockEntity tankBlockEntity : cluster) {
                if (remaining <= 0) {
                    return;
                }
                int filled = tankBlockEntity.tank.fill(new FluidStack(Fluids.WATER, remaining), IFluidHandler.FluidAction.EXECUTE);
                remaining -= filled;
            }
            return;
        }

        // The drain path takes from tanks in cluster order until the excess is gone.
        for (BallastTankBlockEntity tankBlockEntity : cluster) {
            if (remaining <= 0) {
                break;
            }
            FluidStack drained = tankBlockEntity.tank.drain(remaining, IFluidHandler.FluidAction.EXECUTE);
            remaining -= drained.getAmount();
        }
    }

    /**
     * Presents the cluster as a single water tank whose amount and capacity are the cluster
     * totals. Fills and drains are spread across tanks in cluster order, and the action is passed
     * on to each tank, so SIMULATE leaves every tank unchanged.
     */
    public IFluidHandler getClusterFluidHandler(Direction side) {
        return new IFluidHandler() {
            @Override
            public int getTanks() {
                return 1;
            }

            @Override
            public FluidStack getFluidInTank(int tankIndex) {
                return new FluidStack(Fluids.WATER, getClusterTotalAmount());
            }

            @Override
            public int getTankCapacity(int tankIndex) {
                return getClusterTotalCapacity();
            }

            @Override
            public boolean isFluidValid(int tankIndex, FluidStack stack) {
                return stack.getFluid().isSame(Fluids.WATER);
            }

            @Override
            public int fill(FluidStack stack, IFluidHandler.FluidAction action) {
                if (stack.isEmpty() || !isFluidValid(0, stack)) {
                    return 0;
                }

                // getMaxTransferRate returns Integer.MAX_VALUE, so the requested amount passes
                // through unchanged.
                int remaining = Math.min(stack.getAmount(), getMaxTransferRate(side));
                int filled = 0;
                for (BallastTankBlockEntity tankBlockEntity : getCluster()) {
                    if (remaining <= 0) {
                        break;
                    }
                    // Each tank takes what it can of the remaining amount, and the total it
                    // accepted is reported.
                    int amount = tankBlockEntity.tank.fill(stack.copyWithAmount(remaining), action);
                    remaining -= amount;
                    filled += amount;
                }
                return filled;
            }

            @Override
            public FluidStack drain(FluidStack stack, IFluidHandler.FluidAction action) {
                if (stack.isEmpty() || !isFluidValid(0, stack)) {
                    return FluidStack.EMPTY;
                }
                // A valid water request is served by the amount-based drain below.
                return drain(stack.getAmount(), action);
            }

            @Override
            public FluidStack drain(int maxDrain, IFluidHandler.FluidAction action) {
                int remaining = Math.min(maxDrain, getMaxTransferRate(side));
                int drained = 0;
                for (BallastTankBlockEntity tankBlockEntity : getCluster()) {
                    if (remaining <= 0) {
                        break;
                    }
                    FluidStack stack = tankBlockEntity.tank.drain(remaining, action);
                    remaining -= stack.getAmount();
                    drained += stack.getAmount();
                }
                // Returns EMPTY when nothing came out; otherwise one water stack holding the
                // summed amount.
                return drained <= 0 ? FluidStack.EMPTY : new FluidStack(Fluids.WATER, drained);
            }
        };
    }

    private int getMaxTransferRate(Direction side) {
        return Integer.MAX_VALUE;
    }

    // Flood-fills the connected ballast tanks; the result is reused for a few ticks.
    private List<BallastTankBlockEntity> getCluster() {
        // Without a level this tank alone is its cluster.
        if (this.level == null) {
            return List.of(this);
        }

        long gameTime = this.level.getGameTime();
        // The cache is reused while it is under 5 game ticks old and none of its members has been
        // removed.
        if (this.cachedCluster != null && gameTime - this.clusterCacheTick < 5L
                && this.cachedCluster.stream().noneMatch(BlockEntity::isRemoved)) {
            return this.cachedCluster;
        }

        // Breadth-first search from this tank across the six face neighbors whose block is the
        // ballast tank block. The resulting order, nearest first, decides which tanks fill and
        // drain first in the cluster operations.
        List<BallastTankBlockEntity> out = new ArrayList<>();
        Set<BlockPos> visited = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(this.worldPosition);
        visited.add(this.worldPosition);

        while (!queue.isEmpty()) {
            BlockPos current = queue.removeFirst();
            BlockEntity blockEntity = this.level.getBlockEntity(current);
            if (!(blockEntity instanceof BallastTankBlockEntity tankBlockEntity)) {
                continue;
            }

            out.add(tankBlockEntity);
            for (Direction direction : Direction.values()) {
                BlockPos next = current.relative(direction);
                // Positions are marked visited when they are queued, so each is queued at most
                // once, even when several tanks reach it.
                if (visited.contains(next)) {
                    continue;
                }
                if (!this.level.getBlockState(next).is(WaterworksBlocks.BALLAST_TANK.get())) {
                    continue;
                }
                visited.add(next);
                queue.add(next);
            }
        }

        this.cachedCluster = out;
        this.clusterCacheTick = gameTime;
        return out;
    }

    /**
     * For each of the six neighbors that is a ballast tank, if the amounts differ by more than 2
     * mB, half the difference moves toward the emptier tank. Example: 6000 and 2000 mB give a
     * delta of 4000 and a transfer of 2000, so both end at 4000.
     */
    public void shareFluidWithNeighbors() {
        if (this.level == null || this.level.isClientSide) {
            return;
        }
        int amount = tank.getFluidAmount();

        for (Direction direction : Direction.values()) {
            BlockEntity blockEntity = this.level.getBlockEntity(this.worldPosition.relative(direction));
            if (!(blockEntity instanceof BallastTankBlockEntity other)) {
                continue;
            }
            int otherAmount = other.tank.getFluidAmount();
            int delta = amount - otherAmount;
            if (Math.abs(delta) <= 2) {
                continue;
            }

            if (delta > 0) {
                int transfer = delta / 2;
                FluidStack drained = tank.drain(transfer, IFluidHandler.FluidAction.EXECUTE);
                int filled = other.tank.fill(drained, IFluidHandler.FluidAction.EXECUTE);
                // If the receiver accepts less than was drained, the rest goes back to the source
                // so no water is lost.
                if (filled < drained.getAmount()) {
                    tank.fill(drained.copyWithAmount(drained.getAmount() - filled), IFluidHandler.FluidAction.EXECUTE);
                }
            } else {
                int transfer = -delta / 2;
                FluidStack drained = other.tank.drain(transfer, IFluidHandler.FluidAction.EXECUTE);
                int filled = tank.fill(drained, IFluidHandler.FluidAction.EXECUTE);
                if (filled < drained.getAmount()) {
                    other.tank.fill(drained.copyWithAmount(drained.getAmount() - filled), IFluidHandler.FluidAction.EXECUTE);
                }
            }
            // Refreshes the local amount before the next neighbor, because this tank's contents
            // may have just changed.
            amount = tank.getFluidAmount();
        }
    }

    public BallastRole getRole() {
        return this.role;
    }

    public BallastRole cycleRole() {
        return setRole(this.role.next());
    }

    public BallastRole setRole(BallastRole role) {
        // Null becomes AUTO; setting the current role again changes nothing and sends no update.
        BallastRole normalized = role == null ? BallastRole.AUTO : role;
        if (this.role == normalized) {
            return this.role;
        }
        this.role = normalized;
        setChanged();
        if (this.level != null) {
            BlockState state = this.getBlockState();
            // A block update, so clients get the new role through the update tag.
            this.level.sendBlockUpdated(this.worldPosition, state, state, Block.UPDATE_ALL);
        }
        return this.role;
    }

    @Nullable
    public BlockPos getLinkedControllerPos() {
        return this.linkedControllerPos;
    }

    public boolean isLinkedTo(BlockPos controllerPos) {
        // Null never matches, even when no controller is linked.
        return controllerPos != null && controllerPos.equals(this.linkedControllerPos);
    }

    public void setLinkedControllerPos(@Nullable BlockPos controllerPos) {
        // Keeps an immutable copy so a mutable position passed in can't change it later; an equal
        // position skips the save and the update.
        BlockPos normalized = controllerPos == null ? null : controllerPos.immutable();
        if (Objects.equals(this.linkedControllerPos, normalized)) {
            return;
        }
        this.linkedControllerPos = normalized;
        setChanged();
        if (this.level != null) {
            BlockState state = this.getBlockState();
            this.level.sendBlockUpdated(this.worldPosition, state, state, Block.UPDATE_ALL);
        }
    }

    public void clearLinkedController() {
        setLinkedControllerPos(null);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The fill percent is written next to the full tank; loading uses it only when the Tank
        // tag is absent.
        tag.putInt(FILL_PERCENT_TAG, getFillPercent());
        tag.putString(ROLE_TAG, this.role.getSerializedName());
        if (this.linkedControllerPos != null) {
            // Stored as a packed long; without this tag, loading leaves the tank unlinked.
            tag.putLong(LINKED_CONTROLLER_TAG, this.linkedControllerPos.asLong());
        }
        tag.put(TANK_TAG, tank.writeToNBT(registries, new CompoundTag()));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing or unrecognized role name loads as AUTO.
        this.role = BallastRole.fromName(tag.getString(ROLE_TAG));
        this.linkedControllerPos = tag.contains(LINKED_CONTROLLER_TAG) ? BlockPos.of(tag.getLong(LINKED_CONTROLLER_TAG)) : null;
        if (tag.contains(TANK_TAG)) {
            tank.readFromNBT(registries, tag.getCompound(TANK_TAG));
        } else {
            setFillPercent(Mth.clamp(tag.getInt(FILL_PERCENT_TAG), 0, 100));
        }
        // Lines the fill level state up with the loaded amount; this does nothing without a level
        // or on the client.
        updateFillLevelState();
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive the whole saved data, tank and role included, on chunk load and on each
        // block update.
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    private void sync() {
        if (this.level != null && !this.level.isClientSide) {
            BlockState state = this.getBlockState();
            this.level.sendBlockUpdated(this.worldPosition, state, state, Block.UPDATE_ALL);
        }
    }

    private void updateFillLevelState() {
        // The fill level state is written only on the server, which then sends the new state to
        // clients.
        if (this.level == null || this.level.isClientSide) {
            return;
        }
        BlockState state = this.getBlockState();
        if (!state.hasProperty(BallastTankBlock.FILL_LEVEL)) {
            return;
        }
        int fillLevel = getFillLevel();
        // Skips setBlock when the level is unchanged, so small amount changes cause no block state
        // update.
        if (state.getValue(BallastTankBlock.FILL_LEVEL) == fillLevel) {
            return;
        }
        this.level.setBlock(this.worldPosition, state.setValue(BallastTankBlock.FILL_LEVEL, fillLevel), Block.UPDATE_ALL);
    }

    public enum BallastRole {
        AUTO("auto"),
        FRONT("front"),
        REAR("rear");

        private final String serializedName;

        BallastRole(String serializedName) {
            this.serializedName = serializedName;
        }

        public String getSerializedName() {
            return this.serializedName;
        }

        public String getTranslationKey() {
            return "message.waterworks.ballast_role." + this.serializedName;
        }

        /**
         * Wraps around: AUTO, then FRONT, then REAR, then AUTO again.
         */
        public BallastRole next() {
            BallastRole[] values = values();
            return values[(this.ordinal() + 1) % values.length];
        }

        public static BallastRole fromName(String name) {
            for (BallastRole value : values()) {
                // Matching ignores case.
                if (value.serializedName.equalsIgnoreCase(name)) {
                    return value;
                }
            }
            return AUTO;
        }
    }
}
