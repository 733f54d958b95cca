// Stand-in for Mojang's com.mojang.blaze3d.shaders.Uniform: a named shader input; the stand-in keeps the values set.
package com.mojang.blaze3d.shaders;

import java.util.Arrays;

public class Uniform {
    private final String name;
    private final float[] floats;
    private final int[] ints;

    /** A uniform of type "int" (ints) or "float"/"matrix4x4" (floats) holding count values. */
    public Uniform(String name, String type, int count) {
        this.name = name;
        this.floats = type.equals("int") ? null : new float[count];
        this.ints = type.equals("int") ? new int[count] : null;
    }

    public String getName() {
        return name;
    }

    public void set(float x) {
        setFloats(x);
    }

    public void set(float x, float y, float z) {
        setFloats(x, y, z);
    }

    public void set(float x, float y, float z, float w) {
        setFloats(x, y, z, w);
    }

    public void set(float[] values) {
        setFloats(values);
    }

    public void set(int x) {
        setInts(x);
    }

    public void set(int x, int y) {
        setInts(x, y);
    }

    public void set(org.joml.Matrix4f matrix) {
        setFloats(matrix.get(new float[16]));
    }

    private void setFloats(float... values) {
        if (floats == null) {
            throw new IllegalStateException("Uniform " + name + " holds ints");
        }
        if (values.length > floats.length) {
            throw new IllegalArgumentException("Uniform " + name + " holds " + floats.length + " values, not " + values.length);
        }
        // The values only stay in this array; the game's Uniform also marks itself dirty and sends
        // them to the GPU shader program when it is uploaded, and this stub does neither.
        System.arraycopy(values, 0, floats, 0, values.length);
    }

    private void setInts(int... values) {
        if (ints == null) {
            throw new IllegalStateException("Uniform " + name + " holds floats");
        }
        if (values.length > ints.length) {
            throw new IllegalArgumentException("Uniform " + name + " holds " + ints.length + " values, not " + values.length);
        }
        System.arraycopy(values, 0, ints, 0, values.length);
    }

    /** The float values set so far. */
    public float[] getFloats() {
        return floats == null ? null : floats.clone();
    }

    /** The int values set so far. */
    public int[] getInts() {
        return ints == null ? null : ints.clone();
    }

    @Override
    public String toString() {
        return name + "=" + (floats != null ? Arrays.toString(floats) : Arrays.toString(ints));
    }
}
