/*
 * Links a cleat to a mooring bollard with two clicks of this item. The first click on either kind
 * of endpoint is remembered per player, and a later click on the other kind fastens a new line, or
 * releases the line if those two are already linked. Pending selections sit in a static map keyed
 * by player UUID, so they outlast a single use and are shared by every instance of the item.
 * Endpoint checks go through MooringLineSystem, and the bollard's block entity holds the
 * connections themselves. Only the server changes anything; the client just reports success.
 */
package dev.belsatra.waterworks.content;

import dev.belsatra.waterworks.physics.MooringLineSystem;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class MooringLineItem extends Item {
    /**
     * Holds at most one pending endpoint per player; an entry is replaced by a new selection and
     * removed on a cancelling click or on any attempt to complete a link.
     */
    private static final Map<UUID, PendingEndpoint> PENDING_ENDPOINTS = new ConcurrentHashMap<>();

    public MooringLineItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        Player player = context.getPlayer();
        // A null kind means the block is neither a cleat nor a bollard, so the use passes on to
        // other handlers.
        EndpointKind kind = EndpointKind.from(level, pos);
        if (kind == null)
            return InteractionResult.PASS;
        // The client returns SUCCESS without touching the map, so selection state exists only on
        // the server.
        if (level.isClientSide)
            return InteractionResult.SUCCESS;
        if (player == null)
            return InteractionResult.PASS;

        UUID uuid = player.getUUID();
        PendingEndpoint pending = PENDING_ENDPOINTS.get(uuid);
        // A pending endpoint from another dimension is replaced rather than paired, because its
        // position belongs to a different level.
        if (pending == null || !pending.dimension().equals(level.dimension())) {
            PENDING_ENDPOINTS.put(uuid, new PendingEndpoint(level.dimension(), pos.immutable(), kind));
            showStatus(player, kind.selectionKey());
            return InteractionResult.CONSUME;
        }

        // Clicking the selected block a second time cancels the selection.
        if (pending.pos().equals(pos)) {
            PENDING_ENDPOINTS.remove(uuid);
            showStatus(player, "message.waterworks.mooring_line_cleared");
            return InteractionResult.CONSUME;
        }

        // Two endpoints of the same kind are never linked; the selection just moves to the newly
        // clicked block.
        if (pending.kind() == kind) {
            PENDING_ENDPOINTS.put(uuid, new PendingEndpoint(level.dimension(), pos.immutable(), kind));
            showStatus(player, kind.selectionKey());
            return InteractionResult.CONSUME;
        }

        // Sorts the two clicks by kind: with a cleat pending at A and a bollard clicked at B,
        // cleatPos is A and bollardPos is B.
        BlockPos cleatPos = pending.kind() == EndpointKind.CLEAT ? pending.pos() : pos;
        BlockPos bollardPos = pending.kind() == EndpointKind.BOLLARD ? pending.pos() : pos;
        // Both endpoints are looked up again here because either block may have changed since it
        // was first selected.
        MooringBollardBlockEntity bollard = MooringLineSystem.getBollard(level, bollardPos);
        // The pending entry is dropped before any check, so every outcome below ends the selection
        // and the player starts over.
        PENDING_ENDPOINTS.remove(uuid);

        if (bollard == null) {
            showStatus(player, "message.waterworks.mooring_line_bollard_missing");
            return InteractionResult.CONSUME;
        }
        if (!MooringLineSystem.isCleat(level, cleatPos)) {
            showStatus(player, "message.waterworks.mooring_line_cleat_missing");
            return InteractionResult.CONSUME;
        }

        // An existing link toggles off, and one item is handed back unless the player is in
        // creative mode.
        if (bollard.hasConnection(cleatPos)) {
            bollard.removeConnection(cleatPos);
            if (!player.getAbilities().instabuild)
                player.getInventory().placeItemBackInInventory(context.getItemInHand().copyWithCount(1));
            showStatus(player, "message.waterworks.mooring_line_released");
            return InteractionResult.CONSUME;
        }

        // addConnection can still refuse below, and that refusal is reported with the same full
        // message.
        if (!bollard.canAcceptConnection()) {
            showStatus(player, "message.waterworks.mooring_line_bollard_full");
            return InteractionResult.CONSUME;
        }
        // A non-null result means findLinkedBollard reports this cleat as already linked, given
        // this bollard's position, so the link is refused as busy.
        if (MooringLineSystem.findLinkedBollard(level, cleatPos, bollardPos) != null) {
            showStatus(player, "message.waterworks.mooring_line_cleat_busy");
            return InteractionResult.CONSUME;
        }
        if (!MooringLineSystem.isWithinRange(level, bollardPos, cleatPos)) {
            showStatus(player, "message.waterworks.mooring_line_too_far");
            return InteractionResult.CONSUME;
        }
        if (!bollard.addConnection(cleatPos)) {
            showStatus(player, "message.waterworks.mooring_line_bollard_full");
            return InteractionResult.CONSUME;
        }
        // An item is consumed only when a line is actually fastened, and never in creative mode.
        if (!player.getAbilities().instabuild)
            context.getItemInHand().shrink(1);
        showStatus(player, "message.waterworks.mooring_line_fastened");
        return InteractionResult.CONSUME;
    }

    private static void showStatus(Player player, String translationKey) {
        // Passing true shows the message on the action bar instead of in chat.
        player.displayClientMessage(Component.translatable(translationKey).withStyle(ChatFormatting.GOLD), true);
    }

    /**
     * Keeps the dimension so that a selection made in one level is never paired with a click in
     * another.
     */
    private record PendingEndpoint(ResourceKey<Level> dimension, BlockPos pos, EndpointKind kind) {}

    private enum EndpointKind {
        CLEAT("message.waterworks.mooring_line_selected_cleat"),
        BOLLARD("message.waterworks.mooring_line_selected_bollard");

        private final String selectionKey;

        EndpointKind(String selectionKey) {
            this.selectionKey = selectionKey;
        }

        public String selectionKey() {
            return selectionKey;
        }

        /**
         * The cleat test runs first, so a block that passes both tests counts as a cleat.
         */
        static EndpointKind from(Level level, BlockPos pos) {
            if (MooringLineSystem.isCleat(level, pos))
                return CLEAT;
            if (MooringLineSystem.getBollard(level, pos) != null)
                return BOLLARD;
            return null;
        }
    }
}
