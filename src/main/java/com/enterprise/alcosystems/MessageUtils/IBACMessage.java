package com.enterprise.alcosystems.MessageUtils;

import android.content.res.Resources;
import android.util.Log;

import java.util.Arrays;

/**
 * Integer sequence of a protocol frame. Used both as a received frame and as a pattern that may
 * contain Messages.SequenceUnknownLength wildcards.
 */
public class IBACMessage {
	private int[] mRawMessage = null;
	private String mDescription = null;
	private ResourceWrapper mResource = null;
	private MessageProcessor mProcessor;

	public IBACMessage(ResourceWrapper resource, int... codeSequence) {
		mRawMessage = codeSequence;
		mResource = resource;
	}

	public IBACMessage(String description, int... codeSequence) {
		mRawMessage = codeSequence;
		mDescription = description;
	}

	public IBACMessage(int... codeSequence) {
		this("", codeSequence);
	}

	public String getDescription(Resources resources) {
		// A resource description wins only when both the resources and the wrapper are present.
		// Otherwise the plain description is used, and that may be null.
		return resources != null && mResource != null ? resources.getString(mResource.getKey()) : mDescription;
	}

	/**
	 * Set the MessageProcessor to be able to use the
	 * IBACMessage.sendReply(IBACMessage message) method
	 * 
	 * @param processor
	 */
	public void setMessageProcessor(MessageProcessor processor) {
		mProcessor = processor;
	}

	/**
	 * You need to set the MessageProcessor using the method
	 * IBACMessage.setMessageProcessor(MessageProcessor processor) to be able to
	 * use this. You use this to send a reply to a received message.
	 * 
	 * @param message
	 * @throws Exception
	 */
	public void sendReply(IBACMessage message) throws Exception {
		if (mProcessor != null) {
			mProcessor.sendMessage(message);
		} else {
			throw new Exception(
					"You need to set the message processor before using this method. See SetMessageProcessor");
		}
	}

	public int[] getRawMessage() {
		return mRawMessage;
	}

	public boolean equals(int... codeSequence) {
		return Arrays.equals(mRawMessage, codeSequence);
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;

		if (o instanceof IBACMessage) {
			IBACMessage msg = (IBACMessage) o;
			if (Arrays.equals(mRawMessage, msg.mRawMessage)) {
				result = true;
			} else {
				int msgOffset = 0; // offset between this.mRawMessage and
									// msg.mRawMessage
				for (int i = 0; i < mRawMessage.length; i++) {
					if (mRawMessage[i] == Messages.SequenceUnknownLength) {
						if (i == mRawMessage.length - 1) {
							// we cannot check beyond the length of the message
							// if there is no EndChar specified
							Log.e("equals()", "Message has no termination char. Aborting");
							return result;
						}

						boolean expectedNrFound = false;
						// A wildcard matches everything up to the next pattern value. For example,
						// pattern [0x7E, W, 0x7F] matches [0x7E, 5, 9, 0x7F]. The inner loop
						// advances msgOffset to where 0x7F is found, and then that 0x7F is
						// compared.
						int nextExpectedNr = mRawMessage[i + 1];
						for (int j = i + msgOffset + 1; j < msg.mRawMessage.length; j++, msgOffset++) {
							if (msg.mRawMessage[j] == nextExpectedNr) {
								expectedNrFound = true;
								break;
							}
						}

						if (!expectedNrFound) {
							return result;
						}
					} else {
						if (i + msgOffset > msg.mRawMessage.length - 1 || mRawMessage[i] != msg.mRawMessage[i + msgOffset]) {
							return result;
						}
					}
				}
				// if we got here, we looped through the mRawMessage array
				// without reaching a complete mismatch with <msg>, so
				// mRawMessage equals <msg> unless <msg> has values left over
				result = mRawMessage.length + msgOffset == msg.mRawMessage.length;
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(mRawMessage);
	}

	@Override
	public String toString() { // for debugging
		StringBuilder builder = new StringBuilder(150);

		for (int code : mRawMessage) {
			builder.append(code).append(" ");
		}

		return builder.toString();
	}
}
