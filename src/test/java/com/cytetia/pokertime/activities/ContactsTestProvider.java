/*
 * Answers contact queries for the contact-picker tests after it is registered under the contacts
 * authority. add() records a contact in a static map and returns the contact's content URI, which
 * a test hands back as the picker result. query() treats a URI under the phone content URI as a
 * phone lookup and anything else as a contact lookup by the URI's last segment. Each lookup
 * returns a one-row cursor.
 */
package com.cytetia.pokertime.activities;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the phone's contacts provider: a contact by its URI, and its phone rows by contact id.
 */
public class ContactsTestProvider extends ContentProvider {

    /**
     * Static so the test and the provider instance the resolver creates see the same entries.
     * Adding an id again replaces its values.
     */
    static final Map<String, String[]> contacts = new HashMap<>(); // id -> name, normalized number or null

    static Uri add(String id, String name, String normalizedNumber) {
        contacts.put(id, new String[]{name, normalizedNumber});
        return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The phone URI is checked first because it does not share the contact URI's prefix.
        if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
            MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER});
            // The contact id is taken as all the digits in the selection, e.g. "contact_id = 12"
            // gives "12", so the selection must contain no other digits.
            String id = selection.replaceAll("\\D", "");
            // The returned number is null for a contact that was added without one.
            phones.addRow(new Object[]{contacts.get(id)[1]});
            return phones;
        }
        String id = uri.getLastPathSegment();
        MatrixCursor contact = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.HAS_PHONE_NUMBER});
        // HAS_PHONE_NUMBER is "0" only when no number was given, e.g. for "No Phone".
        contact.addRow(new Object[]{id, contacts.get(id)[0], contacts.get(id)[1] == null ? "0" : "1"});
        return contact;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
