// Stand-in for the AWS Lex interaction kit (...interactionkit.continuations.LexServiceContinuation):
// answers the bot's last prompt within the same dialog.
package com.amazonaws.mobileconnectors.lex.interactionkit.continuations;

public interface LexServiceContinuation {
    void continueWithTextInForTextOut(String text);
}
