// Stand-in for Android's contacts provider (authority com.android.contacts), on SQLite in memory:
// Contacts rows, phone and photo Data rows, PhoneLookup by number, a contact's photo and the
// STARRED update. It holds the contacts inserted through it, as the phone's address book would.
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

/**
 * Keeps contacts and data rows in an unnamed SQLite database, which lives in memory and is lost
 * with the process; contacts and data queries go straight to SQLite, phone lookup scans phone rows
 * with PhoneNumberUtils.compare, and a photo URI gives the data15 column of that contact's photo
 * rows.
 */
public class ContactsProviderStandIn extends ContentProvider {
	private static final int CONTACTS = 1, DATA = 2, PHONE_LOOKUP = 3, PHOTO = 4;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
		MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", PHOTO);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, starred INTEGER NOT NULL DEFAULT 0)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER, data3 TEXT, data15 BLOB)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (match(uri)) {
		case CONTACTS:
			return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
		case DATA:
			return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
		case PHONE_LOOKUP:
			// Numbers match as the real provider matches them: loosely, ignoring separators.
			String number = uri.getLastPathSegment();
			MatrixCursor found = new MatrixCursor(projection);
			Cursor rows = db.rawQuery("SELECT contacts._id AS _id, display_name, starred, data1 AS number"
					+ " FROM contacts JOIN data ON contact_id = contacts._id WHERE mimetype = ?",
					new String[] { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE });
			while (rows.moveToNext()) {
				if (PhoneNumberUtils.compare(number, rows.getString(3))) {
					MatrixCursor.RowBuilder row = found.newRow();
					for (String column : projection) {
						row.add(rows.getString(rows.getColumnIndexOrThrow(column)));
					}
				}
			}
			rows.close();
			return found;
		default:
			return db.rawQuery("SELECT data15 FROM data WHERE contact_id = ? AND mimetype = ?", new String[] {
					uri.getPathSegments().get(1), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE });
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int code = match(uri);
		if (code != CONTACTS && code != DATA) {
			throw new UnsupportedOperationException(uri.toString());
		}
		return ContentUris.withAppendedId(uri, db.insertOrThrow(code == CONTACTS ? "contacts" : "data", null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (match(uri) != CONTACTS || values.size() != 1 || !values.containsKey(ContactsContract.Contacts.STARRED)) {
			throw new UnsupportedOperationException("only the STARRED update of contacts: " + uri);
		}
		return db.update("contacts", values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Any URI throws here, while the real provider can delete contacts and data rows.
		throw new UnsupportedOperationException(uri.toString());
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is given for any URI in this stub, unlike the real provider.
		return null;
	}

	private static int match(Uri uri) {
		int code = MATCHER.match(uri);
		if (code == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return code;
	}
}
