// Stand-in for Minecraft's net.minecraft.locale.Language: the en_us translations of every loaded mod
// (assets/<modid>/lang/en_us.json), with printf-style %s / %1$s / %d arguments.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.network.chat.Component;

public final class Language {
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"");
    private static Language instance;

    private final Map<String, String> translations = new HashMap<>();

    private Language() {
        load("minecraft");
        try {
            Enumeration<URL> tomls = ClassLoader.getSystemClassLoader().getResources("META-INF/neoforge.mods.toml");
            while (tomls.hasMoreElements()) {
                try (InputStream in = tomls.nextElement().openStream()) {
                    for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                        Matcher matcher = MOD_ID.matcher(line);
                        if (matcher.find()) {
                            load(matcher.group(1));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Could not read mod metadata", e);
        }
    }

    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language();
        }
        return instance;
    }

    private void load(String namespace) {
        InputStream in = ClassLoader.getSystemResourceAsStream("assets/" + namespace + "/lang/en_us.json");
        if (in == null) {
            return;
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            json.entrySet().forEach(entry -> translations.put(entry.getKey(), entry.getValue().getAsString()));
        } catch (IOException e) {
            // An unreadable language file throws here, whereas Minecraft logs the error and
            // carries on.
            throw new RuntimeException("Could not read language file of " + namespace, e);
        }
    }

    public boolean has(String key) {
        return translations.containsKey(key);
    }

    public String getOrDefault(String key) {
        return translations.getOrDefault(key, key);
    }

    /** The translation of the key with its arguments filled in; an unknown key stands for itself. */
    public String format(String key, Object[] args) {
        String pattern = getOrDefault(key);
        Object[] plain = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            plain[i] = args[i] instanceof Component component ? component.getString() : args[i];
        }
        try {
            // Any String.format conversion works here, while Minecraft rewrites %d and %f in
            // language files to %s and fills only the %s and %1$s forms.
            return String.format(Locale.ROOT, pattern, plain);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }
}
