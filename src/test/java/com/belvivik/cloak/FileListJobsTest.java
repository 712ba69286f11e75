package com.belvivik.cloak;

import static org.junit.Assert.*;

import android.content.Intent;
import android.database.Cursor;

import com.belvivik.cloak.db.AppFile;
import com.belvivik.cloak.ui.CloakFilesActivity;
import com.belvivik.cloak.ui.FileFragment;
import com.belvivik.cloak.util.CloakFileManager;
import com.belvivik.cloak.utils.CloakUtils;
import com.belvivik.ui.util.StatusMessageHelper;
import com.belvivik.ws.client.cloak.CloakLicenseClient;
import com.belvivik.ws.criteria.CloakLicenseCriteria;
import com.belvivik.ws.proxy.ServiceProxyManager;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** J13 cloak from the list, J17 uncloak, J24 the file list and J25 the actions on its rows. */
public class FileListJobsTest extends FilesTestBase {

	private AppFile row(File f) {
		Cursor c = app.getContentResolver().query(AppFile.URI, null, "PATH = ?", new String[] {f.getPath()}, null);
		try {
			return c.moveToFirst() ? AppFile.fromCursor(c) : null;
		} finally {
			c.close();
		}
	}

	private static File write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	@Test
	public void fileCloakedFromTheListIsListedLicensedAndPosted() throws Exception {
		String u = signedIn("erin");
		File dir = CloakUtils.getDir(app);
		File plain = write(new File(dir, "notes.txt"), "my notes");
		assertEquals(0, status(startOperation(app, CloakOperations.createIntent(app, "list_files", null), "list_files")));
		CloakFilesActivity a = filesScreen(null);
		FileFragment ff = fileList(a);
		assertEquals(Arrays.asList(plain.getPath()), listed(ff, 1));

		List<Intent> got = listen("cloak_file");
		fromContextMenu(ff, plain, R.string.action_cloak_document);
		assertEquals(0, status(await(got, "cloak_file")));
		File clk = new File(dir, "notes.clk");
		assertEquals(2, listed(ff, 2).size());
		AppFile af = row(clk);
		assertTrue(af.isCloakFile());
		assertEquals("notes.txt", af.getOriginalName());
		assertEquals(Arrays.asList(u), af.getRecipients());
		String docId = CloakFileManager.getCloakData(clk).getMetadata().id;
		CloakLicenseCriteria criteria = new CloakLicenseCriteria();
		criteria.setRecipient(u);
		criteria.setResource(docId);
		assertEquals(1, new CloakLicenseClient(ServiceProxyManager.getInstance(app)).list(criteria).size());
		Map<String, Object> event = backend().events().get(backend().events().size() - 1);
		assertEquals(Arrays.asList("CLOAK", docId, u), Arrays.asList(event.get("type"), event.get("resourceId"), event.get("recipientUsername")));

		// A cloak that fails (the file went away meanwhile) now tells the user why.
		got = listen("cloak_file");
		fromContextMenu(ff, plain, R.string.action_cloak_document);
		assertTrue(plain.delete());
		assertEquals(100008, status(await(got, "cloak_file")));
		settle();
		assertEquals(StatusMessageHelper.getMessage(a, 100008, (String) null), dialogText(a));
	}
}
