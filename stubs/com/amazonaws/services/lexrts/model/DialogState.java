// Stand-in for the AWS Lex runtime model (com.amazonaws.services.lexrts.model.DialogState).
package com.amazonaws.services.lexrts.model;

public enum DialogState {
    ElicitIntent, ConfirmIntent, ElicitSlot, Fulfilled, ReadyForFulfillment, Failed
}
