// Stand-in for Minecraft's net.minecraft.commands.arguments.coordinates.BlockPosArgument: three block coordinates,
// each absolute or relative to the source with ~.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class BlockPosArgument implements ArgumentType<BlockPosArgument.Coordinates> {
    public static BlockPosArgument blockPos() {
        return new BlockPosArgument();
    }

    /** The position, refused when it lies outside the world or in a chunk that is not loaded. */
    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        ServerLevel level = context.getSource().getLevel();
        BlockPos pos = context.getArgument(name, Coordinates.class).getBlockPos(context.getSource());
        if (!level.hasChunkAt(pos)) {
            throw new CommandSyntaxException("That position is not loaded");
        }
        if (level.isOutsideBuildHeight(pos)) {
            throw new CommandSyntaxException("That position is out of the world");
        }
        return pos;
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        Coordinate x = Coordinate.parse(reader);
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw new CommandSyntaxException("Incomplete (expected 3 coordinates)", reader.getString(), reader.getCursor());
        }
        reader.skip();
        Coordinate y = Coordinate.parse(reader);
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw new CommandSyntaxException("Incomplete (expected 3 coordinates)", reader.getString(), reader.getCursor());
        }
        reader.skip();
        Coordinate z = Coordinate.parse(reader);
        return new Coordinates(x, y, z);
    }

    private record Coordinate(boolean relative, int value) {
        /**
         * Reads only an absolute integer or ~ with an optional integer offset; the game also takes
         * ^ local coordinates and fractional relative offsets such as ~0.5.
         */
        static Coordinate parse(StringReader reader) throws CommandSyntaxException {
            boolean relative = reader.canRead() && reader.peek() == '~';
            if (relative) {
                reader.skip();
                if (!reader.canRead() || reader.peek() == ' ') {
                    return new Coordinate(true, 0);
                }
            }
            return new Coordinate(relative, reader.readInt());
        }

        int resolve(double origin) {
            return relative ? (int) Math.floor(origin) + value : value;
        }
    }

    public record Coordinates(Coordinate x, Coordinate y, Coordinate z) {
        public BlockPos getBlockPos(CommandSourceStack source) {
            return new BlockPos(x.resolve(source.getPosition().x), y.resolve(source.getPosition().y), z.resolve(source.getPosition().z));
        }
    }
}
