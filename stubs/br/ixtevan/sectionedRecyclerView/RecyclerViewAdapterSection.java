/* Replacement for the unserved library br.ixtevan.sectionedRecyclerView: one section of a SectionedRecyclerViewAdapter. */
package br.ixtevan.sectionedRecyclerView;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Class : RecyclerViewAdapterSection
 * <p>
 * Description : A block of rows inside a SectionedRecyclerViewAdapter, with an optional header
 * row above them. Row positions given to the section count from 0 within the section.
 *
 * @param <VH> the view holder of the section's rows
 */
public abstract class RecyclerViewAdapterSection<VH extends RecyclerView.ViewHolder> {

    /**
     * The adapter this section was added to; null until addSection.
     */
    SectionedRecyclerViewAdapter adapter;

    /**
     * Creates the view holder of one row.
     *
     * @return a new view holder
     */
    public abstract VH onCreateViewHolder();

    /**
     * Fills a row.
     *
     * @param holder   the row's view holder
     * @param position the row's position within this section
     */
    public abstract void onBindViewHolder(VH holder, int position);

    /**
     * @return the number of rows in this section, header not counted
     */
    public abstract int getItemCount();

    /**
     * @return true when the section shows a header row above its rows
     */
    public boolean hasHeader() {
        return false;
    }

    /**
     * @return the layout inflated for the header row
     */
    public int getHeaderLayout() {
        return 0;
    }

    /**
     * Fills the header row.
     *
     * @param view the inflated header layout
     */
    public void onBindHeaderView(View view) {
    }

    /**
     * Redraws the owning adapter. Does nothing before the section is added to one.
     */
    public void notifyDataSetChanged() {
        if (adapter != null) {
            adapter.dataSetChanged();
        }
    }

    /**
     * Number of adapter positions the section takes, header included.
     */
    int getPositionCount() {
        return getItemCount() + (hasHeader() ? 1 : 0);
    }

    @SuppressWarnings("unchecked")
    void bindItem(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((VH) holder, position);
    }
}
