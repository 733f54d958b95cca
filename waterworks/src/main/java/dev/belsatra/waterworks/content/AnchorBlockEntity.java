/*
 * Tracks one anchor's deployment on the server: where the cable leaves the ship, the sea-floor
 * point it drops to, how far the visible anchor has fallen, and the cable length. toggleDeployment
 * either retrieves a deployed anchor or measures the water below the cable point and starts a
 * drop. tickServer then moves the anchor toward the floor by a fixed step each tick. Once the
 * anchor has landed, tickServer calls WaterworksLineManager.ensureAnchorChain every tick with the
 * stored length. If the containing sub-level is lost or a position is not finite, the deployment
 * is cleared and the chain is removed. The state is saved to NBT, and markUpdated sends the same
 * tag to clients, where the render accessors read it.
 */
package dev.belsatra.waterworks.content;

import dev.belsatra.waterworks.physics.WaterworksLineManager;
import dev.belsatra.waterworks.registry.WaterworksBlockEntities;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public class AnchorBlockEntity extends BlockEntity {
    /**
     * These NBT keys serve saving, loading and the client update tag alike. A key that is absent
     * loads as false or 0.0.
     */
    private static final String DEPLOYED_TAG = "Deployed";
    private static final String TARGET_X_TAG = "TargetX";
    private static final String TARGET_Y_TAG = "TargetY";
    private static final String TARGET_Z_TAG = "TargetZ";
    private static final String CABLE_LENGTH_TAG = "CableLength";
    private static final String SLACK_TAG = "Slack";
    private static final String DROPPED_X_TAG = "DroppedX";
    private static final String DROPPED_Y_TAG = "DroppedY";
    private static final String DROPPED_Z_TAG = "DroppedZ";
    private static final String LANDED_TAG = "Landed";

    /**
     * Lower bound on the depth-based extra cable, so even a very shallow drop gets 1.75 blocks of
     * scope.
     */
    private static final double MIN_SCOPE_BONUS = 1.75D;
    /**
     * Distance the falling anchor moves toward targetPoint on each server tick.
     */
    private static final double DROP_STEP = 0.85D;

    private boolean deployed;
    private Vec3 targetPoint = Vec3.ZERO;
    /**
     * Position of the falling anchor. It equals the cable point at deployment and targetPoint once
     * the anchor has landed.
     */
    private Vec3 droppedAnchorPoint = Vec3.ZERO;
    private double cableLength;
    private double slackDistance;
    private boolean landed;

    public AnchorBlockEntity(BlockPos pos, BlockState blockState) {
        super(WaterworksBlockEntities.ANCHOR.get(), pos, blockState);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, AnchorBlockEntity anchor) {
        if (level instanceof ServerLevel serverLevel) {
            anchor.tickServer(serverLevel);
        }
    }

    /**
     * Returns PASS off the server. Every server path returns CONSUME and shows an action-bar
     * message for retrieval, refusal or deployment.
     */
    public InteractionResult toggleDeployment(Player player, AnchorBlock.AnchorKind fallbackKind) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return InteractionResult.PASS;
        }

        AnchorBlock.AnchorKind kind = resolveKind(fallbackKind);
        if (deployed) {
            clearDeployment();
            player.displayClientMessage(Component.translatable("message.waterworks.anchor_retrieved", kind.displayName()), true);
            return InteractionResult.CONSUME;
        }

        // Only a block inside a Sable sub-level can deploy. The same refusal message is reused
        // below when any computed point is not finite.
        SubLevel subLevel = Sable.HELPER.getContaining(serverLevel, worldPosition);
        if (subLevel == null) {
            player.displayClientMessage(Component.translatable("message.waterworks.anchor_not_on_ship", kind.displayName()), true);
            return InteractionResult.CONSUME;
        }

        Vec3 cablePoint = getCablePoint(kind);
        if (!WaterworksLineManager.isFinite(cablePoint)) {
            player.displayClientMessage(Component.translatable("message.waterworks.anchor_not_on_ship", kind.displayName()), true);
            return InteractionResult.CONSUME;
        }

        // Reads the OCEAN_FLOOR heightmap in the cable point's column. The target therefore lies
        // straight below the cable point, 0.35 above the reported height.
        int floorY = serverLevel.getHeight(Heightmap.Types.OCEAN_FLOOR, Mth.floor(cablePoint.x), Mth.floor(cablePoint.z));
        Vec3 floorPoint = new Vec3(cablePoint.x, floorY + 0.35D, cablePoint.z);

        // Extra cable scales with water depth so the anchor has room to set
        double baselineLength = Math.max(3.0D, cablePoint.distanceTo(floorPoint));
        // The inner Math.max(0, …) keeps a cable point below the floor from producing a negative
        // depth term.
        double scopeBonus = Math.max(MIN_SCOPE_BONUS, Math.max(0.0D, cablePoint.y - floorPoint.y) * kind.scopeFactor());
        if (!WaterworksLineManager.isFinite(floorPoint) || !Double.isFinite(baselineLength) || !Double.isFinite(scopeBonus)) {
            player.displayClientMessage(Component.translatable("message.waterworks.anchor_not_on_ship", kind.displayName()), true);
            return InteractionResult.CONSUME;
        }

        // Fields are set only after every check has passed, so a refused deployment leaves the
        // entity unchanged. landed starts false so that tickServer begins the drop.
        deployed = true;
        targetPoint = floorPoint;
        droppedAnchorPoint = cablePoint;
        slackDistance = kind.slackDistance();
        // Example for BRUCE with the cable point at y 70 and floorY 40. floorPoint.y is 40.35 and
        // baselineLength is 29.65. scopeBonus is max(1.75, 29.65 × 0.70) = 20.755, so cableLength
        // = 29.65 + 4.75 + 20.755 = 55.155, shown as 55.2. With the cable point at y 42, both
        // lower bounds apply and the result is 3 + 4.75 + 1.75 = 9.5.
        cableLength = baselineLength + slackDistance + scopeBonus;
        landed = false;
        markUpdated();

        player.displayClientMessage(
                Component.translatable("message.waterworks.anchor_deployed", kind.displayName(), String.format(Locale.ROOT, "%.1f", cableLength)),
                true
        );
        return InteractionResult.CONSUME;
    }

    public boolean isDeployed() {
        return deployed;
    }

    public Vec3 getTargetPoint() {
        return targetPoint;
    }

    public double getCableLength() {
        return cableLength;
    }

    private void tickServer(ServerLevel level) {
        if (!deployed) {
            return;
        }

        // The anchor retracts by itself once the block is no longer inside a sub-level that has
        // not been removed.
        SubLevel subLevel = Sable.HELPER.getContaining(level, worldPosition);
        if (subLevel == null || subLevel.isRemoved()) {
            clearDeployment();
            return;
        }

        // BRUCE applies only if the block state is not an AnchorBlock. The cable point is
        // recomputed every tick because it comes from the block's current projected position.
        AnchorBlock.AnchorKind kind = resolveKind(AnchorBlock.AnchorKind.BRUCE);
        Vec3 cablePoint = getCablePoint(kind);
        if (!WaterworksLineManager.isFinite(cablePoint) || !WaterworksLineManager.isFinite(targetPoint)) {
            clearDeployment();
            return;
        }

        // While the anchor is falling, any chain is removed on every tick, so a chain exists only
        // after landing.
        if (!landed) {
            WaterworksLineManager.get(level).removeAnchorChain(level, worldPosition);
            advanceDrop(level, cablePoint);
            return;
        }

        // Runs on every tick after landing, with the targetPoint and cableLength fixed at
        // deployment.
        WaterworksLineManager.get(level).ensureAnchorChain(level, worldPosition, kind.cableOffset(), targetPoint, cableLength);
    }

    /**
     * Moves droppedAnchorPoint in a straight line toward targetPoint by at most DROP_STEP per
     * call, and marks the anchor landed when it arrives.
     */
    private void advanceDrop(ServerLevel level, Vec3 cablePoint) {
        if (!WaterworksLineManager.isFinite(droppedAnchorPoint) || !WaterworksLineManager.isFinite(targetPoint)) {
            clearDeployment();
            return;
        }

        Vec3 toFloor = droppedAnchorPoint.vectorTo(targetPoint);
        double remaining = toFloor.length();
        if (!Double.isFinite(remaining)) {
            clearDeployment();
            return;
        }
        // The anchor is already within 1e-5 of the target, so it snaps to the target and is marked
        // landed.
        if (remaining <= 1.0E-5D) {
            droppedAnchorPoint = targetPoint;
            landed = true;
            markUpdated();
            return;
        }

        double step = Math.min(DROP_STEP, remaining);
        droppedAnchorPoint = droppedAnchorPoint.add(toFloor.scale(step / remaining));
        // Example: from 29.65 blocks away, 34 full steps cover 28.9 and leave 0.75. The 35th step
        // equals the remainder, so the anchor snaps to targetPoint and lands on that tick.
        if (step >= remaining - 1.0E-5D) {
            droppedAnchorPoint = targetPoint;
            landed = true;
        }

        // Sync every other tick while falling, and always on landing
        if ((level.getGameTime() & 1L) == 0L || landed) {
            markUpdated();
        }
    }

    /**
     * Falls back to the block centre when there is no level. Otherwise the point at cableOffset
     * above the block's lower face, centred in X and Z, goes through projectOutOfSubLevel, and
     * callers use the result as a world position.
     */
    private Vec3 getCablePoint(AnchorBlock.AnchorKind kind) {
        if (level == null) {
            return Vec3.atCenterOf(worldPosition);
        }

        return Sable.HELPER.projectOutOfSubLevel(
                level,
                new Vec3(worldPosition.getX() + 0.5D, worldPosition.getY() + kind.cableOffset(), worldPosition.getZ() + 0.5D)
        );
    }

    /**
     * The renderer reads the same point the server uses, with BRUCE as the fallback kind.
     */
    public Vec3 getAttachmentPointForRender() {
        return getCablePoint(resolveKind(AnchorBlock.AnchorKind.BRUCE));
    }

    public Vec3 getDroppedAnchorPoint() {
        // After landing this reports targetPoint rather than the stored drop position.
        return landed ? targetPoint : droppedAnchorPoint;
    }

    public boolean hasLanded() {
        return landed;
    }

    private AnchorBlock.AnchorKind resolveKind(AnchorBlock.AnchorKind fallbackKind) {
        return getBlockState().getBlock() instanceof AnchorBlock anchorBlock ? anchorBlock.kind() : fallbackKind;
    }

    /**
     * Removes the chain before zeroing the fields, then markUpdated pushes the cleared state to
     * clients.
     */
    private void clearDeployment() {
        if (level instanceof ServerLevel serverLevel) {
            WaterworksLineManager.get(serverLevel).removeAnchorChain(serverLevel, worldPosition);
        }
        deployed = false;
        targetPoint = Vec3.ZERO;
        droppedAnchorPoint = Vec3.ZERO;
        cableLength = 0.0D;
        slackDistance = 0.0D;
        landed = false;
        markUpdated();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean(DEPLOYED_TAG, deployed);
        tag.putDouble(TARGET_X_TAG, targetPoint.x);
        tag.putDouble(TARGET_Y_TAG, targetPoint.y);
        tag.putDouble(TARGET_Z_TAG, targetPoint.z);
        tag.putDouble(CABLE_LENGTH_TAG, cableLength);
        tag.putDouble(SLACK_TAG, slackDistance);
        tag.putDouble(DROPPED_X_TAG, droppedAnchorPoint.x);
        tag.putDouble(DROPPED_Y_TAG, droppedAnchorPoint.y);
        tag.putDouble(DROPPED_Z_TAG, droppedAnchorPoint.z);
        tag.putBoolean(LANDED_TAG, landed);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Missing keys read as false or 0.0, so an entity saved without these tags loads as not
        // deployed.
        deployed = tag.getBoolean(DEPLOYED_TAG);
        targetPoint = new Vec3(tag.getDouble(TARGET_X_TAG), tag.getDouble(TARGET_Y_TAG), tag.getDouble(TARGET_Z_TAG));
        cableLength = tag.getDouble(CABLE_LENGTH_TAG);
        slackDistance = tag.getDouble(SLACK_TAG);
        droppedAnchorPoint = new Vec3(
                tag.getDouble(DROPPED_X_TAG),
                tag.getDouble(DROPPED_Y_TAG),
                tag.getDouble(DROPPED_Z_TAG)
        );
        landed = tag.getBoolean(LANDED_TAG);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive the same fields that are saved: deployed, landed, both points and the
        // cable length.
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    private void markUpdated() {
        setChanged();
        if (level != null) {
            BlockState state = getBlockState();
            // Flag 3 notifies neighbours and sends the change to clients, who then receive the
            // packet from getUpdatePacket.
            level.sendBlockUpdated(worldPosition, state, state, 3);
        }
    }
}
