/* Replacement for the unserved library br.ixtevan.sectionedRecyclerView: a RecyclerView adapter made of sections, each with an optional header. */
package br.ixtevan.sectionedRecyclerView;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Class : SectionedRecyclerViewAdapter
 * <p>
 * Description : Lists its sections one after the other, in the order they were added. Each
 * section shows its header row (when it has one) and then its rows.
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final ArrayList<RecyclerViewAdapterSection<?>> sections = new ArrayList<>();

    private boolean stickHeader;

    /**
     * Appends a section after the ones already added.
     *
     * @param section the section to show
     */
    public void addSection(RecyclerViewAdapterSection<?> section) {
        section.adapter = this;
        sections.add(section);
        notifyDataSetChanged();
    }

    /**
     * Kept as a setting only; headers scroll with their rows.
     *
     * @param stickHeader true to ask for sticky headers
     */
    public void setStickHeader(boolean stickHeader) {
        this.stickHeader = stickHeader;
    }

    /**
     * Redraws every section.
     */
    public void dataSetChanged() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (RecyclerViewAdapterSection<?> section : sections) {
            count += section.getPositionCount();
        }
        return count;
    }

    /**
     * The view type says the section (index * 2) and whether the row is its header (+0) or one of
     * its rows (+1).
     */
    @Override
    public int getItemViewType(int position) {
        int start = 0;
        for (int i = 0; i < sections.size(); i++) {
            RecyclerViewAdapterSection<?> section = sections.get(i);
            int count = section.getPositionCount();
            if (position < start + count) {
                boolean header = section.hasHeader() && position == start;
                return i * 2 + (header ? 0 : 1);
            }
            start += count;
        }
        throw new IndexOutOfBoundsException("No row at position " + position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerViewAdapterSection<?> section = sections.get(viewType / 2);
        if (viewType % 2 == 0) {
            View header = LayoutInflater.from(parent.getContext()).inflate(section.getHeaderLayout(), parent, false);
            return new HeaderViewHolder(header);
        }
        return section.onCreateViewHolder();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int start = 0;
        for (RecyclerViewAdapterSection<?> section : sections) {
            int count = section.getPositionCount();
            if (position < start + count) {
                int inSection = position - start;
                if (section.hasHeader()) {
                    if (inSection == 0) {
                        section.onBindHeaderView(holder.itemView);
                        return;
                    }
                    inSection--;
                }
                section.bindItem(holder, inSection);
                return;
            }
            start += count;
        }
    }

    /**
     * Holds an inflated header layout.
     */
    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }
}
