// Stand-in for NeoForge's net.neoforged.neoforge.fluids.FluidType: the properties shared by a fluid's forms.
package net.neoforged.neoforge.fluids;

public class FluidType {
    private final String descriptionId;

    public FluidType(String descriptionId) {
        this.descriptionId = descriptionId;
    }

    @Override
    public String toString() {
        return descriptionId;
    }
}
