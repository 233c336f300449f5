/*
 * Maps each DTO class to one consumer of MessageWrapper; add adapts a consumer of the bare DTO by
 * casting, and handle dispatches on the message's exact runtime class.
 */
package com.evlemex.services;

import com.evlemex.handling.MessageWrapper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Hands each received DTO to the consumer registered for its class.
 */
public class MessageSwitch {
    private final Map<Class<?>, Consumer<MessageWrapper>> consumers = new LinkedHashMap<>();

    public <T> void add(Class<T> type, Consumer<T> consumer) {
        // put replaces any earlier consumer for the same class.
        consumers.put(type, wrapper -> consumer.accept(type.cast(wrapper.getMessage())));
    }

    public void addWrap(Class<?> type, Consumer<MessageWrapper> consumer) {
        consumers.put(type, consumer);
    }

    public Set<Class<?>> getTypes() {
        return consumers.keySet();
    }

    /**
     * False when no consumer takes the message's class.
     */
    public boolean handle(MessageWrapper wrapper) {
        // An exact class lookup: a subclass of a registered type finds no consumer.
        Consumer<MessageWrapper> consumer = consumers.get(wrapper.getMessage().getClass());
        if (consumer == null) {
            return false;
        }
        consumer.accept(wrapper);
        return true;
    }
}
