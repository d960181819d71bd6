/*
 * Extends EditText to log key events seen before the input method and on key release when debug
 * logging is on for its tag. Each event is then passed to EditText unchanged, so behaviour matches
 * the stock widget.
 */
package com.milaren.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;

public class EditorText extends EditText {

	private static String logTag = "iCall.EditorText";
	
	
    public EditorText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EditorText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditorText(Context context) {
        super(context);
    }

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (Log.isLoggable(logTag, Log.DEBUG)) {
			// The leading value is isInEditMode(), which is true when a layout editor renders the
			// view rather than a running app.
			Log.d(logTag, isInEditMode() + ") onKeyPreIme: keyCode = " + keyCode + ", event = " + event);
		}
		return super.onKeyPreIme(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (Log.isLoggable(logTag, Log.DEBUG)) {
			Log.d(logTag, isInEditMode() + ") onKeyUp: keyCode = " + keyCode + ", event = " + event);
		}
		return super.onKeyUp(keyCode, event);
	}


    
}
