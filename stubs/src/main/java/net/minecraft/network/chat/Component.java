// Stand-in for Minecraft's chat text: a literal, or a translation key shown in the English text of
// the loaded mod's lang file with %s filled by the arguments (an unknown key shows the key).
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Component {
    private static final Map<String, String> LANGUAGE = new ConcurrentHashMap<>();

    private final String text;
    private final Object[] args;

    private Component(String text, Object[] args) {
        this.text = text;
        this.args = args;
    }

    public static Component translatable(String key, Object... args) {
        return new Component(key, args);
    }

    public static Component literal(String text) {
        return new Component(text, null);
    }

    public String getString() {
        return args == null ? text : String.format(Locale.ROOT, LANGUAGE.getOrDefault(text, text), args);
    }

    /** Loads assets/<namespace>/lang/en_us.json from the class path, as the game does for a loaded mod. */
    public static void loadLanguage(String namespace) throws IOException {
        try (InputStream in = Component.class.getResourceAsStream("/assets/" + namespace + "/lang/en_us.json")) {
            if (in == null) throw new IOException("No lang file for " + namespace);
            LANGUAGE.putAll(new Gson().<Map<String, String>>fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), new TypeToken<Map<String, String>>() { }.getType()));
        }
    }
}
