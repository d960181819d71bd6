/*
 * Builds and reads the intents that open ChatActivity, with one constructor for each way of
 * starting a chat. Each constructor sets an action and extras that ChatActivity.onStart reads back
 * through the getters, and the (Context, Intent) form wraps an intent that has already been
 * received so it can be read. Selecting a user and adding a new chat both store the name under
 * EXTRA_CHAT_NAME, so getSelectedChatUser and getNewChatName return the same value and only the
 * action tells the two cases apart.
 */
package com.milaren.android.icallapp.messaging;

import android.content.Context;
import android.content.Intent;

import com.milaren.android.common.IntentWrapper;
import com.milaren.android.comms.xmpp.ChatSession;
import com.milaren.android.utils.Log;

public class ChatIntent extends IntentWrapper
{
   private static final String logTag = "iCall.IntentWrapper";

   private static final String EXTRA_CHAT_NAME = "iCall.ChatIntent.extra.CHAT_NAME";
   private static final String EXTRA_DISPLAY_NAME = "iCall.ChatIntent.extra.EXTRA_DISPLAY_NAME";
   private static final String EXTRA_GROUP_NAME = "iCall.ChatIntent.extra.EXTRA_GROUP_NAME";
   private static final String EXTRA_CHAT_SESSION = "iCall.ChatIntent.extra.CHAT_SESSION";

   public static final String ACTION_SELECT_CHAT_USER = "iCall.ChatIntent.action.SELECT_CHAT_USER";
   public static final String ACTION_NEW_CHAT_USER = "iCall.ChatIntent.action.NEW_CHAT_USER";
   public static final String ACTION_SELECT_CHAT_SESSION = "iCall.ChatIntent.action.SELECT_CHAT_SESSION";

   
   /**
    * No action is set, so ChatActivity falls back to the current session or name.
    */
   public ChatIntent(Context context)
   {
      super(context, ChatActivity.class);
      
      if (Log.isLoggable(logTag, Log.DEBUG))
         Log.d(logTag, "ChatIntent: intent time = " + this.getTimeStarted() + ", intent = " + intent);
   }
   
   
   public ChatIntent(Context context, Intent intent)
   {
      super(context, ChatActivity.class, intent);
      
      if (Log.isLoggable(logTag, Log.DEBUG))
         Log.d(logTag, "ChatIntent: intent time = " + this.getTimeStarted() + ", intent = " + intent);
   }

   
   /**
    * ChatActivity reads this action after any session has been set, so the selected user decides
    * which chat is shown.
    */
   public ChatIntent(Context context, String selectedChatUser)
   {
      super(context, ChatActivity.class);
      
      intent.setAction(ACTION_SELECT_CHAT_USER);
      
      intent.putExtra(EXTRA_CHAT_NAME, selectedChatUser);
      
      if (Log.isLoggable(logTag, Log.DEBUG))
         Log.d(logTag, "ChatIntent: intent time = " + this.getTimeStarted() + ", intent = " + intent);
      
      if (Log.isLoggable(logTag, Log.DEBUG))
         Log.d(logTag, "ChatIntent: getSelectedChatUser() = " + getSelectedChatUser());
   }
   
   
   public ChatIntent(Context context, ChatSession chatSession)
   {
      super(context, ChatActivity.class);
      
      intent.setAction(ACTION_SELECT_CHAT_SESSION);
      
      intent.putExtra(EXTRA_CHAT_SESSION, chatSession);
      
      if (Log.isLoggable(logTag, Log.DEBUG))
         Log.d(logTag, "ChatIntent: intent time = " + this.getTimeStarted() + ", intent = " + intent);
      
      if (Log.isLoggable(logTag, Log.DEBUG))
         Log.d(logTag, "ChatIntent: getChatSession() = " + getChatSession());
   }
   
   
   /**
    * ChatActivity passes these three values to the chat controller's subscription request and then
    * opens the new chat.
    */
   public ChatIntent(Context context, String newChatName, String displayName, String groupName)
   {
      super(context, ChatActivity.class);
      
      intent.setAction(ACTION_NEW_CHAT_USER);
      
      intent.putExtra(EXTRA_CHAT_NAME, newChatName);
      intent.putExtra(EXTRA_DISPLAY_NAME, displayName);
      intent.putExtra(EXTRA_GROUP_NAME, groupName);
      
      if (Log.isLoggable(logTag, Log.DEBUG))
         Log.d(logTag, "ChatIntent: intent time = " + this.getTimeStarted() + ", intent = " + intent);

      if (Log.isLoggable(logTag, Log.DEBUG))
         Log.d(logTag, "ChatIntent: NewChatName = " + getNewChatName() + ", getNewDisplayName = " + getNewDisplayName());
   }
   
   
   public String getSelectedChatUser()
   {
      return intent.getStringExtra(EXTRA_CHAT_NAME);
   }
   
   
   /**
    * Reads the same extra as getSelectedChatUser; the value means a new contact only under
    * ACTION_NEW_CHAT_USER.
    */
   public String getNewChatName()
   {
      return intent.getStringExtra(EXTRA_CHAT_NAME);
   }
   
   
   public String getNewDisplayName()
   {
      return intent.getStringExtra(EXTRA_DISPLAY_NAME);
   }
   
   
   public String getNewGroupName()
   {
      return intent.getStringExtra(EXTRA_GROUP_NAME);
   }
   
   
   /**
    * Returns null when the intent carries no session extra.
    */
   public ChatSession getChatSession()
   {
      return (ChatSession)intent.getSerializableExtra(EXTRA_CHAT_SESSION);
   }
}
