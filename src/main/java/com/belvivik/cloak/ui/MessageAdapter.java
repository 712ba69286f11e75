/*
 * Binds message rows from a cursor into list items, choosing a status icon, bold unread styling,
 * the name to show and a description of the form "status : time". The constructor flag says
 * whether the list shows sent messages, which changes which rows look unread and whose name
 * appears. newView inflates a row and caches a ViewHolder in its tag; bindView reuses that holder
 * and stores the row's DbMessageInfo in it for the fragment's click handlers.
 */
package com.belvivik.cloak.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvivik.cloak.R;
import com.belvivik.db.tables.DbMessageInfo;
import com.belvivik.enumeration.MessageStatus;
import com.belvivik.enumeration.MessageType;
import com.belvivik.ws.proxy.util.DocumentUtil;

public class MessageAdapter extends CursorAdapter {

	private final LayoutInflater mInflater;
	private boolean mSent;

	public MessageAdapter(Context context, Cursor c, boolean sentOrReceived) {
		// The true flag makes the adapter requery when the cursor's content changes.
		super(context, c,  true);
		mInflater = LayoutInflater.from(context);
		mSent = sentOrReceived;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		ViewHolder holder = (ViewHolder) view.getTag();

		// Rows are recycled, so the bold style and unread background from an earlier row must be
		// reset before this row is styled.
		holder.name.setTypeface(null, Typeface.NORMAL);
		holder.description.setTypeface(null, Typeface.NORMAL);
		view.setBackgroundResource(android.R.drawable.list_selector_background);

		DbMessageInfo dmi = DbMessageInfo.fromCursor(cursor);
		boolean approved = dmi.isApproved();
		// valueOf throws IllegalArgumentException if the stored status string is not an exact
		// constant name.
		MessageStatus status = MessageStatus.valueOf(dmi.getStatus());
		MessageType type = dmi.getType();
		String name = dmi.getSenName();

		StringBuilder sb = new StringBuilder();
		// The text starts as " : time", and a status label is inserted at index 0, so a delivered
		// request reads as the delivered label, then " : ", then the time.
		sb.append(" : ").append(DocumentUtil.getFormattedTime(context, dmi.getTimestamp()));


		// Responses take their icon and label from the approval result, and each status case below
		// skips its own icon and label for them.
		if (type == MessageType.RES_CLK_LIC) {
			if (approved) {
				holder.status.setImageResource(R.drawable.comment_check_outline);
				sb.insert(0, context.getString(R.string.approved));
			} else {
				holder.status.setImageResource(R.drawable.comment_remove_outline);
				sb.insert(0, context.getString(R.string.rejected));
			}
		}

		switch (status) {

			case SENT:
				if (type != MessageType.RES_CLK_LIC) {
					holder.status.setImageResource(R.drawable.telegram);
					sb.insert(0, context.getString(R.string.sent));
				}
				break;
			case DELIVERED:
				if (type != MessageType.RES_CLK_LIC) {
					holder.status.setImageResource(R.drawable.send);
					sb.insert(0, context.getString(R.string.delivered));
				}

				// Unread rows are delivered responses in the sent list and delivered requests in
				// the received list; after they are read the status moves on and the bold style
				// drops.
				if ((mSent && type == MessageType.RES_CLK_LIC) || (!mSent && type == MessageType.REQ_CLK_LIC)) {

					holder.name.setTypeface(holder.name.getTypeface(), Typeface.BOLD);
					holder.description.setTypeface(holder.description.getTypeface(), Typeface.BOLD);
					view.setBackgroundResource(R.drawable.unread_list_item_selector);

				}

				break;
			case READ:
				if (type != MessageType.RES_CLK_LIC) {
					holder.status.setImageResource(R.drawable.read);
					sb.insert(0, context.getString(R.string.read));
				}
				break;
			// RESPONDED sets an icon but adds no label, so the description is only " : time".
			case RESPONDED:
				if (type != MessageType.RES_CLK_LIC) {
					holder.status.setImageResource(R.drawable.reply);
				}
				break;
		}

		// The sender's name is the default; requests in the sent list and responses in the
		// received list show the recipient instead.
		switch (type) {

			case REQ_CLK_LIC:
				if (mSent) {

					name = dmi.getRecName();

				}
				break;
			case RES_CLK_LIC:
				if (!mSent) {
					name = dmi.getRecName();
				}
				break;

		}

		holder.docName.setText( dmi.getDocName());
		holder.name.setText(name);
		holder.description.setText(sb.toString());
		// MessageFragment reads this back from the tag on click and long-press.
		holder.message = dmi;

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View row = mInflater.inflate(R.layout.message_list_item, parent, false);
		ViewHolder holder = new ViewHolder(row);
		row.setTag(holder);
		return row;
	}

	public static class ViewHolder {
		TextView name;
		TextView docName;
		TextView description;
		ImageView status;
		DbMessageInfo message;

		ViewHolder(View row) {
			name = (TextView) row.findViewById(R.id.name);
			docName = (TextView) row.findViewById(R.id.doc_name);
			// The description text goes into the view with id time.
			description = (TextView) row.findViewById(R.id.time);
			status = (ImageView) row.findViewById(R.id.icon_status);
		}
	}
}
