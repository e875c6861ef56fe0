package com.enterprise.alcosystems.MessageUtils.interfaces;

import com.enterprise.alcosystems.MessageUtils.IBACMessage;
import com.enterprise.alcosystems.MessageUtils.MessageProcessorStates;

/**
 * Interface for the listener to the state of the processor
 */
public interface IProcessorStateListener {

    /**
     * Reports each transition with both the previous and the new state.
     */
    void stateChanged(MessageProcessorStates oldState, MessageProcessorStates newState);

    /**
     * Forwards incoming messages to the state listener.
     */
    void messageReceived(IBACMessage message);
}
