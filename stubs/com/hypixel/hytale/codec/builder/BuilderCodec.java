/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.KeyedCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Builds an object from keyed values, one setter per key. */
public class BuilderCodec<T> {

    private final Supplier<T> factory;
    private final List<Field<T, ?>> fields;

    private BuilderCodec(Supplier<T> factory, List<Field<T, ?>> fields) {
        this.factory = factory;
        this.fields = fields;
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> factory) {
        return new Builder<>(factory);
    }

    /** A missing required key or an unreadable value fails the whole decode. */
    public T decode(Map<String, String> values) {
        T out = factory.get();
        for (Field<T, ?> field : fields) field.read(out, values);
        return out;
    }

    private record Field<T, F>(KeyedCodec<F> codec, BiConsumer<T, F> setter) {
        void read(T target, Map<String, String> values) {
            String text = values.get(codec.getKey());
            if (text == null) {
                if (codec.isRequired()) throw new IllegalArgumentException("missing " + codec.getKey());
                return;
            }
            setter.accept(target, codec.getCodec().decode(text));
        }
    }

    public static class Builder<T> {
        private final Supplier<T> factory;
        private final List<Field<T, ?>> fields = new ArrayList<>();

        Builder(Supplier<T> factory) {
            this.factory = factory;
        }

        /** The getter writes a value back for the client; the stand-in only reads. */
        public <F> FieldBuilder<T> append(KeyedCodec<F> codec, BiConsumer<T, F> setter, Function<T, F> getter) {
            return new FieldBuilder<>(this, new Field<>(codec, setter));
        }

        public BuilderCodec<T> build() {
            return new BuilderCodec<>(factory, List.copyOf(fields));
        }
    }

    public static class FieldBuilder<T> {
        private final Builder<T> owner;
        private final Field<T, ?> field;

        FieldBuilder(Builder<T> owner, Field<T, ?> field) {
            this.owner = owner;
            this.field = field;
        }

        public Builder<T> add() {
            owner.fields.add(field);
            return owner;
        }
    }
}
