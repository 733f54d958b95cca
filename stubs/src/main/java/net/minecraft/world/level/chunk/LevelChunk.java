// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: a loaded column of sections with its block
// entities; replacing a block removes or creates the block entity as the block needs.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final LevelChunkSection[] sections;
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
        this.sections = new LevelChunkSection[level.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection();
        }
    }

    public Level getLevel() {
        return level;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public int getSectionYFromSectionIndex(int index) {
        return level.getMinSection() + index;
    }

    private LevelChunkSection section(int y) {
        int index = (y >> 4) - level.getMinSection();
        return index >= 0 && index < sections.length ? sections[index] : null;
    }

    public BlockState getBlockState(BlockPos pos) {
        LevelChunkSection section = section(pos.getY());
        return section == null ? net.minecraft.world.level.block.Blocks.AIR.defaultBlockState()
                : section.getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /** Sets a state; answers the old state, or null when nothing changed or the position is out of range. */
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean movedByPiston) {
        LevelChunkSection section = section(pos.getY());
        if (section == null) {
            return null;
        }
        BlockState old = section.getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
        if (old == state) {
            return null;
        }
        BlockPos key = pos.immutable();
        section.setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
        // Unlike Minecraft, this stub calls onRemove without checking the side of the level, and
        // it neither calls onPlace on the new state nor updates heightmaps.
        if (old.getBlock() != state.getBlock()) {
            // BlockBehaviour.onRemove is empty in this stub, so the block entity is dropped here,
            // while Minecraft's onRemove removes it itself.
            old.onRemove(level, key, state, movedByPiston);
            BlockEntity removed = blockEntities.remove(key);
            if (removed != null) {
                removed.setRemoved();
            }
        }
        BlockEntity existing = blockEntities.get(key);
        if (existing != null) {
            existing.setBlockState(state);
        } else if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity created = entityBlock.newBlockEntity(key, state);
            if (created != null) {
                setBlockEntity(created);
            }
        }
        return old;
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(level);
        BlockEntity old = blockEntities.put(blockEntity.getBlockPos(), blockEntity);
        if (old != null && old != blockEntity) {
            old.setRemoved();
        }
        blockEntity.onLoad();
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }
}
