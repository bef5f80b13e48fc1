/*
 * Runs a text chat with an Amazon Lex bot and writes what the bot recognizes back into the app's
 * shared session attributes. onCreate reads the bot settings from the launching intent, wires the
 * input box and send button, builds a Lex InteractionClient with this activity as its listener,
 * and restores any conversation stored under the bot name in the controller. Each user message
 * goes to Lex, and the listener callbacks either add the bot's prompt, report an error, or finish
 * with a result. On fulfillment, the intent name and slot values are copied into attributes
 * through the keys given in valuesMap.
 */
package com.brinetia.mobileclient.screens;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import session.ErrorCode;

import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.mobileconnectors.lex.interactionkit.InteractionClient;
import com.amazonaws.mobileconnectors.lex.interactionkit.Response;
import com.amazonaws.mobileconnectors.lex.interactionkit.continuations.LexServiceContinuation;
import com.amazonaws.mobileconnectors.lex.interactionkit.listeners.InteractionListener;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.lexrts.model.DialogState;
import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.MCActivity;
import com.brinetia.mobileclient.ui.chat.ChatConversation;
import com.brinetia.mobileclient.ui.chat.ChatMessage;
import com.brinetia.mobileclient.ui.chat.ChatMessageAdapter;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ChatBotActivity extends MCActivity implements InteractionListener {

    private RecyclerView chatRecyclerView;
    private EditText inputBox;
    private String userName = null;
    private ChatConversation conversation = null;
    private ChatMessageAdapter messageAdapter = null;

    private String identityPoolId;
    private String botRegion;
    private String botName;
    private String botAlias;
    private boolean clearChat;
    private Context context;
    private InteractionClient interactionClient;
    /**
     * Holds the continuation from the most recent prompt, so the next user message continues that
     * same Lex dialog instead of opening a new one.
     */
    private LexServiceContinuation lexContinuation;
    private Button sendButton;
    /**
     * Maps slot names and the special keys "intent" and "output_message" to the names of session
     * attributes in appState.
     */
    private HashMap<String, String> valuesMap;
    /**
     * False means the next message starts a fresh conversation and clears the messages on screen;
     * it becomes true after a send, a prompt, or a restored conversation.
     */
    private boolean conversationActive = false;

    private void clearInput() {
        inputBox.setText("");
    }

    /**
     * Keeps the transcript before reporting a server error, so it can be restored on the next
     * visit unless clearChat is set.
     */
    private void failAndExit(String errorMessageId){
        saveConversation();
        AppMain.controller.appState.setError(ErrorCode.ServerError, errorMessageId);
        finish();
    }

    private String currentTimestamp(){
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * When clearChat is set, the stored transcript for this bot is dropped first, so the method
     * returns null and the chat starts empty.
     */
    private ChatConversation loadConversation(){
        ChatConversation result = null;
        if(clearChat)
            AppMain.controller.chatConversations.remove(botName);
        if(AppMain.controller.chatConversations.containsKey(botName)){
            result = AppMain.controller.chatConversations.get(botName);
            conversationActive = true;
        }
        return result;
    }

    private void initChat() {
        Log.d("ChatBotActivity", "Initializing Chat------- ");
        userName = AppMain.controller.getCurrentUser().getUserName();
        conversation = loadConversation();
        if(conversation==null) {
            conversation = new ChatConversation();
        }
        messageAdapter = new ChatMessageAdapter(context, conversation);
        chatRecyclerView.setAdapter(messageAdapter);
        inputBox.requestFocus();
        // Runs showBotOutput once, 800 ms after initialization, through the RecyclerView's message
        // queue.
        chatRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                showBotOutput();
            }
        },800);
    }

    private void initLexClient() {
        Log.d("ChatBotActivity", "Initializing Lex Client");
        try {
            final CognitoCredentialsProvider provider = new CognitoCredentialsProvider(identityPoolId, Regions.fromName(botRegion));
            interactionClient = new InteractionClient(context, provider,Regions.fromName(botRegion), botName, botAlias);
            interactionClient.setInteractionListener(this);
        } catch (Exception e) {
            failAndExit(e.getMessage());
        }
    }

    private void initViews() {
        Log.d("ChatBotActivity", "Initializing Views ------- ");
        inputBox = findViewById(R.id.edittext_chatbox);
        sendButton = findViewById(R.id.button_send_chatbox);
        chatRecyclerView = findViewById(R.id.reyclerview_chatbox);
        chatRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        inputBox.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter sends, so a single press does not send twice on down
                // and up; other keys return false and reach the EditText as usual.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    sendUserMessage();
                    return true;
                }
                return false;
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendUserMessage();
            }
        });
    }

    // When resuming a stored conversation, shows the bot's last output stored in the session variables
    private void showBotOutput(){
        // Resolves the output in two steps: valuesMap names an attribute key, and that attribute
        // holds the text. For example, "output_message"→"lastReply" and attributes
        // lastReply="Hello" shows "Hello"; a missing or blank value shows nothing.
        if(conversationActive && valuesMap.containsKey("output_message")) {
            String vToReturn = valuesMap.get("output_message");
            if(vToReturn!=null){
                // The cast assumes the attribute holds a String; any other type throws
                // ClassCastException.
                vToReturn = (String) AppMain.controller.appState.attributes.get(vToReturn);
                if(vToReturn!=null && vToReturn.trim().length()>0)
                    appendMessage(new ChatMessage(vToReturn,"Server", currentTimestamp()));
            }
        }
    }

    private void readIntentExtras(){
        Bundle extras = getIntent().getExtras();
        botName = extras.getString("CHAT_BOT_NAME");
        botAlias = extras.getString("CHAT_BOT_ALIAS");
        clearChat = extras.getBoolean("CHAT_BOT_CLEAR_CHAT");
        // Every later lookup reads valuesMap without a null check, so the extra must be present.
        valuesMap = (HashMap<String, String>) extras.getSerializable("CHAT_BOT_VALUES_MAP");

        identityPoolId =  AppMain.instance.config.identityPoolId;
        botRegion =  AppMain.instance.config.awsRegion;
    }

    private void startNewConversation(){
        conversation.clear();
        conversationActive = false;
        clearInput();
    }

    /**
     * With clearChat set, the transcript is never stored, which matches loadConversation
     * discarding it.
     */
    private void saveConversation(){
        if(!clearChat && conversation!=null)
            AppMain.controller.chatConversations.put(botName,conversation);
    }

    private void sendUserMessage() {
        String userMessage = inputBox.getText().toString();
        if(userMessage.isEmpty())
            return;
        ChatMessage myMessage = new ChatMessage(userMessage, userName, currentTimestamp());

        // A restored conversation counts as active, so its first message goes through the else
        // branch; lexContinuation is still null there, so it falls back to textInForTextOut.
        if(!conversationActive) {
            Log.d("ChatBotActivity", "Starting New Conversation");
            startNewConversation();
            appendMessage(myMessage);
            // The null argument means no session attributes are sent with this request.
            interactionClient.textInForTextOut(userMessage, null);
            conversationActive = true;
        }else {
            Log.d("ChatBotActivity", " -- Responding with text: " + userMessage);

            appendMessage(myMessage);
            if (lexContinuation != null) {
                lexContinuation.continueWithTextInForTextOut(userMessage);
            } else {
                interactionClient.textInForTextOut(userMessage, null);
            }
        }
        clearInput();
    }

    public void setTitle(){
        TextView titleView = (TextView) findViewById(R.id.title_text);
        titleView.setText(AppMain.currentActivity.getTitle());
    }

    @Override
    public void onBackPressed()
    {
        setResult(Activity.RESULT_CANCELED);
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getApplicationContext();
        getIntent().getStringExtra("ID");

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chatbot_activity_layout);

        // The order matters: intent extras must be read before the Lex client uses botName and the
        // region, and views must exist before initChat sets the adapter.
        readIntentExtras();
        initViews();
        setTitle();
        initLexClient();
        initChat();
    }

    @Override
    public void onInteractionError(Response response, Exception exception) {
        if (response != null) {
            // A Failed dialog state ends the activity with the bot's text as the error. Any other
            // state only adds "Please Retry" and keeps the dialog open.
            if (DialogState.Failed.toString().equals(response.getDialogState())) {
                appendMessage(new ChatMessage(response.getTextResponse(),"Server", currentTimestamp()));
                conversationActive = false;
                failAndExit(response.getTextResponse());
            } else {
                appendMessage(new ChatMessage("Please Retry","Server", currentTimestamp()));
            }

        } else {
            // With no Response, only the exception is available, so its message is shown, logged,
            // and passed on as the error.
            Toast.makeText(getApplicationContext(), "Error :" + exception.getMessage(), Toast.LENGTH_LONG).show();
            Log.e("ChatBotActivity", "Interaction error", exception);
            conversationActive = false;
            failAndExit(exception.getMessage());
        }

    }

    @Override
    public void onReadyForFulfillment(Response response) {
        Log.d("ChatBotActivity", "Transaction completed successfully");
        // Cleared so that the saved transcript is treated as finished; a later restore still sets
        // the flag true again in loadConversation.
        conversationActive = false;
        finishWithResponse(response);
    }

    @Override
    public void promptUserToRespond(Response response, LexServiceContinuation continuation) {
        // Blank or null prompts are not shown, but the continuation is still kept.
        if(response.getTextResponse()!=null && response.getTextResponse().trim().length()>0)
            appendMessage(new ChatMessage(response.getTextResponse(),"Server", currentTimestamp()));
        lexContinuation = continuation;
        conversationActive = true;

    }

    private void appendMessage(final ChatMessage message) {
        conversation.addMessage(message);
        messageAdapter.notifyDataSetChanged();
        // Scrolls to index itemCount-1 so the newest message is visible; for example, after a
        // third message it scrolls to position 2.
        chatRecyclerView.scrollToPosition(messageAdapter.getItemCount()-1);
    }

    // Stores the conversation and the recognized intent, then closes the screen
    private void finishWithResponse(Response _r){
        saveConversation();
        String __chatBotIntent = null;
        int result = Activity.RESULT_OK;
        if(_r!=null) {
            __chatBotIntent = _r.getIntentName();
            // An intent named "cancel", in any letter case, returns RESULT_CANCELED and skips
            // copying slots. The intent name is still written below.
            if(__chatBotIntent.equalsIgnoreCase("cancel")){
                result = Activity.RESULT_CANCELED;
            }else{
                storeSlotValues(_r);
            }
        }
        String _intentId = valuesMap.get("intent");
        // Only an attribute key that already exists is updated. For example,
        // "intent"→"chosenIntent" with chosenIntent present sets it to the intent name, which is
        // null when _r is null.
        if(_intentId!=null && _intentId.trim().length()>0 && AppMain.controller.appState.attributes.containsKey(_intentId))
            AppMain.controller.appState.attributes.put(_intentId,__chatBotIntent);
        setResult(result);
        finish();
    }


    // Copies each slot value into the session variable mapped to that slot
    private void storeSlotValues(Response _r){
        // For example, slot "city"="Paris" with valuesMap "city"→"destVar" and destVar present in
        // attributes sets destVar to "Paris". Slots without a mapping, or whose attribute key is
        // blank or absent, are ignored.
        if(_r!=null && _r.getSlots().size()>0){
            Map<String,String> slotsMap= _r.getSlots();
            for(String __x : slotsMap.keySet()){
                String __y = slotsMap.get(__x);
                if(valuesMap.containsKey(__x))
                {
                    String _slotId = valuesMap.get(__x);
                    if(_slotId!=null && _slotId.trim().length()>0 && AppMain.controller.appState.attributes.containsKey(_slotId))
                        AppMain.controller.appState.attributes.put(_slotId,__y);
                }
            }
        }
    }
}
