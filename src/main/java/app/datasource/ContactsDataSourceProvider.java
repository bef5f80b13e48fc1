/*
 * Reads the device address book and turns it into JSON for the inherited JSON data source.
 * executeQuery finds the matching contacts, and for each one it makes four more Data-table
 * queries: names, phones, emails and postal addresses. It builds Contact objects from those rows,
 * collects them in a ContactList and passes the serialized text to loadString. Every query goes
 * through the current activity's content resolver, and each cursor is closed in a finally block,
 * even when reading it throws.
 */
package app.datasource;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util2.Logger;
import app.wire.WireFragment;

public class ContactsDataSourceProvider extends JsonDataSource {

    /**
     * Records the node from the latest query and is not read anywhere in this class.
     */
    private com.obsavio.android.container.RootView container;

    public ContactsDataSourceProvider(DataSource datasource) {
        super(datasource);
    }

    /**
     * Reads one postal-address row per Data entry of this contact. The getString indexes follow
     * the projection order: street 0, region 1 (stored as state), postcode 2 (stored as zip), city
     * 3, country 4. Reordering the projection without changing the indexes would mix up the
     * fields.
     */
    private void loadAddresses(Contact contact) {
        final String[] projection = new String[]{
                ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
        };
        // The contact's _ID is matched against Data.CONTACT_ID, and the MIME type limits the rows
        // to one data kind. The four loaders differ only in that type and in their projection.
        final String selection = ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?";
        final String[] selectionArgs = new String[] { contact.rawContactId, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE };

        Cursor addressCursor = null;
        try {
            addressCursor = WireFragment.getCurrentActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null);

            if(addressCursor != null) {
                while(addressCursor.moveToNext()) {
                    PostalAddress address = new PostalAddress();
                    address.street = addressCursor.getString(0);
                    address.state = addressCursor.getString(1);
                    address.zip = addressCursor.getString(2);
                    address.city = addressCursor.getString(3);
                    address.country = addressCursor.getString(4);
                    contact.addresses.add(address);
                }
            }
        } finally {
            if(addressCursor != null) {
                addressCursor.close();
            }
        }
    }

    /**
     * Adds each email address row for the contact, in cursor order, and keeps duplicates.
     */
    private void loadEmails(Contact contact) {
        final String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Email.ADDRESS
        };
        final String selection = ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?";
        final String[] selectionArgs = new String[] { contact.rawContactId, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE };

        Cursor emailCursor = null;
        try {
            emailCursor = WireFragment.getCurrentActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null);

            if(emailCursor != null) {
                while(emailCursor.moveToNext()) {
                    String email = emailCursor.getString(0);
                    contact.emails.add(email);
                }
            }
        } finally {
            if(emailCursor != null) {
                emailCursor.close();
            }
        }
    }

    /**
     * Copies the structured-name columns into the contact. If several name rows exist, each one
     * overwrites the previous, so the last row wins. A null column replaces the empty-string
     * default with null.
     */
    private void loadNames(Contact contact) {
        final String[] projection = new String[]{ ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME };
        final String selection = ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?";
        final String[] selectionArgs = new String[] { contact.rawContactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };

        Cursor nameCursor = null;
        try {
            nameCursor = WireFragment.getCurrentActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null);

            if(nameCursor != null) {
                while(nameCursor.moveToNext()) {
                    contact.firstName = nameCursor.getString(0);
                    contact.lastName = nameCursor.getString(1);
                    contact.displayName = nameCursor.getString(2);
                }
            }
        } finally {
            if(nameCursor != null) {
                nameCursor.close();
            }
        }
    }

    /**
     * Adds one PhoneNumber per phone row, using only columns 0 (label) and 1 (number). The MIME
     * type and raw contact id in the projection are not read.
     */
    private void loadPhones(Contact contact) {
        final String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.LABEL, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Data.MIMETYPE, ContactsContract.Data.RAW_CONTACT_ID };
        final String selection = ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?";
        final String[] selectionArgs = new String[]{ contact.rawContactId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE };
        Logger.infoFormat("ContactsDataSourceProvider", "Selection: %s, Args: %s", selection, selectionArgs);

        Cursor phoneCursor = null;

        try {
            phoneCursor = WireFragment.getCurrentActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null);

            if(phoneCursor != null) {
                while(phoneCursor.moveToNext()) {
                    PhoneNumber phone = new PhoneNumber();
                    phone.label = phoneCursor.getString(0);
                    phone.number = phoneCursor.getString(1);

                    contact.phones.add(phone);
                }
            }
        } finally {
            if(phoneCursor != null) {
                phoneCursor.close();
            }
        }
    }

    @Override
    public void loadData(com.obsavio.android.container.RootView node, String data, String query, boolean isData) {
        // Inline data is not supported; the call logs a warning and then runs an ordinary query
        // with the same arguments, so data is passed on as the source argument.
        if(isData) {
            Logger.warn("ContactsDataSourceProvider", "Data cannot be provided for a contacts datasource.");
        }
        executeQuery(node, data, query);
    }

    @Override
    public void executeQuery(com.obsavio.android.container.RootView node, String data, String query) {
        this.container = node;

        // Let's build the query.
        final String[] projection = new String[] {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.DISPLAY_NAME
        };
        String selection = null;
        String[] selectionArgs = null;

        // An empty query or "*" leaves the selection null, which returns every contact. Any other
        // text becomes a LIKE pattern with each * turned into %, so "Jo*" matches display names
        // starting with Jo.
        if(!TextUtils.isEmpty(query) && !TextUtils.equals("*", query)) {
            selection = ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?";
            final String queryPattern = query.replace('*', '%');
            selectionArgs = new String[] { queryPattern };
        }

        ContactList contacts = new ContactList();

        Cursor contactsCursor = null;

        try {
            contactsCursor = WireFragment.getCurrentActivity().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, selection, selectionArgs, null);
            // A null cursor and an empty result are only logged. Both fall through to loadString
            // with an empty contacts array.
            if(contactsCursor == null) {
                Logger.errorFormat("ContactsDataSourceProvider", "Contacts query %s failed.", query);
            } else if(contactsCursor.getCount() <= 0) {
                Logger.infoFormat("ContactsDataSourceProvider", "Query %s returned zero rows.", query);
            } else {
                while(contactsCursor.moveToNext()) {
                    try {
                        Contact contact = new Contact();
                        // Column 0 is Contacts._ID, the key the four loaders match against
                        // Data.CONTACT_ID.
                        contact.rawContactId = contactsCursor.getString(0);
                        loadNames(contact);
                        loadPhones(contact);
                        loadEmails(contact);
                        loadAddresses(contact);

                        contacts.add(contact);
                    } catch(Exception e) {
                        Logger.errorFormat("ContactsDataSourceProvider", "Error querying contacts: %s.", e.getMessage());
                    }
                }
            }
        } finally {
            if(contactsCursor != null) {
                contactsCursor.close();
            }
        }

        // Runs after the cursor is closed, so the serialized list is handed over only once every
        // contact has been read.
        loadString(contacts.toJsonString());
    }

    private class Contact {
        /**
         * Holds the Contacts._ID despite its name, and is empty until executeQuery sets it.
         */
        public String rawContactId = "";
        public String firstName = "";
        public String lastName = "";
        public String displayName = "";
        public String notes = "";
        public final List<PhoneNumber> phones = new ArrayList<PhoneNumber>();
        public final List<String> emails = new ArrayList<String>();
        public final List<PostalAddress> addresses = new ArrayList<PostalAddress>();

        public Contact() {}

        /**
         * Builds the object as id, displayname, firstname and lastname, plus email, phone and
         * addresses arrays, each added only when its list is non-empty. putOpt leaves out null
         * names, and org.json's put with a null value leaves displayname out as well.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject obj = new JSONObject();
            obj.put("id", rawContactId);
            obj.put("displayname", displayName);
            obj.putOpt("firstname", firstName);
            obj.putOpt("lastname", lastName);
            if(!emails.isEmpty()) {
                JSONArray emailList = new JSONArray();
                for(String e : emails) {
                    emailList.put(e);
                }
                obj.put("email", emailList);
            }
            if(!phones.isEmpty()) {
                JSONArray phoneList = new JSONArray();
                for(PhoneNumber p : phones) {
                    phoneList.put(p.toJson());
                }
                obj.put("phone", phoneList);
            }
            if(!addresses.isEmpty()) {
                JSONArray addressList = new JSONArray();
                for(PostalAddress a : addresses) {
                    addressList.put(a.toJson());
                }
                obj.put("addresses", addressList);
            }
            return obj;
        }

        @Override
        public String toString() {
            try {
                // Pretty-prints with an indent of 2 and returns "" if encoding fails.
                return toJson().toString(2);
            } catch(JSONException e) {
                Logger.errorFormatWithThrowable("ContactsDataSourceProvider", e, "Error string-ifying a contact to JSON: %s.", e.getMessage());
                return "";
            }
        }
    }

    private class ContactList {
        private final List<Contact> contacts = new ArrayList<Contact>();

        public ContactList() {}

        public void add(final Contact c ) {
            contacts.add(c);
        }

        /**
         * Produces {"contacts":[...]}. A contact that fails to encode is logged and left out of
         * the array. A failure to attach the array is turned into an unchecked exception instead
         * of a partial result.
         */
        public String toJsonString() {
            JSONObject obj = new JSONObject();
            JSONArray contactsArray = new JSONArray();
            for(Contact c : contacts) {
                try {
                    JSONObject json = c.toJson();
                    contactsArray.put(json);
                } catch(JSONException e) {
                    Logger.errorFormatWithThrowable("ContactsDataSourceProvider", e, "There was an error encoding a contact to JSON: %s.", e.getMessage());
                }
            }

            try {
                obj.put("contacts", contactsArray);
            } catch (JSONException e) {
                throw new RuntimeException("Error creating a JSON array from a contacts list.  This is probably an internal programmer error.");
            }

            return obj.toString();
        }
    }

    /**
     * Both fields are filled from cursor columns and may be null. put then leaves that key out of
     * the JSON.
     */
    private class PhoneNumber {
        public String label;
        public String number;

        public JSONObject toJson() throws JSONException {
            JSONObject obj = new JSONObject();
            obj.put("label", label);
            obj.put("number", number);
            return obj;
        }
    }

    private class PostalAddress {
        public String street;
        public String city;
        public String state;
        public String zip;
        public String country;

        /**
         * putOpt drops any field the cursor left null, so an address without a city has no city
         * key.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject obj = new JSONObject();
            obj.putOpt("country", country); // Country
            obj.putOpt("street", street); // Street
            obj.putOpt("state", state);   // State
            obj.putOpt("city", city);    // City
            obj.putOpt("zip", zip);  // Zip
            return obj;
        }
    }
}
