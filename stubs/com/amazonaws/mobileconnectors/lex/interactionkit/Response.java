// Stand-in for the AWS Lex interaction kit (com.amazonaws.mobileconnectors.lex.interactionkit.Response):
// one answer of the bot.
package com.amazonaws.mobileconnectors.lex.interactionkit;

import java.util.Map;

public class Response {
    private final String intentName;
    private final String dialogState;
    private final String textResponse;
    private final Map<String, String> slots;

    public Response(String intentName, String dialogState, String textResponse, Map<String, String> slots) {
        this.intentName = intentName;
        this.dialogState = dialogState;
        this.textResponse = textResponse;
        this.slots = slots;
    }

    public String getIntentName() {
        return intentName;
    }

    public String getDialogState() {
        return dialogState;
    }

    public String getTextResponse() {
        return textResponse;
    }

    public Map<String, String> getSlots() {
        return slots;
    }
}
