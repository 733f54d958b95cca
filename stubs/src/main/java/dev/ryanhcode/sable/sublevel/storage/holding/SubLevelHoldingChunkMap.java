// Stand-in for Sable's dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap: the map that holds
// unloaded chunks for sub-levels. The mod only passes it through; the stand-in keeps nothing.
package dev.ryanhcode.sable.sublevel.storage.holding;

public class SubLevelHoldingChunkMap {
}
