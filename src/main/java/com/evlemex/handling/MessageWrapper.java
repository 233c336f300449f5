package com.evlemex.handling;

/**
 * A received DTO with the envelope it came in.
 */
public class MessageWrapper {
    private final Object message;
    private final Object context;

    public MessageWrapper(Object message, Object context) {
        this.message = message;
        this.context = context;
    }

    public Object getMessage() {
        return message;
    }

    public Object getContext() {
        return context;
    }
}
