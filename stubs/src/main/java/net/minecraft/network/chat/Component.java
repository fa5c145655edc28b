// Stand-in for Minecraft's Component: literal or translated text with appended parts. A translation is looked up
// when the text is read, so it follows the language of the last resource reload; a missing key reads as the key.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.locale.Language;

public final class Component {
    private final String text;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    private Component(String text, Object[] args) {
        this.text = text;
        this.args = args;
    }

    public static Component literal(String text) {
        return new Component(text, null);
    }

    public static Component translatable(String key, Object... args) {
        return new Component(key, args);
    }

    public static Component empty() {
        return literal("");
    }

    public Component append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public String getString() {
        StringBuilder out = new StringBuilder();
        if (args == null) {
            out.append(text);
        } else {
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                values[i] = args[i] instanceof Component component ? component.getString() : String.valueOf(args[i]);
            }
            out.append(String.format(Locale.ROOT, Language.getOrDefault(text), values));
        }
        siblings.forEach(sibling -> out.append(sibling.getString()));
        return out.toString();
    }
}
