// Stand-in for Minecraft's CyclingButtonWidget (class_5676): not the real game. A button that
// steps through its values on each click and calls its callback with the new value.
package net.minecraft;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

public class class_5676<T> extends class_4185 {
    private final class_2561 optionText;
    private final List<T> values;
    private final Function<T, class_2561> valueToText;
    private final boolean omitKeyText;
    private final class_5679<T> callback;
    private T value;

    private class_5676(int x, int y, int width, int height, class_2561 optionText, List<T> values, T value,
                       Function<T, class_2561> valueToText, boolean omitKeyText, class_5679<T> callback) {
        super(x, y, width, height, class_2561.method_43473(), b -> {}, field_40754);
        this.optionText = optionText;
        this.values = values;
        this.valueToText = valueToText;
        this.omitKeyText = omitKeyText;
        this.callback = callback;
        setValue(value);
    }

    /** builder(valueToText) */
    public static <T> class_5677<T> method_32606(Function<T, class_2561> valueToText) { return new class_5677<>(valueToText); }

    /** getValue */
    public T method_32603() { return value; }

    /** setValue */
    public void method_32605(T value) { setValue(value); }

    private void setValue(T value) {
        this.value = value;
        class_2561 v = valueToText.apply(value);
        // The label is a plain literal of the option and the value here, whereas Minecraft builds
        // it as translatable option text.
        method_25355(omitKeyText ? v : class_2561.method_43470(optionText.getString() + ": " + v.getString()));
    }

    /** onPress: the next value, then the callback. */
    @Override public void method_25306() {
        if (values.isEmpty()) return;
        // Always steps forward here; Minecraft steps back through the values while Shift is held.
        setValue(values.get((values.indexOf(value) + 1) % values.size()));
        if (callback != null) callback.onValueChange(this, value);
    }

    /** UpdateCallback */
    public interface class_5679<T> {
        void onValueChange(class_5676<T> button, T value);
    }

    /** Builder */
    public static class class_5677<T> {
        private final Function<T, class_2561> valueToText;
        private List<T> values = List.of();
        private T initial;
        private boolean omitKeyText;

        class_5677(Function<T, class_2561> valueToText) { this.valueToText = valueToText; }

        /** values */
        @SafeVarargs
        public final class_5677<T> method_32624(T... values) { this.values = Arrays.asList(values); return this; }

        /** initially */
        public class_5677<T> method_32619(T value) { this.initial = value; return this; }

        /** omitKeyText */
        public class_5677<T> method_32616() { this.omitKeyText = true; return this; }

        /** build(x, y, width, height, optionText, callback) */
        public class_5676<T> method_32617(int x, int y, int width, int height, class_2561 optionText, class_5679<T> callback) {
            // With no values, this stub builds a button that holds null, whereas Minecraft's
            // builder fails on the empty list.
            T v = initial != null ? initial : (values.isEmpty() ? null : values.get(0));
            return new class_5676<>(x, y, width, height, optionText, values, v, valueToText, omitKeyText, callback);
        }

        /** build(x, y, width, height, optionText) */
        public class_5676<T> method_35723(int x, int y, int width, int height, class_2561 optionText) {
            return method_32617(x, y, width, height, optionText, (b, v) -> {});
        }
    }
}
