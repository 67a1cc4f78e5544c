/*
 * Backs a RecyclerView of contacts: each row shows the contact's name and a letter avatar, and a
 * tap hands that contact to the OnContactClickListener given at construction. onCreateViewHolder
 * and onBindViewHolder delegate to the public createContactViewHolder and bindContactViewHolder,
 * which inflate a row and bind the contact at a position. The adapter keeps the list it was built
 * with and refills it in place on setItems.
 */
package com.belnorex.privacyvault.adapter;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnorex.privacyvault.R;
import com.belnorex.privacyvault.contacts.Contact;

import java.util.List;

public class ContactListAdapter extends RecyclerView.Adapter<ContactListAdapter.ContactViewHolder> {

    private List<Contact> items;

    private final OnContactClickListener listener;
    
    /**
     * Callback for a tapped row; it receives the Contact that was bound to that row when it was
     * last bound.
     */
    public interface OnContactClickListener
    {
    	public void onContactClick(Contact item);
    }

    public ContactListAdapter(List<Contact> items, OnContactClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent,  int viewType) {
		return createContactViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
		bindContactViewHolder(holder, position);
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public ImageView avatarView;

        public ContactViewHolder(View v) {
            super(v);
            nameView = (TextView) v.findViewById(R.id.txt_contact_name);
            avatarView = (ImageView) v.findViewById(R.id.img_contact);
        }

        /**
         * A new click listener is set on each bind, so a recycled row reports the contact it now
         * shows; a name of length zero makes substring(0,1) throw.
         */
        public void bind(final Contact item, final OnContactClickListener listener) {
            nameView.setText(item.getName());

            // letter avatar: first character of the name on a generated color
            Drawable drawable = com.belnorex.a.LetterAvatar.create()
                    .show(item.getName().substring(0,1), com.belnorex.a.a.AvatarPalette.MATERIAL.randomColor());

            avatarView.setImageDrawable(drawable);

            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onContactClick(item);
                }
            });
        }
    }

    /**
     * Copies into the list held since construction, so the caller's original list changes too.
     * Passing that same list keeps it as it is.
     */
    public void setItems(List<Contact> list){
        if (items != list) {
            items.clear();
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    public ContactViewHolder createContactViewHolder(ViewGroup parent,  int viewType) {
        // Inflated with attachToRoot false so the RecyclerView adds the row itself while the
        // parent's layout params still apply.
        return new ContactViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.c_contact_list_row, parent, false));
    }

    public void bindContactViewHolder(ContactViewHolder holder, int position) {
        holder.bind(items.get(position), listener);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }
}
