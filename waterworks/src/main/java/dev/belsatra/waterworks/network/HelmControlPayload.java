/*
 * Carries a helm position and a numeric button id and applies the press to the HelmBlockEntity at
 * that position. handle first drops requests whose player is too far from the block centre. It
 * then maps ids 0 to 9 onto helm actions. An unknown id, or a position without a HelmBlockEntity,
 * does nothing.
 */
package dev.belsatra.waterworks.network;

import dev.belsatra.waterworks.content.HelmBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record HelmControlPayload(BlockPos pos, int buttonId) implements CustomPacketPayload {
    public static final Type<HelmControlPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("waterworks", "helm_control"));
    public static final StreamCodec<FriendlyByteBuf, HelmControlPayload> STREAM_CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> payload.write(buffer),
            HelmControlPayload::new
    );

    private HelmControlPayload(FriendlyByteBuf buffer) {
        // Reads the position and then the varint, the same order write uses.
        this(buffer.readBlockPos(), buffer.readVarInt());
    }

    public static void handle(HelmControlPayload payload, net.neoforged.neoforge.network.handling.IPayloadContext context) {
        // Ignore requests from players more than 16 blocks away from the helm
        if (context.player().distanceToSqr(payload.pos().getX() + 0.5D, payload.pos().getY() + 0.5D, payload.pos().getZ() + 0.5D) > 256.0D) {
            return;
        }

        if (context.player().level().getBlockEntity(payload.pos()) instanceof HelmBlockEntity helm) {
            // Ids 4/5 move the mainsheet by +1/−1 and ids 6/7 move the boom by −1/+1; the rest are
            // one-shot actions.
            switch (payload.buttonId()) {
                case 0 -> helm.soundHorn();
                case 1 -> helm.soundAbandonShip();
                case 2 -> helm.sendDistressSignal();
                case 3 -> helm.toggleSailAutoTrim();
                case 4 -> helm.adjustSailMainsheet(1.0F);
                case 5 -> helm.adjustSailMainsheet(-1.0F);
                case 6 -> helm.adjustSailBoom(-1.0F);
                case 7 -> helm.adjustSailBoom(1.0F);
                case 8 -> helm.startTack();
                case 9 -> helm.startJibe();
                // Unrecognized ids are ignored without feedback.
                default -> {
                }
            }
            return;
        }

    }

    private void write(FriendlyByteBuf buffer) {
        buffer.writeBlockPos(this.pos);
        // buttonId is a varint, so ids 0 to 127 take one byte.
        buffer.writeVarInt(this.buttonId);
    }

    @Override
    public Type<HelmControlPayload> type() {
        return TYPE;
    }
}
