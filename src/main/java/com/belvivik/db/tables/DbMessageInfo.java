/*
 * Maps one message record between three forms: the web-service MessageInfo, a row in the Messages
 * SQLite table, and an Android Parcel. A record is built from a MessageInfo, from a cursor row via
 * fromCursor, or from a Parcel. The MessageInfo constructor flattens the document parameters into
 * columns and stores the user-info objects as JSON text. toContentValues, getMessageInfo and
 * writeToParcel turn the record back out. The static selection builders split request and response
 * messages into sent and received views for one user, and onCreate/onUpgrade manage the table.
 */
package com.belvivik.db.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.belvivik.cloak.util.CloakParams;
import com.belvivik.enumeration.MessageStatus;
import com.belvivik.enumeration.MessageType;
import com.belvivik.util.JsonUtil;
import com.belvivik.ws.data.MessageInfo;
import com.belvivik.ws.data.UserInfo;

import java.util.Date;

public class DbMessageInfo extends Model implements Parcelable {

    /**
     * These column names are shared by CREATE_STATEMENT, toContentValues, fromCursor and the
     * selection builders, so renaming one means keeping all of them in step.
     */
    public static final String TABLE_NAME = "Messages";
    public static final String COL_ID = "id";
    public static final String COL_USER_ID = "userId";
    public static final String COL_TYPE = "type";
    public static final String COL_SENDER = "sender";
    public static final String COL_RECIPIENT = "recp";
    public static final String COL_STATUS = "status";
    public static final String COL_RESP_TO = "respTo";
    public static final String COL_TIME = "time";
    public static final String COL_DOC_NAME = "docName";
    public static final String COL_DOC_ID = "docId";
    public static final String COL_APPROVED = "approved";
    public static final String COL_USER_NAME = "userName";
    public static final String COL_SENDER_NAME = "senderName";
    public static final String COL_RECIPIENT_NAME = "recpName";
    public static final String COL_USER_INFO = "userInfo";
    public static final String COL_RECIPIENT_INFO = "recpInfo";
    public static final String COL_SENDER_INFO = "senderInfo";
    public static final String COL_LIC_ACCESS_KEY = "lic_access_key";

    /**
     * _id is the SQLite row key, separate from the message's own id column. id, userId, sender,
     * recipient, type and status are NOT NULL, so an insert where any of them is null fails the
     * constraint. time holds epoch milliseconds and approved holds 1 or 0.
     */
    public static final String CREATE_STATEMENT =
            "create table if not exists " + TABLE_NAME + " (_id integer primary key autoincrement, "
                    + COL_ID + " VARCHAR(256) not null, "
                    + COL_USER_ID + " VARCHAR(256) not null, "
                    + COL_SENDER + " VARCHAR(256) not null, "
                    + COL_RECIPIENT + " VARCHAR(256) not null, "
                    + COL_TYPE + " VARCHAR(256) not null, "
                    + COL_STATUS + " VARCHAR(256) not null, "
                    + COL_RESP_TO + " VARCHAR(256), "
                    + COL_TIME + " integer, "
                    + COL_DOC_NAME + " VARCHAR(256), "
                    + COL_DOC_ID + " VARCHAR(256), "
                    + COL_USER_NAME + " VARCHAR(256) , "
                    + COL_SENDER_NAME + " VARCHAR(256) , "
                    + COL_RECIPIENT_NAME + " VARCHAR(256), "
                    + COL_USER_INFO + " VARCHAR(256) , "
                    + COL_SENDER_INFO + " VARCHAR(256) , "
                    + COL_RECIPIENT_INFO + " VARCHAR(256),"
            + COL_APPROVED + " integer,"
            + COL_LIC_ACCESS_KEY + " VARCHAR(256)"
                    + ");";

    public static Uri getUri(Context c) {
        return Uri.parse("content://" + c.getPackageName() + "/" + TABLE_NAME);
    }

    public static Uri getSentUri(Context c, String uname) {
        return Uri.withAppendedPath(
                Uri.parse("content://" + c.getPackageName() + "/" + TABLE_NAME), "sent/" + uname);
    }

    public static Uri getReceivedUri(Context c, String uname) {
        return Uri.withAppendedPath(
                Uri.parse("content://" + c.getPackageName() + "/" + TABLE_NAME), "received/" + uname);
    }

    // Doubles single quotes so the value can sit inside a quoted SQL literal
    private static String escapeQuotes(String value) {
        // For example, o'neil becomes o''neil, and null stays null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Picks the user's side of each request/response pair: responses (RES_CLK_LIC) whose recipient
     * name is the user, plus requests (REQ_CLK_LIC) the user sent that no such response points
     * back to through respTo. For example, once a response with respTo r1 addressed to ann is
     * stored, ann's request r1 drops out and the response shows in its place, so each exchange
     * appears once.
     */
    public static String getSentBySelection(String user) {
        user = escapeQuotes(user);
        String where = "("
                + "("
                + COL_RECIPIENT_NAME + " = '" + user + "' AND "
                + COL_TYPE + " = '" + MessageType.RES_CLK_LIC + "'"
                + ")"
                + " OR ("
                + COL_SENDER_NAME + " = '" + user + "' AND "
                + COL_TYPE + " = '" + MessageType.REQ_CLK_LIC + "' AND "
                + COL_ID + " NOT IN (select " + COL_RESP_TO + " from " + TABLE_NAME + " where " + COL_RECIPIENT_NAME + " = '" + user + "' AND " + COL_TYPE + " = '" + MessageType.RES_CLK_LIC + "')"
                + ")"
                + ")";
        return where;
    }

    /**
     * Mirror image of getSentBySelection for the other party: responses the user sent, plus
     * requests addressed to the user whose ids are not in the respTo values of the user's own
     * responses.
     */
    public static String getReceivedBySelection(String user) {
        user = escapeQuotes(user);
        String where = "("
                + "("
                + COL_SENDER_NAME + " = '" + user + "' AND "
                + COL_TYPE + " = '" + MessageType.RES_CLK_LIC + "'"
                + ")"
                + " OR ("
                + COL_RECIPIENT_NAME + " = '" + user + "' AND "
                + COL_TYPE + " = '" + MessageType.REQ_CLK_LIC + "' AND "
                + COL_ID + " NOT IN (select " + COL_RESP_TO + " from " + TABLE_NAME + " where " + COL_SENDER_NAME + " = '" + user + "' AND " + COL_TYPE + " = '" + MessageType.RES_CLK_LIC + "')"
                + ")"
                + ")";
        return where;
    }

    /**
     * The three *Info fields hold UserInfo objects as JSON text, and uname, senName and recName
     * are the plain usernames the selections filter on.
     */
    private String userId;
    private String sender;
    private String recipient;
    private String type;
    private String status;
    private String responseTo;
    private String docName;
    private String docId;
    private boolean approved;
    private String licAccessKey;
    private String uname;
    private String senName;
    private String recName;
    private String userInfo;
    private String senderInfo;
    private String recipientInfo;

    private String id;
    /**
     * Epoch milliseconds, or 0 when the source MessageInfo has no timestamp.
     */
    private long timestamp;


    public DbMessageInfo() {
        super();
    }

    public DbMessageInfo(MessageInfo mi) {
        super();
        this.id = mi.getId();
        this.userId = mi.getUserId();
        this.sender = mi.getSender();
        this.recipient = mi.getRecipient();
        this.type = mi.getType();
        this.status = mi.getStatus();
        this.responseTo = mi.getResponseTo();
        // A missing timestamp becomes 0, which getMessageInfo later turns into new Date(0), not
        // null.
        this.timestamp = (mi.getTimestamp() == null) ? 0 : mi.getTimestamp().getTime();

        // A null user-info object stays null instead of being encoded as JSON.
        this.userInfo = (mi.getUserInfo() == null) ? null : JsonUtil.toJsonString(mi.getUserInfo());
        this.senderInfo = (mi.getSenderInfo() == null) ? null : JsonUtil.toJsonString(mi.getSenderInfo());
        this.recipientInfo = (mi.getRecipientInfo() == null) ? null : JsonUtil.toJsonString(mi.getRecipientInfo());

        CloakParams cp = mi.getParsedParams(CloakParams.class);
        this.docName = cp.getDocumentName();
        this.docId = cp.getDocumentId();
        // The document fields come from the parsed parameters, and a null approved flag defaults
        // to false.
        this.approved = (cp.getApproved() == null) ? false : cp.getApproved();
        this.licAccessKey = cp.getLicenseRef();

        // uname is taken from the user-info object, so it is null whenever that object is null.
        this.uname = (mi.getUserInfo() == null) ? null : mi.getUserInfo().getUsername();
        this.senName = mi.getSenderUsername();
        this.recName = mi.getRecipientUsername();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: a 16-element string array, then
     * the timestamp long, then approved as an int. The array length must equal the written one,
     * and any change to the order on one side must be made on the other too.
     */
    public DbMessageInfo(Parcel in) {
        String[] stringData = new String[16];
        in.readStringArray(stringData);

        this.userId = stringData[0];
        this.sender = stringData[1];
        this.recipient = stringData[2];
        this.type = stringData[3];
        this.status = stringData[4];
        this.responseTo = stringData[5];
        this.docName = stringData[6];
        this.userInfo = stringData[7];
        this.senderInfo = stringData[8];
        this.recipientInfo = stringData[9];
        this.id = stringData[10];
        this.uname = stringData[11];
        this.senName = stringData[12];
        this.recName = stringData[13];
        this.licAccessKey = stringData[14];
        this.docId = stringData[15];

        this.timestamp = in.readLong();
        // Only 1 means approved, matching the 1/0 that writeToParcel writes.
        this.approved = (in.readInt() == 1);
    }

    public String getDocId() {
        return this.docId;
    }

    public void setDocId(String id) {
        this.docId = id;
    }

    public String getDocName() {
        return docName;
    }

    public void setDocName(String docName) {
        this.docName = docName;
    }

    public String getLicAccessKey() {
        return licAccessKey;
    }

    public void setLicAccessKey(String licAccessKey) {
        this.licAccessKey = licAccessKey;
    }

    public boolean isApproved() {
        return approved;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public void setSenName(String senName) {
        this.senName = senName;
    }

    public void setRecName(String recName) {
        this.recName = recName;
    }

    @Override
    public ContentValues toContentValues() {
        // Starts from the base class's values and adds every column. approved goes in as 1 or 0,
        // and null fields become SQL NULL.
        ContentValues cv = super.toContentValues();
        cv.put(COL_ID, id);
        cv.put(COL_STATUS, status);
        cv.put(COL_TIME, timestamp);
        cv.put(COL_TYPE, type);
        cv.put(COL_RESP_TO, responseTo);
        cv.put(COL_DOC_NAME, docName);
        cv.put(COL_DOC_ID, docId);
        cv.put(COL_LIC_ACCESS_KEY, licAccessKey);
        cv.put(COL_APPROVED, approved ? 1 : 0);
        cv.put(COL_SENDER, sender);
        cv.put(COL_RECIPIENT, recipient);
        cv.put(COL_USER_ID, userId);
        cv.put(COL_USER_NAME, uname);
        cv.put(COL_SENDER_NAME, senName);
        cv.put(COL_RECIPIENT_NAME, recName);
        cv.put(COL_USER_INFO, userInfo);
        cv.put(COL_RECIPIENT_INFO, recipientInfo);
        cv.put(COL_SENDER_INFO, senderInfo);
        return cv;
    }

    /**
     * Reverses the constructor: the document columns go back into a new CloakParams, and the JSON
     * columns are parsed back into UserInfo. type and status must hold enum constant names,
     * because valueOf throws for null or unknown text. uname, senName and recName are not copied
     * back.
     */
    public MessageInfo getMessageInfo() {
        MessageInfo mi = new MessageInfo();
        mi.setId(this.id);
        mi.setUserId(this.userId);
        mi.setSender(this.sender);
        mi.setRecipient(this.recipient);
        mi.setType(MessageType.valueOf(this.type));
        mi.setStatus(MessageStatus.valueOf(this.status));
        mi.setResponseTo(this.responseTo);

        CloakParams params = new CloakParams();
        params.setApproved(approved);
        params.setDocumentName(docName);
        params.setLicenseRef(licAccessKey);
        params.setDocumentId(docId);
        mi.setParams(params);

        mi.setUserInfo(JsonUtil.forJsonString(this.userInfo, UserInfo.class));
        mi.setSenderInfo(JsonUtil.forJsonString(this.senderInfo, UserInfo.class));
        mi.setRecipientInfo(JsonUtil.forJsonString(this.recipientInfo, UserInfo.class));
        // A stored 0 yields the epoch date, not null.
        mi.setTimestamp(new Date(this.timestamp));
        return mi;
    }

    /**
     * Reads the row the cursor is on, so the caller must first move it onto a row. A null cursor,
     * or one past the last row, gives null. Columns are looked up by name, so the query's
     * projection must include all of them.
     */
    public static DbMessageInfo fromCursor(Cursor c) {
        DbMessageInfo dmi = null;
        if (c != null && !c.isAfterLast()) {
            dmi = new DbMessageInfo();
            dmi.id = c.getString(c.getColumnIndex(COL_ID));
            dmi.userId = c.getString(c.getColumnIndex(COL_USER_ID));
            dmi.sender = c.getString(c.getColumnIndex(COL_SENDER));
            dmi.recipient = c.getString(c.getColumnIndex(COL_RECIPIENT));
            dmi.type = c.getString(c.getColumnIndex(COL_TYPE));
            dmi.status = c.getString(c.getColumnIndex(COL_STATUS));
            dmi.responseTo = c.getString(c.getColumnIndex(COL_RESP_TO));
            dmi.docName = c.getString(c.getColumnIndex(COL_DOC_NAME));
            dmi.docId = c.getString(c.getColumnIndex(COL_DOC_ID));
            dmi.userInfo = c.getString(c.getColumnIndex(COL_USER_INFO));
            dmi.senderInfo = c.getString(c.getColumnIndex(COL_SENDER_INFO));
            dmi.recipientInfo = c.getString(c.getColumnIndex(COL_RECIPIENT_INFO));
            dmi.timestamp = c.getLong(c.getColumnIndex(COL_TIME));
            dmi.uname = c.getString(c.getColumnIndex(COL_USER_NAME));
            dmi.senName = c.getString(c.getColumnIndex(COL_SENDER_NAME));
            dmi.recName = c.getString(c.getColumnIndex(COL_RECIPIENT_NAME));
            int appr = c.getInt(c.getColumnIndex(COL_APPROVED));
            // Any value other than 1 counts as not approved.
            dmi.approved = (appr == 1);
            dmi.licAccessKey = c.getString(c.getColumnIndex(COL_LIC_ACCESS_KEY));
        }
        return dmi;
    }

    public String getMessageId() {
        return id;
    }

    /**
     * Converts on each call and throws if type holds no MessageType constant name.
     */
    public MessageType getType() {
        return MessageType.valueOf(type);
    }

    public String getStatus() {
        return status;
    }

    public String getResponseTo() {
        return responseTo;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getUname() {
        return uname;
    }

    public String getSenName() {
        return senName;
    }

    public String getRecName() {
        return recName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This array order is the Parcel layout that the Parcel constructor reads back.
        String[] stringData = {
                userId,
                sender,
                recipient,
                type,
                status,
                responseTo,
                docName,
                userInfo,
                senderInfo,
                recipientInfo,
                id,
                uname,
                senName,
                recName,
                licAccessKey,
                docId
        };

        dest.writeStringArray(stringData);
        dest.writeLong(timestamp);
        dest.writeInt(approved ? 1 : 0);
    }

    /**
     * Lets Parcel recreate instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<DbMessageInfo> CREATOR
            = new Parcelable.Creator<DbMessageInfo>() {
        public DbMessageInfo createFromParcel(Parcel in) {
            return new DbMessageInfo(in);
        }

        public DbMessageInfo[] newArray(int size) {
            return new DbMessageInfo[size];
        }
    };

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_STATEMENT);
    }

    /**
     * Any version change drops the Messages table and recreates it empty, so stored messages are
     * lost, not migrated.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        resetUpgrade(db, oldVersion, newVersion);
    }

    private static void resetUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(DbMessageInfo.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
