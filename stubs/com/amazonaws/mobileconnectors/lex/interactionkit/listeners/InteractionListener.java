// Stand-in for the AWS Lex interaction kit (...interactionkit.listeners.InteractionListener).
package com.amazonaws.mobileconnectors.lex.interactionkit.listeners;

import com.amazonaws.mobileconnectors.lex.interactionkit.Response;
import com.amazonaws.mobileconnectors.lex.interactionkit.continuations.LexServiceContinuation;

public interface InteractionListener {
    void onReadyForFulfillment(Response response);

    void promptUserToRespond(Response response, LexServiceContinuation continuation);

    void onInteractionError(Response response, Exception e);
}
