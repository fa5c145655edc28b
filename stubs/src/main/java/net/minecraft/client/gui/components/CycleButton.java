// Stand-in for Minecraft's CycleButton: "Caption: value"; each click moves to the next value, wrapping round,
// and reports it.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractWidget {
    private final Component caption;
    private final Function<T, Component> valueText;
    private final List<T> values;
    private final OnValueChange<T> onValueChange;
    private T value;

    private CycleButton(int x, int y, int width, int height, Component caption, Function<T, Component> valueText,
            List<T> values, T value, OnValueChange<T> onValueChange) {
        super(x, y, width, height, caption);
        this.caption = caption;
        this.valueText = valueText;
        this.values = values;
        this.onValueChange = onValueChange;
        setValue(value);
    }

    public static <T> Builder<T> builder(Function<T, Component> valueText, T initialValue) {
        return new Builder<>(valueText, initialValue);
    }

    public void setValue(T value) {
        this.value = value;
        setMessage(Component.empty().append(caption).append(Component.literal(": ")).append(valueText.apply(value)));
    }

    @Override
    protected void onClick() {
        // Always steps forward; the game's CycleButton steps back instead while Shift is held.
        setValue(values.get((values.indexOf(value) + 1) % values.size()));
        onValueChange.onValueChange(this, value);
    }

    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static final class Builder<T> {
        private final Function<T, Component> valueText;
        private final T initialValue;
        private List<T> values;

        private Builder(Function<T, Component> valueText, T initialValue) {
            this.valueText = valueText;
            this.initialValue = initialValue;
        }

        public Builder<T> withValues(List<T> values) {
            this.values = values;
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component caption, OnValueChange<T> onValueChange) {
            return new CycleButton<>(x, y, width, height, caption, valueText, values, initialValue, onValueChange);
        }
    }
}
