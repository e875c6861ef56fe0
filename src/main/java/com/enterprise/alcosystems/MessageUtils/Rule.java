/*
 * Describes one transition: in a given state, on a message equal to a template, run an optional
 * action, move to a target state and send the listed replies. MessageProcessor picks the first
 * rule whose isMatch is true, then calls applyState and getResponseMessages.
 */
package com.enterprise.alcosystems.MessageUtils;

import android.content.res.Resources;

import com.enterprise.alcosystems.MessageUtils.interfaces.IAction;

import java.util.Arrays;

// A helper class that represents the rule to process the incoming message

public class Rule {
	private final IBACMessage mIfMessage;
	private final IBACMessage[] mResponseMessages;
	protected final MessageProcessorStates mThenGoToState;
    private final MessageProcessorStates mFromState;
	private final IAction mAndExecuteAction;
	
	public Rule(MessageProcessorStates fromState, IBACMessage ifMessage, MessageProcessorStates thenGoToState, IAction andExecuteAction, IBACMessage ...responseMessage) {
		mIfMessage = ifMessage;
		mThenGoToState = thenGoToState;
		mFromState = fromState;
		// With no replies given, varargs yields an empty array rather than null; only an explicit
		// null array reaches the processor's null check.
		mResponseMessages = responseMessage;
		mAndExecuteAction = andExecuteAction;
	}
	
	public IBACMessage[] getResponseMessages() {
		return mResponseMessages;
	}

    public IBACMessage getMessage() {
        return mIfMessage;
    }

    public String getUserMessage(Resources resources) {
        return this.mIfMessage.getDescription(resources);
    }

	public boolean isMatch(MessageProcessor processor, IBACMessage incomingMessage) {
		// Equality is decided by the template's equals, so a UTCMessage template accepts any
		// ten-element framed message.
		return processor.getState().equals(mFromState) && this.mIfMessage.equals(incomingMessage);
	}
	
	public boolean applyState(MessageProcessor processor, IBACMessage incomingMessage) {
		boolean stateChanged = false;
		
		// Re-checks the match, which a subclass may override; the action runs before setState, so
		// it sees the old state.
		if (isMatch(processor, incomingMessage)) {
			if (mAndExecuteAction != null) {
				mAndExecuteAction.invoke(incomingMessage);
			}
			
			stateChanged = processor.setState(mThenGoToState);
		}
		return stateChanged;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(32);
		sb.append("Rule");
		sb.append("{mThenGoToState=").append(mThenGoToState);
		sb.append(", mFromState=").append(mFromState);
		sb.append(", mIfMessage=").append(mIfMessage);
		sb.append(", mResponseMessages=").append(mResponseMessages == null ? "null" : Arrays.asList(mResponseMessages).toString());
        sb.append(", mAndExecuteAction=").append(mAndExecuteAction);
		sb.append('}');
		return sb.toString();
	}
}
