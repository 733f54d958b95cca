// Stand-in for Minecraft's numeric, string and array tags (IntTag, DoubleTag, StringTag, LongArrayTag ...).
package net.minecraft.nbt;

record ValueTag(byte id, Object value) implements Tag {
    @Override
    public byte getId() {
        return id;
    }

    @Override
    public Tag copy() {
        return value instanceof long[] array ? new ValueTag(id, array.clone()) : this;
    }

    boolean isNumeric() {
        return value instanceof Number;
    }

    @Override
    public String toString() {
        return value instanceof long[] array ? java.util.Arrays.toString(array) : String.valueOf(value);
    }
}
