/*
 * Base row holder for saved-item lists. Subclasses draw an item of any type and show or ignore a
 * selection state.
 */
package com.quanetix.android.savables;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class SavedItemViewHolder extends RecyclerView.ViewHolder{

    public SavedItemViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void updateUI(Object savableObject, int position);

    abstract public void setSelected(boolean isSelected);
}
