// Stand-in for FML's Mixin logging: prints Mixin's warnings and errors to stderr and drops the rest.
package net.neoforged.fml.loading.mixin;

import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;

public class AgentLogger extends LoggerAdapterAbstract {
    public AgentLogger(String name) {
        super(name);
    }

    @Override
    public String getType() {
        return "MixinAgent stderr logger";
    }

    @Override
    public void catching(Level level, Throwable t) {
        log(level, "Catching " + t, t);
    }

    @Override
    public void log(Level level, String message, Object... params) {
        FormattedMessage formatted = new FormattedMessage(message, params);
        if (formatted.hasThrowable()) {
            log(level, formatted.getMessage(), formatted.getThrowable());
        } else {
            log(level, formatted.getMessage(), (Throwable) null);
        }
    }

    @Override
    public void log(Level level, String message, Throwable t) {
        if (level != Level.WARN && level != Level.ERROR && level != Level.FATAL) {
            return;
        }
        System.err.println("[" + getId() + "/" + level + "] " + message);
        if (t != null) {
            t.printStackTrace();
        }
    }

    @Override
    public <T extends Throwable> T throwing(T t) {
        log(Level.WARN, "Throwing " + t, t);
        return t;
    }
}
