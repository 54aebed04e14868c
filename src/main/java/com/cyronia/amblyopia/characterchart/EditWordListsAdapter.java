package com.cyronia.amblyopia.characterchart;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyronia.amblyopia.R;

import java.util.ArrayList;

/**
 * Rows for the word lists. Each row shows a recent marker, the title, an edit button for one fixed
 * list and an on/off toggle.
 */
public class EditWordListsAdapter
        extends RecyclerView.Adapter<EditWordListsAdapter.EditWordListViewHolder> {

    /**
     * Receives the requested new state. The adapter does not change the entry itself.
     */
    public interface ListToggleListener {
        void onListToggled(String listId, boolean enabled);
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class EditWordListViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;
        public TextView nameView;
        public Button editButton;
        public ImageButton activateButton;

        public EditWordListViewHolder(View v) {
            super(v);
            imageView = v.findViewById(R.id.ewl_NewListImage);
            nameView = v.findViewById(R.id.ewl_ListNameTextView);
            editButton =  v.findViewById(R.id.ewl_EditButton);
            activateButton = v.findViewById(R.id.ewl_ActivateButton);
        }
    }

    /**
     * Holds the caller's list as given. Changes made there show only after the caller notifies the
     * adapter.
     */
    private ArrayList<ActivateListsDialog.WordListEntry> items;
    private ListToggleListener listener;
    private int iconColor;
    private int activeColor;
    private int inactiveColor;

    public EditWordListsAdapter(ArrayList<ActivateListsDialog.WordListEntry> items,
                                ListToggleListener listener,
                                int iconColor, int activeColor, int inactiveColor){
        this.items = items;
        this.listener = listener;
        this.iconColor = iconColor;
        this.activeColor = activeColor;
        this.inactiveColor = inactiveColor;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public EditWordListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.edit_word_lists_adapter_item, parent, false);

        EditWordListViewHolder vh = new EditWordListViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(EditWordListViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final ActivateListsDialog.WordListEntry entry = items.get(position);

        // The icon shows only for recent entries. Tapping it, the name or the toggle all request
        // the inverse of the current state.
        holder.imageView.setVisibility(entry.isRecent ? View.VISIBLE : View.GONE);
        holder.imageView.setColorFilter(iconColor);
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, taps are ignored.
                if(listener != null){
                    listener.onListToggled(entry.listId, !entry.enabled);
                }
            }
        });

        holder.nameView.setText(entry.title);
        holder.nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onListToggled(entry.listId, !entry.enabled);
                }
            }
        });

        // Editable column:
        if(entry.listId.equals("7efa4cc7-45ca-49d4-bd6d-ef8068b3ede4")) {
            // show edit button
            holder.editButton.setTag(R.id.tagid_ListId, entry.listId);
            // Only the list with the fixed id checked above gets an edit button. Its id and title
            // ride on the button as tags and become the ListId and ListName extras read by
            // CCWordListEditActivity.
            holder.editButton.setTag(R.id.tagid_ListName, entry.title);
            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), CCWordListEditActivity.class);
                    intent.putExtra("ListId", (String) v.getTag(R.id.tagid_ListId));
                    intent.putExtra("ListName", (String) v.getTag(R.id.tagid_ListName));
                    v.getContext().startActivity(intent);
                }
            });
            // Both branches set visibility because recycled holders keep their previous state.
            holder.editButton.setVisibility(View.VISIBLE);
        }else{
            // do not show edit button
            holder.editButton.setVisibility(View.GONE);
        }

        // Activation column:
        if(entry.enabled) {
            // Enabled shows a check in activeColor; disabled shows a cross in inactiveColor.
            holder.activateButton.setImageResource(R.drawable.ic_done_white_24dp);
            holder.activateButton.setColorFilter(activeColor);
        } else {
            holder.activateButton.setImageResource(R.drawable.ic_close_white_24dp);
            holder.activateButton.setColorFilter(inactiveColor);
        }
        // The entry is captured at bind time, so the row must be rebound after its enabled state
        // changes for taps to send the right value.
        holder.activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onListToggled(entry.listId, !entry.enabled);
                }
            }
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return items.size();
    }
}
