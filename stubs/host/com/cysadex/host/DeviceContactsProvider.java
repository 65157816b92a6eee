/*
 * Every write takes the one static lock, changes the tables, then runs changed(), which recomputes
 * raw-contact names and contacts from scratch before notifying observers; inside applyBatch that
 * step waits for the batch's end. Reads of data rows go through v_data, which joins each row to
 * its raw contact and to v_contacts.
 */
package com.cysadex.host;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import static android.database.DatabaseUtils.sqlEscapeString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * leaves out; the host registers it at boot. Only what the app uses: raw contacts, their data rows,
 * groups and aggregation exceptions kept in SQLite (one database for the device, so it outlives the
 * app's process as the device's does); the aggregate contacts made from them (one per raw contact,
 * joined by KEEP_TOGETHER exceptions; no joining by name); display names from the name, nickname,
 * organization, phone or email rows; lookup keys; phone-number lookup and phone filtering. As on a
 * device, a change made other than as a sync adapter marks its raw contact dirty (deleting a raw
 * contact then only marks it deleted) and starts an upload sync (DeviceSyncManager).
 * URIs: raw_contacts[/#[/data]], data[/#], data/phones[/filter[/*]], contacts[/#[/photo]],
 * contacts/lookup/*[/#], phone_lookup/*, groups[/#], aggregation_exceptions.
 */
public class DeviceContactsProvider extends ContentProvider {
    private static final Object LOCK = new Object();
    private static SQLiteDatabase db;
    private static final String[] TOP_URIS = {"contacts", "raw_contacts", "data", "groups",
            "aggregation_exceptions"};
    private boolean inBatch;
    private boolean localChange;

    @Override
    public boolean onCreate() {
        synchronized (LOCK) {
            if (db == null) {
                db = SQLiteDatabase.create(null);
                StringBuilder data = new StringBuilder();
                for (int i = 1; i <= 14; i++) {
                    data.append(", data").append(i).append(" TEXT");
                }
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " account_name TEXT, account_type TEXT, sourceid TEXT, version INTEGER NOT NULL DEFAULT 1,"
                        + " dirty INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0,"
                        + " aggregation_mode INTEGER NOT NULL DEFAULT 0, name_verified INTEGER NOT NULL DEFAULT 0,"
                        + " starred INTEGER NOT NULL DEFAULT 0, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT,"
                        + " display_name TEXT, display_name_alt TEXT, display_name_source INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                        + " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
                        + " is_super_primary INTEGER NOT NULL DEFAULT 0, data_version INTEGER NOT NULL DEFAULT 0"
                        + data + ", data15 BLOB, data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT)");
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name_raw_contact_id INTEGER,"
                        + " photo_id INTEGER, lookup TEXT, has_phone_number INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                        + " account_type TEXT, sourceid TEXT, version INTEGER NOT NULL DEFAULT 1,"
                        + " dirty INTEGER NOT NULL DEFAULT 0, title TEXT, notes TEXT, system_id TEXT,"
                        + " deleted INTEGER NOT NULL DEFAULT 0, group_visible INTEGER NOT NULL DEFAULT 0,"
                        + " should_sync INTEGER NOT NULL DEFAULT 1, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
                db.execSQL("CREATE TABLE agg_exceptions (type INTEGER NOT NULL, raw_contact_id1 INTEGER NOT NULL,"
                        + " raw_contact_id2 INTEGER NOT NULL, UNIQUE (raw_contact_id1, raw_contact_id2))");
                // starred is always 0 and in_visible_group always 1 here, while the platform
                // derives both, from the raw contacts' starred flags and from group visibility.
                db.execSQL("CREATE VIEW v_contacts AS SELECT c._id AS _id, c.lookup AS lookup,"
                        + " r.display_name AS display_name, r.display_name_alt AS display_name_alt,"
                        + " r.display_name_source AS display_name_source, c.name_raw_contact_id AS name_raw_contact_id,"
                        + " c.photo_id AS photo_id, c.has_phone_number AS has_phone_number, 0 AS starred,"
                        + " 1 AS in_visible_group FROM contacts c LEFT JOIN raw_contacts r ON r._id = c.name_raw_contact_id");
                db.execSQL("CREATE VIEW v_data AS SELECT d.*, r.contact_id AS contact_id,"
                        + " r.account_name AS account_name, r.account_type AS account_type, r.sourceid AS sourceid,"
                        + " r.version AS version, r.dirty AS dirty, r.deleted AS deleted, r.sync1 AS sync1,"
                        + " r.sync2 AS sync2, r.sync3 AS sync3, r.sync4 AS sync4, c.lookup AS lookup,"
                        + " c.display_name AS display_name, c.display_name_alt AS display_name_alt,"
                        + " c.photo_id AS photo_id, c.has_phone_number AS has_phone_number,"
                        + " c.in_visible_group AS in_visible_group, c.starred AS starred,"
                        + " (SELECT g.sourceid FROM groups g WHERE d.mimetype = '"
                        + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE
                        + "' AND g._id = d.data1) AS group_sourceid"
                        + " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id"
                        + " LEFT JOIN v_contacts c ON c._id = r.contact_id");
            }
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> path = uri.getPathSegments();
        String limit = uri.getQueryParameter(ContactsContract.LIMIT_PARAM_KEY);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        String first = path.isEmpty() ? "" : path.get(0);
        synchronized (LOCK) {
            switch (first) {
                case "raw_contacts":
                    if (path.size() >= 3) {
                        builder.setTables("v_data");
                        builder.appendWhere("raw_contact_id = " + Long.parseLong(path.get(1)));
                    } else {
                        builder.setTables("raw_contacts");
                        appendId(builder, path);
                    }
                    break;
                case "data":
                    builder.setTables("v_data");
                    if (path.size() >= 2 && "phones".equals(path.get(1))) {
                        builder.appendWhere("mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
                        String filter = path.size() >= 4 ? path.get(3) : "";
                        if (!filter.isEmpty()) {
                            String text = filter.replace("%", "").replace("_", "");
                            builder.appendWhere(" AND (display_name LIKE " + sqlEscapeString(text + "%")
                                    + " OR display_name LIKE " + sqlEscapeString("% " + text + "%")
                                    + " OR data1 LIKE " + sqlEscapeString("%" + text + "%")
                                    + " OR data4 LIKE " + sqlEscapeString("%" + text + "%") + ")");
                        }
                    } else {
                        appendId(builder, path);
                    }
                    break;
                case "contacts":
                    long contactId = path.size() >= 3 && "lookup".equals(path.get(1)) ? lookup(path)
                            : path.size() >= 2 ? Long.parseLong(path.get(1)) : -1;
                    if (path.size() >= 3 && "photo".equals(path.get(2))) {
                        builder.setTables("v_data");
                        builder.appendWhere("_id = (SELECT photo_id FROM contacts WHERE _id = " + contactId + ")");
                    } else {
                        builder.setTables("v_contacts");
                        if (path.size() >= 2) {
                            builder.appendWhere("_id = " + contactId);
                        }
                    }
                    break;
                case "phone_lookup":
                    builder.setTables("(SELECT contact_id AS _id, lookup, display_name, photo_id, has_phone_number,"
                            + " in_visible_group, starred, data1 AS number, data2 AS type, data3 AS label,"
                            + " data4 AS normalized_number FROM v_data WHERE _id IN ("
                            + TextUtils.join(",", phonesMatching(path.size() >= 2 ? path.get(1) : "")) + "))");
                    break;
                case "groups":
                    builder.setTables("groups");
                    appendId(builder, path);
                    break;
                case "aggregation_exceptions":
                    builder.setTables("agg_exceptions");
                    break;
                default:
                    // A URI this provider does not serve gives a null cursor, where the platform's
                    // contacts provider throws.
                    return null;
            }
            Cursor cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder, limit);
            cursor.getCount();
            return cursor;
        }
    }

    @Override
    public String getType(Uri uri) {
        List<String> path = uri.getPathSegments();
        String first = path.isEmpty() ? "" : path.get(0);
        switch (first) {
            case "contacts":
                return path.size() == 1 ? ContactsContract.Contacts.CONTENT_TYPE
                        : ContactsContract.Contacts.CONTENT_ITEM_TYPE;
            case "raw_contacts":
                return path.size() == 1 ? ContactsContract.RawContacts.CONTENT_TYPE
                        : ContactsContract.RawContacts.CONTENT_ITEM_TYPE;
            case "data":
                // data/phones gets the generic data directory type here; the platform gives it
                // Phone.CONTENT_TYPE.
                return path.size() == 2 && !"phones".equals(path.get(1)) ? mimetypeOfData(Long.parseLong(path.get(1)))
                        : ContactsContract.Data.CONTENT_TYPE;
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        boolean syncAdapter = isSyncAdapter(uri);
        String first = uri.getPathSegments().get(0);
        ContentValues row = new ContentValues(values);
        long id;
        synchronized (LOCK) {
            localChange |= !syncAdapter;
            switch (first) {
                case "raw_contacts":
                    if (!syncAdapter) {
                        row.put("dirty", 1);
                    }
                    id = db.insertOrThrow("raw_contacts", null, row);
                    break;
                case "data":
                    long rawContactId = row.getAsLong("raw_contact_id");
                    fillDerived(row);
                    id = db.insertOrThrow("data", null, row);
                    if (Integer.valueOf(1).equals(row.getAsInteger("is_primary"))) {
                        db.execSQL("UPDATE data SET is_primary = 0 WHERE raw_contact_id = ? AND mimetype = ? AND _id <> ?",
                                new Object[] {rawContactId, row.getAsString("mimetype"), id});
                    }
                    touch(String.valueOf(rawContactId), syncAdapter);
                    break;
                case "groups":
                    if (!syncAdapter) {
                        row.put("dirty", 1);
                    }
                    id = db.insertOrThrow("groups", null, row);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported insert: " + uri);
            }
            changed();
        }
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        boolean syncAdapter = isSyncAdapter(uri);
        List<String> path = uri.getPathSegments();
        String first = path.get(0);
        String where = withId(path, selection);
        ContentValues row = new ContentValues(values);
        int count;
        synchronized (LOCK) {
            localChange |= !syncAdapter;
            switch (first) {
                case "raw_contacts": {
                    List<String> ids = ids("raw_contacts", where, selectionArgs);
                    if (!syncAdapter && !row.containsKey("dirty")) {
                        row.put("dirty", 1);
                    }
                    count = db.update("raw_contacts", row, where, selectionArgs);
                    db.execSQL("UPDATE raw_contacts SET version = version + 1 WHERE _id IN (" + TextUtils.join(",", ids) + ")");
                    break;
                }
                case "data": {
                    List<String> ids = ids("data", where, selectionArgs);
                    count = 0;
                    for (String dataId : ids) {
                        ContentValues merged = new ContentValues(row);
                        try (Cursor c = db.rawQuery("SELECT mimetype, raw_contact_id FROM data WHERE _id = ?",
                                new String[] {dataId})) {
                            c.moveToFirst();
                            merged.put("mimetype", c.getString(0));
                            String rawContactId = c.getString(1);
                            if (StructuredName.CONTENT_ITEM_TYPE.equals(c.getString(0))) {
                                mergeName(dataId, merged);
                            }
                            fillDerived(merged);
                            merged.remove("mimetype");
                            count += db.update("data", merged, "_id = ?", new String[] {dataId});
                            if (Integer.valueOf(1).equals(merged.getAsInteger("is_primary"))) {
                                db.execSQL("UPDATE data SET is_primary = 0 WHERE raw_contact_id = ? AND mimetype = ? AND _id <> ?",
                                        new Object[] {rawContactId, c.getString(0), dataId});
                            }
                            touch(rawContactId, syncAdapter);
                        }
                    }
                    break;
                }
                case "groups":
                    if (!syncAdapter && !row.containsKey("dirty")) {
                        row.put("dirty", 1);
                    }
                    count = db.update("groups", row, where, selectionArgs);
                    break;
                case "aggregation_exceptions": {
                    long id1 = row.getAsLong(AggregationExceptions.RAW_CONTACT_ID1);
                    long id2 = row.getAsLong(AggregationExceptions.RAW_CONTACT_ID2);
                    Object[] pair = {Math.min(id1, id2), Math.max(id1, id2)};
                    db.execSQL("DELETE FROM agg_exceptions WHERE raw_contact_id1 = ? AND raw_contact_id2 = ?", pair);
                    int type = row.getAsInteger(AggregationExceptions.TYPE);
                    if (type != AggregationExceptions.TYPE_AUTOMATIC) {
                        db.execSQL("INSERT INTO agg_exceptions (type, raw_contact_id1, raw_contact_id2) VALUES (?, ?, ?)",
                                new Object[] {type, pair[0], pair[1]});
                    }
                    count = 1;
                    break;
                }
                default:
                    // Updates through contacts or contacts/# are rejected here, while the platform
                    // accepts them, for example to star a contact.
                    throw new IllegalArgumentException("Unsupported update: " + uri);
            }
            changed();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        boolean syncAdapter = isSyncAdapter(uri);
        List<String> path = uri.getPathSegments();
        String first = path.get(0);
        String where = withId(path, selection);
        int count;
        synchronized (LOCK) {
            localChange |= !syncAdapter;
            switch (first) {
                case "raw_contacts": {
                    String ids = TextUtils.join(",", ids("raw_contacts", where, selectionArgs));
                    if (syncAdapter) {
                        db.execSQL("DELETE FROM data WHERE raw_contact_id IN (" + ids + ")");
                        db.execSQL("DELETE FROM agg_exceptions WHERE raw_contact_id1 IN (" + ids
                                + ") OR raw_contact_id2 IN (" + ids + ")");
                        count = db.delete("raw_contacts", "_id IN (" + ids + ")", null);
                    } else {
                        ContentValues deleted = new ContentValues();
                        deleted.put("deleted", 1);
                        deleted.put("dirty", 1);
                        count = db.update("raw_contacts", deleted, "_id IN (" + ids + ")", null);
                    }
                    break;
                }
                case "data": {
                    Set<String> rawContactIds = new HashSet<>();
                    try (Cursor c = db.query("data", new String[] {"raw_contact_id"}, where, selectionArgs,
                            null, null, null)) {
                        while (c.moveToNext()) {
                            rawContactIds.add(c.getString(0));
                        }
                    }
                    count = db.delete("data", where, selectionArgs);
                    for (String rawContactId : rawContactIds) {
                        touch(rawContactId, syncAdapter);
                    }
                    break;
                }
                case "groups":
                    if (syncAdapter) {
                        count = db.delete("groups", where, selectionArgs);
                    } else {
                        ContentValues deleted = new ContentValues();
                        deleted.put("deleted", 1);
                        deleted.put("dirty", 1);
                        count = db.update("groups", deleted, where, selectionArgs);
                    }
                    break;
                default:
                    // Deleting through contacts/# or a lookup URI is rejected here, while the
                    // platform deletes that contact's raw contacts.
                    throw new IllegalArgumentException("Unsupported delete: " + uri);
            }
            changed();
        }
        return count;
    }

    /** The operations in one transaction; the contacts are formed and observers told once, at the end. */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        synchronized (LOCK) {
            db.beginTransaction();
            inBatch = true;
            try {
                ContentProviderResult[] results = super.applyBatch(operations);
                inBatch = false;
                changed();
                db.setTransactionSuccessful();
                return results;
            } finally {
                inBatch = false;
                db.endTransaction();
            }
        }
    }

    private static boolean isSyncAdapter(Uri uri) {
        return uri.getBooleanQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, false);
    }

    private static void appendId(SQLiteQueryBuilder builder, List<String> path) {
        if (path.size() >= 2) {
            builder.appendWhere("_id = " + Long.parseLong(path.get(1)));
        }
    }

    private static String withId(List<String> path, String selection) {
        if (path.size() < 2) {
            return selection;
        }
        String id = "_id = " + Long.parseLong(path.get(1));
        return TextUtils.isEmpty(selection) ? id : id + " AND (" + selection + ")";
    }

    private static List<String> ids(String table, String where, String[] args) {
        List<String> ids = new ArrayList<>();
        try (Cursor c = db.query(table, new String[] {"_id"}, where, args, null, null, null)) {
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
        }
        return ids;
    }

    private static String mimetypeOfData(long id) {
        try (Cursor c = db.rawQuery("SELECT mimetype FROM data WHERE _id = ?", new String[] {String.valueOf(id)})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** A data change: the raw contact's version goes up, and it is dirty unless a sync adapter made it. */
    private static void touch(String rawContactId, boolean syncAdapter) {
        db.execSQL("UPDATE raw_contacts SET version = version + 1" + (syncAdapter ? "" : ", dirty = 1")
                + " WHERE _id = ?", new Object[] {rawContactId});
    }

    /** A name update keeps the parts it does not name, so the full name can be made again. */
    private static void mergeName(String dataId, ContentValues values) {
        try (Cursor c = db.rawQuery("SELECT data2, data3, data4, data5, data6 FROM data WHERE _id = ?",
                new String[] {dataId})) {
            if (c.moveToFirst()) {
                for (int i = 0; i < 5; i++) {
                    String column = "data" + (i + 2);
                    if (!values.containsKey(column)) {
                        values.put(column, c.getString(i));
                    }
                }
            }
        }
    }

    /** What the device fills in itself: a name's full form (data1), a phone number's E.164 form (data4). */
    private static void fillDerived(ContentValues values) {
        String mimetype = values.getAsString("mimetype");
        if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype) && !values.containsKey(StructuredName.DISPLAY_NAME)) {
            List<String> parts = new ArrayList<>();
            for (String column : new String[] {StructuredName.PREFIX, StructuredName.GIVEN_NAME,
                    StructuredName.MIDDLE_NAME, StructuredName.FAMILY_NAME, StructuredName.SUFFIX}) {
                String part = values.getAsString(column);
                if (!TextUtils.isEmpty(part)) {
                    parts.add(part);
                }
            }
            // Only the parts are joined into the full name; a full name given without parts is
            // never split into parts here, as the platform's provider does.
            values.put(StructuredName.DISPLAY_NAME, parts.isEmpty() ? null : TextUtils.join(" ", parts));
        } else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype) && values.containsKey(Phone.NUMBER)) {
            String number = values.getAsString(Phone.NUMBER);
            String country = Locale.getDefault().getCountry();
            values.put(Phone.NORMALIZED_NUMBER, number == null ? null
                    : PhoneNumberUtils.formatNumberToE164(number, country.isEmpty() ? "US" : country));
        }
    }

    /** The ids of phone rows whose number matches, as the device compares numbers (the same digits, or one ending the other with at least seven). */
    private static List<String> phonesMatching(String number) {
        List<String> ids = new ArrayList<>();
        String wanted = PhoneNumberUtils.normalizeNumber(number);
        try (Cursor c = db.rawQuery("SELECT _id, data1 FROM data WHERE mimetype = ?",
                new String[] {Phone.CONTENT_ITEM_TYPE})) {
            while (c.moveToNext()) {
                String have = PhoneNumberUtils.normalizeNumber(c.getString(1) == null ? "" : c.getString(1));
                String shorter = have.length() < wanted.length() ? have : wanted;
                String longer = shorter == have ? wanted : have;
                if (!have.isEmpty() && (have.equals(wanted) || (shorter.length() >= 7 && longer.endsWith(shorter)))) {
                    ids.add(c.getString(0));
                }
            }
        }
        return ids;
    }

    /** The contact a lookup URI names: its id, if the key still fits it, else the contact of the key's first raw contact left. */
    private static long lookup(List<String> path) {
        String key = path.get(2);
        if (path.size() >= 4) {
            try (Cursor c = db.rawQuery("SELECT _id FROM contacts WHERE _id = ? AND lookup = ?",
                    new String[] {path.get(3), key})) {
                if (c.moveToFirst()) {
                    return c.getLong(0);
                }
            }
        }
        for (String part : key.split("\\.")) {
            try (Cursor c = db.rawQuery("SELECT contact_id FROM raw_contacts WHERE _id = ? AND deleted = 0",
                    new String[] {part.substring(1)})) {
                if (c.moveToFirst()) {
                    return c.getLong(0);
                }
            }
        }
        return -1;
    }

    /** After a change: names, contacts and their derived columns brought up to date, observers told, and a local change synced up. */
    private void changed() {
        if (inBatch) {
            return;
        }
        nameRawContacts();
        aggregate();
        for (String top : TOP_URIS) {
            getContext().getContentResolver().notifyChange(
                    Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, top), null, localChange);
        }
        if (localChange) {
            DeviceSyncManager.localChange(ContactsContract.AUTHORITY);
            localChange = false;
        }
    }

    /** Each raw contact's display name, from the best kind of row it has. */
    private static void nameRawContacts() {
        // Structured phonetic names, which the platform ranks between nickname and structured
        // name, are not a name source here.
        Map<String, Integer> sources = new HashMap<>();
        sources.put(StructuredName.CONTENT_ITEM_TYPE, 40);
        sources.put(Nickname.CONTENT_ITEM_TYPE, 35);
        sources.put(Organization.CONTENT_ITEM_TYPE, 30);
        sources.put(Phone.CONTENT_ITEM_TYPE, 20);
        sources.put(Email.CONTENT_ITEM_TYPE, 10);
        Map<Long, Object[]> best = new HashMap<>();
        try (Cursor c = db.rawQuery("SELECT raw_contact_id, mimetype, data1, data2, data3, data4 FROM data ORDER BY _id", null)) {
            while (c.moveToNext()) {
                Integer source = sources.get(c.getString(1));
                String name = c.getString(2);
                if (Organization.CONTENT_ITEM_TYPE.equals(c.getString(1)) && TextUtils.isEmpty(name)) {
                    name = c.getString(5);
                }
                Object[] current = best.get(c.getLong(0));
                if (source != null && !TextUtils.isEmpty(name) && (current == null || (Integer) current[0] < source)) {
                    String alt = name;
                    if (source == 40 && !TextUtils.isEmpty(c.getString(4)) && !TextUtils.isEmpty(c.getString(3))) {
                        alt = c.getString(4) + ", " + c.getString(3);
                    }
                    best.put(c.getLong(0), new Object[] {source, name, alt});
                }
            }
        }
        try (Cursor c = db.rawQuery("SELECT _id FROM raw_contacts", null)) {
            while (c.moveToNext()) {
                Object[] name = best.get(c.getLong(0));
                ContentValues values = new ContentValues();
                values.put("display_name_source", name == null ? 0 : (Integer) name[0]);
                values.put("display_name", name == null ? null : (String) name[1]);
                values.put("display_name_alt", name == null ? null : (String) name[2]);
                db.update("raw_contacts", values, "_id = ?", new String[] {c.getString(0)});
            }
        }
    }

    /**
     * Forms the aggregate contacts: raw contacts joined by KEEP_TOGETHER exceptions share one; each
     * group keeps the contact id one of its members had, where it can; deleted raw contacts belong to
     * none.
     */
    private static void aggregate() {
        Map<Long, Long> parent = new HashMap<>();
        Map<Long, Long> oldContact = new HashMap<>();
        List<Long> order = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT _id, contact_id FROM raw_contacts WHERE deleted = 0 ORDER BY _id", null)) {
            while (c.moveToNext()) {
                parent.put(c.getLong(0), c.getLong(0));
                oldContact.put(c.getLong(0), c.isNull(1) ? null : c.getLong(1));
                order.add(c.getLong(0));
            }
        }
        try (Cursor c = db.rawQuery("SELECT raw_contact_id1, raw_contact_id2 FROM agg_exceptions WHERE type = ?",
                new String[] {String.valueOf(AggregationExceptions.TYPE_KEEP_TOGETHER)})) {
            while (c.moveToNext()) {
                if (parent.containsKey(c.getLong(0)) && parent.containsKey(c.getLong(1))) {
                    parent.put(root(parent, c.getLong(0)), root(parent, c.getLong(1)));
                }
            }
        }
        Map<Long, List<Long>> groups = new LinkedHashMap<>();
        for (Long id : order) {
            groups.computeIfAbsent(root(parent, id), k -> new ArrayList<>()).add(id);
        }
        Set<Long> existing = new HashSet<>();
        try (Cursor c = db.rawQuery("SELECT _id FROM contacts", null)) {
            while (c.moveToNext()) {
                existing.add(c.getLong(0));
            }
        }
        Set<Long> used = new HashSet<>();
        for (List<Long> members : groups.values()) {
            Long contactId = null;
            for (Long member : members) {
                Long old = oldContact.get(member);
                if (old != null && existing.contains(old) && !used.contains(old)) {
                    contactId = old;
                    break;
                }
            }
            if (contactId == null) {
                contactId = db.insertOrThrow("contacts", "lookup", new ContentValues());
            }
            used.add(contactId);
            ContentValues values = new ContentValues();
            values.put("contact_id", contactId);
            db.update("raw_contacts", values, "_id IN (" + TextUtils.join(",", members) + ")", null);
            List<String> keys = new ArrayList<>();
            for (Long member : members) {
                // Each key part is only "r" plus the raw contact id; the platform builds a raw
                // contact's part from its sync source id when it has one, so lookup() here reads
                // only this form.
                keys.add("r" + member);
            }
            db.execSQL("UPDATE contacts SET lookup = ?,"
                    + " name_raw_contact_id = (SELECT _id FROM raw_contacts WHERE contact_id = ? AND deleted = 0"
                    + " ORDER BY display_name_source DESC, _id LIMIT 1),"
                    + " photo_id = (SELECT d._id FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id"
                    + " WHERE r.contact_id = ? AND r.deleted = 0 AND d.mimetype = ? AND d.data15 IS NOT NULL"
                    + " ORDER BY d._id LIMIT 1),"
                    + " has_phone_number = EXISTS (SELECT 1 FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id"
                    + " WHERE r.contact_id = ? AND r.deleted = 0 AND d.mimetype = ?) WHERE _id = ?",
                    new Object[] {TextUtils.join(".", keys), contactId, contactId, Photo.CONTENT_ITEM_TYPE,
                            contactId, Phone.CONTENT_ITEM_TYPE, contactId});
        }
        db.execSQL("UPDATE raw_contacts SET contact_id = NULL WHERE deleted = 1");
        db.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts WHERE contact_id IS NOT NULL)");
    }

    private static long root(Map<Long, Long> parent, long id) {
        while (parent.get(id) != id) {
            id = parent.get(id);
        }
        return id;
    }
}
