// Stand-in for FML's mod loading: constructs a mod with its bus and container, registers its @EventBusSubscriber
// classes found by scanning the mod's class files (events that implement IModBusEvent go to the mod bus, the rest
// to NeoForge.EVENT_BUS), then posts the registry, config, payload and capability events, as FML does at startup.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class ModLoader {
    private static final String SUBSCRIBER_DESC = "L" + EventBusSubscriber.class.getName().replace('.', '/') + ";";

    private ModLoader() {
    }

    /** Loads one mod for a side and runs its startup events; answers its container. */
    public static ModContainer load(Class<?> modClass, Dist dist) {
        String modId = modClass.getAnnotation(Mod.class).value();
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(modId, modBus);
        ModList.get().add(container);
        try {
            // Only a public (IEventBus, ModContainer) constructor is accepted; FML also takes
            // other mixes of IEventBus, ModContainer and Dist.
            modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Mod " + modId + " failed to construct", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Mod " + modId + " has no (IEventBus, ModContainer) constructor", e);
        }
        for (String subscriber : findSubscribers(modClass, modId, dist)) {
            register(subscriber, modClass.getClassLoader(), modBus);
        }
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            modBus.post(new RegisterEvent(registry));
        }
        container.loadConfigs(ModConfig.Type.COMMON);
        // SERVER configs load here at mod load; FML loads them from the world when a server
        // starts, and STARTUP configs are never loaded here.
        container.loadConfigs(ModConfig.Type.SERVER);
        if (dist.isClient()) {
            container.loadConfigs(ModConfig.Type.CLIENT);
        }
        // Unlike FML, no lifecycle events such as FMLCommonSetupEvent, FMLClientSetupEvent or
        // FMLLoadCompleteEvent are posted.
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterCapabilitiesEvent());
        if (dist.isClient()) {
            ClientHooks.onModLoaded(modBus);
        }
        return container;
    }

    /** Names of the classes next to the mod class carrying @EventBusSubscriber for this mod and side. */
    private static List<String> findSubscribers(Class<?> modClass, String modId, Dist dist) {
        List<String> found = new ArrayList<>();
        try {
            Path source = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            FileSystem jar = Files.isDirectory(source) ? null : FileSystems.newFileSystem(source);
            Path root = jar == null ? source : jar.getPath("/");
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : files.filter(p -> p.toString().endsWith(".class")).toList()) {
                    try (InputStream in = Files.newInputStream(file)) {
                        SubscriberScan scan = new SubscriberScan();
                        new ClassReader(in).accept(scan, ClassReader.SKIP_CODE);
                        if (scan.annotated && (scan.modId.isEmpty() || scan.modId.equals(modId))
                                && (scan.sides.isEmpty() || scan.sides.contains(dist.name()))) {
                            found.add(scan.className.replace('/', '.'));
                        }
                    }
                }
            }
            if (jar != null) {
                jar.close();
            }
        } catch (IOException | URISyntaxException e) {
            throw new RuntimeException("Could not scan the classes of " + modId, e);
        }
        return found;
    }

    private static void register(String className, ClassLoader loader, IEventBus modBus) {
        Class<?> subscriber;
        try {
            subscriber = Class.forName(className, true, loader);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        EventBusSubscriber annotation = subscriber.getAnnotation(EventBusSubscriber.class);
        for (Method method : subscriber.getDeclaredMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null || !Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1) {
                continue;
            }
            @SuppressWarnings("unchecked")
            Class<Event> eventType = (Class<Event>) method.getParameterTypes()[0];
            boolean modEvent = annotation.bus() == EventBusSubscriber.Bus.MOD || IModBusEvent.class.isAssignableFrom(eventType);
            method.setAccessible(true);
            (modEvent ? modBus : NeoForge.EVENT_BUS).addListener(subscribe.priority(), subscribe.receiveCanceled(), eventType, event -> {
                try {
                    method.invoke(null, event);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException runtime ? runtime : new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            });
        }
    }

    private static final class SubscriberScan extends ClassVisitor {
        String className;
        boolean annotated;
        String modId = "";
        final List<String> sides = new ArrayList<>();

        SubscriberScan() {
            super(Opcodes.ASM9);
        }

        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            this.className = name;
        }

        @Override
        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
            if (!SUBSCRIBER_DESC.equals(descriptor)) {
                return null;
            }
            annotated = true;
            return new AnnotationVisitor(Opcodes.ASM9) {
                @Override
                public void visit(String name, Object value) {
                    if ("modid".equals(name)) {
                        modId = (String) value;
                    }
                }

                @Override
                public AnnotationVisitor visitArray(String name) {
                    return "value".equals(name) ? new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visitEnum(String ignored, String descriptor, String value) {
                            sides.add(value);
                        }
                    } : null;
                }

                @Override
                public void visitEnum(String name, String descriptor, String value) {
                    if ("value".equals(name)) {
                        sides.add(value);
                    }
                }
            };
        }
    }
}
