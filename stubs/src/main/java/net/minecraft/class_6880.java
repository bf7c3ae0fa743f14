// Stand-in for Minecraft's RegistryEntry (class_6880): not the real game. A registry value with
// its key and the tags it carries.
package net.minecraft;

import java.util.Set;
import java.util.stream.Stream;

public final class class_6880<T> {
    private final class_5321<T> key;
    private final T value;
    private final Set<class_6862<T>> tags;

    public class_6880(class_5321<T> key, T value, Set<class_6862<T>> tags) {
        this.key = key;
        this.value = value;
        this.tags = tags;
    }

    /** value */
    public T comp_349() { return value; }

    /** isIn(tag) */
    public boolean method_40220(class_6862<T> tag) { return tags.contains(tag); }

    /** matchesKey(key) */
    public boolean method_40225(class_5321<T> other) { return key.equals(other); }

    /** streamTags */
    public Stream<class_6862<T>> method_40228() { return tags.stream(); }

    /** Stand-in only: the entry's key. */
    public class_5321<T> key() { return key; }
}
