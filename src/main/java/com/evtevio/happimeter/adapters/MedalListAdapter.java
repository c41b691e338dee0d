/*
 * Shows a list of medals in a RecyclerView, fetching them from the server when the device is
 * online and otherwise reading the copy kept in the local database. On a successful fetch the rows
 * become the adapter's data and are also written to the database, so a later offline load has
 * something to show. A failed fetch falls back to the same database read. An optional listener
 * hears when loading starts and ends, and loadMedals must be called for any rows to appear, since
 * the list starts null and getItemCount reports zero until then.
 */
package com.evtevio.happimeter.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.ixtevan.reflectiondatabase.queries.Delete;
import br.ixtevan.reflectiondatabase.queries.InsertMany;
import br.ixtevan.reflectiondatabase.queries.Select;
import br.ixtevan.reflectiondatabase.utils.AsyncQueryCallback;

import com.evtevio.core.api.callbacks.MedalCallback;
import com.evtevio.core.api.models.MedalModel;
import com.evtevio.core.api.services.TreeNodeServices;
import com.evtevio.core.utils.NetworkUtils;
import com.evtevio.happimeter.R;

import java.util.ArrayList;
import java.util.List;

public class MedalListAdapter extends RecyclerView.Adapter<MedalListAdapter.MedalViewHolder> {

    private Context mContext;
    private ArrayList<MedalModel> medals;
    /**
     * Optional, and every call on it is null-checked, so the adapter works with no listener set.
     */
    public MedalListAdapterListener listener;

    public MedalListAdapter(Context context) {
        mContext = context;
    }

    public void loadMedals() {

        if (this.listener != null) {
            this.listener.didStartLoading();
        }

        if (NetworkUtils.isOnline(mContext)) {
            TreeNodeServices.getMedals(mContext, new MedalCallback() {
                @Override
                public void onSuccess(ArrayList<MedalModel> rows) {
                    // The fetched list itself becomes the backing data, so the view shows it even
                    // if the database write below throws.
                    medals = rows;

                    try {
                        MedalModel[] array = rows.toArray(new MedalModel[rows.size()]);
                        // Stored medals are deleted and the fetched ones inserted, each run
                        // asynchronously with a null callback, so the list is refreshed without
                        // waiting on the database.
                        Delete.from(MedalModel.class).executeAsync(null);
                        InsertMany.into(MedalModel.class).addModel(array).executeAsync(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    notifyDataSetChanged();

                    if (listener != null) {
                        listener.didEndLoading();
                    }
                }

                @Override
                public void onFailure(int status, String message) {
                    loadOffline();
                    if (listener != null) {
                        listener.didEndLoading();
                    }
                }
            });
        } else {
            // Offline, no request is made, and the database read reports the end of loading
            // itself.
            loadOffline();
        }


    }

    private void loadOffline() {
        Select.from(MedalModel.class).executeAsync(new AsyncQueryCallback<MedalModel>() {
            @Override
            public void onBack(List<MedalModel> rows) {
                // A null result leaves the current list unchanged, but the listener is still told
                // loading ended.
                if (rows != null) {
                    medals = new ArrayList<>();
                    medals.addAll(rows);
                    notifyDataSetChanged();
                }

                if (listener != null) {
                    listener.didEndLoading();
                }
            }
        });
    }

    @NonNull
    @Override
    public MedalViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new MedalViewHolder();
    }

    @Override
    public void onBindViewHolder(@NonNull MedalViewHolder medalViewHolder, int i) {
        MedalModel model = medals.get(i);
        medalViewHolder.configureWithMedal(model);
    }

    @Override
    public int getItemCount() {
        if (medals != null) {
            return medals.size();
        }
        return 0;
    }

    class MedalViewHolder extends RecyclerView.ViewHolder  {

        ImageView image;
        TextView title;
        TextView text;
        TextView count;

        public MedalViewHolder() {
            // Inflated with no parent, so the row's layout params are not taken from the
            // RecyclerView.
            super(View.inflate(mContext, R.layout.row_medal, null));

            image = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.title);
            text = itemView.findViewById(R.id.text);
            count = itemView.findViewById(R.id.count);

        }

        public void configureWithMedal(MedalModel medal) {
            image.setImageBitmap(medal.getMedal(mContext));
            title.setText(medal.title);
            text.setText(medal.text);
            // Concatenating with an empty string turns the count into text, because passing the
            // int directly would be read as a string resource id.
            count.setText("" + medal.count);
        }
    }

    public interface MedalListAdapterListener {
        void didStartLoading();
        void didEndLoading();
    }

}
