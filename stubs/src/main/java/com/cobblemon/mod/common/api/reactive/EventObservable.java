/*
 * Ties keep subscription order; emit runs a snapshot, so subscribing during emit affects only
 * later events.
 */
package com.cobblemon.mod.common.api.reactive;

import com.cobblemon.mod.common.api.Priority;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

/** Stand-in for Cobblemon's event observable: subscribers are called by priority, highest first. */
public class EventObservable<T> {
    private record Subscriber<T>(Priority priority, Consumer<T> handler) {}

    private final List<Subscriber<T>> subscribers = new ArrayList<>();

    public synchronized void subscribe(Priority priority, Consumer<T> handler) {
        subscribers.add(new Subscriber<>(priority, handler));
        subscribers.sort(Comparator.comparing(Subscriber::priority));
    }

    public void emit(T event) {
        List<Subscriber<T>> current;
        synchronized (this) {
            current = List.copyOf(subscribers);
        }
        for (Subscriber<T> subscriber : current) subscriber.handler().accept(event);
    }
}
