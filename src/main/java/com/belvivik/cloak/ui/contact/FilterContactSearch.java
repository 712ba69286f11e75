/*
 * Filters a contact list by a case-insensitive substring of name or e-mail and pushes the matches
 * into a ContactAdapter. performFiltering collects the matches into one reused filteredList.
 * publishResults copies that list into the adapter's own list and tells the adapter to redraw. The
 * last constraint is kept in lowercase and can be read back through getConstraint.
 */
package com.belvivik.cloak.ui.contact;

import android.widget.Filter;

import com.belvivik.util.StringUtil;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterContactSearch extends Filter {

	protected Logger logger = LoggerFactory.getLogger(getClass().getSimpleName());
	private final ContactAdapter mAdapter;
	ArrayList<ContactInfo> contactList;
	/**
	 * Reused on every run and cleared at the start of each performFiltering.
	 */
	ArrayList<ContactInfo> filteredList;
	String constraint;

	public FilterContactSearch(ContactAdapter mAdapter, ArrayList<ContactInfo> contactList) {
		super();
		this.mAdapter = mAdapter;
		this.contactList = contactList;
		this.filteredList = new ArrayList<>();
	}
	
	public String getConstraint() {
		return constraint.toString().toLowerCase();
	}

	@Override
	protected FilterResults performFiltering(CharSequence constraint) {	
		// Stored in lowercase; getConstraint reads this field.
		this.constraint = constraint.toString().toLowerCase();
		logger.debug("constraint {}", constraint);

		filteredList.clear();
		final FilterResults results = new FilterResults();

		// An empty constraint lets every contact through.
		if (constraint.length() == 0 || constraint.length() == 0) {
			filteredList.addAll(contactList);
		} else {
			final String filterPattern = constraint.toString().toLowerCase();

			for (int i = 0; i < contactList.size(); i++) {
				final ContactInfo data = contactList.get(i);
				
				// Null or empty names and e-mails are replaced with empty strings on the shared
				// ContactInfo objects themselves, so the lowercase calls below get a string.
				if (StringUtil.isNullOrEmpty(data.getName())) {
					data.setName("");
				}
				if (StringUtil.isNullOrEmpty(data.getEmail())) {
					data.setEmail("");
				}
				
				// For example the constraint "ANN" becomes "ann" and matches the name "Joanna".
				if (data.getName().toLowerCase().contains(filterPattern) || data.getEmail().toLowerCase().contains(filterPattern)) {
					filteredList.add(data);
				}
			}
		}
		results.count = filteredList.size();
		results.values = filteredList;
		return results;
	}

	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {
		if (results.values == null) {
			results.values = new ArrayList<ContactInfo>();
		} else {
			// The matches are copied into the adapter's existing list rather than replacing it.
			// results.values is filteredList itself, which the next run clears.
			mAdapter.getContactList().clear();
			mAdapter.getContactList().addAll((ArrayList<ContactInfo>)results.values);
			
			logger.debug("mAdapter size {}", mAdapter.getContactList().size());
			mAdapter.notifyDataSetChanged();
		}
	}
}
