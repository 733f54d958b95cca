// Stand-in for NeoForge's net.neoforged.neoforge.fluids.capability.templates.FluidTank: one tank of a capacity that
// accepts what its validator allows.
package net.neoforged.neoforge.fluids.capability.templates;

import java.util.function.Predicate;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public class FluidTank implements IFluidHandler {
    protected final Predicate<FluidStack> validator;
    protected FluidStack fluid = FluidStack.EMPTY;
    protected int capacity;

    public FluidTank(int capacity, Predicate<FluidStack> validator) {
        this.capacity = capacity;
        this.validator = validator;
    }

    public int getCapacity() {
        return capacity;
    }

    public int getFluidAmount() {
        return fluid.getAmount();
    }

    public boolean isFluidValid(FluidStack stack) {
        return validator.test(stack);
    }

    @Override
    public int getTanks() {
        return 1;
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        return fluid;
    }

    @Override
    public int getTankCapacity(int tank) {
        return capacity;
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
        return isFluidValid(stack);
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        if (resource.isEmpty() || !isFluidValid(resource)) {
            return 0;
        }
        if (!fluid.isEmpty() && !FluidStack.isSameFluid(fluid, resource)) {
            return 0;
        }
        int filled = Math.min(capacity - fluid.getAmount(), resource.getAmount());
        if (action.execute() && filled > 0) {
            // Replaces the stack instead of growing it in place as NeoForge does, so a stack taken
            // earlier from getFluidInTank keeps its old amount.
            fluid = fluid.isEmpty() ? resource.copyWithAmount(filled) : fluid.copyWithAmount(fluid.getAmount() + filled);
            onContentsChanged();
        }
        return filled;
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        if (resource.isEmpty() || !FluidStack.isSameFluid(resource, fluid)) {
            return FluidStack.EMPTY;
        }
        return drain(resource.getAmount(), action);
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        int drained = Math.min(maxDrain, fluid.getAmount());
        if (drained <= 0) {
            return FluidStack.EMPTY;
        }
        FluidStack stack = fluid.copyWithAmount(drained);
        if (action.execute()) {
            // Likewise replaced here, where NeoForge shrinks the stack in place.
            fluid = fluid.getAmount() == drained ? FluidStack.EMPTY : fluid.copyWithAmount(fluid.getAmount() - drained);
            onContentsChanged();
        }
        return stack;
    }

    protected void onContentsChanged() {
    }

    /**
     * Ignores the registries and reads only an id and an amount; NeoForge parses the whole stack,
     * components included, through them.
     */
    public FluidTank readFromNBT(HolderLookup.Provider registries, CompoundTag tag) {
        CompoundTag stored = tag.getCompound("Fluid");
        fluid = stored.contains("id") && stored.getInt("amount") > 0
                ? new FluidStack(BuiltInRegistries.FLUID.get(ResourceLocation.parse(stored.getString("id"))), stored.getInt("amount"))
                : FluidStack.EMPTY;
        return this;
    }

    public CompoundTag writeToNBT(HolderLookup.Provider registries, CompoundTag tag) {
        if (!fluid.isEmpty()) {
            CompoundTag stored = new CompoundTag();
            stored.putString("id", BuiltInRegistries.FLUID.getKey(fluid.getFluid()).toString());
            stored.putInt("amount", fluid.getAmount());
            tag.put("Fluid", stored);
        }
        return tag;
    }
}
