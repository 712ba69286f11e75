/*
 * Shows contacts in a RecyclerView, one checkable row per contact with a badge, name, email and
 * thumbnail, and mirrors each row's checked state into a selection set supplied through
 * setSelected. Each row view's tag holds its own view holder. The checked listener uses that tag
 * to find the row's IdNamePair, and so does the fragment's click handler. Filtering hands the
 * unfiltered list and this adapter to a new FilterContactSearch. setSelected must be called before
 * any row is bound, because binding reads the set.
 */
package com.belvivik.cloak.ui.contact;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.belvivik.cloak.CloakApplication;
import com.belvivik.cloak.R;
import com.belvivik.cloak.ui.CloakShareActivity;
import com.belvivik.ui.widget.CheckableLinearLayout;
import com.belvivik.util.StringUtil;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> implements Filterable{

    /**
     * Decoded once in the constructor and returned for every contact whose thumbnail string is
     * null or empty.
     */
    private Bitmap default_icon;
    private Context context;
    /**
     * The list that is displayed and counted, while originalContactList is the unfiltered source
     * given to each new filter; both references are read from the application singleton only once,
     * in the constructor.
     */
    private ArrayList<ContactInfo> contactList;
    private ArrayList<ContactInfo> originalContactList;
    /**
     * Owned by the caller, and only added to or removed from here when a row's checked state
     * changes.
     */
    private Set<CloakShareActivity.IdNamePair> mSelected;

    public void setSelected(Set<CloakShareActivity.IdNamePair> selected) {
        mSelected = selected;
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder {
        protected CheckableLinearLayout cll;
        protected QuickContactBadge icon;
        protected TextView uname;
        protected TextView uid;
        /**
         * The pair for the contact currently bound to this row; it is replaced on every bind, so
         * the listener always acts on the row's current contact.
         */
        CloakShareActivity.IdNamePair ui;
        CheckableLinearLayout.OnCheckedChangeListener listener;



        public ContactViewHolder(View v) {
            super(v);
            cll = (CheckableLinearLayout)v;
            icon = (QuickContactBadge) v.findViewById(R.id.contact_badge);
            uname = (TextView) v.findViewById(R.id.tv_full_name);
            uid = (TextView) v.findViewById(R.id.tv_email);

            // The listener reaches the holder through the layout's tag rather than through this
            // object, which works because onCreateViewHolder tags each row with its own holder.
            listener = new CheckableLinearLayout.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CheckableLinearLayout layout, boolean isChecked) {
                    ContactViewHolder holder = (ContactViewHolder) layout.getTag();
                    if (isChecked) {
                        mSelected.add(holder.ui);
                    } else {
                        mSelected.remove(holder.ui);
                    }
                }
            };
        }
    }

    public ContactAdapter(Context context) {
        this.context = context;
        this.default_icon = android.graphics.BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_contact_picture);
        contactList = CloakApplication.getInstance().getContactList();
        originalContactList = CloakApplication.getInstance().getOriginalContactList();
    }

    public int getItemCount() {
        // A null list is reported as zero rows.
        return (contactList != null ? contactList.size() : 0);
    }

    public void onBindViewHolder(ContactViewHolder contactViewHolder, final int i) {
        final ContactInfo ci = contactList.get(i);

        contactViewHolder.icon.assignContactUri(ci.getContactUri());
        // The thumbnail is opened and decoded on the calling thread at every bind.
        Bitmap mThumbnail = loadContactPhotoThumbnail( ci.getThumbnailUri());
        contactViewHolder.icon.setImageBitmap(mThumbnail);
        contactViewHolder.uname.setText(ci.getName());
        contactViewHolder.uid.setText(ci.getEmail());

        // set up tag data, avoid callback
        ContactViewHolder holder = (ContactViewHolder) contactViewHolder.cll.getTag();
        holder.uname.setText(ci.getName());
        holder.uid.setText(ci.getEmail());
        // Selection membership below depends on how IdNamePair compares pairs built from email
        // first, then name.
        holder.ui = new CloakShareActivity.IdNamePair(ci.getEmail(), ci.getName());
        holder.icon.assignContactUri(ci.getContactUri());
        // The listener is detached while the recycled row's checked state is restored, so the
        // setChecked calls don't add to or remove from mSelected; it is attached again after.
        contactViewHolder.cll.setOnCheckedChangeListener(null);
        contactViewHolder.cll.setTag(holder);
        if (mSelected.contains(holder.ui)) {
            contactViewHolder.cll.setChecked(true);
        } else {
            contactViewHolder.cll.setChecked(false);
        }

        contactViewHolder.cll.setOnCheckedChangeListener(holder.listener);
    }

    public ContactViewHolder onCreateViewHolder(ViewGroup viewGroup, final int i) {
        // The parent's context replaces the constructor's, and later thumbnail loads use its
        // content resolver.
        context = viewGroup.getContext();
        CheckableLinearLayout cll = (CheckableLinearLayout) LayoutInflater.from(context)
                .inflate(R.layout.contact_list_item, viewGroup, false);

        ContactViewHolder contactViewHolder = new ContactViewHolder(cll);
        // Tagging the row with its holder lets the checked listener and the fragment's item click
        // handler recover the holder from the view alone.
        cll.setTag(contactViewHolder);
        return contactViewHolder;
    }

    private Bitmap loadContactPhotoThumbnail(String photoData) {
        // Creates an asset file descriptor for the thumbnail file.
        AssetFileDescriptor afd = null;
        // try-catch block for file not found
        Bitmap bitmap = null;
        if (StringUtil.isNullOrEmpty(photoData)) {
            bitmap = default_icon;
        } else {
            try {
                Uri thumbUri;
                // If Android 3.0 or later
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // Creates a contact URI for the photo ID
                    thumbUri = Uri.parse(photoData);
                } else {
                    final Uri contactUri = Uri.withAppendedPath(
                            ContactsContract.Contacts.CONTENT_URI, photoData);
                    /*
                     * Creates a content URI for the
                     * photo ID
                     */
                    thumbUri = Uri.withAppendedPath(contactUri,
                            ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                }
            /*
             * Retrieves an AssetFileDescriptor
             * object for the thumbnail URI
             * using
             * ContentResolver.openAssetFileDescriptor
             */
                afd = context.getContentResolver().openAssetFileDescriptor(thumbUri, "r");
            /*
             * Retrieves a file descriptor from
             * the AssetFileDescriptor.
             * This object can be used across
             * processes.
             */
                FileDescriptor fileDescriptor = afd.getFileDescriptor();
            // Decode thumbnail file from file descriptor to bitmap
                if (fileDescriptor != null) {
                    bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, null);
                }
            } catch (FileNotFoundException e) {
            /*
             * If the file isn't found, fail
             * silently and return a null
             * Bitmap. The method relies on the
             * caller for how to handle a null
             * value.
             */
            } finally {
                // The descriptor is closed in finally so it is released on both the success and
                // the failure paths; a failure while closing is ignored.
                if (afd != null) {
                    try {
                        afd.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return bitmap;
    }

    public void resetContactList() {
        // Runs a fresh filter with an empty query; what that leaves in contactList is decided by
        // FilterContactSearch.
        getFilter().filter("");
    }

    public ArrayList<ContactInfo> getContactList() {
        return contactList;
    }

    public ArrayList<ContactInfo> getOriginalContactList() {
        return originalContactList;
    }

    public Filter getFilter() {
        // Every call builds a new filter over the unfiltered list and hands it this adapter.
        return new FilterContactSearch(this, originalContactList );
    }
}
