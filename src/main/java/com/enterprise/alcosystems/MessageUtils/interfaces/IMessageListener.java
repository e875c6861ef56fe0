package com.enterprise.alcosystems.MessageUtils.interfaces;

import com.enterprise.alcosystems.MessageUtils.IBACMessage;
import com.enterprise.alcosystems.MessageUtils.MessageSequence;

/**
 * IMessageListener interface to implement the ability to publish messages when they arrive
 */
public interface IMessageListener {

    /**
     * Called after a message in a sequence has been processed.
     */
    void messageHandled(MessageSequence messageSequence, IBACMessage message);

    /**
     * Called when a message arrives, before or independent of handling.
     */
    void messageReceived(MessageSequence messageSequence, IBACMessage message);

    /**
     * Called once the underlying channel stops delivering messages.
     */
    void messageChannelClosed();
}
