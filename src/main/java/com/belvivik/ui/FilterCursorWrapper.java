/*
 * Builds a table of the base cursor's matching rows once, in the constructor, and then remaps
 * every move and position query onto that table. Callers see a shorter cursor numbered 0 to
 * count-1. Every move method goes through moveToPosition, which keeps pos and the base cursor's
 * position in step.
 */
package com.belvivik.ui;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * Shows only the rows of a cursor where one of the given columns contains the filter text,
 * ignoring case. The base cursor is left open and may be wrapped again with another filter.
 */
public class FilterCursorWrapper extends CursorWrapper {

	/** Positions in the base cursor of the rows that match. */
	private int[] index;
	private int count = 0;
	private int pos = -1;

	public FilterCursorWrapper(Cursor cursor, String filter, int[] columnIndexes) {
		super(cursor);
		// The filter is lowercased once here, so each cell only needs its own toLowerCase; the
		// filter must not be null.
		filter = filter.toLowerCase();
		// Sized for the case where every row matches; only the first count entries are meaningful.
		index = new int[cursor.getCount()];
		for (int i = 0; i < index.length; i++) {
			cursor.moveToPosition(i);
			for (int column : columnIndexes) {
				String value = cursor.getString(column);
				if (value != null && value.toLowerCase().contains(filter)) {
					index[count++] = i;
					break;
				}
			}
		}
		// Leaves the base cursor before its first row, matching pos = -1.
		cursor.moveToPosition(-1);
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public int getPosition() {
		return pos;
	}

	@Override
	public boolean moveToPosition(int position) {
		// Anything past the end maps to the base cursor's after-last position: with 3 matches,
		// moveToPosition(5) sets pos to 3 and returns false.
		if (position >= count) {
			pos = count;
			return super.moveToPosition(super.getCount());
		}
		if (position < 0) {
			pos = -1;
			return super.moveToPosition(-1);
		}
		pos = position;
		return super.moveToPosition(index[position]);
	}

	@Override
	public boolean move(int offset) {
		return moveToPosition(pos + offset);
	}

	@Override
	public boolean moveToFirst() {
		return moveToPosition(0);
	}

	@Override
	public boolean moveToLast() {
		return moveToPosition(count - 1);
	}

	@Override
	public boolean moveToNext() {
		return moveToPosition(pos + 1);
	}

	@Override
	public boolean moveToPrevious() {
		return moveToPosition(pos - 1);
	}

	@Override
	public boolean isFirst() {
		return count != 0 && pos == 0;
	}

	@Override
	public boolean isLast() {
		return count != 0 && pos == count - 1;
	}

	@Override
	public boolean isBeforeFirst() {
		return count == 0 || pos == -1;
	}

	@Override
	public boolean isAfterLast() {
		return count == 0 || pos == count;
	}
}
