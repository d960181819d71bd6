package com.milaren.android.icallapp.contacts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.milaren.android.R;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Contact rows: the name (set by ArrayAdapter from toString), the presence and the avatar, or the
 * no-avatar picture when the contact has none.
 */
public class OnlineContactsAdapter extends ArrayAdapter<OnlineContact> {

	public OnlineContactsAdapter(Context context, int resource, int textViewResourceId, Collection<OnlineContact> contacts) {
		// The collection is copied, so later changes to it do not reach the adapter, and
		// ArrayAdapter's own add or remove does not touch it.
		super(context, resource, textViewResourceId, new ArrayList<OnlineContact>(contacts));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// super fills the textViewResourceId view with toString and reuses convertView; the layout
		// must also hold the presence and avatar views.
		View view = super.getView(position, convertView, parent);
		OnlineContact contact = getItem(position);

		// Mode (away, dnd...) says more than type, so it wins; contacts without presence show none.
		Object presence = contact.getPresenceMode() != null ? contact.getPresenceMode() : contact.getPresenceType();
		TextView presenceView = (TextView) view.findViewById(R.id.onlineContactPresence);
		presenceView.setText(presence == null ? "" : presence.toString());

		ImageView avatarView = (ImageView) view.findViewById(R.id.onlineContactAvatar);
		// Both branches set the image because rows are reused; otherwise a row could keep another
		// contact's avatar.
		if (contact.getAvatarPhoto() != null) {
			avatarView.setImageBitmap(contact.getAvatarPhoto());
		} else {
			avatarView.setImageResource(R.drawable.contact_noavatar);
		}
		return view;
	}
}
