/*
 * Runs a rule-driven exchange over one IMessageChannel. The channel delivers each incoming
 * IBACMessage to messageReceived, which appends it to a shared MessageSequence, tells message
 * listeners, checks it against the supported list, then applies the first Rule that matches the
 * current state. A match can run an action, change mState, store a message for getLastUserMessage
 * and send replies back. State listeners hear either the state change or the message itself, while
 * message listeners hear received and, for supported messages, handled events. setMessageChannel
 * must run before sendMessage.
 */
package com.enterprise.alcosystems.MessageUtils;

import android.util.Log;

import com.enterprise.alcosystems.MessageUtils.interfaces.IDisposable;
import com.enterprise.alcosystems.MessageUtils.interfaces.IMessageChannel;
import com.enterprise.alcosystems.MessageUtils.interfaces.IMessageListener;
import com.enterprise.alcosystems.MessageUtils.interfaces.IProcessorStateListener;
import com.enterprise.alcosystems.utility.ALLogging;

import java.util.ArrayList;
import java.util.List;

public class MessageProcessor implements IMessageListener, IDisposable {
    private static final String BLUETOOTH_MESSAGE_LOG_TAG = "IBAC_BT_MESSAGE_SERVICE";

    /**
     * Tried in array order for each supported message; only the first rule whose isMatch is true
     * is applied.
     */
    private final Rule[] mRules;
    private final MessageSequence mCurrentSequence;
    private final List<IMessageListener> mRegisteredListeners;
    private final List<IProcessorStateListener> mRegisteredStateListeners;
    /**
     * Whitelist compared with each entry's equals: sendMessage throws for an unlisted message,
     * while an unlisted incoming message is logged and skips the rules.
     */
    private final IBACMessage[] mMessages;
    /**
     * Starts as NOT_CONNECTED and changes only through setState, so every change reaches the state
     * listeners.
     */
    private MessageProcessorStates mState;
    private IMessageChannel mChannel;

    /**
     * Holds the matched rule's template message, not the incoming instance; getLastUserMessage
     * hands it out once and then clears it.
     */
    private IBACMessage mLastMessage = null;

    public MessageProcessor(IBACMessage[] messagesHandled, Rule[] rules) {
        mMessages = messagesHandled;
        mRegisteredListeners = new ArrayList<IMessageListener>(10);
        mRegisteredStateListeners = new ArrayList<IProcessorStateListener>(5);
        mCurrentSequence = new MessageSequence();
        mRules = rules;
        mState = MessageProcessorStates.NOT_CONNECTED;
    }

    /**
     * Opens the channel at once, before any listener can be registered; exceptions from Open reach
     * the caller.
     */
    public MessageProcessor(IMessageChannel channel, IBACMessage[] messagesHandled, Rule... rules)
            throws Exception {
        this(messagesHandled, rules);
        setMessageChannel(channel);
    }

    public void setMessageChannel(IMessageChannel channel) throws Exception {
        // Reset first so state listeners see the disconnect before the old channel closes; a
        // processor already NOT_CONNECTED fires nothing.
        setState(MessageProcessorStates.NOT_CONNECTED);
        if (mChannel != null) {
            try {
                mChannel.Close();
            } catch (Exception e) {
                ALLogging.e("setMessageChannel Exception:\n", e);
            }
        }
        mChannel = channel;
        // Registering before Open lets messages that arrive as soon as the channel opens reach
        // this processor; a null channel throws NullPointerException here.
        mChannel.RegisterMessageListener(this);
        mChannel.Open();
    }

    public MessageProcessorStates getState() {
        return mState;
    }

    /**
     * This returns the last received user message
     *
     * @return the last user message, or null; it is cleared once read
     */
    public IBACMessage getLastUserMessage() {
        // Read-and-clear: a second call with no new matching message in between returns null.
        IBACMessage msg = mLastMessage;
        mLastMessage = null;
        return msg;
    }

    /**
     * Package-private for Rule.applyState. Returns true only when the state differs; for example
     * READY to READY logs, fires nothing and returns false. Listeners run synchronously before
     * this returns.
     */
    boolean setState(MessageProcessorStates state) {
        boolean stateChanged = false;

        if (mState == state) {
            Log.d(BLUETOOTH_MESSAGE_LOG_TAG, "Processor state staying in " + mState.name());
        } else {
            MessageProcessorStates oldState = mState;
            Log.d(BLUETOOTH_MESSAGE_LOG_TAG, String.format("Processor state changing from %s to %s", mState.name(), state.name()));
            mState = state;
            fireStateChanged(oldState, mState);
            stateChanged = true;
        }
        return stateChanged;
    }

    private void fireStateChanged(MessageProcessorStates oldState, MessageProcessorStates newState) {
        for (IProcessorStateListener listener : mRegisteredStateListeners) {
            listener.stateChanged(oldState, newState);
        }
    }

    /**
     * Sends the incoming message to the state listeners, not to mRegisteredListeners; used when a
     * matched rule leaves the state unchanged.
     */
    private void fireUserMessage(IBACMessage msg) {
        for (IProcessorStateListener listener : mRegisteredStateListeners) {
            listener.messageReceived(msg);
        }
    }

    public MessageSequence getMessageSequence() {
        return mCurrentSequence;
    }

    @Override
    public void messageReceived(MessageSequence sequence, IBACMessage incomingMessage) {
        try {
            Log.d(BLUETOOTH_MESSAGE_LOG_TAG, String.format("Incoming message from BT device: %s", incomingMessage.toString()));
            // Links the message to this processor before rules, actions and sendReply use it.
            incomingMessage.setMessageProcessor(this);

            // see if we have such message in our list of processed messages
            boolean isRuleFound = false;
            // Appends to the sequence and notifies message listeners even when the message is
            // unsupported; the return value only gates the rules.
            boolean isMessageSupported = addMessage(incomingMessage);

            // if message is not in our list, then skip
            if (isMessageSupported) {
                for (Rule rule : mRules) {
                    if (rule.isMatch(this, incomingMessage)) {
                        isRuleFound = true;

                        Log.d(BLUETOOTH_MESSAGE_LOG_TAG, "Found matching rule: " + rule.toString());

                        // Only a non-null template overwrites the stored message, so an earlier
                        // one stays until read.
                        IBACMessage msg = rule.getMessage();
                        if (msg != null)
                            mLastMessage = msg;

                        // applyState re-runs isMatch, runs the action, then sets the state; when
                        // the state is left unchanged the message goes to state listeners instead,
                        // so for each matched message they get either stateChanged or
                        // messageReceived, never both.
                        boolean isStateChanged = rule.applyState(this, incomingMessage);
                        if (!isStateChanged) {
                            fireUserMessage(incomingMessage);
                        }

                        // send the response to the alcovision device if we have some
                        IBACMessage[] messages = rule.getResponseMessages();
                        if (messages != null) {
                            for (IBACMessage message : messages) {
                                // Replies go out in array order through the incoming message.
                                incomingMessage.sendReply(message);
                            }
                        }
                        // Stops after the first match; later rules for the same state and message
                        // are never reached.
                        break;
                    }
                }

                if (!isRuleFound) {
                    Log.d(BLUETOOTH_MESSAGE_LOG_TAG, "No matching rule found");
                }

                // Fires for every supported message, whether or not a rule matched.
                fireMessageHandled(incomingMessage);
            }
        } catch (Exception e){
            ALLogging.e("messageReceived Exception:\n", e);
        }
    }

    /**
     * Nothing to do: this processor only listens to the channel, and its own handled events go out
     * through fireMessageHandled.
     */
    @Override
    public void messageHandled(MessageSequence sequence, IBACMessage incomingMessage) {
    }

    @Override
    public void messageChannelClosed() {
        setState(MessageProcessorStates.NOT_CONNECTED);
    }

    /**
     * Duplicates by equals are ignored, so a listener is called once per event.
     */
    public void registerMessageListener(IMessageListener listener) {
        if (!mRegisteredListeners.contains(listener)) {
            mRegisteredListeners.add(listener);
        }
    }

    public void unregisterMessageListener(IMessageListener listener) {
        if (mRegisteredListeners.contains(listener)) {
            mRegisteredListeners.remove(listener);
        }
    }

    public void registerStateListener(IProcessorStateListener listener) {
        if (!mRegisteredStateListeners.contains(listener)) {
            mRegisteredStateListeners.add(listener);
        }
    }

    public void unregisterStateListener(IProcessorStateListener listener) {
        if (mRegisteredStateListeners.contains(listener)) {
            mRegisteredStateListeners.remove(listener);
        }
    }

    /**
     * Passes the live mCurrentSequence, so listeners see every message recorded so far, including
     * this one.
     */
    protected void fireMessageReceived(IBACMessage incomingMessage) {
        for (IMessageListener listener : mRegisteredListeners) {
            listener.messageReceived(mCurrentSequence, incomingMessage);
        }
    }

    protected void fireMessageHandled(IBACMessage incomingMessage) {
        for (IMessageListener listener : mRegisteredListeners) {
            listener.messageHandled(mCurrentSequence, incomingMessage);
        }
    }

    /**
     * Linear scan calling the listed template's equals, so a loose equals such as UTCMessage's
     * accepts many concrete messages. With throwError, null or unlisted input throws; without it,
     * null returns false silently and unlisted input is logged.
     */
    private boolean isMessageSupported(IBACMessage message, boolean throwError) throws Exception {
        boolean result = false;

        if (message != null) {
            for (IBACMessage msg : mMessages) {
                if (msg.equals(message)) {
                    result = true;
                    break;
                }
            }

            if (!result) {
                if (throwError) {
                    throw new Exception("This message is not supported. Include this message in the constructor if support has been added");
                } else {
                    Log.e("isMessageSupported()", String.format("Unsupported message: %s", message.toString()));
                }
            }
        } else {
            if (throwError) {
                throw new Exception("Message can not be null");
            }
        }
        return result;
    }

    private boolean addMessage(IBACMessage message) throws Exception {
        boolean result = isMessageSupported(message, false);

        // Records the message before the result is used, so the sequence holds unsupported
        // messages too.
        mCurrentSequence.addMessage(message);
        fireMessageReceived(message);

        return result;
    }

    public void sendMessage(IBACMessage message) throws Exception {
        Log.d(BLUETOOTH_MESSAGE_LOG_TAG, String.format("Sending message to BT device: %s", message.toString()));
        // Throws before sending when the message is not in mMessages; the channel must already be
        // set, or mChannel is null.
        isMessageSupported(message, true);
        mChannel.Send(message);
    }

    @Override
    public void dispose() {
        // If Close throws, the state update below is skipped and the error is only logged.
        try {
            if (mChannel != null) {
                mChannel.Close();
            }
            setState(MessageProcessorStates.NOT_CONNECTED);
        } catch (Exception e) {
            Log.d(BLUETOOTH_MESSAGE_LOG_TAG, e.toString());
        }
    }

    /**
     * Moves to COMPLETED from any state, bypassing the rules.
     */
    public void messageCompleted() {
        setState(MessageProcessorStates.COMPLETED);
    }
}
