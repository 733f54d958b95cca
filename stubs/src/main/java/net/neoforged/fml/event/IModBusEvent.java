// Stand-in for FML's net.neoforged.fml.event.IModBusEvent: marks events that fire on a mod's own bus.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
