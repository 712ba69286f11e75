/*
 * Turns each row of the file table into a list item. newView inflates the layout and attaches a
 * ViewHolder as its tag. bindView builds an AppFile from the cursor and fills the icon or preview,
 * the cloak badge, the name, the path and a date-and-size line. bindView also stores that AppFile
 * in the holder, and FileFragment reads it back for taps and context menus.
 */
package com.belvivik.cloak.ui;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvivik.cloak.R;
import com.belvivik.cloak.db.AppFile;
import com.belvivik.util.DocumentTypeHelper;
import com.belvivik.util.StringUtil;
import com.belvivik.util.Utils;
import com.belvivik.ws.proxy.util.DocumentUtil;

import it.sephiroth.android.library.picasso.Picasso;

public class FileListAdapter extends CursorAdapter {

    /**
     * Caches the row's child views so a bind does not search the layout again. file is the record
     * last bound to the row.
     */
    public static class ViewHolder {
        ImageView image;

        ImageView cloakIcon;

        TextView name;

        TextView path;

        TextView description;

        AppFile file;

        ViewHolder(View row) {
            name = (TextView) row.findViewById(R.id.name);
            path = (TextView) row.findViewById(R.id.path);
            description = (TextView) row.findViewById(R.id.description);
            image = (ImageView) row.findViewById(R.id.icon);
            cloakIcon = (ImageView) row.findViewById(R.id.cloak_icon);
        }
    }

    private final LayoutInflater mInflater;

    /**
     * Initialize the adapter.
     */
    public FileListAdapter(Context context, Cursor cursor) {
        // The true argument turns on auto-requery, so the cursor is queried again when its content
        // changes.
        super(context, cursor, true);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The tag is always present because newView sets it on every row it creates.
        ViewHolder holder = (ViewHolder) view.getTag();

        AppFile file = AppFile.fromCursor(cursor);
        // The icon comes from the type of the original name. It shows directly when there is no
        // preview and stands as the placeholder while a preview loads.
        int res = DocumentTypeHelper.getResourceForDocumentType(
            DocumentTypeHelper.getDocumentTypeByExtension(file.getOriginalName()), true);
        String preview = file.getPreview();
    	if (!TextUtils.isEmpty(preview)) {
    		Picasso.with(context).load(preview).placeholder(res).into(holder.image);
    	} else {
    		// Rows are recycled. Cancelling any pending load keeps an earlier row's preview from
    		// landing on this one later.
    		Picasso.with(context).cancelRequest(holder.image);
    		holder.image.setImageResource(res);
    	}
        holder.cloakIcon.setVisibility(file.isCloakFile() ? View.VISIBLE : View.INVISIBLE);
        holder.name.setText(file.getOriginalName());
        // Development builds show the full stored path; other builds show only its base name.
        if (Utils.DEV_ENV) {
            holder.path.setText(file.getPath());
        } else {
            holder.path.setText(StringUtil.basename(file.getPath()));
        }

        holder.file = file;

        // Build the description: last modified time and size.
        StringBuilder builder = new StringBuilder();
        String slastModified = context.getString(R.string.last_modified);
        builder.append(slastModified).append(" : ");
        builder.append(DocumentUtil.getFormattedTime(context, file.getCreated())).append(' ');
        builder.append(context.getString(R.string.size)).append(" : ");
        long lsize = file.getSize();
        // Shifts by 10 bits while the value is over 1024, counting units as it goes. For 1,500,000
        // bytes: 1464 at level 2, then 1 at level 3, shown as "1" MB, truncated. Exactly 1024
        // stays at 1024 bytes.
        int level = 1;
        while (lsize > 1024) {
            level++;
            lsize >>= 10;
        }
        builder.append(lsize);
        switch (level) {
        case 1:
            builder.append(context.getString(R.string.size_bytes));
            break;
        case 2:
            builder.append(context.getString(R.string.size_kb));
            break;
        case 3:
            builder.append(context.getString(R.string.size_mb));
            break;
        case 4:
            builder.append(context.getString(R.string.size_gb));
            break;
        case 5:
            builder.append(context.getString(R.string.size_tb));
            break;
        case 6:
            builder.append(context.getString(R.string.size_pb));
            break;
        }
        holder.description.setText(builder.toString());
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View row =mInflater.inflate(R.layout.file_list_item, parent, false);
        // Created once per inflated row and reused by every later bind.
        ViewHolder vh = new ViewHolder(row);
        row.setTag(vh);
        return row;
    }
}
