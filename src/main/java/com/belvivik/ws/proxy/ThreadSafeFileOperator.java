/*
 * Gives synchronized access to a single file opened in one mode at a time: read mode buffers a
 * FileInputStream, write mode wraps a FileOutputStream. setFile picks the mode and must run first
 * (the constructor calls it). The other methods check the read flag and use only that mode's
 * streams, and every operation on the streams holds the shared lock. Reads go through the buffer,
 * while write positions the output channel at the given offset and writes through the raw stream,
 * so random-access writes are placed directly.
 */
package com.belvivik.ws.proxy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadSafeFileOperator {

	private static Logger logger = LoggerFactory.getLogger(ThreadSafeFileOperator.class);
	protected File file = null;
	protected BufferedInputStream rStream = null;
	protected FileInputStream fis = null;
	protected BufferedOutputStream wStream = null; 
	protected FileOutputStream fos = null;
	protected Object lock = new Object();
	/**
	 * True when the read streams are the active pair and false when the write streams are; every
	 * mode check branches on this flag.
	 */
	protected boolean read;
	
	public ThreadSafeFileOperator(File file, boolean read) throws FileNotFoundException {
		setFile(file, read);
	}
	
	@Override
	public String toString() {
		return file != null ? file.toString() : "";
	}
	
	public void setFile(File file, boolean read) throws FileNotFoundException {
		if (file == null) {
			throw new IllegalArgumentException("I cannot do anything with this file");
		}
		synchronized (lock) {
			// Close the stream of the previous mode before switching files
			if (this.read) {
				if (rStream != null && this.file != null) {
					try {
						rStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						rStream = null;	
						this.file = null;
						fis = null;
					}
				} 
			} else {
				if (wStream != null && this.file != null) {
					try { 						
						wStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						wStream = null;
						this.file = null;	
						fos = null;
					}
				}
			}
			// Opening with FileOutputStream(File) truncates an existing file, so switching to
			// write mode discards its prior contents.
			this.file = file;
			this.read = read;
			if (read) {
				fis = new FileInputStream(this.file);
				rStream = new BufferedInputStream(fis);
			} else {
				fos = new FileOutputStream(this.file);
				wStream = new BufferedOutputStream(fos);
			}
		}		
	}
	
	public boolean canRead() {
		boolean read;
		// In write mode the file never counts as readable.
		if (!this.read) {
			read = this.read;
		} else {
			read = false;
			synchronized (lock) {
				try {
					if (fis != null) {
						FileChannel fc = fis.getChannel();
						// The file counts as readable only while the channel is open and either its
						// position is before the end or buffered bytes remain unread.
						if (fc.isOpen() 
								&& (fc.position() < fc.size() || rStream.available() > 0)) {
							read = true;
						} else {
							read = false;
						}
					}
				} catch (IOException e) {
					logger.warn("Error while checking file readability : {}", file);
					read = false;
				}
			}
		}
		return read;
	}
	
	public boolean canWrite() {
		boolean z;
		// In read mode the file never counts as writable, and in write mode the answer depends
		// only on the channel still being open.
		if (read) {
			z = false;
		} else {
			z = false;
			synchronized (lock) {
				if (fos != null) {
					FileChannel fc = fos.getChannel();
					z = fc.isOpen();
				}				
			}
		}
		return z;
	}
	
	public void rewind() throws IllegalAccessException {
		if (!read) {
			logger.error("File operator rewind called in write mode");
			// Throws an IllegalAccessError here, not the declared IllegalAccessException.
			throw new IllegalAccessError("Cannot rewind a FileOperator which is in write mode");
		}
		synchronized (lock) {
			try {
				if (fis == null) {
					throw new IllegalAccessException("Stream is null : "+file.toString());
				}
				FileChannel fc = fis.getChannel();
			    if (fc.isOpen() && fc.position() != 0L) {
			        fc.position(0);
			        // Moving the channel leaves bytes buffered from the old position inside the
			        // previous BufferedInputStream, so a new wrapper is built to read from offset
			        // zero.
			        rStream = new BufferedInputStream(fis);
			    }
			} catch (IOException e) {
				logger.warn("Cannot rewind file pointer for file : {}", file);
				e.printStackTrace();
			}
		}		
	}
	
	public long length() throws IOException {
		synchronized (lock) {
			return file.length();
		}
	}
	
	/**
	 * Reports the channel position of whichever stream the current mode uses and throws
	 * IllegalAccessException after close has cleared it.
	 */
	public long position() throws IllegalAccessException, IOException {
		synchronized (lock) {
			FileChannel fc = null;
			if (read) {
				if (fis != null)
					fc = fis.getChannel();
			} else {
				if (fos != null)
					fc = fos.getChannel();
			}
			if (fc == null) {
				throw new IllegalAccessException("Not initialized");				
			}
			return fc.position();
		}
	}
	
	/**
	 * Returns at most count bytes, or -1 at end of stream; count must not exceed buffer.length.
	 */
	public int read(byte[] buffer, int count) throws IllegalAccessException, IOException {
		if (!read || rStream == null)
			throw new IllegalAccessException("Not a readable file");
		if (buffer == null || count <= 0)
			throw new IllegalArgumentException("Buffer should not be null and count should be +ve");
		synchronized (lock) {
			return rStream.read(buffer, 0, count);
		}
	}

	public void write(byte[] buffer, int count, long offset) throws IllegalAccessException, IOException {
		if (read || wStream == null)
			throw new IllegalAccessException("Not a writable file");
		if (buffer == null || count <= 0 || offset < 0) {
			logger.error("Buffer : {}, Count : {}, Offset : {}", new Object[]{buffer, count, offset});
			throw new IllegalArgumentException("Buffer should not be null, count should be +ve and offset cannot be -ve {} {} {}");		
		}
		logger.debug("Writing {} bytes ({} - {}) to file : {}", 
				new Object[]{count, offset, ((count+offset) - 1), file.getName() });
		synchronized (lock) {
			FileChannel fc = fos.getChannel();
			fc.position(offset);
			fos.write(buffer, 0, count);
		}
	}
	
	/**
	 * Closes only the current mode's stream and keeps file set, so a later setFile skips its own
	 * close because that stream is already null.
	 */
	public void close() throws IOException {
		synchronized (lock) {
			if (!read) {
				try {
					wStream.close();
					logger.debug("Write stream for file : {} closed.", file.toString());
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					wStream = null;
					fos = null;
				}
			} else {
				try {
					rStream.close();
					logger.debug("Read stream for file : {} closed.", file.toString());
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					rStream = null;
					fis = null;
				}
			}
		}
	}
	
}
