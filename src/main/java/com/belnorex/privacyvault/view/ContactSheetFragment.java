/*
 * Bottom sheet that reads a contact's id, name and decoy flag from its arguments, loads the
 * matching numbers from ContactsDatabase and shows one row per number. Restore inserts the contact
 * into the phone's contacts provider as one batch, and only if that succeeds asks the host
 * activity to remove it from the vault. Delete asks for removal straight away. Removal casts
 * getActivity to ContactActionListener, so the host activity must implement it; the sheet then
 * dismisses itself.
 */
package com.belnorex.privacyvault.view;

import android.content.ContentProviderOperation;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnorex.privacyvault.R;
import com.belnorex.privacyvault.contacts.ContactNumber;
import com.belnorex.privacyvault.contacts.ContactsDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom sheet of one hidden contact: its name and numbers, with Restore (back to the phone's
 * contacts) and Delete. Either one ends with the host's onContactRemoved, which drops the contact
 * from the vault.
 */
public class ContactSheetFragment extends BottomSheetDialogFragment {

    /**
     * Implemented by the host activity; the sheet itself deletes nothing from ContactsDatabase.
     */
    public interface ContactActionListener {
        void onContactRemoved(int contactID);
    }

    int contactId;
    String contactName;
    boolean fakePasscode;
    List<ContactNumber> numbers;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.c_contact_sheet, container, false);

        // The arguments must be set by whoever shows the sheet; ContactID and ContactName have no
        // fallback, while FakePasscode defaults to false.
        contactId = getArguments().getInt("ContactID");
        contactName = getArguments().getString("ContactName");
        fakePasscode = getArguments().getBoolean("FakePasscode", false);

        // Numbers come from the same set, real or decoy, as the list that opened the sheet.
        ContactsDatabase vault = new ContactsDatabase(getActivity());
        numbers = fakePasscode ? vault.getFakeContactNumbers(contactId) : vault.getContactNumbers(contactId);

        ((TextView) view.findViewById(R.id.txt_sheet_contact_name)).setText(contactName);
        LinearLayout numberList = view.findViewById(R.id.lout_sheet_numbers);
        for (ContactNumber number : numbers) {
            // Inflated with the parent for layout params but not attached, so each row is added
            // explicitly.
            TextView row = (TextView) inflater.inflate(R.layout.c_contact_sheet_number, numberList, false);
            row.setText(number.getNumber());
            numberList.addView(row);
        }

        view.findViewById(R.id.btn_sheet_restore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The contact leaves the vault only after the batch succeeds; a failed restore
                // keeps it hidden.
                if (restoreToPhone()) {
                    Toast.makeText(getActivity(), contactName + " restored to contacts", Toast.LENGTH_SHORT).show();
                    removeFromVault();
                } else {
                    Toast.makeText(getActivity(), "Contact could not be restored", Toast.LENGTH_SHORT).show();
                }
            }
        });
        view.findViewById(R.id.btn_sheet_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeFromVault();
            }
        });
        return view;
    }

    /**
     * Writes the contact back to the phone: a raw contact with its name and every number.
     */
    private boolean restoreToPhone() {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // A null account type and name create a raw contact that belongs to no sync account.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contactName)
                .build());
        for (ContactNumber number : numbers) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number.getNumber())
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                    .build());
        }
        try {
            // applyBatch runs all the inserts in one call; any exception, including a
            // SecurityException when the contacts write permission is missing, returns false.
            getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void removeFromVault() {
        ((ContactActionListener) getActivity()).onContactRemoved(contactId);
        dismiss();
    }
}
