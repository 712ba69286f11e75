package com.belvivik.cloak;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;

import com.belvivik.data.Document;
import com.belvivik.db.tables.CacheItem;
import com.belvivik.util.TransactionCache;

import org.junit.Test;

import java.util.Arrays;
import java.util.Random;

/** The library's cache: an item's own address in the provider, and the slices of a document. */
public class CacheRulesTest extends AppTestBase {

	/** The address of one cached item reads and deletes that item's rows alone. */
	@Test
	public void itemAddressReachesItsItemAlone() {
		ContentResolver resolver = app.getContentResolver();
		for (String key : new String[] {"first", "second"}) {
			resolver.insert(CacheItem.getUri(app, key), new CacheItem(0, key, "ann", false, "data", 1L, false).toContentValues());
		}
		try (Cursor item = resolver.query(CacheItem.getUri(app, "first"), null, null, null, null)) {
			assertEquals(1, item.getCount());
		}
		assertEquals(1, resolver.delete(CacheItem.getUri(app, "first"), null, null));
		try (Cursor rest = resolver.query(CacheItem.getUri(app), null, "KEY = ?", new String[] {"second"}, null)) {
			assertEquals(1, rest.getCount());
		}
	}

	/** Bytes cached from inside a slice read back at their place, beside the slice's other bytes. */
	@Test
	public void bytesCachedInsideASliceReadBack() throws Exception {
		Document doc = new Document();
		doc.setOwner("ann");
		doc.setPath("/big.bin");
		byte[] slice = new byte[524288];
		new Random(3).nextBytes(slice);
		byte[] part = new byte[1000];
		new Random(4).nextBytes(part);
		assertTrue(TransactionCache.putDocumentSlice(app, "ann", doc, 0, slice.length, slice));
		assertTrue(TransactionCache.putDocumentSlice(app, "ann", doc, 5000, part.length, part));
		assertArrayEquals(part, TransactionCache.getDocumentSlice(app, "ann", doc, 5000, part.length));
		assertArrayEquals(Arrays.copyOf(slice, 5000), TransactionCache.getDocumentSlice(app, "ann", doc, 0, 5000));
	}
}
