package com.enterprise.alcosystems.MessageUtils.interfaces;

import com.enterprise.alcosystems.MessageUtils.IBACMessage;

/**
 * Interface for actions that can be taken in response to particular messages
 */
public interface IAction {

    /**
     * Called with the message that triggered the action; implementations may ignore its content.
     */
    public void invoke(IBACMessage message);

}
