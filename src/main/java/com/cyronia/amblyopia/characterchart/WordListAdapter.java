/*
 * Shows each WordItem's word as one text row in a RecyclerView. The adapter keeps the caller's
 * list itself, not a copy, so getItemCount and binding always read its current contents. The
 * caller changes that list and then calls insertItem or removeItem, which only notify the matching
 * position.
 */
package com.cyronia.amblyopia.characterchart;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyronia.amblyopia.R;

import java.util.ArrayList;

public class WordListAdapter extends RecyclerView.Adapter<WordListAdapter.WordListViewHolder>
{
    private ArrayList<CCWordListEditActivity.WordItem> words;

    public static class WordListViewHolder extends RecyclerView.ViewHolder
    {
        public TextView nameView;

        public WordListViewHolder(View itemView)
        {
            super(itemView);
            nameView = itemView.findViewById(R.id.wle_wordTextView);
        }
    }

    public WordListAdapter(ArrayList<CCWordListEditActivity.WordItem> data)
    {
        this.words = data;
    }

    @Override
    public void onBindViewHolder(WordListViewHolder viewHolder, int position)
    {
        CCWordListEditActivity.WordItem item = this.words.get(position);
        viewHolder.nameView.setText(item.word);
    }

    @Override
    public WordListAdapter.WordListViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // create a new view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because the RecyclerView adds the row view itself.
        View itemView = inflater.inflate(R.layout.word_list_edit_adapter_item, parent, false);
        WordListViewHolder viewHolder = new WordListViewHolder(itemView);
        return viewHolder;
    }

    /**
     * The item must already be in the list at position; this method only sends the notification.
     */
    public void insertItem(int position)
    {
        notifyItemInserted(position);
    }

    public void removeItem(int position)
    {
        notifyItemRemoved(position);
    }

    @Override
    public int getItemCount()
    {
        return this.words.size();
    }
}
