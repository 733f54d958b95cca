// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: the client's copy of a dimension, kept in
// step with the server by block update packets (the mod's client mixin hooks setBlock, syncBlockState and
// sendBlockUpdated).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    @Override
    public List<LocalPlayer> players() {
        List<LocalPlayer> players = new ArrayList<>();
        for (Entity entity : getEntities()) {
            if (entity instanceof LocalPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        return super.setBlock(pos, state, flags, recursionLeft);
    }

    /** A block state confirmed by the server replaces the client's guess. */
    public void syncBlockState(BlockPos pos, BlockState state, Vec3 playerPos) {
        setBlock(pos, state, 19);
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** The colour of clear sky, darkened as the sky darkens. */
    public Vec3 getSkyColor(Vec3 pos, float partialTick) {
        return new Vec3(0.47D, 0.65D, 1.0D).scale(getSkyDarken(partialTick));
    }

    /** The client follows the server's clock. */
    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
        this.dayTime = gameTime;
    }

    public void tick() {
        tickContents();
    }
}
