package com.valravik.android.inapp.dto;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The stored messages, read and unread, newest first; serialized as a whole to the store file.
 */
public class ReadMessageList extends ArrayList<Message> {

    public ReadMessageList(Collection<? extends Message> messages) {
        super(messages);
    }
}
