package com.brinetia.mobileclient.ui.chat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Shows a conversation in a RecyclerView: the bot's messages on the left on a light grey bubble,
 * the user's on the right on a blue one, each with its sender and time above the text.
 */
public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.MessageHolder> {

	private static final int SERVER = 0;
	private static final int USER = 1;

	private final Context context;
	private final ChatConversation conversation;

	public ChatMessageAdapter(Context context, ChatConversation conversation) {
		this.context = context;
		this.conversation = conversation;
	}

	@Override
	public int getItemCount() {
		return conversation.size();
	}

	@Override
	public int getItemViewType(int position) {
		return conversation.getMessage(position).isFromServer() ? SERVER : USER;
	}

	@Override
	public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		int pad = dp(8);
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.VERTICAL);
		row.setPadding(pad, pad / 2, pad, pad / 2);
		row.setGravity(viewType == SERVER ? Gravity.START : Gravity.END);
		row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView header = new TextView(context);
		header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		header.setTextColor(Color.DKGRAY);
		row.addView(header);

		TextView body = new TextView(context);
		body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		body.setPadding(pad, pad, pad, pad);
		GradientDrawable bubble = new GradientDrawable();
		bubble.setCornerRadius(dp(12));
		if (viewType == SERVER) {
			bubble.setColor(Color.rgb(0xE8, 0xE8, 0xE8));
			body.setTextColor(Color.BLACK);
		} else {
			bubble.setColor(Color.rgb(0x1E, 0x6F, 0xD9));
			body.setTextColor(Color.WHITE);
		}
		body.setBackground(bubble);
		row.addView(body);
		return new MessageHolder(row, header, body);
	}

	@Override
	public void onBindViewHolder(MessageHolder holder, int position) {
		ChatMessage message = conversation.getMessage(position);
		holder.header.setText(message.getSender() + "  " + message.getTimestamp());
		holder.body.setText(message.getText());
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				context.getResources().getDisplayMetrics());
	}

	static class MessageHolder extends RecyclerView.ViewHolder {
		final TextView header;
		final TextView body;

		MessageHolder(LinearLayout row, TextView header, TextView body) {
			super(row);
			this.header = header;
			this.body = body;
		}
	}
}
