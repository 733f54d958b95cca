/*
 * Lets a player rig a sail by clicking attachment blocks with the canvas item, gathering one
 * corner per click into a pending selection held per player UUID in a static in-memory map. Clicks
 * on any other block fall through to normal block placement. After the third corner the player may
 * shift-click to finish, and a fourth corner finishes at once. finishSail passes the corners to
 * the SailAttachmentBlockEntity at the first corner, uses up one item outside creative mode and
 * clears the selection.
 */
package dev.belsatra.waterworks.content;

import dev.belsatra.waterworks.registry.WaterworksBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class SailCanvasItem extends BlockItem {
    private static final int MIN_POINTS = 3;
    private static final int MAX_POINTS = 4;
    /**
     * Shared by every instance and keyed by player UUID. An entry is removed only on finish, on a
     * shift-click clear or when the anchor is missing, so otherwise it stays in the map.
     */
    private static final Map<UUID, PendingSail> PENDING_SAILS = new ConcurrentHashMap<>();

    public SailCanvasItem(Item.Properties properties) {
        super(WaterworksBlocks.SAIL.get(), properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        Player player = context.getPlayer();

        // Any block other than the five attachment types falls through to ordinary BlockItem
        // placement.
        if (!isSailAttachment(level, pos)) {
            return super.useOn(context);
        }

        // The client reports success without touching the map, and all selection state is kept on
        // the server.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }

        if (player == null) {
            return InteractionResult.PASS;
        }

        UUID playerId = player.getUUID();
        PendingSail pending = PENDING_SAILS.get(playerId);

        // With three or more points in this dimension a shift-click finishes the sail; with fewer,
        // or none, it throws the selection away.
        if (player.isShiftKeyDown()) {
            if (pending != null && pending.dimension().equals(level.dimension()) && pending.points().size() >= MIN_POINTS) {
                return finishSail(context, player, pending.points());
            }

            PENDING_SAILS.remove(playerId);
            showStatus(player, "message.waterworks.sail_selection_cleared", ChatFormatting.YELLOW);
            return InteractionResult.CONSUME;
        }

        // A selection made in another dimension is not continued; control falls through and a new
        // one started here replaces it.
        if (pending != null && pending.dimension().equals(level.dimension())) {
            // Reclicking a chosen corner is refused and the selection is kept as it was.
            if (pending.points().contains(pos)) {
                showStatus(player, "message.waterworks.sail_point_duplicate", ChatFormatting.RED);
                return InteractionResult.CONSUME;
            }

            List<BlockPos> points = new ArrayList<>(pending.points());
            points.add(pos.immutable());

            // For example, the second click gives two points, below MIN_POINTS, so they are stored
            // and the message reads 2 of 3.
            if (points.size() < MIN_POINTS) {
                PENDING_SAILS.put(playerId, new PendingSail(level.dimension(), List.copyOf(points)));
                showStatus(player, "message.waterworks.sail_point_selected", ChatFormatting.AQUA, points.size(), MIN_POINTS);
                return InteractionResult.CONSUME;
            }

            // The third point is stored, and the player can then shift-click to finish a triangle
            // or add a fourth corner.
            if (points.size() < MAX_POINTS) {
                PENDING_SAILS.put(playerId, new PendingSail(level.dimension(), List.copyOf(points)));
                showStatus(player, "message.waterworks.sail_point_selected_or_finish", ChatFormatting.AQUA, points.size(), MAX_POINTS);
                return InteractionResult.CONSUME;
            }

            // A fourth point reaches MAX_POINTS and finishes a square sail straight away.
            return finishSail(context, player, points);
        }

        PENDING_SAILS.put(playerId, new PendingSail(level.dimension(), List.of(pos.immutable())));
        showStatus(player, "message.waterworks.sail_point_selected", ChatFormatting.AQUA, 1, MIN_POINTS);
        return InteractionResult.CONSUME;
    }

    private static InteractionResult finishSail(UseOnContext context, Player player, List<BlockPos> points) {
        Level level = context.getLevel();
        UUID playerId = player.getUUID();
        // The first clicked point is the anchor and must hold the sail attachment block entity;
        // the other corners only needed to be attachment blocks when they were clicked.
        BlockPos anchorPos = points.get(0);

        if (level.getBlockEntity(anchorPos) instanceof SailAttachmentBlockEntity anchor) {
            // Whether addSail keeps the sail or drops it as a duplicate, the selection is cleared
            // and the item used up.
            anchor.addSail(points);
            PENDING_SAILS.remove(playerId);

            if (!player.getAbilities().instabuild) {
                context.getItemInHand().shrink(1);
            }

            showStatus(player, points.size() == 4
                ? "message.waterworks.sail_square_created"
                : "message.waterworks.sail_triangle_created", ChatFormatting.GREEN);
            return InteractionResult.CONSUME;
        }

        // If the anchor no longer holds the block entity, the whole selection is discarded and
        // nothing is consumed.
        showStatus(player, "message.waterworks.sail_anchor_missing", ChatFormatting.RED);
        PENDING_SAILS.remove(playerId);
        return InteractionResult.CONSUME;
    }

    private static boolean isSailAttachment(Level level, BlockPos pos) {
        return level.getBlockState(pos).is(WaterworksBlocks.MAST.get())
            || level.getBlockState(pos).is(WaterworksBlocks.SAIL_MOUNT.get())
            || level.getBlockState(pos).is(WaterworksBlocks.BOOM_MOUNT.get())
            || level.getBlockState(pos).is(WaterworksBlocks.JIB_STAY.get())
            || level.getBlockState(pos).is(WaterworksBlocks.BOOM.get());
    }

    private static void showStatus(Player player, String translationKey, ChatFormatting color, Object... args) {
        // Passing true sends the message to the action bar rather than to chat.
        player.displayClientMessage(Component.translatable(translationKey, args).withStyle(color), true);
    }

    /**
     * The dimension is stored so that corners chosen in one dimension are never joined to a click
     * in another.
     */
    private record PendingSail(ResourceKey<Level> dimension, List<BlockPos> points) {}
}
