/*
 * Static helpers around documents on the device. They turn DocumentInfo and DocumentItemInfo into
 * a Document, obtain and unlock an item's license to open a SecureCacheInputStream, and check
 * whether every slice of an item is in the per-user disk cache. They also format sizes, times and
 * parent paths, and choose the latest item of a DocumentMetadata. getSecureStream chains
 * getDocument, the license proxy and unlockLicense, while isPresentInCache reuses getDocument to
 * build cache keys. The credential-dependent helpers read the current user's credential from the
 * ServiceProxyManager singleton for the given context, so a credential must be present before they
 * are called.
 */
package com.belvivik.ws.proxy.util;

import android.content.Context;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belvivik.data.DataObject;
import com.belvivik.data.Document;
import com.belvivik.db.tables.CacheItem;
import com.belvivik.enumeration.DocumentType;
import com.belvivik.sdk.R;
import com.belvivik.security.Certificate;
import com.belvivik.security.CryptoEngine;
import com.belvivik.security.License;
import com.belvivik.security.LicenseCommand;
import com.belvivik.security.SecurityAction;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.TransactionCache;
import com.belvivik.ws.data.CircleInfo;
import com.belvivik.ws.data.DocumentInfo;
import com.belvivik.ws.data.DocumentItem;
import com.belvivik.ws.data.DocumentItemInfo;
import com.belvivik.ws.data.DocumentMetadata;
import com.belvivik.ws.data.ResourceAccessInfo;
import com.belvivik.ws.data.UserInfo;
import com.belvivik.ws.proxy.CacheKeys;
import com.belvivik.ws.proxy.CertificateServiceProxy;
import com.belvivik.ws.proxy.LicenseServiceProxy;
import com.belvivik.ws.proxy.SecureCacheInputStream;
import com.belvivik.ws.proxy.ServiceProxyManager;
import com.belvivik.ws.proxy.exception.CertificateNotFoundException;
import com.belvivik.ws.proxy.exception.LIcenseNotEffectiveException;
import com.belvivik.ws.proxy.exception.LicenseExpiredException;
import com.belvivik.ws.proxy.exception.LicenseNotFoundException;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentUtil {
    
    private static Logger logger = LoggerFactory.getLogger(DocumentUtil.class.getSimpleName());
    
    /**
     * Calendar in the GMT time zone
     */
    private static final Calendar GMT_CAL = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));
    
    public interface ResponseListener {
        
        public void onProgressChanged(Object... args);
        
        public void onComplete(Object... args);
    }
    
    /**
     * Parcelable value naming either a user or a circle, plus optional access entries; the inbox
     * and user flags decide which name is shown.
     */
    public static class TargetResourceBundle implements Parcelable{
        public boolean inbox = true;
        public boolean user = true;
        public UserInfo ui;
        public CircleInfo ci;
        public List<ResourceAccessInfo> rai;
        
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order written here (inbox, user, user JSON, circle JSON, count, array) must
            // match the Parcel constructor exactly, since a Parcel has no field names. A null ui
            // or ci is written as an empty string so writeString always gets a value.
            dest.writeByte((byte) (inbox?1:0));
            dest.writeByte((byte) (user?1:0));
            String uiStr = JsonUtil.toJsonString(ui);
            if(uiStr == null){
                uiStr = "";
            }
            dest.writeString(uiStr);
            
            String ciStr = JsonUtil.toJsonString(ci);
            if(ciStr == null){
                ciStr = "";
            }
            dest.writeString(ciStr);
            dest.writeInt(rai == null?0:rai.size());
            // The typed array is written only for a positive count, matching the reader, which
            // reads the array only when num > 0.
            if((rai != null) && (rai.size() > 0)){
                ResourceAccessInfo[] infos = rai.toArray(new ResourceAccessInfo[rai.size()]);
                dest.writeTypedArray(infos, 0);
            }
        }
        
        public static final Parcelable.Creator<TargetResourceBundle> CREATOR = new Parcelable.Creator<TargetResourceBundle>() {
            @Override
            public TargetResourceBundle createFromParcel(Parcel in) {
                return new TargetResourceBundle(in);
            }

            @Override
            public TargetResourceBundle[] newArray(int size) {
                return new TargetResourceBundle[size];
            }
        };

        public TargetResourceBundle(){
            // Default
        }
        
        public TargetResourceBundle(Parcel in){
            inbox = (in.readByte() != 0);
            user = (in.readByte() != 0);
            String data = in.readString();
            ui = JsonUtil.forJsonString(data, UserInfo.class);
            
            data = in.readString();
            ci = JsonUtil.forJsonString(data, CircleInfo.class);
            int num = in.readInt();
            // With a zero count rai stays null, so an empty list written to the parcel comes back
            // as null rather than as an empty list.
            if(num > 0){
                ResourceAccessInfo[] rais = new ResourceAccessInfo[num];
                in.readTypedArray(rais, ResourceAccessInfo.CREATOR);
                rai = new ArrayList<ResourceAccessInfo>(Arrays.asList(rais));
            }
        }

        public String getDisplayName(){
        // In inbox mode the user name wins regardless of the user flag; otherwise getTargetName
        // chooses by the user flag.
        if(inbox){
                return ((ui != null)?(ui.getUsername()):(""));
        } else {
            return getTargetName();
            }
        }
        
        public String getTargetName(){
            // Falls back to an empty string when the chosen object is missing: user=true with no
            // ui, or user=false with no ci.
            if(user){
                return ((ui != null)?(ui.getUsername()):(""));
            } else if(!user && (ci != null)){
                return ci.getName();
            } else {
                return "";
            }
        }
        
        /**
         * Only ci and ui take part in hashing and equality, so two bundles that differ just in
         * inbox, user or rai are equal and hash the same, including as set members or map keys.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((ci == null) ? 0 : ci.hashCode());
            result = prime * result + ((ui == null) ? 0 : ui.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            TargetResourceBundle other = (TargetResourceBundle) obj;
            if (ci == null) {
                if (other.ci != null)
                    return false;
            } else if (!ci.equals(other.ci))
                return false;
            if (ui == null) {
                if (other.ui != null)
                    return false;
            } else if (!ui.equals(other.ui))
                return false;
            return true;
        }
        
    }

    /**
     * Returns null on every failure: a missing license, or any exception while unlocking or
     * opening the stream, is logged or printed and swallowed rather than thrown.
     */
    public static SecureCacheInputStream getSecureStream(Context context, DocumentInfo md, DocumentItemInfo item) {

        SecureCacheInputStream stream = null;
        ServiceProxyManager manager = ServiceProxyManager.getInstance(context);
        Document doc = getDocument(md, item);
        LicenseServiceProxy licProxy = manager.getLicenseServiceProxy();
        SecureCacheInputStream scis = null;
        try {
            // The license is looked up for this item and the current credential's certificate id.
            License lic = licProxy.getDocumentItemLicense(doc, manager.getCredential().getCertId());
            if(lic != null){

                try {
                    // Passing null certificate and passphrase makes unlockLicense use the current
                    // credential's own certificate and passphrase; the certificate it returns is
                    // handed to the stream together with the user name and the document.
                    Certificate docCert = unlockLicense(context, lic, null, null, null);
                    scis = new SecureCacheInputStream(context, manager.getCredential().getUserName(), doc, docCert);
                } catch (LicenseExpiredException e) {
                    e.printStackTrace();
                } catch (LIcenseNotEffectiveException e) {
                    e.printStackTrace();
                } catch (Exception e){
                    e.printStackTrace();
                }

            } else {
                logger.warn("License not found for document : {}", JsonUtil.toJsonString(md));
            }
        } catch (LicenseNotFoundException e) {
            e.printStackTrace();
            logger.warn("License not found for document : {}", JsonUtil.toJsonString(md));
        } 

        stream = scis;
        return stream;
    }

    

    /**
     * Builds a Document for license and cache lookups. Either argument may be null and then yields
     * neutral values (empty strings, zero version and size, UNKNOWN type, epoch dates), so the
     * result is never null.
     */
    public static Document getDocument(DocumentInfo di, DocumentItemInfo dii) {

        if(di != null){
            logger.info("getDocument | DocumentInfo : {}", JsonUtil.toJsonString(di));
        }

        if(dii != null){
            logger.info("getDocument | DocumentItemInfo : {}", JsonUtil.toJsonString(dii));
        }

        Document dc = new Document();
        dc.setId((di == null)?"":di.getId());
        dc.setOwner((di == null)?"":di.getOwner());
        dc.setPath((di == null)?"":di.getPath());
        dc.setItemId((dii == null)? "" : dii.getId());
        dc.setVersion((dii == null)? 0 : dii.getVersion());
        dc.setDocumentType((dii == null)? DocumentType.UNKNOWN : DocumentType.valueOf(dii.getType()));
        dc.setExtension((dii == null)? "" : dii.getExtension());
        dc.setTotalSize((dii == null)? 0L : dii.getSize().longValue());
        dc.setCreator((dii == null)? "" : dii.getCreator());
        dc.setCreated((dii == null)? new Date(0) : dii.getCreation());
        dc.setLastModified((dii == null)? new Date(0) : dii.getLastModified());
        dc.setDescription((dii == null)? "" : dii.getDescription());

        return dc;
    }

    /**
     * Unlocks a license into the certificate it carries. A missing cert or passphrase falls back
     * to the current credential; if either is still absent, CertificateNotFoundException is thrown
     * before any crypto work.
     */
    public static Certificate unlockLicense(Context context, License lic,
            Certificate cert, String pass, Certificate creatorCert) throws Exception {

        ServiceProxyManager manager = ServiceProxyManager.getInstance(context);
        if(cert == null) {
            cert = manager.getCredential().getUserCertificate();
        }
        if(TextUtils.isEmpty(pass)) {
            pass = manager.getCredential().getPassphrase();
        }

        if((cert == null) || (TextUtils.isEmpty(pass))){
            throw new CertificateNotFoundException("No certificate or passphrase given to unlock license.");
        }
        // Get the creator certificate for the signature verification. If creator certificate is not
        // found, set the allow unsigned flag to accept the license without a verified signature.
        if((creatorCert == null) && (!TextUtils.isEmpty(lic.getCreator()))){
            CertificateServiceProxy certProxy = manager.getCertificateServiceProxy();
            creatorCert = certProxy.getPublicCertificateById(lic.getCreator());
        }

        // prepareToUnlock gets creatorCert before allowUnsigned is set; a null creatorCert here
        // means the license named no creator or the certificate service returned none.
        LicenseCommand cmd = new LicenseCommand(SecurityAction.UNLOCK);
        cmd.prepareToUnlock(lic, cert, creatorCert, pass);
        if(creatorCert == null){
            // Creator certificate not available
            cmd.setAllowUnsigned(true);
        }

        DataObject obj;
        // IllegalArgumentException is caught first so it is logged and rethrown unchanged. Other
        // failures are mapped by message prefix to LicenseExpiredException or
        // LIcenseNotEffectiveException, which getSecureStream catches separately; anything else is
        // rethrown as is.
        try {
            obj = CryptoEngine.getInstance().doCrypto(cmd);
        } catch (IllegalArgumentException ex){
            logger.warn("Failed to decrypt license.", ex);
            throw ex;
        } catch (Exception ex){
            String message = ex.getMessage();
            if(message != null && message.startsWith("License Expired")){
                throw new LicenseExpiredException(message);
            } else if(message != null && message.startsWith("License not yet effective")){
                throw new LIcenseNotEffectiveException(message);
            } else {
                throw ex;
            }
        }

        // The crypto result's data is parsed as Certificate JSON; a null result from doCrypto
        // gives null, not an exception.
        return (obj == null)?null:JsonUtil.forJsonString(obj.getData(), Certificate.class);
    }

    /**
     * Divides by 1024 through shifts until the value is at most 1024, counting levels. Example:
     * 5,000,000 bytes shifts to 4882 (level 2), then to 4 (level 3), giving the MB string. 1024
     * itself stays at level 1 as bytes. Shifts truncate, so the number shown is rounded down.
     */
    public static String getSizeString(Context c, long lsize) {
        int level = 1;
        while(lsize > 1024){
            level++;
            lsize = lsize >> 10;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(c.getString(R.string.size)).append(" : ").append(lsize).append(" ");
        switch(level){
        case 1:
            builder.append(c.getString(R.string.size_bytes));
            break;
        case 2:
            builder.append(c.getString(R.string.size_kb));
            break;
        case 3:
            builder.append(c.getString(R.string.size_mb));
            break;
        case 4:
            builder.append(c.getString(R.string.size_gb));
            break;
        case 5:
            builder.append(c.getString(R.string.size_tb));
            break;
        case 6:
            builder.append(c.getString(R.string.size_pb));
            break;
        // Levels above 6 arise only for sizes past the petabyte range and get no unit appended.
        default:
                break;
        }
        return builder.toString();
    }

    public static String getFormattedTime(Context c, long time) {
        return getFormattedTime(c, new Date(time));
    }

    public static String getFormattedLocalTime(Context c, long time) {
        long localTimeInGMT = GMT_CAL.getTimeInMillis();
        long offset = localTimeInGMT - time;
        long now = (System.currentTimeMillis() - offset);
        return getFormattedTime(c, new Date(now));
    }

    /**
     * Date and time formats follow the device's locale and 12/24-hour setting; the result is the
     * date, a space, then the time.
     */
    public static String getFormattedTime(Context c, Date date){
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(c);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(c);

        return dateFormat.format(date) + " " + timeFormat.format(date);
    }

    /**
     * Returns every ancestor prefix including the path itself and skips empty segments: "/a//b/c/"
     * gives ["/a", "/a/b", "/a/b/c"]. A leading slash is always added, null or empty input returns
     * null, and "/" returns an empty list.
     */
    public static List<String> getParentPaths(String path) {
        if(TextUtils.isEmpty(path)){
            return null;
        } else {
            List<String> parentPaths = new ArrayList<String>();
            String[] segments = path.split("/");
            StringBuilder builder = new StringBuilder();
            for(String segment:segments){
                if(!TextUtils.isEmpty(segment)){
                    builder.append("/").append(segment);
                    parentPaths.add(builder.toString());
                }
            }
            return parentPaths;
        }
    }
    
    /**
     * True only when every slice of the item is cached as a file and the slice lengths add up to
     * at least the document's total size.
     */
    public static boolean isPresentInCache(Context context, DocumentInfo dmd, DocumentItemInfo di){
        
        ServiceProxyManager spm = ServiceProxyManager.getInstance(context);
        boolean present = true;
        Document doc = getDocument(dmd, di);
        
        long length = doc.getTotalSize();
        
        DiskLruCache dlc = TransactionCache.getFileCache(context, spm.getCredential().userName);
        
        long sizeInCache = 0;
        // Slices are keyed by index, each 524288 bytes.
        for(long i = 0; i * 524288L < di.getSize(); i++){
            String sliceCacheKey = CacheKeys.getDocumentSliceKey(doc, i);
            List<CacheItem> items = TransactionCache.getResult(context, spm.getCredential().userName, sliceCacheKey);
            
            // A slice with no cache record, or whose first record is not a file entry, ends the
            // check at once.
            if((items == null) || (items.size() == 0)){
                return false;
            }
            
            CacheItem item = items.get(0);
            
            if(!item.isFile()){
                return false;
            }
            
            String filename = item.getData();
            try {
                DiskLruCache.Snapshot snapshot = dlc.get(filename);
                if(snapshot == null){
                    // Slice file is no longer in the disk cache
                    present = false;
                    break;
                }
                long sliceLength = snapshot.getLength(0);
                // The snapshot is closed right after entry 0's length is read, so the cache entry
                // is not left open while the loop continues.
                snapshot.close();
                sizeInCache += sliceLength;
            } catch (IOException e) {
                present = false;
                e.printStackTrace();
                break;
            }
        }
        
        // Comparing the summed lengths with getTotalSize also rejects a full set of slices whose
        // files are shorter than expected.
        return present && (sizeInCache >= length);
    }
    
    /**
     * Deletes a file named after the document under the device data directory; returns false when
     * no such file exists, otherwise the result of File.delete().
     */
    public static boolean deleteTemporaryFile(DocumentMetadata dmd, DocumentItem item){
        String newPath = Environment.getDataDirectory().getPath() + "/" + dmd.getName();
        logger.info("Assumed document path : {}", newPath);
        File decryptedFile = new File(newPath);
        return ((decryptedFile != null) && (decryptedFile.exists())) ? decryptedFile.delete() : false;
    }
    
    /**
     * Two-stage choice: first the item list under the highest map key, then the item in that list
     * with the latest date.
     */
    public static DocumentItem getLastDocumentItem(DocumentMetadata dmd){
        int max = -1;
        List<DocumentItem> dis = null;
        // An empty items map leaves dis null, and the method returns null.
        for(Map.Entry<Integer, List<DocumentItem>> entry:dmd.getItems().entrySet()){
            if(entry.getKey() >= max){
                dis = entry.getValue();
                max = entry.getKey();
            }
        }

        long lastModified = 0;
        DocumentItem docItem = null;

        if(dis != null){
            for(DocumentItem d:dis){
                Date date = null;
                // Each item is judged by its first non-null date, in the order last modified,
                // created, uploaded, so different kinds of date are compared with each other. The
                // docItem == null test takes the first dated item even when its time is not above
                // zero, and an undated item is kept only if nothing was chosen before it. Example:
                // A modified at 500, then B created at 800, chooses B.
                if(d.getLastModified() != null){
                    if((d.getLastModified().getTime() > lastModified) || (docItem == null)){
                        lastModified = d.getLastModified().getTime();
                        date = d.getLastModified();
                        docItem = d;
                    }
                } else if(d.getCreated() != null){
                    if((d.getCreated().getTime() > lastModified) || (docItem == null)){
                        lastModified = d.getCreated().getTime();
                        date = d.getCreated();
                        docItem = d;
                    }
                } else if(d.getUploaded() != null){
                    if((d.getUploaded().getTime() > lastModified) || (docItem == null)){
                        lastModified = d.getUploaded().getTime();
                        date = d.getUploaded();
                        docItem = d;
                    }
                } else {
                    if(docItem == null){
                        docItem = d;
                    }
                }
                logger.info("Doc Item for doc : {} | item : {} | date: {}", dmd.getDocumentId(), d.getId(), date);
            }
        }
        return docItem;
    }

}
