/*
 * Turns a plain Intent into the IntentWrapper subclass that matches its target activity's class
 * name. The chat, keypad and callpad names get ChatIntent, KeypadIntent and CallpadIntent. Any
 * other name is loaded by reflection and wrapped as a plain IntentWrapper around the same intent
 * object.
 */
package com.milaren.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.milaren.android.icallapp.messaging.ChatIntent;
import com.milaren.android.icallapp.phone.CallpadIntent;
import com.milaren.android.icallapp.phone.KeypadIntent;
import com.milaren.android.utils.Log;

public class IntentWrapperFactory {
	private static final String logTag = "iCall.IntentWrapperFactory";

	/**
	 * Each constant's toString gives the fully qualified class name that is compared with the
	 * intent's component. BASE is never compared; it is only the starting choice when no name
	 * matches.
	 */
	public enum Type {
		BASE("Activity"),
		CHAT("com.milaren.android.icallapp.messaging.ChatActivity"),
		KEYPAD("com.milaren.android.icallapp.phone.KeypadActivity"),
		CALLPAD("com.milaren.android.icallapp.phone.CallpadActivity")
		;

		private String value;
		private Type(String val) {
			this.value = val;
		}
		public String toString() {
			return value;
		}
	}
	public static IntentWrapper createIntentWrapper(Context context, Intent intent) {
		IntentWrapper retIntent = null;
		Type supType = Type.BASE;
		
		
		String typeStr = intent.getComponent().getClassName();
		if (Type.CHAT.toString().equals(typeStr)) {
			supType = Type.CHAT;
		} else if (Type.KEYPAD.toString().equals(typeStr)) {
			supType = Type.KEYPAD;
		} else if (Type.CALLPAD.toString().equals(typeStr)) {
			supType = Type.CALLPAD;
		}
		
		switch (supType) {
		case BASE:
			@SuppressWarnings("unchecked")
			Class<? extends Activity> act;
			// If the class cannot be loaded, the error is logged and null is returned instead of a
			// wrapper.
			try {
				act = (Class<? extends Activity>) Class.forName(typeStr);
				retIntent = new IntentWrapper(context, act, intent);
			} catch (ClassNotFoundException e) {
				Log.e(logTag, "IntentWrapperFactory.createSuperIntent - ClassNotFoundException", e);
			}
			
			break;
		case CHAT:
			retIntent = new ChatIntent(context, intent);
			break;
		case KEYPAD:
			retIntent = new KeypadIntent(context, intent);
			break;
		case CALLPAD:
			retIntent = new CallpadIntent(context, intent);
			break;
		}
		return retIntent;
	}

}
