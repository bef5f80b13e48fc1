// Stand-in for the AWS Lex interaction kit (com.amazonaws.mobileconnectors.lex.interactionkit.InteractionClient).
// There is no Lex service here. The stand-in bot works only from the text it is sent: words of the
// form name=value fill slots of the dialog; the first other word names the intent, which makes
// the dialog ready for fulfillment. Text with slots only is answered with a prompt (ElicitIntent)
// that keeps the dialog open; blank text is an error. Answers reach the listener on the main thread.
package com.amazonaws.mobileconnectors.lex.interactionkit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.mobileconnectors.lex.interactionkit.continuations.LexServiceContinuation;
import com.amazonaws.mobileconnectors.lex.interactionkit.listeners.InteractionListener;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.lexrts.model.DialogState;

import java.util.LinkedHashMap;
import java.util.Map;

public class InteractionClient {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String botName;
    private InteractionListener listener;

    public InteractionClient(Context context, CognitoCredentialsProvider credentialsProvider, Regions region,
                             String botName, String botAlias) {
        if (botName == null || botName.isEmpty()) {
            throw new IllegalArgumentException("No bot name");
        }
        this.botName = botName;
    }

    public void setInteractionListener(InteractionListener listener) {
        this.listener = listener;
    }

    public void textInForTextOut(String text, Map<String, String> sessionAttributes) {
        send(text, new LinkedHashMap<String, String>());
    }

    private void send(final String text, final Map<String, String> slots) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                answer(text, slots);
            }
        });
    }

    private void answer(String text, final Map<String, String> slots) {
        if (listener == null) {
            return;
        }
        if (text == null || text.trim().isEmpty()) {
            listener.onInteractionError(null, new IllegalArgumentException("Empty text for bot " + botName));
            return;
        }
        String intent = null;
        for (String word : text.trim().split("\\s+")) {
            int eq = word.indexOf('=');
            if (eq > 0) {
                slots.put(word.substring(0, eq), word.substring(eq + 1));
            } else if (intent == null) {
                intent = word;
            }
        }
        if (intent != null) {
            listener.onReadyForFulfillment(new Response(intent, DialogState.ReadyForFulfillment.toString(), text, slots));
        } else {
            listener.promptUserToRespond(new Response(null, DialogState.ElicitIntent.toString(), text, slots),
                    new LexServiceContinuation() {
                        @Override
                        public void continueWithTextInForTextOut(String next) {
                            send(next, slots);
                        }
                    });
        }
    }
}
