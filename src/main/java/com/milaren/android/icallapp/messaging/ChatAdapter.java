/*
 * Turns each ChatEntry of a session into one list row, putting our own messages on the right with
 * our avatar and everyone else's on the left with the sender's roster avatar. The same list handed
 * to ArrayAdapter is kept in data, so getView reads each entry by its position. Timestamps are
 * grouped by getTimeKey: the first position rendered for a key shows the time and every other
 * position hides it, and timesShown keeps that record for as long as the adapter lives. Text and
 * avatar sizes are worked out from the screen width each time a row is built.
 */
package com.milaren.android.icallapp.messaging;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.milaren.android.R;
import com.milaren.android.comms.xmpp.AvatarManager;
import com.milaren.android.comms.xmpp.ChatEntry;
import com.milaren.android.comms.xmpp.ChatRoster;
import com.milaren.android.comms.xmpp.ChatUser;
import com.milaren.android.icallapp.ICallApplication;
import com.milaren.android.utils.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatAdapter extends ArrayAdapter<ChatEntry>
{
   private static final String logTag = "iCall.ChatAdapter";
   private ChatActivity chatActivity;
   private ChatRoster roster;
   private String ourChatUsername;
   /**
    * Maps a time key to the one row position allowed to show it. It is never cleared, so the owner
    * is the first position rendered for that key, which need not be the lowest position.
    */
   private Map<CharSequence, Integer> timesShown = new HashMap<CharSequence, Integer>();
   private List<ChatEntry> data;
   /**
    * Both bubble drawables are reloaded from resources for every row that uses them.
    */
   private Drawable smallUsBubble;
   private Drawable smallThemBubble;
   private Drawable noAvatarDrawable;


   /**
    * The roster and our username are read only once here, so the adapter keeps those values even
    * if they change later.
    */
   public ChatAdapter(ChatActivity context, int resource, int textViewResourceId, List<ChatEntry> objects)
   {
      super(context, resource, textViewResourceId, objects);

      chatActivity = context;
      
      data = objects;

      ICallApplication iCallApp = (ICallApplication)context.getApplication();

      roster = iCallApp.getChatService().getChatRoster();

      ourChatUsername = iCallApp.getSettings().getXmppUsername();

      noAvatarDrawable = context.getResources().getDrawable(R.drawable.contact_noavatar);
   }


   /**
    * Looks the name up in the roster's user map. It returns null for an unknown user or for a user
    * with no photo, and the caller then shows the default image.
    */
   private Bitmap getAvatarPhoto(String chatName)
   {
      Bitmap avatarPhoto = null;
      
      ChatUser chatUser = roster.getChatUsers().get(chatName);

      if (chatUser != null)
         avatarPhoto = chatUser.getAvatarPhoto();
      else
         Log.w(logTag, "getAvatarPhoto: cound not find user: " + chatName);
      
      return avatarPhoto;
   }
   

   private int getWidthSize(DisplayMetrics metrics, int percentSize)
   {
      return getWidthSize(metrics, percentSize, 0, 0);
   }
   

   /**
    * Takes a percentage of the screen width with integer division, and a bound of 0 means no
    * bound. At 480 px, 10% gives 48 inside 32..48; at 720 px, 10% gives 72, which is clamped to
    * 48. The minimum is applied first, so the maximum wins if the two bounds cross.
    */
   private int getWidthSize(DisplayMetrics metrics, int percentSize, int minSize, int maxSize)
   {
      int screenWidth = metrics.widthPixels;
      
      int size = (screenWidth * percentSize) / 100;

      if ((minSize != 0) && (size < minSize))
         size = minSize;
      if ((maxSize != 0) && (size > maxSize))
         size = maxSize;
      
      return size;
   }
   

   @Override
   /**
    * Show the time only on the first entry with that time value
    * If subsequent entries have the same time value, hide it
    *
    * Show the avatar of the chat entry
    */
   public View getView(int position, View convertView, ViewGroup parent)
   {
      // ArrayAdapter inflates or reuses the row and puts the entry's toString into chatRowTime, so
      // the time view is overwritten below in every branch.
      View view = super.getView(position, convertView, parent);

      ChatEntry chatData = data.get(position);

      CharSequence thisTime = chatData.getTime();
      
      if (Log.isLoggable(logTag, Log.INFO))
         Log.i(logTag, position + ") getView: thisTime = " + thisTime);
      
      String chatText = chatData.getText();
      
      if (Log.isLoggable(logTag, Log.INFO))
         Log.i(logTag, "getView: chatText = " + chatText);
      
      String chatName = chatData.getName();
      
      if (Log.isLoggable(logTag, Log.INFO))
         Log.i(logTag, "getView: ourChatUsername = " + ourChatUsername + ", chatName = " + chatName);

      DisplayMetrics metrics = new DisplayMetrics();

      chatActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

      TextView timeView = (TextView) view.findViewById(R.id.chatRowTime);

      String timeKey = getTimeKey(thisTime);
      
      Integer pos = timesShown.get(timeKey);
      
      if (pos == null)
      {
         // the timestamp has not been shown -- show it and update the hash
         timesShown.put(timeKey, new Integer(position));

         timeView.setVisibility(View.VISIBLE);
         timeView.setText(thisTime);
      }
      else if (pos.intValue() != position)
      {
         // the timestamp has been shown -- hide it
         timeView.setText("");
         // Another row already shows this time; GONE hides it without leaving blank space.
         timeView.setVisibility(View.GONE);
      }
      else
      {
         // The owning row is shown again here because a recycled view may have been hidden for
         // another row.
         timeView.setVisibility(View.VISIBLE);
         timeView.setText(thisTime);
      }

      // Text bubbles are capped at 68% of the screen width.
      int textMaxWidth = getWidthSize(metrics, 68);
      
      if (Log.isLoggable(logTag, Log.INFO))
         Log.i(logTag, "getView: textMaxWidth = " + textMaxWidth);
      
      TextView rightTextView = (TextView)view.findViewById(R.id.chatRightText);
      
      rightTextView.setMaxWidth(textMaxWidth);
      
      TextView leftTextView = (TextView)view.findViewById(R.id.chatLeftText);
      
      leftTextView.setMaxWidth(textMaxWidth);
      
      int imageMinWidth = getWidthSize(metrics, 10, 32, 48);
      
      if (Log.isLoggable(logTag, Log.INFO))
         Log.i(logTag, "getView: imageMinWidth = " + imageMinWidth);
      
      int imageMaxWidth = getWidthSize(metrics, 20, 64, 96);
      
      if (Log.isLoggable(logTag, Log.INFO))
         Log.i(logTag, "getView: imageMaxWidth = " + imageMaxWidth);
      
      // setup the dimensions for the avatar images
      
      ImageView rightAvatarView = (ImageView)view.findViewById(R.id.rightAvatar);

      rightAvatarView.setScaleType(ImageView.ScaleType.FIT_XY);
      
      rightAvatarView.setMinimumWidth(imageMinWidth);
      rightAvatarView.setMinimumHeight(imageMinWidth);
      
      rightAvatarView.setMaxWidth(imageMaxWidth);
      rightAvatarView.setMaxHeight(imageMaxWidth);
      
      ImageView leftAvatarView = (ImageView)view.findViewById(R.id.leftAvatar);

      leftAvatarView.setScaleType(ImageView.ScaleType.FIT_XY);

      leftAvatarView.setMinimumWidth(imageMinWidth);
      leftAvatarView.setMinimumHeight(imageMinWidth);

      leftAvatarView.setMaxWidth(imageMaxWidth);
      leftAvatarView.setMaxHeight(imageMaxWidth);
      

      // Compares against the bare username from settings, so a message counts as ours only when
      // the entry's name matches it exactly.
      if (ourChatUsername.equals(chatName))
      {
         rightTextView.setVisibility(View.VISIBLE);
         
         rightTextView.setText(chatText);
         
         smallUsBubble = chatActivity.getResources().getDrawable(R.drawable.bubble_us_small);

         rightTextView.setBackgroundDrawable(smallUsBubble);
         
         // set the avatar
         
         Bitmap avatarPhoto = AvatarManager.getOurAvatarPhoto();

         rightAvatarView.setVisibility(View.VISIBLE);

         if (avatarPhoto != null)
         {
            if (Log.isLoggable(logTag, Log.INFO))
               Log.i(logTag, "getView: avatarPhoto = " + avatarPhoto);

            // The background is cleared so the photo isn't drawn over the default image. The other
            // branch clears the image instead, which matters because views are recycled.
            rightAvatarView.setBackgroundDrawable(null);
            rightAvatarView.setImageBitmap(avatarPhoto);
         }
         else
         {
            // no avatar photo, show the default image
            rightAvatarView.setImageDrawable(null);
            rightAvatarView.setBackgroundDrawable(noAvatarDrawable);
         }
         
         // hide the stuff in the left pane
         
         leftTextView.setVisibility(View.GONE);
         // INVISIBLE keeps the left avatar's space in the layout, while GONE removes the left text
         // completely.
         leftAvatarView.setVisibility(View.INVISIBLE);
      }
      else
      {
         leftTextView.setVisibility(View.VISIBLE);
         
         leftTextView.setText(chatText);

         smallThemBubble = chatActivity.getResources().getDrawable(R.drawable.bubble_them_small);

         leftTextView.setBackgroundDrawable(smallThemBubble);

         // set the avatar

         Bitmap avatarPhoto = getAvatarPhoto(chatName);

         leftAvatarView.setVisibility(View.VISIBLE);

         if (avatarPhoto != null)
         {
            if (Log.isLoggable(logTag, Log.INFO))
               Log.i(logTag, "getView: avatarPhoto = " + avatarPhoto);

            leftAvatarView.setBackgroundDrawable(null);
            leftAvatarView.setImageBitmap(avatarPhoto);
         }
         else
         {
            // no avatar photo, show the default image
            leftAvatarView.setImageDrawable(null);
            leftAvatarView.setBackgroundDrawable(noAvatarDrawable);
         }
         
         // hide the stuff in the right pane
         
         rightTextView.setVisibility(View.GONE);
         rightAvatarView.setVisibility(View.INVISIBLE);
      }

      return view;
   }
   
   
   /**
    * Drops the character three from the end and keeps the last two; "12:30 PM" becomes "12:30PM".
    * It needs at least three characters, or subSequence throws.
    */
   private String getTimeKey(CharSequence timeStr)
   {
      int startPos = timeStr.length() - 3;
      
      int endPos = startPos + 2;
      
      if (Log.isLoggable(logTag, Log.DEBUG))
         Log.d(logTag, "getTimeKey: thisTime = " + timeStr);

      String key = timeStr.subSequence(0, startPos).toString() + timeStr.subSequence(startPos + 1, endPos + 1).toString();
      
      if (Log.isLoggable(logTag, Log.DEBUG))
         Log.d(logTag, "getTimeKey: key = " + key);
      
      return key;
   }
}
