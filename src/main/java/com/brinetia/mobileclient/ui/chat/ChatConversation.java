package com.brinetia.mobileclient.ui.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages of one chat bot conversation in the order they were sent; the session keeps it per
 * bot name so that a later visit shows it again.
 */
public class ChatConversation {

	private final List<ChatMessage> messages = new ArrayList<ChatMessage>();

	public void addMessage(ChatMessage message) {
		messages.add(message);
	}

	public void clear() {
		messages.clear();
	}

	public int size() {
		return messages.size();
	}

	public ChatMessage getMessage(int index) {
		return messages.get(index);
	}

	public List<ChatMessage> getMessages() {
		return messages;
	}
}
