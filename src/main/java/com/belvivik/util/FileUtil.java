/*
 * Reads whole streams and files into byte arrays, writes arrays to files, lists directory entries
 * by kind and extension, hashes a stream with MD5, and reads or skips exact byte counts. Methods
 * that take a stream never close it. Both readFileToByteArray overloads open their own stream and
 * close it in a finally block, while readFileToInputStream hands its open stream to the caller.
 */
package com.belvivik.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class FileUtil {

	public static byte[] readStreamToByteArray(InputStream stream) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		FileUtil.readStream(stream, output);
		return output.toByteArray();
	}

	public static void readStream(InputStream is, OutputStream os) throws IOException {
		byte[] buf = new byte[4096];
		int nb;

		// Copies in 4096-byte chunks until read returns 0 or -1; neither stream is closed here.
		while ((nb = is.read(buf)) > 0) {
			os.write(buf, 0, nb);
		}
	}

	public static byte[] readFileToByteArray(String file) throws IOException {
		InputStream s = new BufferedInputStream(new FileInputStream(file));
		try {
			return readStreamToByteArray(s);
		} finally {
			s.close();
		}
	}

	public static byte[] readFileToByteArray(File file) throws IOException {
		byte[] bs;
		// A missing, non-regular or unreadable file yields null instead of an exception.
		if (file.exists() && file.isFile() && file.canRead()) {
			InputStream s = new BufferedInputStream(new FileInputStream(file));
			try {
				bs = readStreamToByteArray(s);
			} finally {
				s.close();
			}
		}else{
			bs=null;
		}
		return bs;
	}

	public static void writeByteArrayToFile(String file, byte[] in) throws IOException {
		OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
		out.write(in);
		out.close();
	}

	public static InputStream readFileToInputStream(String file) throws IOException {
        // The caller owns the returned stream and must close it.
        return new BufferedInputStream(new FileInputStream(file));
	}

	public static boolean compare(byte[] a, byte[] b) {
		boolean result = false;
		// A null, an empty array or unequal lengths all give false, so two empty arrays compare as
		// false; otherwise the result is true only if every byte matches.
		if (a != null && b != null && a.length != 0 && b.length != 0 && a.length == b.length) {
			for (int i = 0; i < a.length; i++)
				if (a[i] != b[i])
					return result;

			result = true;
		}

		return result;
	}

	public static String[] getSubFileNameWithExt(String directory, final String ext) {
		File dir = new File(directory);

		class SuffixIsExt implements FilenameFilter {
			String ext;

			public SuffixIsExt(String ext) {
				// A dot is prefixed here and the name is lowercased before the test, so ext "txt"
				// matches "A.TXT" but ext "TXT" matches nothing.
				this.ext = '.' + ext;
			}

			public boolean accept(File dir, String name) {
				File f = new File(dir.getAbsolutePath() + File.separatorChar + name);
				String s = name.toLowerCase(Locale.ENGLISH);
				return (f.isFile() && !f.isHidden() && s.endsWith(ext));
			}
		}

		FilenameFilter filter = new SuffixIsExt(ext);

		// Hidden entries and directories are excluded; File.list returns null when the path is not
		// a directory or an I/O error occurs.
		String[] filenameList = dir.list(filter);
		return filenameList;
	}

	public static String[] getSubFileNameWithoutExt(String directory, final String ext) {
		File dir = new File(directory);

		class SuffixIsExt implements FilenameFilter {
			String ext;

			public SuffixIsExt(String ext) {
				this.ext = '.' + ext;
			}

			public boolean accept(File dir, String name) {
				File f = new File(dir.getAbsolutePath() + File.separatorChar + name);
				String s = name.toLowerCase(Locale.ENGLISH);
				// Keeps visible regular files whose lowercased name does not end with the dotted
				// extension.
				return (f.isFile() && !f.isHidden() && !s.endsWith(ext));
			}
		}

		FilenameFilter filter = new SuffixIsExt(ext);

		String[] filenameList = dir.list(filter);
		return filenameList;

	}

	public static String[] getSubDirectoryName(String directory) {
		File dir = new File(directory);

		class SubDir implements FilenameFilter {
			public boolean accept(File dir, String name) {
				File f = new File(dir.getAbsolutePath() + File.separatorChar + name);
				// Keeps visible subdirectories only.
				return (f.isDirectory() && !f.isHidden());
			}
		}

		FilenameFilter filter = new SubDir();

		String[] filenameList = dir.list(filter);
		return filenameList;
	}

	public static String[] getSubFilename(String directory) {
		File dir = new File(directory);

		class SubDir implements FilenameFilter {
			public boolean accept(File dir, String name) {
				File f = new File(dir.getAbsolutePath() + File.separatorChar + name);
				// Keeps visible regular files only, with no extension test.
				return (f.isFile() && !f.isHidden());
			}
		}

		FilenameFilter filter = new SubDir();

		String[] filenameList = dir.list(filter);
		return filenameList;
	}

	public static String getMD5Hash(InputStream in) {
		String s = null;
		MessageDigest digester;
		try {
			digester = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
			// Returns null if MD5 is unavailable; a read failure below also returns null.
			return s;
		}
		byte[] bytes = new byte[8192];
		int byteCount;

		try {
			// Reads in 8192-byte chunks until read returns 0 or -1; the stream is left open.
			while ((byteCount = in.read(bytes)) > 0) {
				digester.update(bytes, 0, byteCount);
			}
		} catch (IOException e) {
			e.printStackTrace();

			return s;
		}

		byte[] digest = digester.digest();

		// The 16-byte MD5 digest becomes a hex string through StringUtil.
		s = StringUtil.getHexString(digest);

		return s;
	}

	public static int readXBytes(InputStream stream, byte[] buffer, int bytes) throws IOException {
		int read = 0;
		while (read < bytes) {
			// Keeps reading into the buffer until the requested count is reached or the stream
			// ends.
			int r = stream.read(buffer, read, bytes - read);
			if (r != -1) {
				read += r;
				continue;
			} else {
				// -1 is returned only when the stream ends before any byte is read; otherwise the
				// count so far, for example 6 when 10 are asked and only 6 remain.
				read = (read == 0) ? r : read;
				break;
			}
		}
		return read;
	}

	public static long skipXBytes(InputStream is, long bytes) throws IOException {
		long skipped = 0;
		while (skipped < bytes) {
			long s = is.skip(bytes - skipped);
			// skip may return 0 without being at the end, so one byte is read to tell: -1 ends the
			// loop, otherwise that byte counts as skipped. Skipping 100 from a stream holding 40
			// bytes returns 40.
			if (s == 0) {
				if (is.read() == -1)
					break;
				s = 1;
			}
			if (s != -1) {
				skipped += s;
				continue;
			} else {
				skipped = (skipped == 0) ? s : skipped;
				break;
			}
		}

		return skipped;
	}
}
