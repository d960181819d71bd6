/*
 * Shows one chat conversation and sends the messages typed into it. On each start it works out
 * which chat to show from the launching intent: an imto URI, a new-contact request, a chosen
 * session or a chosen user. When the intent names none, it falls back to the chat service's
 * current session or name. setCurrentChatSession then sets the title and binds a fresh ChatAdapter
 * over that session's entries. currentChatSession, chatAdapter and the visible flag are shared by
 * the lifecycle callbacks, and onCurrentChatSessionChanged only refreshes the list, so it needs an
 * adapter to have been set first.
 */
package com.milaren.android.icallapp.messaging;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.milaren.android.R;
import com.milaren.android.common.IntentWrapper;
import com.milaren.android.common.IntentWrapperFactory;
import com.milaren.android.comms.xmpp.ChatController;
import com.milaren.android.comms.xmpp.ChatService;
import com.milaren.android.comms.xmpp.ChatSession;
import com.milaren.android.icallapp.BaseActivity;
import com.milaren.android.icallapp.ICallApplication;
import com.milaren.android.icallapp.settings.Settings;
import com.milaren.android.utils.Log;

import java.net.URLDecoder;

public class ChatActivity extends BaseActivity
{
   private static final String logTag = "iCall.ChatActivity";
   /**
    * The session on screen; null until setCurrentChatSession runs, and sendMessage reads its chat
    * name, so sending needs a session.
    */
   private ChatSession currentChatSession;
   /**
    * True from the end of onStart until onStop, and also writable through the setVisible override.
    */
   private boolean visible;
   private ChatService.ChatServiceBinder chatService;
   private ListView chatList;
   /**
    * Replaced each time a session is set and null before that, which is why onStart checks it
    * before scrolling.
    */
   private ChatAdapter chatAdapter;


   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      if (Log.isLoggable(logTag, Log.INFO))
         Log.i(logTag, "Chat Activity onCreate");

      super.onCreate(savedInstanceState);

      getSupportActionBar().setDisplayHomeAsUpEnabled(true);

      setContentView(R.layout.messaging_chat_pane);

      ViewGroup chatPane = (ViewGroup)findViewById(R.id.chatPane);
      
      chatList = (ListView)findViewById(R.id.chatList);

      initNavBar(chatPane, R.id.navMail);

      // Taken once here and then used by onStart, the title lookup and sendMessage, so it must
      // already be available when the activity is created.
      chatService = iCallApp.getChatService();

      // setup the send button
      Button sendButton = (Button)findViewById(R.id.buttonSend);

      sendButton.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View v)
         {
            // The input field is looked up at click time, and sendMessage clears it only when the
            // send succeeds.
            TextView view = (TextView)findViewById(R.id.editTextOut);

            sendMessage(view);
         }
      });
      
      Drawable sendDrawable = sendButton.getBackground();
      
      // SRC_ATOP applies this ARGB colour filter only where the button's own background is drawn,
      // so the button keeps its shape.
      sendDrawable.setColorFilter(0x8800ff00, PorterDuff.Mode.SRC_ATOP);
   }


   @Override
   public void onConfigurationChanged(Configuration newConfig)
   {
      super.onConfigurationChanged(newConfig);
      
      if (Log.isLoggable(logTag, Log.INFO))
         Log.i(logTag, "onConfigurationChanged: orientation = " + newConfig.orientation);
   }

   
   /**
    * Needs a non-null session. The title is the service's display name for the chat name, or the
    * raw chat name when the service has none, and the list is rebound to this session's entries.
    */
   public void setCurrentChatSession(ChatSession chatSession)
   {
      currentChatSession = chatSession;

      String chatName = chatSession.getChatName();
      String title = chatService.getDisplayName(chatName);
      
      if (title == null)
         title = chatName;

      setTitle(title);

      setListAdapter(currentChatSession);

      if (Log.isLoggable(logTag, Log.INFO))
         Log.i(logTag, "setCurrentChatSession, new chat session = " + currentChatSession);
   }


   @Override
   public void onStart()
   {
      super.onStart();

      ChatSession chatSession = null;

      String chatName = null;

      Intent intent = getIntent();
      
      IntentWrapper intentWrapper = IntentWrapperFactory.createIntentWrapper(iCallApp, intent);

      String action = intent.getAction();

      if (Log.isLoggable(logTag, Log.INFO))
         Log.i(logTag, "Chat Activity ----- onStart, intent action = " + action);

      // An imto URI gives the chat name through parseImtoData, which returns null for a URI it
      // cannot read; the fallbacks below then apply.
      if (Intent.ACTION_SENDTO.equals(action))
      {
         Uri uri = intent.getData();

         String uriStr = uri.toString();

         chatName = parseImtoData(uriStr);
      }
      else if (ChatIntent.ACTION_NEW_CHAT_USER.equals(action))
      {
         // The cast needs the factory to have wrapped this action's intent as a ChatIntent;
         // otherwise it throws ClassCastException.
         ChatIntent chatIntent = (ChatIntent)intentWrapper;
         
         chatName = chatIntent.getNewChatName();
         
         String displayName = chatIntent.getNewDisplayName();

         String groupName = chatIntent.getNewGroupName();

         ChatController chatController = navBar.getChatController();

         // Passing true means that, when no chat is current, the user's own username@domain from
         // settings is used.
         String ourUsername = getCurrentChatName(true);
         
         // chatName stays set, so the requested contact's chat is also opened further down.
         chatController.subscriptionRequested(chatName, displayName, groupName, ourUsername);
      }
      else if (ChatIntent.ACTION_SELECT_CHAT_SESSION.equals(action))
      {
         ChatIntent chatIntent = (ChatIntent)intentWrapper;
         
         chatSession = chatIntent.getChatSession();

         if (Log.isLoggable(logTag, Log.INFO))
            Log.i(logTag, "onStart, new chat session = " + chatSession);
      }

      // With no session in the intent, the service's current session is shown, if there is one.
      if (chatSession == null)
      {
         chatSession = chatService.getCurrentChatSession();
      }

      if (chatSession != null)
         setCurrentChatSession(chatSession);
      
      // Checked after any session has been set, so a selected user replaces that session further
      // down.
      if (ChatIntent.ACTION_SELECT_CHAT_USER.equals(action))
      {
         ChatIntent chatIntent = (ChatIntent)intentWrapper;
         
         chatName = chatIntent.getSelectedChatUser();
      }
      
      if (Log.isLoggable(logTag, Log.DEBUG))
         Log.d(logTag, "Chat Activity onStart, chatName = " + chatName);
      
      // useDefault is false here, so the name stays null when neither the activity nor the service
      // has a session, and nothing more is opened.
      if (chatName == null)
         chatName = getCurrentChatName(false);
         
      if (chatName != null)
      {
         // Even when chatName came from the session just shown, the session is fetched again by
         // name through the service and rebound.
         chatSession = chatService.setCurrentChatSession(chatName, true);
         
         setCurrentChatSession(chatSession);
      }
     
      if (Log.isLoggable(logTag, Log.INFO))
         Log.i(logTag, "onStart, current chat session = " + currentChatSession);

      visible = true;

      // Scrolls to the newest entry. If no session was resolved, chatAdapter is still null here.
      if (chatAdapter != null && chatAdapter.getCount() > 0)
         chatList.setSelection(chatAdapter.getCount() - 1);

      // Focus goes to the input field so the user can type straight away.
      TextView textView = (TextView)findViewById(R.id.editTextOut);

      textView.requestFocus();
   }


   private String getCurrentChatName(boolean useDefault)
   {
      String chatName = null;

      if (currentChatSession == null)
      {
         Log.w(logTag, "getCurrentChatName: Chat contact not selected");

         if (chatService.getCurrentChatSession() != null)
            chatName = chatService.getCurrentChatSession().getChatName();
      }
      else
         chatName = currentChatSession.getChatName();

      if (chatName == null && useDefault)
      {
         ICallApplication iCallApp = (ICallApplication)getApplication();

         Settings settings = iCallApp.getSettings();

         chatName = settings.getXmppUsername() + "@" + settings.getXmppDomain();
      }
      
      return chatName;
   }
   
   
   private String parseImtoData(String imtoStr)
   {
      if (Log.isLoggable(logTag, Log.DEBUG))
         Log.d(logTag, "parseImtoData, imtoStr = " + imtoStr);

      imtoStr = URLDecoder.decode(imtoStr);

      imtoStr = imtoStr.toLowerCase();

      String chatName = null;
      String domainSuffix = "@" + ((ICallApplication)getApplication()).getSettings().getXmppDomain();

      if (imtoStr.startsWith("imto://icall") && (imtoStr.length() > 13))
      {
         // strip off "imto://icall" and the following separator
         chatName = imtoStr.substring(13);
         
         if (!imtoStr.contains(domainSuffix))
            chatName += domainSuffix;
      }
      else if (imtoStr.startsWith("imto://") && imtoStr.endsWith(domainSuffix) && (imtoStr.length() > 7))
      {
         // strip off "imto://"
         String str = imtoStr.substring(7);

         int pos = str.indexOf('/');

         // Needs a slash with at least one character after it; otherwise chatName stays null.
         if ((pos >= 0) && (str.length() > (pos + 1)))
            chatName = str.substring(pos + 1);
      }

      if (Log.isLoggable(logTag, Log.DEBUG))
         Log.d(logTag, "parseImtoData, chatName = " + chatName);

      return chatName;
   }
   

   @Override
   protected void onStop()
   {
      // Cleared before saving, so the activity no longer reports itself visible once it starts
      // stopping.
      visible = false;

      ChatController chatController = navBar.getChatController();
      
      chatController.saveChatSessions();

      super.onStop();
   }


   private void setListAdapter(ChatSession chatSession)
   {
      // Each call builds a new adapter over the session's entry list, which also resets the
      // adapter's record of which timestamps were shown.
      chatAdapter = new ChatAdapter(this, R.layout.messaging_chat_row, R.id.chatRowTime, chatSession.getChatEntries());

      if (Log.isLoggable(logTag, Log.DEBUG))
         Log.d(logTag, "setListAdapter, chatName = " + chatSession.getChatName());
      
      chatList.setAdapter(chatAdapter);
   }


   private void refreshChatList()
   {
      chatAdapter.notifyDataSetChanged();
   }


   private void sendMessage(TextView view)
   {
      String message = view.getText().toString();

      // The text is kept when sending fails, so the user can try again.
      if (sendMessage(message))
         view.getEditableText().clear();
   }


   private boolean sendMessage(String message)
   {
      // Throws NullPointerException if no session has been set.
      boolean result = chatService.sendMessage(currentChatSession.getChatName(), message);

      if (Log.isLoggable(logTag, Log.INFO))
         Log.i(logTag, "Chat message sent: " + message);
      
      return result;
   }
   

   /**
    * It may be called off the UI thread. The Thread object is only used as a Runnable:
    * runOnUiThread executes its run method on the UI thread, and no separate thread is started.
    */
   public void onCurrentChatSessionChanged(final ChatSession chatSession)
   {
      runOnUiThread(new Thread()
      {
         public void run()
         {
            refreshChatList();
         }
      });
      
      if (Log.isLoggable(logTag, Log.DEBUG))
         Log.d(logTag, "onCurrentChatSessionChanged: chatSession = " + chatSession);
   }
   

   public boolean isVisible()
   {
      return visible;
   }


   @Override
   public void setVisible(boolean visible)
   {
      this.visible = visible;
   }


   public ChatSession getCurrentChatSession()
   {
      return currentChatSession;
   }
   
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean result;
      
      // The home/up button opens the messaging screen and finishes this activity instead of using
      // the default up handling.
      if (item.getItemId() == android.R.id.home)
      {
         navBar.getActivityManager().startActivity(MessagingActivity.class);
         
         finish();
         
         result = true;
      }
      else
      {
         result = super.onOptionsItemSelected(item);
      }
      
      return result;
   }
}
