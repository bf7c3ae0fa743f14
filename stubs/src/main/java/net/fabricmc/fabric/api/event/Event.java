// Stand-in for Fabric API's Event: not the real library. Keeps its listeners in the order they
// register; invoker() is the one callback that calls them all.
package net.fabricmc.fabric.api.event;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    /** Stand-in only: invokerOf makes, from the listener list, the callback that calls them all. */
    public Event(Function<List<T>, T> invokerOf) {
        this.invoker = invokerOf.apply(Collections.unmodifiableList(listeners));
    }

    public void register(T listener) { listeners.add(listener); }

    public T invoker() { return invoker; }
}
