package com.brinetia.mobileclient.ui.chat;

/**
 * One line of a chat: its text, who wrote it ("Server" for the bot) and when, as shown.
 */
public class ChatMessage {

	public static final String SERVER = "Server";

	private final String text;
	private final String sender;
	private final String timestamp;

	public ChatMessage(String text, String sender, String timestamp) {
		this.text = text;
		this.sender = sender;
		this.timestamp = timestamp;
	}

	public String getText() {
		return text;
	}

	public String getSender() {
		return sender;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public boolean isFromServer() {
		return SERVER.equals(sender);
	}
}
