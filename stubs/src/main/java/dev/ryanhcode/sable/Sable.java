// Stand-in for Sable's dev.ryanhcode.sable.Sable: the mod's entry point, here only its helper.
package dev.ryanhcode.sable;

public final class Sable {
    public static final ActiveSableCompanion HELPER = new ActiveSableCompanion();

    private Sable() {
    }
}
