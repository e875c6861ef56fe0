/*
 * Ordered, append-only log of messages for one processor; nothing in this class removes entries,
 * and the list grows past its initial 25 as needed.
 */
package com.enterprise.alcosystems.MessageUtils;

import java.util.ArrayList;
import java.util.List;

public class MessageSequence {
	private final List<IBACMessage> _messages;
	
	
	public MessageSequence() {
		this._messages = new ArrayList<IBACMessage>(25);
	}

	public void addMessage(IBACMessage message) {
		this._messages.add(message);
	}
		
	public IBACMessage getPreviousMessage(IBACMessage message) {
		// indexOf uses equals and finds the first equal entry; an absent message gives -2 and the
		// first entry gives -1, both returning null.
		int index = _messages.indexOf(message) - 1;
		IBACMessage returnMessageValue = null;

		if (index >= 0 && index < _messages.size()) {
			returnMessageValue = _messages.get(index);
		}

		return returnMessageValue;
	}
	
	public IBACMessage getLastMessage() {
		int len = _messages.size();
		
		return len <= 0 ? null : _messages.get(len - 1);
	}		
}
