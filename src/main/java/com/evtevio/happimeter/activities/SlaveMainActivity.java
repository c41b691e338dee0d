/*
 * Phone-side screen listing watch nodes in two sections, one per node list kept by the
 * ConnectionUtils singleton. Local broadcasts make the activity re-read those lists and rebind the
 * rows. Every row button routes to the activity's single onClick, which reads the row's Node from
 * the view tag. Connecting opens a shared login dialog; AuthServices then authenticates, fetches
 * the user's profile and stores token plus profile per node id in PreferenceData. lastNode links
 * the shared dialogs to the row that opened them, and onCreate also starts upload services for
 * pending rows and asks for location permission.
 */
package com.evtevio.happimeter.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.ixtevan.reflectiondatabase.model.DaoModel;
import br.ixtevan.sectionedRecyclerView.RecyclerViewAdapterSection;
import br.ixtevan.sectionedRecyclerView.SectionedRecyclerViewAdapter;

import com.google.android.gms.wearable.Node;
import com.evtevio.core.api.callbacks.MeCallback;
import com.evtevio.core.api.callbacks.StringCallback;
import com.evtevio.core.api.models.MeModel;
import com.evtevio.core.api.models.SensorMeasurementModel;
import com.evtevio.core.api.services.AuthServices;
import com.evtevio.core.models.HMDialogBuilder;
import com.evtevio.core.models.SurveyModel;
import com.evtevio.core.utils.DateUtils;
import com.evtevio.core.utils.HMUtils;
import com.evtevio.core.utils.NetworkUtils;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.customViews.HMForm;
import com.evtevio.happimeter.customViews.HMSpinnerForm;
import com.evtevio.happimeter.models.ConnectionUserModel;
import com.evtevio.happimeter.services.SlaveSendSensorDataService;
import com.evtevio.happimeter.services.SlaveSendSurveyDataService;
import com.evtevio.happimeter.utils.ConnectionUtils;
import com.evtevio.happimeter.utils.PreferenceData;
import com.jaeger.library.StatusBarUtil;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class SlaveMainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code passed to requestPermissions at the end of onCreate when either location
     * permission is missing.
     */
    private final static int LOCATION_PERMISSION = 1;

    private RecyclerView recyclerView;
    private SectionedRecyclerViewAdapter adapter;
    private DefaultWatchListSection defaultSection;
    private CapabilityWatchListSection capabilitySection;

    /**
     * Both lists are replaced wholesale by the receivers and read by the sections at bind time; a
     * null list yields zero rows rather than a crash.
     */
    private ArrayList<Node> capabilityWatches;
    private ArrayList<Node> defaultWatches;

    /**
     * Node whose connect or profile button was tapped last. The login and profile dialogs are
     * shared by all rows, so the sign up, login and save paths read this field after the dialog
     * closes to know which node to act on.
     */
    private Node lastNode;

    /**
     * Built once in onCreate and reused for every connect tap; its fields are cleared each time it
     * is shown.
     */
    private Dialog loginDialog;
    private HMForm emailForm;
    private HMForm passwordForm;

    /**
     * Built once in onCreate and filled by showConnectionUserModel before each show.
     */
    private Dialog profileDialog;
    private HMForm nameForm;
    private HMForm ageForm;
    private HMForm weightForm;
    private HMForm heightForm;
    private HMSpinnerForm genderForm;
    private HMSpinnerForm sportinessForm;

    @Override
    protected void onDestroy() {
        // Each receiver registered in onCreate is removed here; updateReceiver was registered
        // under two filters, and a single unregister call removes all of its registrations.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(capabilityReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(defaultReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(accountReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(workshopChanged);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slave_main);

        StatusBarUtil.setTranslucent(this, 0);

        // Initial snapshot of both lists; later changes arrive through capabilityReceiver and
        // defaultReceiver.
        capabilityWatches = ConnectionUtils.getInstance().getCapabilityWatches();
        defaultWatches = ConnectionUtils.getInstance().getDefaultWatches();

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new SectionedRecyclerViewAdapter();

        // Sections are added in this order, so the default list with its "Connected Watches"
        // header sits above the capability list with its "Happimeter Watches" header.
        defaultSection = new DefaultWatchListSection();
        adapter.addSection(defaultSection);
        capabilitySection = new CapabilityWatchListSection();
        adapter.addSection(capabilitySection);

        adapter.setStickHeader(false);
        recyclerView.setAdapter(adapter);

        // Receivers are registered only after the adapter and sections exist, because their
        // handlers call notifyDataSetChanged on them.
        LocalBroadcastManager.getInstance(this).registerReceiver(capabilityReceiver, new IntentFilter(getString(R.string.BROADCAST_CAPABILITY_WATCH_CHANGED)));
        LocalBroadcastManager.getInstance(this).registerReceiver(defaultReceiver, new IntentFilter(getString(R.string.BROADCAST_DEFAULT_WATCH_CHANGED)));
        LocalBroadcastManager.getInstance(this).registerReceiver(accountReceiver, new IntentFilter(getString(R.string.BROADCAST_NODE_ACCOUNT_CHANGED)));
        // The same receiver handles both the sensor and the survey timestamp broadcasts, since a
        // connected row shows both timestamps.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter(getString(R.string.BROADCAST_UPDATED_LAST_WATCH_SENSOR_TIMESTAMP)));
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter(getString(R.string.BROADCAST_UPDATED_LAST_WATCH_SURVEY_TIMESTAMP)));
        LocalBroadcastManager.getInstance(this).registerReceiver(workshopChanged, new IntentFilter(getString(R.string.BROADCAST_WORKSHOP_UPDATED)));

        // Login Dialog
        HMDialogBuilder loginBuilder = new HMDialogBuilder(this);
        View dialogLogin = View.inflate(this, R.layout.dialog_slave_login, null);

        emailForm = dialogLogin.findViewById(R.id.email);
        passwordForm = dialogLogin.findViewById(R.id.password);

        loginBuilder.setView(dialogLogin);
        loginBuilder.setTitle(""); // forcing a empty title;
        // Both dialog buttons route to this activity's onClick; it treats the cancelaBtn id as
        // sign up and the confirmaBtn id as login.
        loginBuilder.setNegativeButton("Sign up");
        loginBuilder.setNegativeButtonClick(this);
        loginBuilder.setPositiveButton("Login");
        loginBuilder.setPositiveButtonClick(this);
        loginDialog = loginBuilder.create();

        // Clearing on show keeps a previous attempt's credentials from appearing when another node
        // is connected.
        loginDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                emailForm.setText("");
                passwordForm.setText("");
            }
        });

        // User Info Dialog
        HMDialogBuilder profileBuilder = new HMDialogBuilder(this);
        View dialogProfile = View.inflate(this, R.layout.dialog_slave_profile, null);

        nameForm = dialogProfile.findViewById(R.id.name_form);
        ageForm = dialogProfile.findViewById(R.id.age_form);
        weightForm = dialogProfile.findViewById(R.id.weight_form);
        heightForm = dialogProfile.findViewById(R.id.height_form);
        genderForm = dialogProfile.findViewById(R.id.gender_form);
        sportinessForm = dialogProfile.findViewById(R.id.sportiness_form);

        profileBuilder.setView(dialogProfile);
        profileBuilder.setTitle(""); // forcing a empty title;
        profileBuilder.setNegativeButton("Cancel");
        // Cancel dismisses directly instead of going through onClick, so only Save reaches the
        // shared handler.
        profileBuilder.setNegativeButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                profileDialog.dismiss();
            }
        });
        profileBuilder.setPositiveButton("Save");
        // Save shares the confirmaBtn id with the login dialog's positive button, which is why
        // onClick checks which dialog is showing.
        profileBuilder.setPositiveButtonClick(this);
        profileDialog = profileBuilder.create();

        // Pending local rows are uploaded only when there are any and the device is online; with
        // zero rows or no network, no service is started.
        int surveyCount = DaoModel.rowCount(SurveyModel.class);
        if (surveyCount > 0 && NetworkUtils.isOnline(this)) {
            startService(new Intent(this, SlaveSendSurveyDataService.class));
        }

        int sensorCount = DaoModel.rowCount(SensorMeasurementModel.class);
        if (sensorCount > 0 && NetworkUtils.isOnline(this)) {
            startService(new Intent(this, SlaveSendSensorDataService.class));
        }

        // If either permission is missing, both are requested together under LOCATION_PERMISSION.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION);
        }
    }

    /**
     * View.OnClickListener
     */

    @Override
    public void onClick(View v) {
        // Sign up needs a trimmed email matching the platform email pattern and a trimmed password
        // of at least 5 characters. For example, " abc12 " trims to 5 characters and passes, while
        // "abcd" fails. A failed check sets an error and returns, leaving the dialog open.
        if (v.getId() == R.id.cancelaBtn) { // Sign up
            String email = emailForm.getText().trim();
            if (email.length() == 0 || !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                emailForm.setError("Enter a valid email address");
                emailForm.requestFocus();
                return;
            }
            String password = passwordForm.getText().trim();
            if (password.length() < 5) {
                passwordForm.setError("The password must contain at least 5 characters");
                passwordForm.requestFocus();
                return;
            }
            loginDialog.dismiss();
            signupDeviceWithEmailPassword(lastNode, email, password);
        } else if (v.getId() == R.id.confirmaBtn) {
            // Login accepts any non-empty trimmed password. The login dialog is checked first
            // because both dialogs deliver confirmaBtn clicks here.
            if (loginDialog.isShowing()) { // Login
                String email = emailForm.getText().trim();
                if (email.length() == 0 || !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    emailForm.setError("Enter a valid email address");
                    emailForm.requestFocus();
                    return;
                }
                String password = passwordForm.getText().trim();
                if (password.length() == 0) {
                    passwordForm.setError("Enter your password");
                    passwordForm.requestFocus();
                    return;
                }
                loginDialog.dismiss();
                loginDeviceWithEmailPassword(lastNode, email, password);
            } else if (profileDialog.isShowing()) { // Profile
                updateMeModel(lastNode);
            }
        } else {
            // Row buttons carry the Node set as their tag in configureWithNode; every branch below
            // depends on that tag.
            final Node node = (Node) v.getTag();
            if (v.getId() == R.id.connect_button) {
                lastNode = node;
                loginDialog.show();
            } else if (v.getId() == R.id.disconnect_button) {
                // Asks for confirmation first; only the Disconnect button clears the stored
                // connection for this node id.
                HMDialogBuilder.dialogWithMessage(SlaveMainActivity.this, "Disconnect " + node.getDisplayName() + "?", "Disconnect", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PreferenceData.disconnectDevice(node.getId());
                    }
                }, "Cancel", null);
            } else if (v.getId() == R.id.profile_button) {
                lastNode = node;
                // The profile dialog opens only when a user is stored for this node; otherwise the
                // tap does nothing.
                ConnectionUserModel userModel = PreferenceData.getUserConnectedForDevice(node.getId());
                if (userModel != null) {
                    showConnectionUserModel(userModel);
                }
            } else if (v.getId() == R.id.download_button) {
                final String appPackageName = getPackageName();
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                installIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                installIntent.setData(Uri.parse("market://details?id=" + appPackageName));
                ConnectionUtils.getInstance().openRemoteIntent(installIntent, node);
            } else if (v.getId() == R.id.explore_button) {
                // MainActivity is opened, with a fade-in transition, only when setExploreNode
                // reports success.
                if (PreferenceData.setExploreNode(node)) {
                    startActivity(new Intent(SlaveMainActivity.this, MainActivity.class));
                    overridePendingTransition(R.anim.fade_in, R.anim.no_anim);
                }
            } else if (v.getId() == R.id.workshop_layout) {
                ConnectionUtils.getInstance().callWorkshop(node);
            }
        }
    }

    /**
     * Receivers
     */

    private BroadcastReceiver capabilityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The list is fetched again before notifying, because the section reads the
            // capabilityWatches field at bind time.
            capabilityWatches = ConnectionUtils.getInstance().getCapabilityWatches();
            capabilitySection.notifyDataSetChanged();
        }
    };

    private BroadcastReceiver defaultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            defaultWatches = ConnectionUtils.getInstance().getDefaultWatches();
            defaultSection.notifyDataSetChanged();
        }
    };

    private BroadcastReceiver accountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the capability section is rebound, because connected-user details appear only
            // in rows bound with works set to true.
            capabilitySection.notifyDataSetChanged();
        }
    };

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebinding redraws the "Last mood input sync" and "Last sensor data sync" lines of
            // connected rows.
            capabilitySection.notifyDataSetChanged();
        }
    };

    private BroadcastReceiver workshopChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A workshop change refreshes the whole adapter, so both sections rebind.
            adapter.dataSetChanged();
        }
    };

    /**
     * Navigation
     */

    private void showConnectionUserModel(ConnectionUserModel userModel) {
        // Fills the shared profile dialog from the stored profile, then shows it.
        MeModel me = userModel.meModel;

        nameForm.setText(me.realName());

        // Negative values mean unset and show as an empty field; for example, age -1 gives "" and
        // age 30 gives "30". The same rule applies to weight and height.
        if (me.age > -1) {
            ageForm.setText("" + me.age);
        } else {
            ageForm.setText("");
        }

        if (me.weight > -1) {
            weightForm.setText("" + me.weight);
        } else {
            weightForm.setText("");
        }

        if (me.height > -1) {
            heightForm.setText("" + me.height);
        } else {
            heightForm.setText("");
        }

        // Gender and sportiness are stored as spinner positions, matching updateMeModel, which
        // sends getSelectedItemPosition values.
        genderForm.setSelection(me.gender);
        sportinessForm.setSelection(me.sportiness);

        profileDialog.show();
    }

    /**
     * Connection
     */

    private void loginDeviceWithEmailPassword(final Node node, String email, String password) {
        // The progress indicator stays up on success until proceedConnection finishes fetching the
        // profile; it is dismissed here only on failure.
        HMUtils.showIndicator(this);
        AuthServices.auth(SlaveMainActivity.this, email, password, new StringCallback() {
            @Override
            public void onSuccess(String value) {
                proceedConnection(node, value);
            }

            @Override
            public void onFailure(int code, String error) {
                HMUtils.dismissIndicator();
                HMDialogBuilder.dialogWithMessage(SlaveMainActivity.this, error);
            }
        });
    }

    /**
     * Same flow as login, but it creates the account through AuthServices.signup; both paths end
     * in proceedConnection with the returned token.
     */
    private void signupDeviceWithEmailPassword(final Node node, String email, String password) {
        HMUtils.showIndicator(this);
        AuthServices.signup(SlaveMainActivity.this, email, password, new StringCallback() {
            @Override
            public void onSuccess(String value) {
                proceedConnection(node, value);
            }

            @Override
            public void onFailure(int code, String error) {
                HMUtils.dismissIndicator();
                HMDialogBuilder.dialogWithMessage(SlaveMainActivity.this, error);
            }
        });
    }

    /**
     * Uses the token from login or sign up to fetch the user's profile, then stores both as a
     * ConnectionUserModel under the node id. On failure nothing is stored, and the error is shown
     * in a dialog.
     */
    private void proceedConnection(final Node node, final String token) {
        AuthServices.getMeWithToken(SlaveMainActivity.this, token, new MeCallback() {
            @Override
            public void onSuccess(MeModel value) {
                HMUtils.dismissIndicator();
                PreferenceData.connectUserToDevice(node.getId(), new ConnectionUserModel(token, value));
            }

            @Override
            public void onFailure(int code, String error) {
                HMUtils.dismissIndicator();
                HMDialogBuilder.dialogWithMessage(SlaveMainActivity.this, error);
            }
        });
    }

    private void updateMeModel(final Node node) {
        // Fields are checked in the order name, age, weight, height, and the first empty one stops
        // the save with an error while the dialog stays open. For example, name "Ana" with an
        // empty age sets the age error and sends nothing. The emptiness check trims, but the
        // untrimmed text is what gets sent.
        final JSONObject form = new JSONObject();
        try {
            if (nameForm.getText().trim().length() > 0) {
                form.put("name", nameForm.getText());
            } else {
                nameForm.setError("Enter your full name");
                return;
            }
            if (ageForm.getText().trim().length() > 0) {
                form.put("age", ageForm.getText());
            } else {
                ageForm.setError("Enter your age");
                return;
            }
            if (weightForm.getText().trim().length() > 0) {
                form.put("weight", weightForm.getText());
            } else {
                weightForm.setError("Enter your weight");
                return;
            }
            if (heightForm.getText().trim().length() > 0) {
                form.put("height", heightForm.getText());
            } else {
                heightForm.setError("Enter your height");
                return;
            }
            form.put("gender", genderForm.getSelectedItemPosition());
            form.put("sportiness", sportinessForm.getSelectedItemPosition());

            profileDialog.dismiss();
            HMUtils.showIndicator(this);
            // The token comes from the connection stored for this node, so saving relies on the
            // node still having a stored user.
            String userToken = PreferenceData.getUserConnectedForDevice(node.getId()).userToken;
            AuthServices.saveMe(SlaveMainActivity.this, form, userToken, new StringCallback() {
                @Override
                public void onSuccess(String value) {
                    HMUtils.dismissIndicator();
                    HMDialogBuilder.dialogWithMessage(SlaveMainActivity.this, value);
                    // The locally stored profile is updated with the same form only after the
                    // server reports success.
                    PreferenceData.updateUserDevice(node.getId(), form);
                }

                @Override
                public void onFailure(int code, String error) {
                    HMUtils.dismissIndicator();
                    HMDialogBuilder.dialogWithMessage(SlaveMainActivity.this, error);
                }
            });
        } catch (Exception e) {
            // JSON errors are only logged; no message is shown and the indicator state is left as
            // it was.
            e.printStackTrace();
        }
    }

    /**
     * Rows from the default list are bound with works set to false, so they show only the download
     * button.
     */
    class DefaultWatchListSection extends RecyclerViewAdapterSection<WatchViewHolder> {
        @Override
        public WatchViewHolder onCreateViewHolder() {
            return new WatchViewHolder();
        }

        @Override
        public void onBindViewHolder(WatchViewHolder holder, int position) {
            holder.configureWithNode(defaultWatches.get(position), false);
        }

        @Override
        public int getItemCount() {
            // A null list yields zero rows.
            return defaultWatches != null ? defaultWatches.size() : 0;
        }

        @Override
        public int getHeaderLayout() {
            return R.layout.header_defaulf;
        }

        @Override
        public boolean hasHeader() {
            return true;
        }

        @Override
        public void onBindHeaderView(View header) {
            TextView title = header.findViewById(R.id.title);
            title.setText("Connected Watches");
        }
    }

    /**
     * Rows from the capability list are bound with works set to true, so they show either connect
     * or the connected controls.
     */
    class CapabilityWatchListSection extends RecyclerViewAdapterSection<WatchViewHolder> {
        @Override
        public WatchViewHolder onCreateViewHolder() {
            return new WatchViewHolder();
        }

        @Override
        public void onBindViewHolder(WatchViewHolder holder, int position) {
            holder.configureWithNode(capabilityWatches.get(position), true);
        }

        @Override
        public int getItemCount() {
            // A null list yields zero rows.
            return capabilityWatches != null ? capabilityWatches.size() : 0;
        }

        @Override
        public int getHeaderLayout() {
            return R.layout.header_defaulf;
        }

        @Override
        public boolean hasHeader() {
            return true;
        }

        @Override
        public void onBindHeaderView(View header) {
            TextView title = header.findViewById(R.id.title);
            title.setText("Happimeter Watches");
            title.setTextColor(ContextCompat.getColor(SlaveMainActivity.this, R.color.brand));
        }
    }

    /**
     * One inflated row_slave_watch layout. All of its buttons, and the workshop layout, send
     * clicks to the activity's onClick, which tells them apart by view id.
     */
    class WatchViewHolder extends RecyclerView.ViewHolder {
        TextView watchName;
        View connectButton;
        View connectedLayout;
        TextView profile;
        TextView mood;
        TextView sensor;
        View disconnectButton;
        View profileButton;
        View downloadButton;
        View exploreButton;
        View workshopLayout;
        Switch workshopSwitch;

        public WatchViewHolder() {
            // The layout is inflated without a parent, so RecyclerView supplies the layout params
            // when it attaches the row.
            super(View.inflate(SlaveMainActivity.this, R.layout.row_slave_watch, null));

            watchName = itemView.findViewById(R.id.watch_name);

            connectButton = itemView.findViewById(R.id.connect_button);
            connectedLayout = itemView.findViewById(R.id.connected_layout);
            profile = itemView.findViewById(R.id.profile);
            mood = itemView.findViewById(R.id.mood);
            sensor = itemView.findViewById(R.id.sensor);

            disconnectButton = itemView.findViewById(R.id.disconnect_button);
            profileButton = itemView.findViewById(R.id.profile_button);
            downloadButton = itemView.findViewById(R.id.download_button);
            exploreButton = itemView.findViewById(R.id.explore_button);

            workshopLayout = itemView.findViewById(R.id.workshop_layout);
            workshopSwitch = itemView.findViewById(R.id.workshop_switch);

            connectButton.setOnClickListener(SlaveMainActivity.this);
            profileButton.setOnClickListener(SlaveMainActivity.this);
            disconnectButton.setOnClickListener(SlaveMainActivity.this);
            downloadButton.setOnClickListener(SlaveMainActivity.this);
            exploreButton.setOnClickListener(SlaveMainActivity.this);
            workshopLayout.setOnClickListener(SlaveMainActivity.this);
        }

        /**
         * Sets the row to one of three states: capability node without a user (connect only),
         * capability node with a user (profile, sync times, explore, workshop), or default node
         * (download only). Every state sets all visibilities, because holders are recycled between
         * nodes.
         */
        private void configureWithNode(Node node, boolean works) {
            watchName.setText(node.getDisplayName());

            if (works) {
                ConnectionUserModel user = PreferenceData.getUserConnectedForDevice(node.getId());
                if (user == null) {
                    watchName.setTextColor(ContextCompat.getColor(SlaveMainActivity.this, R.color.textLight));

                    connectButton.setVisibility(View.VISIBLE);
                    downloadButton.setVisibility(View.GONE);

                    connectedLayout.setVisibility(View.GONE);

                    exploreButton.setVisibility(View.GONE);

                    workshopLayout.setVisibility(View.GONE);
                } else {
                    watchName.setTextColor(ContextCompat.getColor(SlaveMainActivity.this, R.color.brand));

                    connectButton.setVisibility(View.GONE);
                    downloadButton.setVisibility(View.GONE);

                    connectedLayout.setVisibility(View.VISIBLE);

                    exploreButton.setVisibility(View.VISIBLE);

                    workshopLayout.setVisibility(View.VISIBLE);

                    profile.setText(user.meModel.getName());
                    // Stored timestamps are parsed as full timestamps, shifted from UTC to local
                    // time and formatted; a missing value shows "-".
                    String lastSurveyDateString = PreferenceData.getLastSurveyTimestamp(node.getId());
                    if (lastSurveyDateString != null) {
                        Date updatedAt = DateUtils.dateFromFullTimestamp(lastSurveyDateString);
                        Date local = DateUtils.utcToLocal(updatedAt.getTime());
                        String updatedDate = DateUtils.readableDate(local);
                        mood.setText(String.format("Last mood input sync : %s", updatedDate));
                    } else {
                        mood.setText(String.format("Last mood input sync : -"));
                    }

                    String lastSensorDateString = PreferenceData.getLastWatchSensorTimestamp(node.getId());
                    if (lastSensorDateString != null) {
                        Date updatedAt = DateUtils.dateFromFullTimestamp(lastSensorDateString);
                        Date local = DateUtils.utcToLocal(updatedAt.getTime());
                        String updatedDate = DateUtils.readableDate(local);
                        sensor.setText(String.format("Last sensor data sync : %s", updatedDate));
                    } else {
                        sensor.setText(String.format("Last sensor data sync : -"));
                    }

                    // The switch only mirrors the stored workshop mode; taps on the surrounding
                    // layout go to callWorkshop in onClick.
                    workshopSwitch.setChecked(PreferenceData.getDeviceWorkshopMode(node.getId()));
                }
            } else {
                watchName.setTextColor(ContextCompat.getColor(SlaveMainActivity.this, R.color.textLight));

                connectButton.setVisibility(View.GONE);
                downloadButton.setVisibility(View.VISIBLE);

                connectedLayout.setVisibility(View.GONE);

                exploreButton.setVisibility(View.GONE);

                workshopLayout.setVisibility(View.GONE);
            }

            // Tags are set in every state so onClick always gets the node this holder currently
            // shows, even after the holder is recycled.
            connectButton.setTag(node);
            disconnectButton.setTag(node);
            profileButton.setTag(node);
            downloadButton.setTag(node);
            exploreButton.setTag(node);
            workshopLayout.setTag(node);
        }
    }
}
