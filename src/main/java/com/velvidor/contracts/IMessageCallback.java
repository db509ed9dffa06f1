package com.velvidor.contracts;

import com.velvidor.model.UserMessage;

import java.util.ArrayList;

/**
 * Single callback delivering a list of user messages.
 */
public interface IMessageCallback {

    void callBackWithNewMessage(ArrayList<UserMessage> userMessage);

}
