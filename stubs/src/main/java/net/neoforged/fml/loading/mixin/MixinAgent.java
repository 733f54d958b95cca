// Stand-in for FML's Mixin launch: a -javaagent that boots Mixin, adds the mods' mixin configs and transforms classes as they load.
package net.neoforged.fml.loading.mixin;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class MixinAgent {
    private static final Pattern CONFIG_LINE = Pattern.compile("^config\\s*=\\s*\"([^\"]*)\"");

    private static final String[] SKIPPED_PREFIXES = {
        "java/", "javax/", "jdk/", "sun/", "com/sun/",
        "net/neoforged/fml/loading/mixin/",
        "org/spongepowered/", "com/llamalad7/mixinextras/", "org/objectweb/asm/"
    };

    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation inst) throws Exception {
        // Named directly: Mixin's ServiceLoader scan stops with an error on its own LaunchWrapper service
        // when that one comes first on the class path.
        System.setProperty("mixin.service", AgentMixinService.class.getName());
        MixinBootstrap.init();
        // MixinExtras registers itself with the active transformer, so the transformer comes first.
        AgentMixinService service = (AgentMixinService) MixinService.getService();
        IMixinTransformer transformer = service.getTransformerFactory().createTransformer();
        MixinExtrasBootstrap.init();
        for (String config : findConfigs()) {
            Mixins.addConfiguration(config);
        }
        // Mixin offers no public way to change phase, so it is reached by reflection.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        inst.addTransformer(new Transformer(transformer));
    }

    // Reads the config = "..." entries of the [[mixins]] tables of every META-INF/neoforge.mods.toml.
    static List<String> findConfigs() throws IOException {
        List<String> configs = new ArrayList<>();
        Enumeration<URL> tomls = ClassLoader.getSystemResources("META-INF/neoforge.mods.toml");
        while (tomls.hasMoreElements()) {
            URL url = tomls.nextElement();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                boolean inMixins = false;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("[")) {
                        // Any bracketed line other than exactly [[mixins]] ends the section, so a
                        // header with inner spaces or a trailing comment is not recognised, unlike
                        // FML, which reads the file with a TOML parser.
                        inMixins = line.equals("[[mixins]]");
                    } else if (inMixins) {
                        // Only config = "..." with a double-quoted value at the start of the line
                        // is taken, so a single-quoted or multi-line TOML string is skipped here.
                        Matcher matcher = CONFIG_LINE.matcher(line);
                        if (matcher.find()) {
                            configs.add(matcher.group(1));
                        }
                    }
                }
            }
        }
        return configs;
    }

    private static final class Transformer implements ClassFileTransformer {
        private final IMixinTransformer transformer;

        Transformer(IMixinTransformer transformer) {
            this.transformer = transformer;
        }

        @Override
        public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                ProtectionDomain protectionDomain, byte[] classfileBuffer) {
            if (loader == null || className == null || classBeingRedefined != null || isSkipped(className)) {
                return null;
            }
            String name = className.replace('/', '.');
            try {
                byte[] result = routeKeyboard(transformer.transformClassBytes(name, name, classfileBuffer));
                return result == classfileBuffer ? null : result;
            } catch (Throwable t) {
                System.err.println("[MixinAgent] Failed to transform " + name);
                t.printStackTrace();
                return null;
            }
        }

        /**
         * The host has no native window or keyboard: a call to GLFW.glfwGetKey is routed to the stand-in window,
         * which answers from the keys the host holds down.
         */
        private static byte[] routeKeyboard(byte[] bytes) {
            // Every class whose bytes mention glfwGetKey is rewritten, a step FML's own launch
            // does not take.
            if (!new String(bytes, StandardCharsets.ISO_8859_1).contains("glfwGetKey")) {
                return bytes;
            }
            ClassWriter writer = new ClassWriter(0);
            new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9, writer) {
                @Override
                public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                    return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, descriptor, signature, exceptions)) {
                        @Override
                        public void visitMethodInsn(int opcode, String owner, String method, String desc, boolean isInterface) {
                            boolean getKey = owner.equals("org/lwjgl/glfw/GLFW") && method.equals("glfwGetKey");
                            super.visitMethodInsn(opcode, getKey ? "com/mojang/blaze3d/platform/Window" : owner, method, desc, isInterface);
                        }
                    };
                }
            }, 0);
            return writer.toByteArray();
        }

        private static boolean isSkipped(String className) {
            for (String prefix : SKIPPED_PREFIXES) {
                if (className.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        }
    }
}
