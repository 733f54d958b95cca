// Stand-in for Mojang's DataFixerUpper Type (com.mojang.datafixers.types): the data-fixer type a block entity type
// may name; the stand-in host runs no data fixers.
package com.mojang.datafixers.types;

public abstract class Type<A> {
}
