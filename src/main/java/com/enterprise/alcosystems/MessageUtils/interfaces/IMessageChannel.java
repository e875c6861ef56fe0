package com.enterprise.alcosystems.MessageUtils.interfaces;

import com.enterprise.alcosystems.MessageUtils.IBACMessage;

/**
 * interface for communication classes that provide a message channel
 */
public interface IMessageChannel {

    /**
     * The listener receives the handled, received and closed callbacks from this channel.
     */
    void RegisterMessageListener(IMessageListener listener);

    void Open() throws Exception;

    boolean IsOpen();

    void Close() throws Exception;

    /**
     * Implementations may throw if the channel is not open or the write fails.
     */
    void Send(IBACMessage message) throws Exception;
}
