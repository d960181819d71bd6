/*
 * Logs the ancestors above a view at debug level, one line per parent, each line indented further
 * and showing the parent's width and height.
 */
package com.milaren.android.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class WidgetUtils {

	private static String logTag = "iCall.WidgetUtils";
	
	
	public static void dumpViewHeiarchy(View view, String caption) {
		if (Log.isLoggable(logTag, Log.DEBUG)) {
			Log.d(logTag, caption + " - heiarchy for view " + view);
			String indent = "";
			boolean moreViews = true;
			while (moreViews) {
				// The walk climbs only while the current view is a ViewGroup, so a plain View logs
				// just the caption; it ends after logging a null or non-View parent, with no size.
				if (view != null & view instanceof ViewGroup) {
					ViewGroup viewGroup = (ViewGroup)view;
					ViewParent parent = viewGroup.getParent();
					indent += "   ";
					String sizeStr = "";
					if (parent != null && parent instanceof View) {
						View viewParent = (View)parent;
						sizeStr = "  (" + viewParent.getWidth() + "," + viewParent.getHeight() + ")";
						view = viewParent;
					} else {
						view = null;
					}
					Log.d(logTag, indent + parent + sizeStr);
				} else {
					moreViews = false;
				}
			}
		}
	}
}
