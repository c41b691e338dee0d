/*
 * Edits one custom activity, or creates one when the static activity field is null. onCreate fills
 * the name form, preselects the model's icon in an inner icon-grid adapter and labels the toggle
 * button Disable or Enable. Saving checks the name and icon, then calls editActivity or
 * createActivity. The toggle button calls disableActivity, or editActivity with enabled set to
 * true. Each successful server call sets RESULT_OK so the list screen reloads, and finish clears
 * the static field so the next launch starts empty.
 */
package com.evtevio.happimeter.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evtevio.core.api.callbacks.StringCallback;
import com.evtevio.core.api.models.ActivityModel;
import com.evtevio.core.api.services.ActivitiesServices;
import com.evtevio.core.models.HMDialogBuilder;
import com.evtevio.core.utils.ActivityUtils;
import com.evtevio.core.utils.HMUtils;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.customViews.CustomActivityViewHolder;
import com.evtevio.happimeter.customViews.HMForm;
import com.jaeger.library.StatusBarUtil;

public class CustomActivityDetailActivity extends AppCompatActivity{

    /**
     * Set by CustomActivitiesActivity.didSelectActivity before launch and cleared in finish. On
     * success it is changed in place, so it is the same object the list screen passed in.
     */
    public static ActivityModel activity;

    private HMForm name;
    private RecyclerView recyclerView;
    private Button deleteButton;
    private CustomActivityAdapter adapter;

    @Override
    protected void onCreate(Bundle bundle){
        super.onCreate(bundle);
        setContentView(R.layout.activity_custom_activity_detail);
        StatusBarUtil.setTranslucent(this, 0);

        name = findViewById(R.id.name);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        adapter = new CustomActivityAdapter();
        recyclerView.setAdapter(adapter);
        deleteButton = findViewById(R.id.delete_button);

        updateActivityInfo();

    }

    @Override
    public void finish(){
        super.finish();
        // Cleared after finishing so that a later launch from the add button, which does not set
        // the field, opens in create mode.
        activity = null;
    }

    /**
     * In create mode nothing is filled in, and the delete button keeps whatever visibility the
     * layout gives it.
     */
    private void updateActivityInfo(){
        if(activity != null){
            name.setText(activity.name);
            adapter.select(activity.icon);
            deleteButton.setVisibility(View.VISIBLE);
            // The label names the action the button will perform, which is the opposite of the
            // current state.
            if(activity.enabled){
                deleteButton.setText("Disable");
            }else{
                deleteButton.setText("Enable");
            }
        }
    }

    public void closePressed(View v){
        onBackPressed();
    }

    public void savePressed(View v){
        // Trimmed so that a name of only spaces fails the empty check below.
        String name = this.name.getText().trim();

        if(name.length()==0){
            this.name.setError("Enter the activity name");
            return;
        }else if(adapter.selectedIcon == -1){
            HMDialogBuilder.dialogWithMessage(this, "Select one icon");
            return;
        }

        if(activity != null){

            HMUtils.showIndicator(this);
            // The existing enabled flag is resent unchanged; the icon goes to the server as its
            // string key, not as its index.
            ActivitiesServices.editActivity(this, activity.id, name, adapter.icons[adapter.selectedIcon], activity.enabled, new StringCallback() {
                @Override
                public void onSuccess(String message) {
                    HMUtils.dismissIndicator();
                    setResult(RESULT_OK);
                    // The local model is updated only after the server confirms, and the screen
                    // stays open for further edits.
                    activity.name = name;
                    activity.icon = adapter.icons[adapter.selectedIcon];
                    HMDialogBuilder.dialogWithMessage(CustomActivityDetailActivity.this, message);
                }

                @Override
                public void onFailure(int code, String message) {
                    HMUtils.dismissIndicator();
                    HMDialogBuilder.dialogWithMessage(CustomActivityDetailActivity.this, message);
                }
            });

        }else{

            HMUtils.showIndicator(this);
            ActivitiesServices.createActivity(this, name, adapter.icons[adapter.selectedIcon], new StringCallback() {
                @Override
                public void onSuccess(String message) {
                    HMUtils.dismissIndicator();
                    // After a create the dialog cannot be cancelled, and its OK button sets the
                    // result and leaves. The user must acknowledge before returning to the list.
                    HMDialogBuilder.dialogWithMessage(
                            CustomActivityDetailActivity.this, message, "OK",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    setResult(RESULT_OK);
                                    CustomActivityDetailActivity.this.onBackPressed();
                                }
                            }, null, null
                    ).setCancelable(false);
                }

                @Override
                public void onFailure(int code, String message) {
                    HMUtils.dismissIndicator();
                    HMDialogBuilder.dialogWithMessage(CustomActivityDetailActivity.this, message);
                }
            });

        }

    }

    /**
     * Relies on activity being set; the button is made visible only in updateActivityInfo, which
     * runs only for an existing model.
     */
    public void deletePressed(View v){

        HMUtils.showIndicator(this);
        if(activity.enabled){
            ActivitiesServices.disableActivity(this, activity.id, new StringCallback() {
                @Override
                public void onSuccess(String message) {
                    HMUtils.dismissIndicator();
                    setResult(RESULT_OK);
                    activity.enabled = false;
                    updateActivityInfo();
                    HMDialogBuilder.dialogWithMessage(CustomActivityDetailActivity.this, message);
                }

                @Override
                public void onFailure(int code, String message) {
                    HMUtils.dismissIndicator();
                    HMDialogBuilder.dialogWithMessage(CustomActivityDetailActivity.this, message);
                }
            });
        }else{
            HMUtils.showIndicator(this);
            // Re-enabling goes through editActivity, resending the stored name and icon with
            // enabled set to true.
            ActivitiesServices.editActivity(this, activity.id, activity.name, activity.icon, true, new StringCallback() {
                @Override
                public void onSuccess(String message) {
                    HMUtils.dismissIndicator();
                    setResult(RESULT_OK);
                    activity.enabled = true;
                    // Re-running updateActivityInfo flips the button label to match the new state.
                    updateActivityInfo();
                    HMDialogBuilder.dialogWithMessage(CustomActivityDetailActivity.this, message);
                }

                @Override
                public void onFailure(int code, String message) {
                    HMUtils.dismissIndicator();
                    HMDialogBuilder.dialogWithMessage(CustomActivityDetailActivity.this, message);
                }
            });
        }

    }

    /**
     * Inner class so it can use the enclosing activity as its Context. It shows a fixed grid of
     * icons in which selectedIcon indexes icons, with -1 meaning none.
     */
    class CustomActivityAdapter extends RecyclerView.Adapter<CustomActivityViewHolder> implements View.OnClickListener{

        /**
         * Keys are turned into drawables by ActivityUtils.imageResource. The array order fixes
         * each icon's grid position.
         */
        final String[] icons;
        {
            icons = new String[]{
                    "act_bike",
                    "act_card",
                    "act_cat",
                    "act_chat",
                    "act_dog",
                    "act_drink",
                    "act_drums",
                    "act_guitar",
                    "act_joystick",
                    "act_montain",
                    "act_movies",
                    "act_piano",
                    "act_plane",
                    "act_play",
                    "act_run",
                    "act_shop",
                    "act_swim",
                    "act_theater"
            };
        }

        int selectedIcon = -1;

        @Override
        public CustomActivityViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
            // Each holder's icon is made clickable with this adapter as the listener, and its name
            // label is hidden because only icons are shown.
            CustomActivityViewHolder vh = new CustomActivityViewHolder(CustomActivityDetailActivity.this);
            vh.icon.setClickable(true);
            vh.icon.setOnClickListener(this);
            vh.name.setVisibility(View.GONE);
            return vh;
        }

        /**
         * This is a linear search; setting i to icons.length ends the loop at the first match. For
         * example, "act_dog" gives index 4. With no match, selectedIcon and the grid stay
         * unchanged.
         */
        public void select(String icon){
            for(int i = 0; i < icons.length; i++){
                if(icon.compareTo(icons[i])==0){
                    selectedIcon = i;
                    notifyDataSetChanged();
                    i = icons.length;
                }
            }
        }

        @Override
        public void onBindViewHolder(CustomActivityViewHolder holder, int position){
            holder.icon.setImageResource(ActivityUtils.imageResource(CustomActivityDetailActivity.this, icons[position]));

            // The selected icon is tinted with the brand color and all others with textLight.
            if(position == selectedIcon) {
                holder.icon.setColorFilter(ContextCompat.getColor
                        (
                                CustomActivityDetailActivity.this, R.color.brand
                        ));
            }else{
                holder.icon.setColorFilter(ContextCompat.getColor
                        (
                                CustomActivityDetailActivity.this, R.color.textLight
                        ));
            }
            // The position is stored as a tag so onClick can recover the index from the tapped
            // view.
            holder.icon.setTag(position);
        }

        @Override
        public int getItemCount(){
            return this.icons.length;
        }

        @Override
        public void onClick(View v){
            // Tapping position 2 sets selectedIcon to 2. A full refresh rebinds every cell so the
            // old selection turns back to textLight.
            selectedIcon = (Integer) v.getTag();
            notifyDataSetChanged();
        }
    }
}
