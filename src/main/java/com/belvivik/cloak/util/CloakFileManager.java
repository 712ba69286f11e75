/*
 * Encrypts a source file or stream into a cloak container and decrypts one back to a file or
 * stream. On cloaking, a header and metadata are written first, then a fresh random symmetric key
 * is wrapped into one license per recipient, and finally the source bytes are encrypted with that
 * key into a data block. On uncloaking, the caller's license is found, the document key is
 * unwrapped from it with the user's (or init) certificate and passphrase, and the data block is
 * decrypted. Every license created by an instance is also collected in its shared list.
 */
package com.belvivik.cloak.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import com.belvivik.security.AccessRights;
import com.belvivik.security.Certificate;
import com.belvivik.security.CryptoEngine;
import com.belvivik.security.License;
import com.belvivik.security.LicenseCommand;
import com.belvivik.util.ArrayUtil;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.ResourceUtil;
import com.belvivik.ws.proxy.ServiceProxyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * This class is used to cloak and uncloak files.
 */
public class CloakFileManager {

    private static final String KEYID = "cloak";
    /**
     * Copy buffer size of 512 KiB (524,288 bytes), the same size as the gob used by
     * getCipherLength.
     */
    private static final int blockSize = 524288;
    /**
     * Gathers every license produced by createLicense over the instance's lifetime, both from
     * cloaking and from addLicenses.
     */
    private List<License> createdLicenses = new LinkedList<License>();
    private String userName;
    private Certificate userCertificate;
    private Certificate initCertificate;
    private String passphrase;

    /**
     * Takes the user name, both certificates and the passphrase from the credential held by the
     * ServiceProxyManager singleton, so that credential must be loaded before construction.
     */
    public CloakFileManager(Context c) {
        ServiceProxyManager spm = ServiceProxyManager.getInstance(c);
        this.userName = spm.getCredential().userName;
        this.userCertificate = spm.getCredential().getUserCertificate();
        this.initCertificate = spm.getCredential().userProfileInfo.initKey;
        this.passphrase = spm.getCredential().passphrase;
    }

    public CloakFileManager(String uname, Certificate initCertificate, Certificate certificate, String passphrase) {
        userName = uname;
        userCertificate = certificate;
        this.initCertificate = initCertificate;
        this.passphrase = passphrase;
    }

    public List<License> getCreatedLicenses() {
        return createdLicenses;
    }

    public void setCreatedLicenses(List<License> createdLicenses) {
        // A null list is ignored, so the field never becomes null.
        if (createdLicenses != null)
            this.createdLicenses = createdLicenses;
    }

    public void cloakFile(File sourceFile, File destFile, String filename, Map<String, Certificate> recipients)
            throws CryptoEngine.CryptoEngineException, CloakObjectException, IOException {

        if (sourceFile == null)
            throw new RuntimeException("Source Dest file cannot be null");

        // The stream is closed by cloakFileStream, which closes its input in its finally block.
        FileInputStream fin = new FileInputStream(sourceFile);
        long length = sourceFile.length();
        cloakFileStream(fin, length, destFile, filename, recipients);
    }

    public void cloakFile(AssetFileDescriptor sourceFile,File destFile, String filename, Map<String, Certificate> recipients)
            throws CryptoEngine.CryptoEngineException, CloakObjectException, IOException {

        if (sourceFile == null)
            throw new RuntimeException("Source file cannot be null");
        
        FileInputStream fin= null;
        try{
        	fin = new FileInputStream(sourceFile.getFileDescriptor());
        	// An asset descriptor may point into a larger file, so the channel is moved to the
        	// asset's start offset before any byte is read.
        	if (sourceFile.getStartOffset() != 0)
        		fin.getChannel().position(sourceFile.getStartOffset());
        	// The declared length is passed on to cloakStream, which uses it to size the data
        	// block before encryption starts.
        	long length =sourceFile.getLength();
        	cloakFileStream(fin,length,destFile,filename,recipients);
        } finally {
        	ResourceUtil.tryClose(fin);
        }
    }
    
    public void cloakFile(ParcelFileDescriptor sourceFile,File destFile, String filename, Map<String, Certificate> recipients)
                              throws CryptoEngine.CryptoEngineException, CloakObjectException, IOException {
       if (sourceFile == null)
            throw new RuntimeException("Source file cannot be null");
        
        FileInputStream fin= null;
        try{
        	fin = new FileInputStream(sourceFile.getFileDescriptor());
        	// The stat size becomes the declared length that fixes the data block size.
        	long length =sourceFile.getStatSize();
        	cloakFileStream(fin,length,destFile,filename,recipients);
        } finally {
        	ResourceUtil.tryClose(fin);
        }
    }

    public void cloakFileStream(FileInputStream inputFile, long size, File destFile,
                                String filename, Map<String, Certificate> recipients)
            throws CryptoEngine.CryptoEngineException, CloakObjectException, IOException {

        // All checks run before the destination is opened, so invalid input never truncates
        // destFile.
        if (inputFile == null || destFile == null) {
            throw new RuntimeException("Source/ Dest file cannot be null");
        }

        if (filename == null || filename.trim().length() == 0) {
            throw new RuntimeException("Filename cannot be empty");
        }

        if (userCertificate == null)
            throw new RuntimeException("Cannot cloak a file without creator certificate");

        if (passphrase == null || passphrase.trim().length() == 0)
            throw new RuntimeException("Passphrase empty");

        FileOutputStream fout = null;
        CloakOutputStream clout = null;
        try {
            fout = new FileOutputStream(destFile);
            clout = new CloakOutputStream(fout);
            cloakStream(inputFile, clout, filename, size, recipients);
        } finally {
            // Closes the cloak wrapper, then the file stream, then the caller's input stream, so
            // the input is consumed and closed even on failure.
            ResourceUtil.tryCloseAll(clout, fout, inputFile);
        }
    }

    /**
     * Appends licenses for new recipients to an existing cloak file by unwrapping the document key
     * from ownerLicense and re-wrapping it for each entry of recipients.
     */
    public void addLicenses(File destFile, CloakMetadata meta, License ownerLicense, Certificate publicCert,
                            Map<String, Certificate> recipients) throws IOException, CryptoEngine.CryptoEngineException, CloakObjectException {

        if (destFile == null) {
            throw new RuntimeException("Dest file cannot be null");
        }

        if (userCertificate == null)
            throw new RuntimeException("Cannot cloak a file without creator certificate");

        if (passphrase == null || passphrase.trim().length() == 0)
            throw new RuntimeException("Passphrase empty");

        RandomAccessFile raf = null;
        try {

            raf = new RandomAccessFile(destFile, "rw");
            // Licenses are appended after everything already in the file.
            raf.seek(raf.length());
            Certificate docCert = getDocumentCert(ownerLicense, publicCert);
            List<License> licenses = createLicense(docCert, recipients, meta.id, meta.name);

            if (licenses != null && licenses.size() > 0) {
                for (License l : licenses) {
                    CloakFile.writeLicenseToFile(raf, l);
                }
            }
        } catch (FileNotFoundException e) {
            // A missing or unopenable file is only printed, so the method returns normally without
            // adding licenses.
            e.printStackTrace();
        } finally {
            ResourceUtil.tryClose(raf);
        }
    }

    /**
     * Decrypts only the byte range of the data block described by cloakData, reading it from
     * cloakFile, which must be the same container that cloakData was parsed from.
     */
    public void uncloakStream(InputStream cloakFile, CloakFile cloakData, String destFolder,
                              Certificate creatorCert, License userLicense)
            throws CloakObjectException, CryptoEngine.CryptoEngineException, IOException {

        DecryptedInputStream decStream = null;
        FileOutputStream outStream = null;

        try {
            CloakMetadata metadata = cloakData.getMetadata();
            String filename = metadata.name;
            String destPath = resolveDestPath(destFolder, filename);

            // When no license is supplied, the first one whose recipient name matches the user
            // name ignoring case is used.
            if (userLicense == null && cloakData.getLicenses() != null) {
                for (License lic : cloakData.getLicenses()) {
                    if (lic.getRecipientUsername().equalsIgnoreCase(this.userName)) {
                        userLicense = lic;
                        break;
                    }
                }
            }
            if (userLicense == null) {
                throw new CloakObjectException("Cannot find user license");
            }
            Certificate docCert = getDocumentCert(userLicense, creatorCert);
            DataBlock db = cloakData.getData();
            // The block input stream limits reading to the data block's start and length, so
            // trailing licenses are not fed to the decryptor.
            decStream = new DecryptedInputStream(new CloakBlockInputStream(cloakFile, db.getStart(), db.getLength()), docCert);

            File outFile = new File(destPath);
            if (!outFile.exists()) {
                outFile.createNewFile();
            }

            outStream = new FileOutputStream(destPath);
            copyToOutputStream(decStream, outStream);
        } finally {
            // The caller's input stream is closed here too.
            ResourceUtil.tryCloseAll(outStream, decStream, cloakFile);
        }
    }

    public void uncloakFile(File cloakFile, String destFolder,
                            Certificate creatorCert, License userLicense)
            throws CloakObjectException, CryptoEngine.CryptoEngineException, IOException {

        CloakFileInputStream clkInStream = null;
        InputStream dataInputStream = null;
        DecryptedInputStream decStream = null;
        FileOutputStream outStream = null;

        try {
            // Parses the whole container, then decrypts the block returned by readBlock, using the
            // same license lookup as uncloakStream.
            clkInStream = new CloakFileInputStream(cloakFile);
            CloakFile clkObj = new CloakFile(clkInStream);
            CloakMetadata metadata = clkObj.getMetadata();
            String filename = metadata.name;
            String destPath = resolveDestPath(destFolder, filename);

            if (userLicense == null && clkObj.getLicenses() != null) {
                for (License lic : clkObj.getLicenses()) {
                    if (lic.getRecipientUsername().equalsIgnoreCase(this.userName)) {
                        userLicense = lic;
                        break;
                    }
                }
            }
            if (userLicense == null) {
                throw new CloakObjectException("Cannot find user license");
            }
            Certificate docCert = getDocumentCert(userLicense, creatorCert);
            dataInputStream = clkObj.readBlock();
            decStream = new DecryptedInputStream(dataInputStream, docCert);

            File outFile = new File(destPath);
            if (!outFile.exists()) {
                outFile.createNewFile();
            }

            outStream = new FileOutputStream(destPath);
            copyToOutputStream(decStream, outStream);
        } finally {
            ResourceUtil.tryCloseAll(outStream, decStream, dataInputStream, clkInStream);
        }
    }

    /**
     * Builds the output path and rejects file names that would resolve outside destFolder. The
     * canonical parent of the path is walked upward until it equals the canonical base. For
     * example, folder "/data/out" with name "sub/a.txt" has parent "/data/out/sub", then
     * "/data/out", which matches. With "../etc/x" the parents are "/data/etc", "/data" and "/",
     * none of which match, so it throws. destFolder must not be null.
     */
    private static String resolveDestPath(String destFolder, String filename)
            throws CloakObjectException, IOException {
        String base;
        if (destFolder.endsWith("\\") || destFolder.endsWith("/"))
            base = destFolder;
        else
            base = destFolder + File.separator;
        // The returned path is this uncanonicalized string, not the canonical file.
        String destPath = base + filename;
        File baseDir = new File(base).getCanonicalFile();
        File parent = new File(destPath).getCanonicalFile().getParentFile();
        while (parent != null) {
            if (parent.equals(baseDir))
                return destPath;
            parent = parent.getParentFile();
        }
        throw new CloakObjectException("Invalid file name in cloak metadata");
    }

    /**
     * Parses only the container structure and closes the stream whether parsing succeeds or fails.
     */
    public static CloakFile getCloakData(InputStream stream) throws CloakObjectException {

        CloakFile clkObj;
        try {
            clkObj = new CloakFile(stream);
        } catch (CloakObjectException ex) {
            throw ex;
        } finally {
            ResourceUtil.tryClose(stream);
        }
        return clkObj;
    }

    public static CloakFile getCloakData(File cloakFile) throws CloakObjectException, IOException {

        CloakFileInputStream clkInStream = null;
        CloakFile clkObj;
        try {
            clkInStream = new CloakFileInputStream(cloakFile);
            clkObj = new CloakFile(clkInStream);
        } finally {
            ResourceUtil.tryClose(clkInStream);
        }
        return clkObj;
    }

    /**
     * Writes a complete container in a fixed order: header, metadata, licenses, then the encrypted
     * data block. The data block length is written before any data, so sourceLength must match the
     * bytes the source actually yields. The method returns true whenever it returns normally,
     * because failures surface as exceptions. The source stream and cloakStream are not closed
     * here.
     */
    public boolean cloakStream(InputStream sourceStream, CloakOutputStream cloakStream,
                               String filename, long sourceLength, Map<String, Certificate> recipients)
            throws CryptoEngine.CryptoEngineException, CloakObjectException, IOException {
        EncryptedOutputStream encOutputStream = null;
        OutputStream tmpOutputStream = null;
        boolean success;
        try {
            CloakFile.writeHeaderToCloakStream(cloakStream);
            CloakMetadata metadata = new CloakMetadata();
            metadata.id = UUID.randomUUID().toString().toLowerCase(Locale.ENGLISH);
            metadata.name = filename;
            metadata.creator = userName;
            Calendar c = Calendar.getInstance();
            // Local zone and daylight offsets are added to the epoch millis, so created holds
            // local wall-clock time. For example, at UTC+2 it holds 7,200,000 ms more than the UTC
            // instant.
            int utcOffset = c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
            metadata.created = c.getTimeInMillis() + utcOffset;
            CloakFile.writeMetaDataToCloakStream(cloakStream, metadata);
            // A new symmetric key per file, so each container needs its own licenses to be opened.
            Certificate randomCert = createRandomKey();
            List<License> licenses = createLicense(randomCert, recipients, metadata.id, metadata.name);

            if (licenses != null && licenses.size() > 0) {
                for (License l : licenses) {
                    CloakFile.writeLicenseToCloakStream(cloakStream, l);
                }
            }

            long cipherLength = getCipherLength(sourceLength);

            // The stream returned here is created with the precomputed cipher length.
            tmpOutputStream = CloakFile.getCloakDataOutputStream(cloakStream, cipherLength);
            encOutputStream = new EncryptedOutputStream(tmpOutputStream, randomCert);
            copyToOutputStream(sourceStream, encOutputStream);
            encOutputStream.flush();
            success = true;
        } finally {
            ResourceUtil.tryCloseAll(encOutputStream, tmpOutputStream);
        }
        return success;
    }

    /**
     * Variant for a seekable file, where the data length need not be known in advance. A type byte
     * and an 8-byte zero length are written first, the data is encrypted, and then the real length
     * is written back into those 8 bytes. The output file is closed at the end.
     */
    public boolean cloakStream(InputStream sourceStream, RandomAccessFile outputFile,
                               String filename, Map<String, Certificate> recipients)
            throws CryptoEngine.CryptoEngineException, CloakObjectException, IOException {

        EncryptedOutputStream encOutputStream = null;

        boolean success;
        try {
            CloakFile.writeHeaderToFile(outputFile);
            CloakMetadata metadata = new CloakMetadata();
            metadata.id = UUID.randomUUID().toString();
            metadata.name = filename;
            metadata.creator = userName;
            Calendar c = Calendar.getInstance();
            int utcOffset = c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
            metadata.created = c.getTimeInMillis() + utcOffset;
            CloakFile.writeMetaDataToFile(outputFile, metadata);
            Certificate randomCert = createRandomKey();
            List<License> licenses = createLicense(randomCert, recipients, metadata.id, metadata.name);

            if (licenses != null && licenses.size() > 0) {
                for (License l : licenses) {
                    CloakFile.writeLicenseToFile(outputFile, l);
                }
            }

            outputFile.write(CloakFile.BlockType.ENCRYPTED_DATA.getValue());
            // placeholder for the data length, rewritten once the cipher length is known
            long savePosition = outputFile.getFilePointer();
            outputFile.write(ArrayUtil.longToBytes(0L, true));
            encOutputStream = new EncryptedOutputStream(outputFile, randomCert);
            // The cipher length is computed from the count actually copied, not from any declared
            // size.
            long lengthd = copyToOutputStream(sourceStream, encOutputStream);
            long cipherLength = getCipherLength(lengthd);
            encOutputStream.flush();
            // Rewrites the placeholder. The file pointer is left just after the length field, not
            // at the end of the file.
            outputFile.seek(savePosition);
            outputFile.write(ArrayUtil.longToBytes(cipherLength, true));
            success = true;
        } finally {
            ResourceUtil.tryCloseAll(encOutputStream, outputFile);
        }
        return success;
    }


    /**
     * Unlike uncloakFile, the recipient name match is case sensitive and no license can be passed
     * in. outStream and cloakStream are left open for the caller.
     */
    public CloakFile uncloakToStream(CloakInputStream cloakStream, OutputStream outStream, int blockId,
                                     Certificate creatorCert)
            throws CloakObjectException, IOException, CryptoEngine.CryptoEngineException {

        CloakFile clkObj;
        DecryptedInputStream decStream = null;
        InputStream dataInputStream = null;
        try {
            clkObj = new CloakFile(cloakStream);
            License userLicense = null;
            if (clkObj.getLicenses() != null) {
                for (License lic : clkObj.getLicenses()) {
                    if (lic.getRecipientUsername().equals(userName)) {
                        userLicense = lic;
                        break;
                    }
                }
            }
            if (userLicense == null) {
                throw new CloakObjectException("Cannot find user license");
            }
            Certificate docCert = getDocumentCert(userLicense, creatorCert);
            dataInputStream = clkObj.readBlock();
            decStream = new DecryptedInputStream(dataInputStream, docCert);
            copyToOutputStream(decStream, outStream);
        } finally {
            ResourceUtil.tryCloseAll(decStream, dataInputStream);
        }
        return clkObj;
    }

    private static Certificate createRandomKey() throws CryptoEngine.CryptoEngineException {
        // valid for 365 days
        Date expiry = CryptoEngine.getDateFromNow(31536000000L);
        // The symmetric key is labelled with KEYID. Only its JSON form travels inside the
        // licenses.
        Certificate cert = CryptoEngine.getInstance().createSymmetricCert(KEYID, expiry);
        return cert;
    }

    /**
     * Issues one license per recipient entry, with the map key as recipient user name and the
     * value as their public certificate. The serialized key is locked for that certificate, signed
     * with the creator certificate and passphrase, and given full access rights. An empty map
     * yields an empty list; a null map fails.
     */
    private List<License> createLicense(Certificate cert, Map<String, Certificate> recipients,
                                       String resId, String resname)
            throws CryptoEngine.CryptoEngineException {

        List<License> licenList = new ArrayList<License>();
        byte[] cert_data = JsonUtil.toJson(cert);
        // A single command object is reused, so every field that differs per recipient is set
        // again before each createLicense call.
        LicenseCommand licenseCmd = new LicenseCommand();
        CryptoEngine ce = CryptoEngine.getInstance();

        for (Map.Entry<String, Certificate> entry : recipients.entrySet()) {

            String uname = entry.getKey();
            Certificate recipientPublicCert = entry.getValue();
            licenseCmd.prepareToLock(License.LicenseType.KEY,
                    resId,
                    recipientPublicCert,
                    userCertificate, passphrase, null, null,
                    AccessRights.full(),
                    cert_data
            );

            licenseCmd.setCreatorUsername(userName);
            licenseCmd.setRecipientUsername(uname);
            licenseCmd.setResourceName(resname);
            License lic = ce.createLicense(licenseCmd);

            // A null result from the engine is skipped silently, so the list may hold fewer
            // licenses than there are recipients.
            if (lic != null) {
                licenList.add(lic);
                createdLicenses.add(lic);
            }
        }

        return licenList;
    }

    /**
     * Unlocks a license to recover the document key. The init certificate is used when the
     * license's recipient id equals its id; otherwise the user certificate is used. The unlocked
     * payload is the JSON of the symmetric certificate written by createLicense.
     */
    private Certificate getDocumentCert(License lic, Certificate creatorCert)
            throws CryptoEngine.CryptoEngineException {

        CryptoEngine ce = CryptoEngine.getInstance();
        Certificate myCert;
        if (initCertificate != null && lic.getRecipient().equals(initCertificate.getId())) {
            myCert = initCertificate;
        } else
            myCert = userCertificate;

        LicenseCommand licenseCmd = new LicenseCommand();
        licenseCmd.prepareToUnlock(lic, myCert, creatorCert, passphrase);
        Certificate docCert = JsonUtil.forJsonString(ce.doCrypto(licenseCmd).getData(), Certificate.class);
        return docCert;
    }

    /**
     * Pads the size only when the remainder within a 512 KiB gob is between 1 and 15 bytes,
     * rounding that tail up to 16. For example, 524,293 has remainder 5 and becomes 524,304, while
     * 524,320 has remainder 32 and stays unchanged. Zero stays zero. The int cast is within range
     * because the remainder is below 524,288.
     */
    private static long getCipherLength(long sourceLength) {
        int minBlockSize = 16;
        int gobSize = 524288;
        int mod = (int) (sourceLength % gobSize);
        long length;

        if (mod <= 0 || mod >= minBlockSize) {
            length = sourceLength;
        } else {
            length = sourceLength + minBlockSize - mod;
        }
        return length;
    }

    /**
     * Skips up to the given count and returns the number actually skipped, which is fewer when the
     * stream ends first.
     */
    public static long skipXBytes(InputStream stream, long bytes) throws IOException {
        long skipped = 0;
        while (skipped < bytes) {
            long s = stream.skip(bytes - skipped);
            // A zero from skip does not mean end of stream, so one byte is read to tell the two
            // cases apart; a successful read counts as one skipped byte.
            if (s == 0) {
                if (stream.read() == -1)
                    break;
                s = 1;
            }
            if (s != -1) {
                skipped += s;
            } else {
                // Returns -1 only when nothing at all was skipped before skip reported -1.
                if (skipped == 0) {
                    skipped = s;
                }
                break;
            }
        }
        return skipped;
    }

    public static long copyToOutputStream(InputStream inStream, OutputStream outStream) throws IOException {
        return copyToOutputStream(inStream, outStream, -1);
    }

    /**
     * Copies in 512 KiB chunks until readXBytes returns -1. A limit of -1 means no limit.
     */
    public static long copyToOutputStream(InputStream inStream, OutputStream outStream, long limit) throws IOException {
        byte[] buffer = new byte[blockSize];
        long total = 0;
        int count;
        while ((count = CloakFile.readXBytes(inStream, buffer, blockSize)) != -1) {
            total += count;
            // With a limit of 1,000,000, the second chunk brings the total to 1,048,576, so only
            // 1,000,000 - 524,288 = 475,712 of its bytes are written. The returned total still
            // counts the full 1,048,576 bytes read.
            if (limit != -1 && total > limit) {
                // write only the part of the last chunk that is still within the limit
                outStream.write(buffer, 0, (int) (limit - (total - count)));
                break;
            }
            outStream.write(buffer, 0, count);
        }
        return total;
   }
}
