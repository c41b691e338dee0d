/*
 * Wraps a Spinner under a title, inflated from view_form_spinner, and feeds it string items
 * through the inner FormSpinnerAdapter. setData, and the hm_array attribute at construction, swap
 * the adapter's array and tell the spinner to refresh. The getters and setSelection forward to the
 * spinner, and item selection reaches callers through an item click listener.
 */
package com.evtevio.happimeter.customViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.evtevio.happimeter.R;

public class HMSpinnerForm extends LinearLayout {

    private TextView title;
    private Spinner spinner;
    private FormSpinnerAdapter adapter;

    public HMSpinnerForm(Context context) {
        super(context);
        configure(null);
    }

    public HMSpinnerForm(Context context, AttributeSet attrs){
        super(context, attrs);
        configure(attrs);
    }

    public HMSpinnerForm(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        configure(attrs);
    }

    public HMSpinnerForm(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        super(context, attrs, defStyleAttr, defStyleRes);
        configure(attrs);
    }

    private void configure(AttributeSet attrs){
        View.inflate(getContext(), R.layout.view_form_spinner, this);

        title = (TextView) findViewById(R.id.title);
        spinner = (Spinner) findViewById(R.id.spinner);
        // The adapter is attached before attributes are read, so setData from hm_array notifies a
        // spinner that already uses it.
        adapter = new FormSpinnerAdapter();
        spinner.setAdapter(adapter);

        TypedArray typedArray = null;
        if (attrs != null) {
            typedArray = getContext().getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.HMSpinnerForm,
                    0, 0);

            if (typedArray.hasValue(R.styleable.HMSpinnerForm_hm_title)) {
                String titleString = typedArray.getString(R.styleable.HMSpinnerForm_hm_title);
                if (titleString == null) {
                    titleString = getResources().getString(typedArray.getResourceId(R.styleable.HMSpinnerForm_hm_title, R.string.empty));
                }
                setTitle(titleString);
            }

            if (typedArray.hasValue(R.styleable.HMSpinnerForm_hm_array)) {
                // Read as an array resource id, with R.array.empty as the fallback.
                String[] items = getResources().getStringArray(typedArray.getResourceId(R.styleable.HMSpinnerForm_hm_array, R.array.empty));
                setData(items);
            }
            typedArray.recycle();
        }
    }

    public void setTitle(String t){
        title.setText(t);
    }

    public void setData(String[] d){
        // Stores the caller's array itself, so later changes to it appear only after another
        // notifyDataSetChanged. A null array gives an empty spinner.
        adapter.items = d;
        adapter.notifyDataSetChanged();
    }

    public int getSelectedItemPosition(){
        return spinner.getSelectedItemPosition();
    }

    /**
     * Ids come from FormSpinnerAdapter.getItemId, so this equals the selected position.
     */
    public long getSelectedItemId(){
        return spinner.getSelectedItemId();
    }

    /**
     * Needs a selection: with no items the spinner's selected item is null and toString throws.
     */
    public String getSelectedItem(){
        return spinner.getSelectedItem().toString();
    }

    public void setSelection(int position){
        spinner.setSelection(position);
    }

    /**
     * A Spinner takes no item click listener, so the listener hears each item selected instead;
     * null removes it.
     */
    public void setOnItemClickListener(final AdapterView.OnItemClickListener listener){
        spinner.setOnItemSelectedListener(listener == null ? null : new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemClick(parent, view, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the spinner is toggled; super is not called, so the container's own enabled state
        // is unchanged.
        spinner.setEnabled(enabled);
    }

    /**
     * A non-static inner class, so getView can use the outer view's context to inflate rows.
     */
    class FormSpinnerAdapter extends BaseAdapter {

        /**
         * Set directly by setData; may be null, which getCount treats as empty.
         */
        String[] items;

        @Override
        public int getCount() {
            if (items != null){
                return items.length;
            }
            return 0;
        }

        @Override
        public String getItem(int position) {
            // Positions at or past the end give null instead of an exception, and getView then
            // shows empty text.
            if (items != null  && position < items.length){
                return items[position];
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Reuses the recycled row when the spinner supplies one; otherwise inflates
            // row_spinner with no parent.
            if (view == null){
                view = View.inflate(getContext(), R.layout.row_spinner, null);
            }

            ((TextView)view.findViewById(R.id.text)).setText(getItem(position));
            return view;
        }
    }
}
