// Stand-in for Mojang's DataFixerUpper MapCodec (com.mojang.serialization): the codec type a block class names;
// the stand-in host never encodes or decodes blocks with it.
package com.mojang.serialization;

public abstract class MapCodec<A> {
}
