// Stand-in for Minecraft's Language: the en_us translations read from the resources at each reload.
package net.minecraft.locale;

import java.util.Map;

public final class Language {
    private static Map<String, String> translations = Map.of();

    private Language() {
    }

    public static void inject(Map<String, String> loaded) {
        translations = loaded;
    }

    public static String getOrDefault(String key) {
        return translations.getOrDefault(key, key);
    }
}
