/*
 * Bridges chat service callbacks to the UI of one parent activity. It registers itself as a
 * listener on the application's chat service, and while the parent is marked visible it posts
 * dialogs to the UI thread for incoming messages, session changes and subscription requests. The
 * incoming-message dialog and onCurrentChatSessionChanged choose an action from three facts about
 * the chat activity held by ActivityManager: whether it exists, whether it is visible, and whether
 * its current session has the same chat name. Sessions are persisted by serializing the service's
 * session map to one private file, which is loaded once per process through a static flag unless a
 * load is forced.
 */
package com.milaren.android.comms.xmpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.milaren.android.R;
import com.milaren.android.common.ActivityManager;
import com.milaren.android.icallapp.ICallApplication;
import com.milaren.android.icallapp.messaging.ChatActivity;
import com.milaren.android.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

public class ChatController extends BaseChatServiceListener {
	private final static String logTag = "iCall.ChatController";
	private ICallApplication iCallApp;
	/**
	 * Activity that owns every dialog created here and whose private directory holds the sessions
	 * file.
	 */
	private Activity parent;
	/**
	 * Set from outside through setParentVisible; while false, the three listener callbacks do
	 * nothing, so events that arrive while the parent is hidden show no dialog.
	 */
	private boolean parentVisible;
	private ChatService.ChatServiceBinder chatService;
	private ActivityManager actMgr;
	/**
	 * Static, so one successful load covers every controller in the process; it is set only when a
	 * service was present to receive the sessions.
	 */
	private static boolean chatSessionsLoaded = false;

	public ChatController(ICallApplication iCallApp, Activity parent) {
		this.iCallApp = iCallApp;
		this.parent = parent;
		actMgr = ActivityManager.getInstance(iCallApp);
		this.chatService = iCallApp.getChatService();
		// With no service at construction, the controller is never registered and sessions are not
		// loaded; addContact and clearChatSessions then skip their work.
		if (chatService != null) {
			chatService.removeChatServiceListener(this);
			chatService.addChatServiceListener(this);
			// Loading after registration means the service gets the stored sessions the first time
			// any controller is built while the service is running.
			checkChatSessionsLoaded();
		} else {
			Log.w(logTag, "ChatController(..): Chat service is not running");
		}
	}

	@Override
	public void onNewCurrentChatSession(final ChatSession chatSession) {
		if (parentVisible) {
			// The chat activity is looked up on the callback thread before posting, so the dialog
			// works with the reference held at that moment.
			final ChatActivity chatActivity = actMgr.getChatActivity();
			final String chatName = chatSession.getChatName();
			// runOnUiThread only calls run() of this Thread object on the UI thread, and the
			// thread itself is never started; dialogs have to be built and shown on that thread.
			parent.runOnUiThread(new Thread() {
				public void run() {
					if (Log.isLoggable(logTag, Log.INFO)) {
						Log.i(logTag, "onNewCurrentChatSession: chatName = " + chatName);
					}
					AlertDialog dialog = createIncommingMessageDialog(chatName, chatSession, chatActivity);
					dialog.show();
				}
			});
		}
	}

	@Override
	public void onCurrentChatSessionChanged(final ChatSession chatSession) {
		if (Log.isLoggable(logTag, Log.DEBUG)) {
			Log.d(logTag, "onCurrentChatSessionChanged: parentVisible = " + parentVisible);
		}
		if (parentVisible) {
			final ChatActivity chatActivity = actMgr.getChatActivity();
			parent.runOnUiThread(new Thread() {
				public void run() {
					// Visible activity already showing this chat: it is told of the change
					// directly and no dialog appears.
					if (isChatActivityVisible(chatActivity) && isChatActivitySessionCurrent(chatActivity, chatSession.getChatName())) { // case 4
						if (Log.isLoggable(logTag, Log.DEBUG)) {
							Log.d(logTag, "onCurrentChatSessionChanged: case 4: chat name = " + chatSession.getChatName());
						}
						chatActivity.onCurrentChatSessionChanged(chatSession);
					} else if (!isChatActivityVisible(chatActivity) && isChatActivitySessionCurrent(chatActivity, chatSession.getChatName())) { // case 2b
						if (Log.isLoggable(logTag, Log.DEBUG)) {
							Log.d(logTag, "onCurrentChatSessionChanged: case 2b: chat name = " + chatSession.getChatName());
						}
						AlertDialog dialog = createIncommingMessageDialog(chatSession.getChatName(), chatSession, chatActivity);
						dialog.show();
					} else {
						Log.w(logTag, "onCurrentChatSessionChanged: bad state: chat name = " + chatSession.getChatName());
						Log.w(logTag, "onCurrentChatSessionChanged: bad state: isChatActivityCreated = " + isChatActivityCreated(chatActivity));
						Log.w(logTag, "onCurrentChatSessionChanged: bad state: isChatActivityVisible = " + isChatActivityVisible(chatActivity));
						Log.w(logTag, "onCurrentChatSessionChanged: bad state: isChatActivitySessionCurrent = " + isChatActivitySessionCurrent(chatActivity, chatSession.getChatName()));
					}
				}
			});
		}
	}

	@Override
	public void subscriptionRequested(final String fromChatName, final String fromDisplayName, final String fromGroupName, final String toChatName) {
		if (parentVisible) {
			if (Log.isLoggable(logTag, Log.INFO)) {
				Log.i(logTag, this + ") subscriptionRequested:  from: " + fromChatName + " to: " + toChatName);
			}
			if (Log.isLoggable(logTag, Log.DEBUG)) {
				Log.d(logTag, "  subscriptionRequested:  parent: " + parent);
			}
			parent.runOnUiThread(new Thread() {
				public void run() {
					// Add passes both names back to the service; Cancel only closes the dialog, so
					// the request gets no answer from here.
					AlertDialog.Builder builder = new AlertDialog.Builder(parent);
					String msg = "Add contact: " + fromChatName + "\nto chat roster?";
					builder.setMessage(msg);
					builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							chatService.acceptSubscription(fromChatName, toChatName);
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					builder.create().show();
				}
			});
		}
	}

	private final boolean isChatActivityCreated(ChatActivity chatActivity) {
		return (chatActivity != null);
	}

	private final boolean isChatActivityVisible(ChatActivity chatActivity) {
		return (isChatActivityCreated(chatActivity) && chatActivity.isVisible());
	}

	/**
	 * True only when the activity exists and the chat name of its current session equals chatName
	 * exactly; with no activity it is false.
	 */
	private boolean isChatActivitySessionCurrent(ChatActivity chatActivity, String chatName) {
		boolean result = false;
		if (isChatActivityCreated(chatActivity)) {
			ChatSession chat = chatActivity.getCurrentChatSession();
			if (chat.getChatName().equals(chatName)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Builds, but does not show, a dialog that cannot be dismissed with back; callers show it on
	 * the UI thread. On View the branch is chosen from the activity reference captured when the
	 * dialog was made, with its visibility and session read at click time.
	 */
	public AlertDialog createIncommingMessageDialog(final String chatName, final ChatSession chatSession, final ChatActivity chatActivity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		String msg = "Message in from\n" + chatName + "\nView it now?";
		builder.setMessage(msg);
		builder.setCancelable(false);
		builder.setPositiveButton("View", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// No activity yet: start it with the session object itself.
				if (!isChatActivityCreated(chatActivity)) { // case 1
					if (Log.isLoggable(logTag, Log.DEBUG)) {
						Log.d(logTag, "createIncommingMessageDialog: case 1: chat name = " + chatSession.getChatName());
					}
					actMgr.startChatActivity(chatSession);
				} else if (!isChatActivityVisible(chatActivity) && !isChatActivitySessionCurrent(chatActivity, chatSession.getChatName())) { // case 2a
					if (Log.isLoggable(logTag, Log.DEBUG)) {
						Log.d(logTag, "createIncommingMessageDialog: case 2a: chat name = " + chatSession.getChatName());
					}
					actMgr.startChatActivity(chatSession.getChatName());
				} else if (!isChatActivityVisible(chatActivity) && isChatActivitySessionCurrent(chatActivity, chatSession.getChatName())) { // case 2b
					if (Log.isLoggable(logTag, Log.DEBUG)) {
						Log.d(logTag, "createIncommingMessageDialog: case 2b: chat name = " + chatSession.getChatName());
					}
					actMgr.startChatActivity(chatSession.getChatName());
				} else if (isChatActivityVisible(chatActivity) && !isChatActivitySessionCurrent(chatActivity, chatSession.getChatName())) { // case 3
					if (Log.isLoggable(logTag, Log.DEBUG)) {
						Log.d(logTag, "createIncommingMessageDialog: case 3: chat name = " + chatSession.getChatName());
					}
					chatActivity.setCurrentChatSession(chatSession);
				} else {
					Log.w(logTag, "createIncommingMessageDialog: bad state: chat name = " + chatSession.getChatName());
					Log.w(logTag, "createIncommingMessageDialog: bad state: isChatActivityCreated = " + isChatActivityCreated(chatActivity));
					Log.w(logTag, "createIncommingMessageDialog: bad state: isChatActivityVisible = " + isChatActivityVisible(chatActivity));
					Log.w(logTag, "createIncommingMessageDialog: bad state: isChatActivitySessionCurrent = " + isChatActivitySessionCurrent(chatActivity, chatSession.getChatName()));
				}
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				// Declining still saves, so the sessions as they stand, including the one holding
				// the declined message, are written to disk.
				saveChatSessions(); // persist chat sessions
			}
		});
		return builder.create();
	}

	public boolean isParentVisible() {
		return parentVisible;
	}

	public void setParentVisible(boolean parentVisible) {
		this.parentVisible = parentVisible;
	}

	/**
	 * Save and load share this directory and file name; getDir creates the private directory if it
	 * does not exist.
	 */
	private File getChatSessionsPath() {
		final String directory = "iCallData";
		File dir = parent.getDir(directory, Context.MODE_PRIVATE);
		String filename = "ChatSessions";
		return new File(dir, filename);
	}

	/**
	 * Overwrites the file with a Java-serialized copy of the whole session map, so ChatSession and
	 * everything it holds must be Serializable; errors are logged and not rethrown.
	 */
	public void saveChatSessions() {
		Map<String, ChatSession> chatSessions = chatService.getChatSessions();
		try {
			File filePath = getChatSessionsPath();
			if (Log.isLoggable(logTag, Log.INFO)) {
				Log.i(logTag, "saveChatSessions: filePath = " + filePath.getAbsolutePath());
			}
			FileOutputStream fileOutStream = new FileOutputStream(filePath);
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutStream);
			objectOutputStream.writeObject(chatSessions);
			objectOutputStream.close();
			fileOutStream.close();
		} catch (FileNotFoundException ex) {
			Log.e(logTag, "saveChatSessions - FileNotFoundException", ex);
		} catch (IOException ex) {
			Log.e(logTag, "saveChatSessions - IOException", ex);
		}
	}

	private void checkChatSessionsLoaded() {
		checkChatSessionsLoaded(false);
	}

	/**
	 * forceLoad true rereads the file even after an earlier load and replaces the service's
	 * sessions with the stored ones. ClassNotFoundException and IOException leave the flag
	 * unchanged, so the next non-forced call tries again.
	 */
	public void checkChatSessionsLoaded(boolean forceLoad) {
		if (!chatSessionsLoaded || forceLoad) {
			File filePath = getChatSessionsPath();
			try {
				if (Log.isLoggable(logTag, Log.INFO)) {
					Log.i(logTag, "loadChatSessions: filePath = " + filePath.getAbsolutePath());
				}
				FileInputStream fileInStream = new FileInputStream(filePath);
				ObjectInputStream objectInputStream = new ObjectInputStream(fileInStream);
				@SuppressWarnings("unchecked")
				Map<String, ChatSession> chatSessions = (Map<String, ChatSession>) objectInputStream.readObject();
				objectInputStream.close();
				fileInStream.close();
				// Without a service the file is read but discarded and the flag stays false, so a
				// later controller with a running service loads it.
				if (chatService != null) {
					chatService.setChatSessions(chatSessions);
					chatSessionsLoaded = true;
				}
			} catch (FileNotFoundException e) {
				// A missing file is expected on first run and leaves the service's sessions
				// untouched; they count as loaded, so a file saved later does not replace them.
				Log.w(logTag, "loadChatSessions - File Not Found: " + filePath);
				chatSessionsLoaded = chatService != null;
			} catch (ClassNotFoundException ex) {
				Log.e(logTag, "loadChatSessions - ClassNotFoundException", ex);
			} catch (IOException ex) {
				Log.e(logTag, "loadChatSessions - IOException", ex);
			}
		}
	}

	/**
	 * Empties the map the service returned and then saves, so afterwards the file holds an empty
	 * map.
	 */
	public void clearChatSessions() {
		if (chatService != null) {
			Map<String, ChatSession> chatSessions = chatService.getChatSessions();
			chatSessions.clear();
			saveChatSessions();
		}
	}

	/**
	 * Each if block only scopes its own view variable. The Add handler reads the three fields,
	 * builds the chat name and closes the dialog after handing the contact on.
	 */
	public void showAddContactDialog() {
		final Dialog dialog = new Dialog(parent);
		dialog.setContentView(R.layout.dialog_add_contact);
		dialog.setTitle("Add Contact");

		if (true) {
			View view = dialog.findViewById(R.id.buttonAddContact);
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					TextView acctIdView = (TextView) dialog.findViewById(R.id.editTextAcctID);
					CharSequence acctID = acctIdView.getText();
					final CharSequence chatName = acctID + "@" + iCallApp.getSettings().getXmppDomain();

					TextView displayNameView = (TextView) dialog.findViewById(R.id.editTextDisplayName);
					CharSequence displayName = displayNameView.getText();
					// An empty display name falls back to the account id; the group name is passed
					// on even when it is empty.
					if (displayName.length() == 0) {
						displayName = acctID;
					}
					TextView groupNameView = (TextView) dialog.findViewById(R.id.editTextGroup);
					CharSequence groupName = groupNameView.getText();
					addContact(chatName, displayName, groupName);
					dialog.dismiss();
				}
			});
		}

		if (true) {
			View view = dialog.findViewById(R.id.buttonCancel);
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.cancel();
				}
			});
		}

		if (true) {
			View view = dialog.findViewById(R.id.editTextAcctID);
			view.requestFocus();
		}

		dialog.show();
	}

	public void addContact(CharSequence chatName, CharSequence displayName, CharSequence groupName) {
		if (Log.isLoggable(logTag, Log.INFO)) {
			Log.i(logTag, "addContact: chatName = " + chatName + ", displayName = " + displayName + ", groupName = " + groupName);
		}
		// Without a service the request is only logged.
		if (chatService != null) {
			chatService.addContact(chatName, displayName, groupName);
		}
	}

	/**
	 * Asks for confirmation before the service deletes the contact by chat name; displayName is
	 * used only in the message text.
	 */
	public void deleteContact(final CharSequence chatName, CharSequence displayName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		String msg = "Remove:\n" + displayName + "\nfrom chat roster?";
		builder.setMessage(msg);
		builder.setCancelable(true);
		builder.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				chatService.deleteContact(chatName);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.create().show();
	}
}
