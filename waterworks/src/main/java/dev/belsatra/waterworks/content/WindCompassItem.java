/*
 * Item whose use on the server samples OverworldWindModel at the player's block position and shows
 * the speed and angle through a translation key. On the client it only reports success.
 */
package dev.belsatra.waterworks.content;

import dev.belsatra.waterworks.physics.wind_sails.OverworldWindModel;
import dev.belsatra.waterworks.physics.wind_sails.Wind;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Using the compass shows the wind at the player: its speed and the bearing it blows toward.
 */
public class WindCompassItem extends Item {
    public WindCompassItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!level.isClientSide) {
            Wind wind = new OverworldWindModel(level).getWind(player.blockPosition());
            // Locale.ROOT keeps a dot as the decimal separator. Speed gets one decimal and the
            // angle none, so 3.14 and 271.6 show as 3.1 and 272. The final true sends the text to
            // the action bar.
            player.displayClientMessage(Component.translatable("message.waterworks.wind_compass",
                    String.format(Locale.ROOT, "%.1f", wind.speed), String.format(Locale.ROOT, "%.0f", wind.angle)), true);
        }
        // sidedSuccess gives SUCCESS on the client, which swings the hand, and CONSUME on the
        // server.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
