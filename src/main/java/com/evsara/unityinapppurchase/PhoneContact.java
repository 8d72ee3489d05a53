/*
 * Reads the device contacts that have at least one phone number and turns them into JSON.
 * getContacts walks the contacts table in ascending display-name order. For each contact flagged
 * as having a phone number, it runs a second query on the phone table by contact id to gather that
 * contact's numbers. toJson then serializes the list with the plugin's shared Gson, under the keys
 * name and numbers.
 */
package com.evsara.unityinapppurchase;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PhoneContact {

	@SerializedName("name")
	public String contactName;

	/**
	 * Stays null when the phone query returns no rows for the contact.
	 */
	@SerializedName("numbers")
	public ArrayList<String> contactsPhoneNumber;

	public static String toJson(List<PhoneContact> contacts) {
		return IabPlugin.getGson().toJson(contacts);
	}

	public static ArrayList<PhoneContact> getContacts(Context c) {
	    ArrayList<PhoneContact> contacts = new ArrayList<PhoneContact>();
	    ContentResolver contentResolver = c.getContentResolver();
	    // Both queries go through the contacts provider, so the app needs the contacts read
	    // permission.
	    Cursor cursor =
	            contentResolver.query(
	                    ContactsContract.Contacts.CONTENT_URI, null, null, null, "display_name ASC");
	    if (cursor != null) {
	        if (cursor.getCount() > 0) {
	            if (cursor.moveToFirst()) {
	                do {
	                    PhoneContact aContact = new PhoneContact();

	                    // Contacts without a phone number are skipped entirely and never added to
	                    // the result.
	                    if (cursor
	                            .getInt(cursor
	                                    .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {

	                        long id =
	                                cursor.getLong(cursor
	                                        .getColumnIndex(ContactsContract.Contacts._ID));

	                        aContact.contactName = cursor.getString(cursor.
	                                getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));


	                        // The contact id is bound as a string selection argument, so only this
	                        // contact's rows come back. Each row holds one number, so a contact
	                        // with two numbers yields a two-item list.
	                        Cursor pCursor =
	                                contentResolver
	                                        .query(
	                                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
	                                                new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
	                                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID
	                                                        + " = ?",
	                                                new String[] { id + "" }, null);
	                        if (pCursor != null) {
	                            if (pCursor.getCount() > 0) {
	                                aContact.contactsPhoneNumber = new ArrayList<String>();
	                                while (pCursor.moveToNext()) {
	                                    String phoneNo =
	                                            pCursor.getString(pCursor
	                                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
	                                    aContact.contactsPhoneNumber.add(phoneNo);
	                                }
	                            }
	                            // Each per-contact cursor is closed inside the loop, so cursors do
	                            // not pile up across many contacts.
	                            pCursor.close();
	                        }
	                        contacts.add(aContact);
	                    }
	                } while (cursor.moveToNext());
	            }
	        }
	        cursor.close();
	    }
	    return contacts;
	}

}
