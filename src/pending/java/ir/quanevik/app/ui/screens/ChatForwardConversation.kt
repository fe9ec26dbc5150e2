package ir.quanevik.app.ui.screens

import ir.quanevik.app.data.ChatMapper
import ir.quanevik.app.data.Conversation
import org.json.JSONObject

// Maps a conversation JSON object for the forward dialog.
private class ChatForwardConversation(private val mapper: ChatMapper) :
    (JSONObject) -> Conversation {
    /**
     * Adds no defaults or checks of its own; all parsing rules come from mapper.conversation.
     */
    override fun invoke(o: JSONObject): Conversation = mapper.conversation(o)
}
