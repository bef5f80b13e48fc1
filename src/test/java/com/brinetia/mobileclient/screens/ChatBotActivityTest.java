package com.brinetia.mobileclient.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.chat.ChatConversation;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatBotActivityTest {

    private ChatBotActivity open() {
        MediaAppStart.start();
        AppMain.controller.beginEntry();   // an application is running: the bot is one of its steps
        AppMain.controller.appState.attributes.put("chatIntent", "");
        AppMain.controller.appState.attributes.put("chatCity", "");
        HashMap<String, String> values = new HashMap<>();
        values.put("intent", "chatIntent");
        values.put("city", "chatCity");
        Intent intent = new Intent(AppMain.appContext, ChatBotActivity.class)
                .putExtra("CHAT_BOT_NAME", "OrderBot").putExtra("CHAT_BOT_ALIAS", "prod")
                .putExtra("CHAT_BOT_VALUES_MAP", values);
        return Robolectric.buildActivity(ChatBotActivity.class, intent).setup().get();
    }

    private static void say(ChatBotActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.edittext_chatbox)).setText(text);
        screen.findViewById(R.id.button_send_chatbox).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void messageGetsAnAnswerInTheConversation() {
        ChatBotActivity screen = open();
        say(screen, "city=Vienna");

        RecyclerView list = screen.findViewById(R.id.reyclerview_chatbox);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder answer = list.findViewHolderForAdapterPosition(1);
        assertTrue(((TextView) ((android.view.ViewGroup) answer.itemView).getChildAt(0)).getText().toString().startsWith("Server"));
        assertEquals("city=Vienna", ((TextView) ((android.view.ViewGroup) answer.itemView).getChildAt(1)).getText().toString());

        say(screen, "OrderPizza");
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("OrderPizza", AppMain.controller.appState.attributes.get("chatIntent"));
        assertEquals("Vienna", AppMain.controller.appState.attributes.get("chatCity"));
        ChatConversation kept = AppMain.controller.chatConversations.get("OrderBot");
        assertEquals(3, kept.size());
    }

    @Test
    public void sendWithAnEmptyBoxKeepsTheChatOpen() {
        ChatBotActivity screen = open();
        say(screen, "");
        assertFalse(screen.isFinishing());
    }

    @Test
    public void cancelIntentReturnsCancelledAndStoresNoSlots() {
        ChatBotActivity screen = open();
        say(screen, "cancel city=Graz");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals("cancel", AppMain.controller.appState.attributes.get("chatIntent"));
        assertEquals("", AppMain.controller.appState.attributes.get("chatCity"));
    }
}
