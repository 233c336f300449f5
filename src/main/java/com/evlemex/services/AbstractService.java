package com.evlemex.services;

import com.evlemex.handling.Sender;

import java.nio.ByteBuffer;

/**
 * A consumer of the link's DTOs: its messageSwitch says which it takes, its sender answers.
 */
public abstract class AbstractService {
    protected MessageSwitch messageSwitch = new MessageSwitch();
    protected Sender sender;

    public void setSender(Sender sender) {
        this.sender = sender;
    }

    public MessageSwitch getMessageSwitch() {
        return messageSwitch;
    }

    public abstract void setConnected(boolean connected);

    public boolean sendBinary(ByteBuffer byteBuffer) {
        return sender != null && sender.sendBinary(byteBuffer);
    }
}
