/*
 * Shows the chat service's open sessions and opens one when tapped. The list is rebuilt from the
 * service's session map every time the screen starts, so it reflects sessions added while it was
 * stopped. A tap reads the chat name back from the adapter and uses it as the key into the same
 * map to find the session. The Clear action goes through the nav bar's chat controller, and the
 * list is then rebuilt from the service.
 */
package com.milaren.android.icallapp.messaging;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.milaren.android.R;
import com.milaren.android.comms.xmpp.ChatService;
import com.milaren.android.comms.xmpp.ChatSession;
import com.milaren.android.icallapp.BaseListActivity;
import com.milaren.android.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the chat service's sessions by chat name; a tap opens the chat on that session.
 */
public class MessagingActivity extends BaseListActivity
{
   private static final String logTag = "iCall.MessagingActivity";


   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.messaging_pane);

      ViewGroup messagingPane = (ViewGroup)findViewById(R.id.messagingPane);

      initNavBar(messagingPane, R.id.navMail);
   }


   @Override
   protected void onStart()
   {
      super.onStart();

      // Loading in onStart rather than onCreate picks up sessions that changed while the screen
      // was hidden.
      loadChatSessions();
   }


   /**
    * Rebuilds the list from the chat service's sessions; empty while the service is not running.
    */
   public void loadChatSessions()
   {
      List<String> chatNames = new ArrayList<String>();

      ChatService.ChatServiceBinder chatService = iCallApp.getChatService();

      // The binder is null while the chat service is not running; the list is then shown empty
      // instead of failing.
      if (chatService != null)
         chatNames.addAll(chatService.getChatSessions().keySet());

      if (Log.isLoggable(logTag, Log.DEBUG))
         Log.d(logTag, "loadChatSessions: chatNames = " + chatNames);

      // A fresh adapter replaces the old one, so list positions in onListItemClick index into this
      // name list.
      setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, chatNames));
   }


   @Override
   protected void onListItemClick(ListView l, View v, int position, long id)
   {
      String chatName = (String)getListAdapter().getItem(position);

      // The name is a key taken from this map in loadChatSessions, so the same lookup returns its
      // session.
      ChatSession chatSession = iCallApp.getChatService().getChatSessions().get(chatName);

      navBar.getActivityManager().startChatActivity(chatSession);
   }


   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuItem item = menu.add(Menu.NONE, R.id.itemClear, Menu.NONE, "Clear");

      item.setIcon(R.drawable.ic_menu_delete);
      // Shown in the action bar, with its label, when there is room; otherwise it goes to the
      // overflow menu.
      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

      return super.onCreateOptionsMenu(menu);
   }


   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean result;

      // Clear empties the service's sessions and the saved file, then the list.
      if (item.getItemId() == R.id.itemClear)
      {
         navBar.getChatController().clearChatSessions();

         // Reading the service again shows whatever it holds after the clear, rather than just
         // emptying the adapter.
         loadChatSessions();

         result = true;
      }
      else
      {
         // Any other item is left to the base activity.
         result = super.onOptionsItemSelected(item);
      }

      return result;
   }
}
