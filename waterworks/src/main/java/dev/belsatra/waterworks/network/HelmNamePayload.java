/*
 * Carries a helm position and a new ship name of at most 48 characters. handle applies it only
 * when the sender has a HelmMenu open for that same position and a HelmBlockEntity is still there.
 */
package dev.belsatra.waterworks.network;

import dev.belsatra.waterworks.content.HelmBlockEntity;
import dev.belsatra.waterworks.content.HelmMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record HelmNamePayload(BlockPos pos, String shipName) implements CustomPacketPayload {
    public static final Type<HelmNamePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("waterworks", "helm_name"));
    public static final StreamCodec<FriendlyByteBuf, HelmNamePayload> STREAM_CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> payload.write(buffer),
            HelmNamePayload::new
    );

    private HelmNamePayload(FriendlyByteBuf buffer) {
        // The 48-character limit on read matches the one in write.
        this(buffer.readBlockPos(), buffer.readUtf(48));
    }

    public static void handle(HelmNamePayload payload, net.neoforged.neoforge.network.handling.IPayloadContext context) {
        // The player must currently have this helm's menu open. A name sent for any other
        // position, or with no HelmMenu open, is dropped.
        if (!(context.player().containerMenu instanceof HelmMenu helmMenu) || !helmMenu.isFor(payload.pos())) {
            return;
        }

        // The block entity is checked separately, since the menu can outlive the helm at that
        // position.
        if (context.player().level().getBlockEntity(payload.pos()) instanceof HelmBlockEntity helmBlockEntity) {
            helmBlockEntity.setShipName(payload.shipName());
        }
    }

    private void write(FriendlyByteBuf buffer) {
        buffer.writeBlockPos(this.pos);
        buffer.writeUtf(this.shipName, 48);
    }

    @Override
    public Type<HelmNamePayload> type() {
        return TYPE;
    }
}
