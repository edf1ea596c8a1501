/*
 * Chat reply: the success flag and the messages of the trip.
 */
package com.mimevio.wigo.Servicios.Modelos;

import com.google.gson.annotations.SerializedName;
import java.util.List;

public class ListChatModelResponse {
    /**
     * Defaults to false when the key is absent.
     */
    @SerializedName("success")
    boolean success;
    /**
     * Filled from the "chat" array in the order the server sends it. It is null, not empty, when
     * the key is absent, so check it before iterating.
     */
    @SerializedName("chat")
    List<ChatItemModel> chat;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<ChatItemModel> getChat() {
        return chat;
    }

    public void setChat(List<ChatItemModel> chat) {
        this.chat = chat;
    }
}
