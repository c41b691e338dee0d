/*
 * Runs the main timeline screen: a map with the moods of a chosen day as markers or a heat map, a
 * row of mood bars for a date range, friend markers, a prediction chart for the selected day, and
 * status widgets for the watch, friend requests and welcome messages. TimeLineController owns the
 * mood data; the activity asks it for a range or a day and reacts in handleMessage to the codes it
 * posts back, which fill the bars and the map. The map arrives asynchronously, so mMap may be null
 * and each map step checks it, while friends and map meet in showFriendsOnMap whichever loads
 * first. Selecting a bar ties lastSelected, the prediction request and the predictions list
 * together, and a range change resets all three.
 */
package com.evtevio.happimeter.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evtevio.core.api.callbacks.ClassifierPredictionCallback;
import com.evtevio.core.api.callbacks.ClassifierPredictionListCallback;
import com.evtevio.core.api.callbacks.FriendsCallback;
import com.evtevio.core.api.callbacks.WelcomeDataCallback;
import com.evtevio.core.api.models.ClassifierPredictionModel;
import com.evtevio.core.api.models.FriendModel;
import com.evtevio.core.api.models.MoodModel;
import com.evtevio.core.api.models.SimpleClassifierPredictionModel;
import com.evtevio.core.api.services.AuthServices;
import com.evtevio.core.api.services.ClassifierServices;
import com.evtevio.core.api.services.FriendsServices;
import com.evtevio.core.customViews.HMLoadingView;
import com.evtevio.core.models.HMDialogBuilder;
import com.evtevio.core.utils.HMUtils;
import com.evtevio.core.utils.MoodAnswersUtils;
import com.evtevio.core.utils.MoodModelUtils;
import com.evtevio.core.utils.NetworkUtils;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.controllers.TimeLineController;
import com.evtevio.happimeter.customViews.BarViewLoader;
import com.evtevio.happimeter.customViews.FriendChipView;
import com.evtevio.happimeter.customViews.MoodBar;
import com.evtevio.happimeter.customViews.MoodChartView;
import com.evtevio.happimeter.customViews.RoundButtonView;
import com.evtevio.happimeter.dialogs.BannerDialog;
import com.evtevio.happimeter.dialogs.MoodContainerDialog;
import com.evtevio.happimeter.utils.ConnectionUtils;
import com.evtevio.happimeter.utils.FriendModelUtils;
import com.evtevio.happimeter.utils.MoodMarkerContainer;
import com.evtevio.happimeter.utils.PreferenceData;
import com.jaeger.library.StatusBarUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class TimeLineActivity extends AppCompatActivity implements Handler.Callback{

    /**
     * Request code for runtime permission prompts; onRequestPermissionsResult only looks at
     * results for this value.
     */
    private static final int PERMISSIONS = 1;

    /**
     * Prediction panel widgets: predictionCharView is shown while a bar is selected, and
     * predictionLoadView with predictionLoad is the spinner overlay shown while that day's
     * predictions are fetched.
     */
    private HMLoadingView predictionLoad;
    private View predictionCharView,predictionLoadView;
    private TextView predictionTitle;
    private MoodChartView predictionChart;
    /**
     * Watch icon whose image, tint and looping animation are all set by updateWatch.
     */
    private ImageView watchStatus;
    /**
     * Pulsing animation that restarts itself from its end listener while ConnectionUtils reports
     * no watch; clearAnimation in updateWatch breaks that loop.
     */
    private Animation watchOffAnimation;
    private View watchLoader;

    /**
     * Source of mood data for the date range and the selected day; its results come back as
     * messages to handleMessage.
     */
    private TimeLineController controller;
    private View noData;
    private Switch heatMapSwitch;
    private LinearLayout barLayout, friendsList;
    private TextView calendarText, barText, errorText, notificationText;
    private CardView moodCard;
    private RoundButtonView networkButton, surveyButton;
    private View bottomView, messageCard;
    private ImageView userImage;
    private TextView messageText;
    private View myPlacesView;

    private SupportMapFragment mapFragment;
    private GoogleMap mMap;

    /**
     * Holds the mood markers of the shown day, maps a marker snippet back to its group, and can
     * switch between marker and heat-map drawing.
     */
    private MoodMarkerContainer moodMarkerContainer;
    private MoodContainerDialog moodContainerDialog;

    /**
     * Set only after a successful welcome request, so a failed request is retried on the next
     * onResume, while later resumes after a success just redraw the badge.
     */
    private boolean hasLoadedWelcomeData;
    /**
     * Pending places count from the welcome data; messageCardPressed opens MyPlacesActivity only
     * when it is above zero.
     */
    private int pendentPlaces;

    /**
     * Bar currently highlighted, or null when no day is selected; the prediction callback also
     * uses it to drop replies for a day that is no longer selected.
     */
    private MoodBar lastSelected;
    private BarViewLoader barLoader;

    /**
     * Predictions of the selected day, handed to MoodContainerDialog when a mood marker is tapped;
     * null while loading or when no day is selected.
     */
    private ArrayList<SimpleClassifierPredictionModel> predictions;

    /**
     * Builds the window for a friend marker: the snippet holds the friend's index into friends as
     * set in showFriendsOnMap, so snippet "2" shows friends.get(2) with its mood face, name and
     * prediction text.
     */
    private GoogleMap.InfoWindowAdapter infoWindowAdapter = new GoogleMap.InfoWindowAdapter() {
        @Override
        public View getInfoWindow(Marker marker) {
            int position = Integer.valueOf(marker.getSnippet());
            // The view is inflated once and refilled for each marker, because the map draws the
            // returned view as a snapshot when it asks for it.
            if (viewForFriend == null) viewForFriend = View.inflate(TimeLineActivity.this, R.layout.info_window_friend, null);
            FriendModel friendModel = friends.get(position);
            ImageView moodFace = viewForFriend.findViewById(R.id.mood_face);
            TextView userName = viewForFriend.findViewById(R.id.user_name);
            TextView predictions = viewForFriend.findViewById(R.id.predictions);
            moodFace.setImageResource(MoodModelUtils.getResourceForMood(friendModel.pleasance));
            userName.setText(friendModel.getName());
            predictions.setText(friendModel.predicitionString());
            return viewForFriend;
        }

        // Not reached for friend markers, since getInfoWindow always hands back a view and the map
        // only falls back to this when that returns null.
        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    };
    /**
     * Cached info window view, created on first use by infoWindowAdapter.
     */
    private View viewForFriend;

    /**
     * Returning true for a mood group consumes the tap and opens the group dialog with the day's
     * predictions; returning false lets the map run its default, which centres the marker and
     * shows its window through infoWindowAdapter.
     */
    private GoogleMap.OnMarkerClickListener onMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            String clusterString = marker.getSnippet();
            MoodMarkerContainer.MoodContainer clickedContainer = moodMarkerContainer.containerForSnippet(clusterString);
            if (clickedContainer != null) {
                moodContainerDialog.show(clickedContainer, predictions);
                return true;
            }
            return false;
        }
    };

    /**
     * Moves the highlight to the tapped bar, shows its date in the highlighted label, loads its
     * predictions and asks the controller for that day's moods.
     */
    private View.OnClickListener barClicker = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (lastSelected != null) lastSelected.setSelected(false);
            MoodBar bar = (MoodBar) view;
            bar.setSelected(true);
            lastSelected = bar;

            // Day key handed to the bar by populateBars through setMoods.
            long timeStamp = bar.getDayTimestamp();
            //Ajustando valor visual
            barText.setBackgroundResource(R.drawable.round_back_selection);
            // Set the chart and the map for the tapped day. SET_DATE_SHOWING with its timestamp
            // updates the map.
            barText.setTextColor(Color.WHITE);

            // Built from the same timestamp the bar holds, so the stale-reply check in
            // showPredictionChart compares equal values while this bar stays selected.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeStamp);
            barText.setText(HMUtils.formatedDateString(calendar));

            // Must run after lastSelected is set above, since the prediction callback drops its
            // reply unless lastSelected still matches this day.
            showPredictionChart(calendar);

            // Show the moods of the selected day on the map
            controller.handleMessage(TimeLineController.SET_DATE_SHOWING, timeStamp);
        }
    };

    /**
     * Friends from the server; null until loadFriends succeeds, which also tells onMapReady
     * whether friend markers can be drawn yet.
     */
    private ArrayList<FriendModel> friends;
    /**
     * Marker options for every friend with a location, kept so populateMap can add them again
     * after changeDayRange clears the map.
     */
    private ArrayList<MarkerOptions> friendMarker = new ArrayList<>();

    @Override
    protected void onDestroy() {
        // One unregister call removes the receiver from both filters it was registered with in
        // onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(watchStatusReceiver);
        controller.destroy();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Binds the views, makes this activity the controller's Handler.Callback, restores the
        // stored pleasance face, defers map and data loading, and starts following watch
        // broadcasts.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_line);
        StatusBarUtil.setLightMode(TimeLineActivity.this);
        HMUtils.setTranparentStatusBar(this,getWindow(),findViewById(R.id.header_top));

        bottomView = findViewById(R.id.bottom_view);

        userImage = (ImageView) findViewById(R.id.user_image);
        // Shows the last stored pleasance prediction at once; -1 is passed when there is no stored
        // model or no pleasance entry in it.
        if (PreferenceData.getPredictionModel() != null) {
            ClassifierPredictionModel.PedictionModel pedictionModel = PreferenceData.getPredictionModel().predictionForQuestion(MoodAnswersUtils.MOOD_QUESTION.PLEASANCE.getId());
            if (pedictionModel != null) userImage.setImageResource(MoodModelUtils.getResourceForMood(pedictionModel.getPrediction()));
            else userImage.setImageResource(MoodModelUtils.getResourceForMood(-1));
        } else userImage.setImageResource(MoodModelUtils.getResourceForMood(-1));

        notificationText = (TextView) findViewById(R.id.notification_text);

        moodCard = (CardView) findViewById(R.id.mood_card);
        calendarText = (TextView) findViewById(R.id.calendar_text);
        noData = findViewById(R.id.no_data);

        watchStatus = (ImageView) findViewById(R.id.watch_status);
        watchOffAnimation = AnimationUtils.loadAnimation(this, R.anim.watch_off);
        // While no watch is connected each run ends by starting the same animation again, giving a
        // continuous pulse until updateWatch clears it.
        watchOffAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!ConnectionUtils.getInstance().hasWatch()) watchStatus.startAnimation(watchOffAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        watchLoader = findViewById(R.id.watch_progress);

        barLayout = (LinearLayout) findViewById(R.id.bar_layout);
        barLoader = (BarViewLoader) findViewById(R.id.bar_loader);
        barText = (TextView) findViewById(R.id.bar_text);
        errorText = (TextView) findViewById(R.id.error_text);

        friendsList = (LinearLayout) findViewById(R.id.friends_list);

        networkButton = (RoundButtonView) findViewById(R.id.network_button);
        surveyButton = (RoundButtonView) findViewById(R.id.survey_button);


        heatMapSwitch = (Switch) findViewById(R.id.heat_map_switch);
        // Switches the mood layer between heat map and markers; the switch stays hidden until
        // populateMap has configured the container on an existing map.
        heatMapSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) moodMarkerContainer.showHeatMap(mMap);
                else moodMarkerContainer.showMoods(mMap);
            }
        });


        predictionCharView = findViewById(R.id.prediction_chart_view);
        predictionTitle = (TextView) findViewById(R.id.prediction_title);
        predictionChart = (MoodChartView) findViewById(R.id.prediction_chart);

        predictionLoadView = findViewById(R.id.prediction_load_view);
        predictionLoad = (HMLoadingView) findViewById(R.id.prediction_load);

        messageCard = findViewById(R.id.message_card);
        messageText = (TextView) findViewById(R.id.message_text);
        myPlacesView = findViewById(R.id.my_places_view);

        // Messages the controller posts reach handleMessage below on the main thread.
        controller = new TimeLineController(this);
        controller.addHandler(new Handler(this));

        moodMarkerContainer = new MoodMarkerContainer(this);
        moodContainerDialog = new MoodContainerDialog(this);

        // Shows the outdated-data banner up front when offline; NO_NETWORK and OK_NETWORK messages
        // later show or hide the same banner.
        if (!NetworkUtils.isOnline(this)) showError(getString(R.string.ERROR_OUTDATE_DATA));

        // Posting defers the private no-argument startActivity to a later main-thread message,
        // after onCreate has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                startActivity();
            }
        });

        // Only stores the result in PreferenceData, and a failure clears the stored model; the
        // header face is redrawn from the stored value when updatePrediction runs.
        ClassifierServices.getClassifierPrediction(this, new ClassifierPredictionCallback() {
            @Override
            public void onSuccess(ClassifierPredictionModel model) {
                PreferenceData.setPredictionModel(model);
            }

            @Override
            public void onFailure(int code, String message) {
                PreferenceData.setPredictionModel(null);
            }
        });

        AuthServices.updatePushToken(this, PreferenceData.getPushToken(), null);

        // Sets the icon for the current state before listening, so it is right even if no
        // broadcast ever arrives.
        updateWatch();
        // The same receiver serves both capability and default watch changes, and both simply
        // rerun updateWatch.
        LocalBroadcastManager.getInstance(this).registerReceiver(watchStatusReceiver, new IntentFilter(getString(R.string.BROADCAST_CAPABILITY_WATCH_CHANGED)));
        LocalBroadcastManager.getInstance(this).registerReceiver(watchStatusReceiver, new IntentFilter(getString(R.string.BROADCAST_DEFAULT_WATCH_CHANGED)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the friend-request badge is refreshed after returning from
        // other screens.
        loadWelcomeData();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS: {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) i = grantResults.length;
                }
            }
            default: break;
        }
    }

    // ------------------------------------------
    // Activity creation stuff
    // ------------------------------------------

    private BroadcastReceiver watchStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateWatch();
        }
    };

    /**
     * Capability watches take priority: any of them gives the on icon in the brand colour,
     * otherwise a default watch gives the on icon in the dark text colour, and none gives the off
     * icon with the pulse; watchLoader is hidden in all three cases.
     */
    private void updateWatch() {
        if (ConnectionUtils.getInstance().getCapabilityWatches().size() > 0) {
            watchStatus.clearAnimation();
            watchStatus.setImageResource(R.drawable.watch_on);
            watchStatus.setColorFilter(ContextCompat.getColor(TimeLineActivity.this,R.color.brand));
            watchLoader.setVisibility(View.GONE);
        } else if (ConnectionUtils.getInstance().getDefaultWatches().size() > 0) {
            watchStatus.clearAnimation();
            watchStatus.setImageResource(R.drawable.watch_on);
            watchStatus.setColorFilter(ContextCompat.getColor(TimeLineActivity.this,R.color.textDark));
            watchLoader.setVisibility(View.GONE);
        } else {
            watchStatus.setImageResource(R.drawable.watch_off);
            watchStatus.setColorFilter(ContextCompat.getColor(TimeLineActivity.this,R.color.textDark));
            watchStatus.startAnimation(watchOffAnimation);
            watchLoader.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the map, asks the controller for the month up to today, and fetches friends; Calendar
     * clamps the day, so on March 31 the range starts on the last day of February.
     */
    private void startActivity() {
        loadMap();

        Calendar startDate = Calendar.getInstance();
        startDate.add(Calendar.MONTH, -1);
        Calendar endDate = Calendar.getInstance();
        controller.didApplyForDateRange(startDate, endDate);

        loadFriends();
    }

    private void loadMap() {
        // The map fragment is created in code and added into map_view; the callback runs once the
        // map can be used.
        mapFragment = new SupportMapFragment();
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Stores the map, wires marker taps and friend windows, and pads top and bottom by
                // the bottom view's current height so the camera fit in populateMap keeps markers
                // out from under the overlays.
                mMap = googleMap;
                mMap.setOnMarkerClickListener(onMarkerClickListener);
                //Ajustando padding
                mMap.setPadding(0,bottomView.getHeight(),0,bottomView.getHeight());
                mMap.setInfoWindowAdapter(infoWindowAdapter);
                //Por animação
                openAnimation();

                // If friends arrived first they are drawn now, otherwise loadFriends draws them on
                // success; both run on the main thread, so the markers are added by one path only.
                if (friends != null) showFriendsOnMap();
            }
        });

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.map_view,mapFragment);
        transaction.commit();
    }

    private void openAnimation() {
        // Entry animations play only while the bottom view is still INVISIBLE and it is then made
        // visible, so later calls skip them.
        if (bottomView.getVisibility() == View.INVISIBLE) {
            bottomView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.enter_from_bottom));
            moodCard.startAnimation(AnimationUtils.loadAnimation(this, R.anim.open_mood_card));
            networkButton.show();
            surveyButton.showDelayed(200);


            bottomView.setVisibility(View.VISIBLE);
            moodCard.setVisibility(View.VISIBLE);
        }

        Intent intent = getIntent();
        // At most one prompt starts here: profile completion when launched with afterSignup true,
        // otherwise the watch setup dialog while its preference flag is still set.
        if (intent != null && intent.hasExtra("afterSignup") && intent.getBooleanExtra("afterSignup",true)) {
            //Mostrar dialog de completar cadastro
            showCompleteSignupDialog();

        } else {
            if (PreferenceData.showWatchConfigDialog()) showSmartwatchConfigureDialog();
        }
    }

    private void showCompleteSignupDialog() {
        final BannerDialog bannerDialog = BannerDialog.create(this);
        bannerDialog.setImageAnimation(R.array.profile_unknow)
                .setText(getString(R.string.DIALOG_PROFILE_TITLE))
                .setFirstButton(getString(R.string.DIALOG_PROFILE_CONFIRM), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        bannerDialog.dismiss();
                        Intent intent = new Intent(TimeLineActivity.this, ProfileActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.fade_in,R.anim.no_anim);
                    }
                }).setSeccondButton(getString(R.string.DIALOG_PROFILE_CANCEL), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        bannerDialog.dismiss();
                        // Declining profile completion still leads to the watch setup prompt, so a
                        // new user can see both in turn.
                        if (PreferenceData.showWatchConfigDialog()) showSmartwatchConfigureDialog();
                    }
                }).show();
    }

    private void showSmartwatchConfigureDialog() {
        // The flag is cleared before showing, so the dialog appears at most once whichever button
        // is pressed.
        PreferenceData.setShowWatchConfigDialog(false);
        final BannerDialog bannerDialog = BannerDialog.create(this);
        bannerDialog.setImageAnimation(R.array.smartwatch)
                .setText(getString(R.string.DIALOG_WATCH_CONFIG_TITLE))
                .setFirstButton(getString(R.string.DIALOG_WATCH_CONFIG_CONFIRM), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        bannerDialog.dismiss();
                        // watchPressed does not use its view argument, so null is passed.
                        watchPressed(null);
                    }
                }).setSeccondButton(getString(R.string.DIALOG_WATCH_CONFIG_CANCEL), null).show();
    }

    private void loadWelcomeData() {
        if (hasLoadedWelcomeData) {
            // After a successful load only the badge is redrawn, from the stored request count.
            int requests = PreferenceData.getFriendRequests();
            if (requests > 0) {
                notificationText.setText(requests + "");
                notificationText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.pop_face));
                notificationText.setVisibility(View.VISIBLE);
            } else notificationText.setVisibility(View.GONE);
            return;
        }
        // On success pending places win over the welcome message: with 3 pending places the fixed
        // pending-places text and the My Places link show even if a welcome message came back.
        AuthServices.getWelcomeData(this, new WelcomeDataCallback() {

            @Override
            public void onSuccess(int pendingPlaces, int pendingFriends, String welcomeMessage, ClassifierPredictionModel predictionModel) {

                // Stored so later resumes and failed requests can still show the badge.
                PreferenceData.setFriendRequests(pendingFriends);
                if (pendingFriends > 0) {
                    notificationText.setText(pendingFriends + "");
                    notificationText.startAnimation(AnimationUtils.loadAnimation(TimeLineActivity.this, R.anim.pop_face));
                    notificationText.setVisibility(View.VISIBLE);
                } else notificationText.setVisibility(View.GONE);

                pendentPlaces = pendingPlaces;

                if (pendingPlaces > 0){
                    showMessageCard("You have some pending places to be named");
                    myPlacesView.setVisibility(View.VISIBLE);
                } else {
                    if (welcomeMessage != null) showMessageCard(welcomeMessage);
                    else showMessageCard(null);
                }

                hasLoadedWelcomeData = true;
            }

            @Override
            public void onFailure(int statusCode, String errorMessage) {
                int requests = PreferenceData.getFriendRequests();
                if (requests > 0) {
                    notificationText.setText(requests + "");
                    notificationText.startAnimation(AnimationUtils.loadAnimation(TimeLineActivity.this, R.anim.pop_face));
                    notificationText.setVisibility(View.VISIBLE);
                } else notificationText.setVisibility(View.GONE);

                showMessageCard(null);
            }
        });
    }

    private void loadFriends() {
        // A failure leaves friends null, so no friend markers are drawn.
        FriendsServices.getFriendsList(this, new FriendsCallback() {
            @Override
            public void onSuccess(ArrayList<FriendModel> friendsFromServer) {
                friends = friendsFromServer;
                showFriendsOnMap();
            }

            @Override
            public void onFailure(int statusCode, String errorMessage) {
            }
        });
    }

    /**
     * A message is shown only when the card is hidden, so a second message while it is visible
     * does not replace the text; null hides the card together with the My Places link.
     */
    private void showMessageCard(String message) {
        if (message != null && messageCard.getVisibility() == View.GONE) {
            messageText.setText(message);
            messageCard.setVisibility(View.VISIBLE);
            messageCard.startAnimation(AnimationUtils.loadAnimation(this, R.anim.enter_from_bottom));
        } else if (message == null && messageCard.getVisibility() == View.VISIBLE){
            myPlacesView.setVisibility(View.GONE);
            messageCard.setVisibility(View.GONE);
            messageCard.startAnimation(AnimationUtils.loadAnimation(this, R.anim.exit_to_bottom));
        }
    }

    /**
     * Each friend with a location gets a marker whose snippet is its list index; friends without
     * one are skipped but keep their index, so snippets still match positions in friends.
     */
    private void showFriendsOnMap() {
        if (mMap != null && friends != null) {
            for (int index = 0; index < friends.size(); index++) {
                if (friends.get(index).getLocation() != null) {
                    MarkerOptions markerOptions = new MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromBitmap(FriendModelUtils.buildBitmapForFriend(this, friends.get(index))))
                            .position(friends.get(index).getLocation())
                            .snippet(index + "");
                    friendMarker.add(markerOptions);
                    mMap.addMarker(markerOptions);
                }
            }
        }
    }

    // ------------------------------------------
    // Interaction methods
    // ------------------------------------------

    public void bottomViewPressed(View view) {
        // Opens the menu with a shared-element transition on the bottom view under the name
        // background.
        Intent intent = new Intent(this,MenuActivity.class);
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, Pair.create(bottomView,"background"));
        startActivity(intent, options.toBundle());
    }

    public void calendarPressed(View view) {
        // Show the calendar
        controller.handleMessage(TimeLineController.SHOW_DATE_PICKER);
    }

    public void watchPressed(View view) {
        Intent intent = new Intent(this, SmartwatchConfigActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.enter_from_bottom,R.anim.no_anim);
    }

    public void networkPressed(View view) {
        Intent intent = new Intent(this, FriendsNetworkActivity.class);
        // The button's card is the shared element, so the next screen can grow out of it.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, Pair.create(networkButton.getCard(),"background"));
        startActivity(intent,options.toBundle());
    }

    public void surveyPressed(View view) {
        Intent intent = new Intent(this, SurveyActivity.class);
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, Pair.create(surveyButton.getCard(),"background"));
        startActivity(intent,options.toBundle());
    }

    public void messageCardPressed(View view) {
        // Only acts while the card advertises pending places; the card is hidden before
        // MyPlacesActivity opens.
        if (pendentPlaces > 0) {
            showMessageCard(null);
            Intent intent = new Intent(this,MyPlacesActivity.class);
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this,Pair.create(bottomView,"background"));
            startActivity(intent,options.toBundle());
        }
    }

    /**
     * Rebuilds the bar row from the controller's map of day keys to moods, one bar per key in
     * ascending key order from left to right.
     */
    private void populateBars(HashMap<Long,ArrayList<MoodModel>> moodsForDay) {
        barLayout.removeAllViews();

        if (moodsForDay.size() > 0) {
            // Every bar shares these params with weight 1, so the bars split the row evenly; with
            // 30 days the width is shared by 30 bars, less the right margin of each.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.bar_width), ViewGroup.LayoutParams.MATCH_PARENT, 1.f);
            layoutParams.setMargins(0,0,getResources().getDimensionPixelSize(R.dimen.bar_spacing),0);

            Set<Long> dayIds = moodsForDay.keySet();
            List<Long> keys = new ArrayList<>();
            keys.addAll(dayIds);
            Collections.sort(keys);
            for (int index = 0; index < keys.size(); index++) {
                Long key = keys.get(index);
                MoodBar bar = new MoodBar(this);
                bar.setLayoutParams(layoutParams);
                //Enviando o dia e a lista de moods
                bar.setMoods(key,moodsForDay.get(key));
                bar.setClickable(true);
                bar.setOnClickListener(barClicker);
                barLayout.addView(bar);
            }
        } else noData.setVisibility(View.VISIBLE);
    }

    /**
     * Draws the day's moods, fits the camera to their bounds with 40 dp padding when there are
     * any, reveals the heat-map switch and adds the stored friend markers again, since
     * changeDayRange cleared every marker.
     */
    private void populateMap(ArrayList<MoodModel> moods) {
        if (mMap != null) {
            moodMarkerContainer.configure(moods);
            moodMarkerContainer.drawOnMap(mMap);

            LatLngBounds bounds = moodMarkerContainer.getContainerBounds();
            if (bounds != null) mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int) HMUtils.dpToPx(40)));

            heatMapSwitch.setVisibility(View.VISIBLE);

            for (int a = 0; a <  friendMarker.size(); a++)
                mMap.addMarker(friendMarker.get(a));
        }
    }

    private void populateFriendList(ArrayList<FriendModel> friends) {
        friendsList.removeAllViews();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        for (int index = 0; index < friends.size(); index++) {
            FriendChipView friendView = new FriendChipView(this);
            friendView.setFriendModel(friends.get(index),false);
            friendView.setLayoutParams(layoutParams);
            friendsList.addView(friendView);
        }
    }

    /**
     * Plays a closing animation on the header face, and when it ends swaps the face to the stored
     * pleasance prediction and plays the opening animation; with no stored model neither the face
     * nor the opening step changes.
     */
    private void updatePrediction() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.loading_close);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (PreferenceData.getPredictionModel() != null) {
                    ClassifierPredictionModel.PedictionModel pedictionModel = PreferenceData.getPredictionModel().predictionForQuestion(MoodAnswersUtils.MOOD_QUESTION.PLEASANCE.getId());
                    if (pedictionModel != null) userImage.setImageResource(MoodModelUtils.getResourceForMood(pedictionModel.getPrediction()));
                    else userImage.setImageResource(MoodModelUtils.getResourceForMood(-1));
                    userImage.startAnimation(AnimationUtils.loadAnimation(TimeLineActivity.this, R.anim.loading_open));
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        userImage.startAnimation(animation);
    }

    // ------------------------------------------
    // Callback methods
    // ------------------------------------------

    @Override
    public boolean handleMessage(Message msg) {
        // Handles the controller and network codes, returning true for each code listed here and
        // false for any other.
        switch (msg.what) {
            case R.id.OK_NETWORK: {
                dismissError();
                return true;
            }
            case R.id.NO_NETWORK: {
                showError(getString(R.string.ERROR_OUTDATE_DATA));
                return true;
            }
            case R.id.ME_UPDATED: {
                // Consumed without any change on this screen.
                return true;
            }
            // Date range changed
            case TimeLineController.MESSAGE_DAY_RANGE_CHANGED: {
                // obj is a two-element array holding the range start and then its end.
                Calendar[] dates = (Calendar[]) msg.obj;
                changeDayRange(dates[0],dates[1]);
                return true;
            }
            // Populate bars
            case TimeLineController.MESSAGE_MOODS_DATA_CHANGED: {
                // The instanceof checks guard the unchecked casts; a message with another payload
                // is consumed without changes.
                if (msg.obj instanceof HashMap) {
                    populateBars((HashMap<Long,ArrayList<MoodModel>>) msg.obj);
                }
                return true;
            }
            // Populate map
            case TimeLineController.MESSAGE_DAY_SHOWING_CHANGED: {
                if (msg.obj instanceof ArrayList) {
                    populateMap((ArrayList<MoodModel>) msg.obj);
                }
                return true;
            }
            // Loading moods for the date range
            case TimeLineController.MESSAGE_LOADING_DATA_START: {
                noData.setVisibility(View.GONE);
                barLoader.startAnimation();
                return true;
            }
            // Error while loading moods
            case TimeLineController.MESSAGE_LOADING_DATA_END_FAILURE: {
                barLoader.stopAnimation();
                // Shows the controller's error text in a dialog after stopping the bar loader.
                HMDialogBuilder.dialogWithMessage(this,msg.obj.toString());
                return true;
            }
            // Moods loaded
            case TimeLineController.MESSAGE_LOADING_DATA_END_SUCCESS: {
                barLoader.stopAnimation();
                return true;
            }
            case R.id.PREDICTION_UPDATED: {
                updatePrediction();
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------
    // Private methods
    // ------------------------------------------

    private void changeDayRange(Calendar from, Calendar to) {
        // Resets everything tied to the old range before new data arrives; the chart only needs
        // hiding when a bar was selected, since it is shown only then.
        if (lastSelected != null) {
            lastSelected.setSelected(false);
            lastSelected = null;
            predictions = null;

            showPredictionChart(null);
        }
        // Clears every marker, friends included; populateMap adds friend markers again for the
        // next shown day.
        if (mMap != null) mMap.clear();
        heatMapSwitch.setVisibility(View.GONE);
        barLayout.removeAllViews();
        barText.setBackground(null);
        barText.setTextColor(ContextCompat.getColor(this,R.color.textLight));
        barText.setText(R.string.NO_BAR_SELECTED);
        // Labels the range as its two formatted dates joined by a dash.
        calendarText.setText(HMUtils.formatedDateString(from) + " - " + HMUtils.formatedDateString(to));
    }

    private void showError(String errorMessage) {
        // The text is always updated, but the enter animation plays only when the banner was
        // hidden, so repeated errors do not replay it.
        errorText.setText(errorMessage);
        if (errorText.getVisibility() == View.GONE) {
            errorText.setVisibility(View.VISIBLE);
            errorText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.enter_from_top));
        }
    }

    private void dismissError() {
        if (errorText.getVisibility() == View.VISIBLE) {
            errorText.setVisibility(View.GONE);
            errorText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.exit_to_top));
        }
    }

    // ------------------------------------------
    // Prediction stuff
    // ------------------------------------------

    private void showPredictionChart(Calendar calendar) {
        // A null date hides the panel; a date shows it, clears the old predictions, starts the
        // spinner and requests predictions for that single day by passing it as both start and
        // end.
        if (calendar == null) {
            if (predictionCharView.getVisibility() == View.VISIBLE) {
                predictionCharView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
                predictionCharView.setVisibility(View.GONE);
            }
        } else {
            if (predictionCharView.getVisibility() == View.GONE) {
                predictionCharView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
                predictionCharView.setVisibility(View.VISIBLE);
            }

            predictionTitle.setText(String.format("Predictions for %s",HMUtils.formatedDateString(calendar)));
            predictions = null;
            predictionChart.setPredictions(null);

            predictionLoadView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
            predictionLoadView.setVisibility(View.VISIBLE);
            predictionLoad.startAnimation();

            ClassifierServices.getClassifierPredictionByInterval(this, calendar, calendar, new ClassifierPredictionListCallback() {
                @Override
                public void onSuccess(ArrayList<SimpleClassifierPredictionModel> dayPredictions) {
                    // A late reply for a day that is no longer selected is dropped.
                    if (lastSelected == null || lastSelected.getDayTimestamp() != calendar.getTimeInMillis()) {
                        return;
                    }
                    // Kept for the mood group dialog as well as drawn in the chart.
                    predictions = dayPredictions;
                    predictionChart.setPredictions(dayPredictions);

                    predictionLoadView.startAnimation(AnimationUtils.loadAnimation(TimeLineActivity.this, R.anim.fade_out));
                    predictionLoadView.setVisibility(View.GONE);
                    predictionLoad.stopAnimation();
                }

                @Override
                public void onFailure(int statusCode, String errorMessage) {

                    // Hides the spinner and leaves the chart empty with predictions still null.
                    predictionLoadView.startAnimation(AnimationUtils.loadAnimation(TimeLineActivity.this, R.anim.fade_out));
                    predictionLoadView.setVisibility(View.GONE);
                    predictionLoad.stopAnimation();
                }
            });
        }
    }
}
