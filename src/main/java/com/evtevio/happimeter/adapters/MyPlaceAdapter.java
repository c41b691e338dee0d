/*
 * Lists the user's places in a RecyclerView, each row with a small map and marker, and can switch
 * between active places and removed places. Each of the two lists keeps its own page number,
 * more-to-load flag and in-flight flag, and showRemove decides which list counting and binding
 * read. Binding a list's last row fetches its next page. A fetch may update its list at any time
 * but notifies the view only when that list is on screen. Row taps and the remove or activate
 * button go to the listener, and removePlace and activatePlace move a model between the lists
 * locally.
 */
package com.evtevio.happimeter.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evtevio.core.api.callbacks.MyPlaceListCallback;
import com.evtevio.core.api.models.MyPlaceModel;
import com.evtevio.core.api.services.UserPlacesServices;
import com.evtevio.core.utils.HMUtils;
import com.evtevio.happimeter.R;

import java.util.ArrayList;

public class MyPlaceAdapter extends RecyclerView.Adapter<MyPlaceAdapter.MyPlaceViewHolder> {

    /**
     * Paging state for the active list, which the constructor's call to clear sets to page 1 with
     * no more-to-load.
     */
    private int page;
    private boolean needLoadMore;
    private ArrayList<MyPlaceModel> places = new ArrayList<>();
    private boolean loading;

    private int pageRemove;
    /**
     * Starts true, unlike needLoadMore, so the first switch to the removed view fetches its first
     * page on its own, while the active list waits for an explicit loadPlaces call.
     */
    private boolean needLoadMoreRemove = true;
    private ArrayList<MyPlaceModel> placesRemove = new ArrayList<>();
    private boolean loadingRemove;
    /**
     * When true, counting, binding and the row button all work on placesRemove instead of places.
     */
    private boolean showRemove;

    private Context mContext;
    private MyplaceAdapterListener listener;

    public MyPlaceAdapter(Context context, MyplaceAdapterListener listener) {
        mContext = context;
        this.listener = listener;
        clear();
    }

    @NonNull
    @Override
    public MyPlaceViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new MyPlaceViewHolder();
    }

    @Override
    public void onBindViewHolder(@NonNull MyPlaceViewHolder myPlaceViewHolder, int i) {

        // Each branch checks only the shown list's flags, so the hidden list does not page while
        // out of view.
        if (showRemove) {
            myPlaceViewHolder.configure(placesRemove.get(i));
            if (i == placesRemove.size() - 1 && needLoadMoreRemove == true) {
                loadPlacesRemoved();
            }
        } else {
            myPlaceViewHolder.configure(places.get(i));
            if (i == places.size() - 1 && needLoadMore == true) {
                loadPlaces();
            }
        }

    }

    @Override
    public int getItemCount() {
        if (showRemove) {
            return placesRemove.size();
        }
        return places.size();
    }

    public void clear() {
        needLoadMore = false;
        page = 1;
        loading = false;
        places.clear();

        needLoadMoreRemove = true;
        pageRemove = 1;
        loadingRemove = false;
        placesRemove.clear();
        // Resets both lists, setting the removed-list flag back to true so its first page loads
        // again when shown.
        notifyDataSetChanged();
    }

    public void loadPlaces() {
        if (loading == true) {
            return;
        }

        if (page == 1) {
            listener.didStartLoadingPlaces();
        }

        loading = true;
        UserPlacesServices.getUserPlaces(mContext, page, new MyPlaceListCallback() {
            @Override
            public void onSuccess(ArrayList<MyPlaceModel> data) {
                // Page 1 replaces the list and later pages append. With 20 or more rows the next
                // page is expected, with fewer paging stops, and an empty page keeps the page
                // number.
                if (page == 1) {
                    places.clear();
                }
                places.addAll(data);
                if (data.size() >= 20) {
                    needLoadMore = true;
                } else {
                    needLoadMore = false;
                }
                if (data.size() > 0) {
                    page = page + 1;
                }

                loading = false;
                // While the removed list is showing, the rows are kept but the view is not
                // refreshed; they appear when setShowRemove(false) notifies.
                if (!showRemove) {
                    notifyDataSetChanged();
                    listener.didEndLoadingPlaces(null);
                }
            }

            @Override
            public void onFailure(int errorCode, String error) {
                loading = false;
                listener.didEndLoadingPlaces(error);
            }
        });
    }

    public void loadPlacesRemoved() {
        if (loadingRemove == true) {
            return;
        }

        if (pageRemove == 1) {
            listener.didStartLoadingPlaces();
        }

        loadingRemove = true;
        UserPlacesServices.getUserPlacesRemoved(mContext, pageRemove, new MyPlaceListCallback() {
            @Override
            public void onSuccess(ArrayList<MyPlaceModel> data) {
                // Same paging rules as loadPlaces, applied to the removed list's own counters.
                if (pageRemove == 1) {
                    placesRemove.clear();
                }
                placesRemove.addAll(data);
                if (data.size() >= 20) {
                    needLoadMoreRemove = true;
                } else {
                    needLoadMoreRemove = false;
                }
                if (data.size() > 0) {
                    pageRemove = pageRemove + 1;
                }

                loadingRemove = false;
                if (showRemove) {
                    notifyDataSetChanged();
                    listener.didEndLoadingPlaces(null);
                }

            }

            @Override
            public void onFailure(int errorCode, String error) {
                loadingRemove = false;
                listener.didEndLoadingPlaces(error);
            }
        });
    }

    public void setShowRemove(boolean showRemove) {
        // A repeated value is ignored, so calling it with the current mode neither refreshes nor
        // loads.
        if (this.showRemove != showRemove) {
            this.showRemove = showRemove;
            notifyDataSetChanged();
            if (showRemove == true) {
                // Only a switch to an empty removed list that still expects rows fetches. If the
                // first fetch returned nothing, needLoadMoreRemove is false and switching again
                // does not refetch.
                if (placesRemove.size() == 0 && needLoadMoreRemove == true) {
                    loadPlacesRemoved();
                }
            }
        }
    }

    /**
     * Moves the model locally with no server call here. List.remove matches by equals, and a model
     * not found in places is still added to placesRemove.
     */
    public void removePlace(MyPlaceModel model) {
        places.remove(model);
        placesRemove.add(model);
        notifyDataSetChanged();
    }

    public void activatePlace(MyPlaceModel model) {
        placesRemove.remove(model);
        places.add(model);
        notifyDataSetChanged();
    }

    public class MyPlaceViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, OnMapReadyCallback {

        public TextView placeName;
        public TextView moodCount;
        public MapView mapView;
        public TextView removeButton;
        public MyPlaceModel model;
        GoogleMap googleMap;

        public MyPlaceViewHolder() {
            super(View.inflate(mContext, R.layout.row_my_place, null));

            mapView = itemView.findViewById(R.id.map_view);
            // A MapView draws only after its onCreate and onResume are called, so they run once
            // per holder with no saved state before the map is requested asynchronously.
            mapView.onCreate(null);
            mapView.onResume();
            mapView.getMapAsync(this);

            placeName = itemView.findViewById(R.id.place_name);
            moodCount = itemView.findViewById(R.id.mood_count);
            removeButton = itemView.findViewById(R.id.remove_button);

            View card = itemView.findViewById(R.id.place_card);
            card.setOnClickListener(this);

            removeButton.setOnClickListener(this);
        }

        public void configure(MyPlaceModel model) {

            this.model = model;

            // The map may not be ready yet, and onMapReady repeats configMap once it is, so
            // whichever of the two happens last draws the marker.
            if (googleMap != null) {
                configMap();
            }

            if (model.label != null) {
                placeName.setText(model.label);
                placeName.setTextColor(ContextCompat.getColor(mContext, R.color.textDark));
            } else {
                // A place with no label shows placeholder text in the normal color instead of the
                // dark one.
                placeName.setText("No name");
                placeName.setTextColor(ContextCompat.getColor(mContext, R.color.normal));
            }
            moodCount.setText("" + model.count);

            // The button text follows the mode, and onClick reads the same flag to choose remove
            // or activate.
            if (showRemove) {
                removeButton.setText("Activate");
            } else {
                removeButton.setText("Remove");
            }
        }

        @Override
        public void onClick(View view) {
            // Clicks before the first configure are ignored.
            if (model != null) {
                if (view.getId() == R.id.remove_button) {
                    if (showRemove) {
                        listener.didActivatePlace(model);
                    } else {
                        listener.didRemovePlace(model);
                    }
                } else {
                    listener.didSelectPlace(model, this);
                }
            }

        }

        @Override
        public void onMapReady(GoogleMap map) {
            googleMap = map;
            // Scroll gestures are turned off, so the small map stays on the place it was moved to.
            googleMap.getUiSettings().setScrollGesturesEnabled(false);
            if (model != null) {
                configMap();
            }
        }

        private void configMap() {
            LatLng position = new LatLng(model.latitude, model.longitude);
            // Centres on the place at zoom 14, then clears earlier markers so a recycled holder
            // shows only its current place.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 14f));
            googleMap.clear();

            MarkerOptions marker = new MarkerOptions();
            marker.position(position);
            marker.icon(BitmapDescriptorFactory.fromBitmap(HMUtils.getSimpleLocationBitmap(mContext)));
            googleMap.addMarker(marker);
        }
    }

    public interface MyplaceAdapterListener {
        void didSelectPlace(MyPlaceModel model, MyPlaceViewHolder holder);

        void didRemovePlace(MyPlaceModel model);

        void didActivatePlace(MyPlaceModel model);

        void didStartLoadingPlaces();

        void didEndLoadingPlaces(String error);
    }


}
