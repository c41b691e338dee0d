/*
 * Runs the home screen: a drawer menu that opens the other screens, a strip of mood bars grouped
 * by day, a map of the selected day's moods and friends' locations, a prediction chart and a small
 * tree view. onCreate binds views and posts startActivity(), which fetches welcome data, creates
 * the map, loads the last fifteen days of moods and fetches friends; the map and the friend list
 * arrive asynchronously, and whichever comes last draws the friend markers. Each date range, the
 * default one or one picked in HMDatePickerDialog, refetches moods, from the server when online
 * and from local rows otherwise, groups them by day and rebuilds the bars. Tapping a bar draws
 * that day's moods and loads its predictions, while local broadcasts keep the tree and watch icon
 * current until onDestroy unregisters them.
 */
package com.evtevio.happimeter.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.ixtevan.reflectiondatabase.exception.ColumnNotFoundException;
import br.ixtevan.reflectiondatabase.helpers.DaoHelper;
import br.ixtevan.reflectiondatabase.model.WHERE_COMPARATION;
import br.ixtevan.reflectiondatabase.queries.Select;
import br.ixtevan.reflectiondatabase.queries.InsertMany;
import br.ixtevan.reflectiondatabase.utils.AsyncQueryCallback;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evtevio.core.api.callbacks.ClassifierPredictionListCallback;
import com.evtevio.core.api.callbacks.FriendsCallback;
import com.evtevio.core.api.callbacks.MoodsCallback;
import com.evtevio.core.api.callbacks.TreeNodeCallback;
import com.evtevio.core.api.callbacks.WelcomeDataCallback;
import com.evtevio.core.api.models.ClassifierPredictionModel;
import com.evtevio.core.api.models.FriendModel;
import com.evtevio.core.api.models.MoodModel;
import com.evtevio.core.api.models.SimpleClassifierPredictionModel;
import com.evtevio.core.api.models.TreeNodeModel;
import com.evtevio.core.api.services.AuthServices;
import com.evtevio.core.api.services.ClassifierServices;
import com.evtevio.core.api.services.FriendsServices;
import com.evtevio.core.api.services.MoodServices;
import com.evtevio.core.customViews.HMLoadingView;
import com.evtevio.core.models.HMDialogBuilder;
import com.evtevio.core.utils.HMUtils;
import com.evtevio.core.utils.MoodAnswersUtils;
import com.evtevio.core.utils.MoodModelUtils;
import com.evtevio.core.utils.NetworkUtils;
import com.evtevio.core.utils.TreeLoader;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.customViews.BarViewLoader;
import com.evtevio.happimeter.customViews.MenuItemView;
import com.evtevio.happimeter.customViews.MoodBar;
import com.evtevio.happimeter.customViews.MoodChartView;
import com.evtevio.happimeter.customViews.RoundButtonView;
import com.evtevio.happimeter.customViews.TreeView;
import com.evtevio.happimeter.dialogs.BannerDialog;
import com.evtevio.happimeter.dialogs.HMDatePickerDialog;
import com.evtevio.happimeter.dialogs.MoodContainerDialog;
import com.evtevio.happimeter.utils.ConnectionUtils;
import com.evtevio.happimeter.utils.FriendModelUtils;
import com.evtevio.happimeter.utils.HMAplication;
import com.evtevio.happimeter.utils.MoodMarkerContainer;
import com.evtevio.happimeter.utils.PreferenceData;
import com.jaeger.library.StatusBarUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Acts as the date picker's listener, so didApplyForDateRange is the single entry for every range
 * change, including the default range set at start.
 */
public class MainActivity extends AppCompatActivity implements HMDatePickerDialog.HMDatePickerDialogListener {
    private ImageView userImage;
    private TextView userName;
    private TextView notificationText;
    private TextView calendarText;
    private CardView moodCard;
    private View noData;
    private RoundButtonView networkButton;
    private RoundButtonView surveyButton;
    private View watchLoader;

    private ImageView watchStatus;
    private Animation watchOffAnimation;

    private TextView barText;
    private LinearLayout barLayout;
    /**
     * The highlighted bar, or null when no day is selected. showPredictionChart compares against
     * it to drop late replies, and changeDayRange resets it.
     */
    private MoodBar lastSelected;
    private BarViewLoader barLoader;

    private DrawerLayout drawer;
    /**
     * Set only after a successful welcome-data fetch; once true, loadWelcomeData reuses the stored
     * friend-request count instead of calling the server.
     */
    private boolean hasLoadedWelcomeData;

    private View messageCard;
    private TextView messageText;
    private View myPlacesView;
    /**
     * Pending places count from the last welcome data; messageCardPressed acts only while it is
     * above zero.
     */
    private int pendentPlaces;

    private Switch heatMapSwitch;
    private SupportMapFragment mapFragment;
    private GoogleMap mMap;
    private MoodMarkerContainer moodMarkerContainer;
    private MoodContainerDialog moodContainerDialog;
    /**
     * Options of friend markers, kept so they can be added again after the map is cleared, redrawn
     * for a day or switched off the heat map. Each snippet holds the friend's index in friends.
     */
    private ArrayList<MarkerOptions> friendMarker = new ArrayList<>();
    /**
     * Moods of the current range keyed by the day timestamp from MoodModelUtils.getDayTimestamp;
     * rebuilt whole by updateMoodsMap and read by the bar click handler.
     */
    private HashMap<Long, ArrayList<MoodModel>> moodsMap = new HashMap<>();

    private View predictionCharView;
    private TextView predictionTitle;
    private MoodChartView predictionChart;
    /**
     * Predictions for the selected day, passed to the mood marker dialog; set to null while a new
     * day's predictions load.
     */
    private ArrayList<SimpleClassifierPredictionModel> predictions;
    private View predictionLoadView;
    private HMLoadingView predictionLoad;

    private TreeView treeView;


    private ArrayList<FriendModel> friends;
    /**
     * Info-window view for friend markers, inflated on first use and reused for every later
     * marker.
     */
    private View viewForFriend;

    private HMDatePickerDialog datePickerDialog;

    @Override
    protected void onDestroy() {
        // One unregisterReceiver call removes every filter a receiver was registered with, so both
        // registrations of watchStatusReceiver go away here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(treeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(watchStatusReceiver);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        StatusBarUtil.setLightMode(this);

        HMUtils.setTranparentStatusBar(this, getWindow(), findViewById(R.id.header_top), findViewById(R.id.menu_header_top));

        drawer = findViewById(R.id.drawer_layout);
        // Hide the notification badge once the navigation drawer is opened
        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                notificationText.setVisibility(View.GONE);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        userImage = findViewById(R.id.user_image);
        // userImage must be bound before this call, because updatePrediction animates it; at this
        // point it shows whatever prediction PreferenceData already holds.
        updatePrediction();

        userName = findViewById(R.id.user_name);
        userName.setText(PreferenceData.getMe().getName());

        moodCard = findViewById(R.id.mood_card);
        calendarText = findViewById(R.id.calendar_text);
        noData = findViewById(R.id.no_data);

        barLayout = findViewById(R.id.bar_layout);
        barLoader = findViewById(R.id.bar_loader);
        barText = findViewById(R.id.bar_text);

        messageCard = findViewById(R.id.message_card);
        messageText = findViewById(R.id.message_text);
        myPlacesView = findViewById(R.id.my_places_view);

        notificationText = findViewById(R.id.notification_text);

        networkButton = findViewById(R.id.network_button);
        surveyButton = findViewById(R.id.survey_button);

        watchStatus = findViewById(R.id.watch_status);
        watchOffAnimation = AnimationUtils.loadAnimation(this, R.anim.watch_off);
        // Makes the watch-off animation loop: each time it ends it restarts itself as long as
        // ConnectionUtils reports no watch, so the icon keeps animating until a watch appears.
        watchOffAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!ConnectionUtils.getInstance().hasWatch()) {
                    watchStatus.startAnimation(watchOffAnimation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        watchLoader = findViewById(R.id.watch_progress);
        heatMapSwitch = findViewById(R.id.heat_map_switch);

        heatMapSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The toggle redraws the moods already configured in moodMarkerContainer by
                // the last populateMap call.
                if (isChecked) {
                    moodMarkerContainer.showHeatMap(mMap);
                } else {
                    moodMarkerContainer.showMoods(mMap);
                    // showMoods clears the map, so the friend markers are re-added as populateMap does.
                    for (int i = 0; i < friendMarker.size(); i++) {
                        mMap.addMarker(friendMarker.get(i));
                    }
                }
            }
        });

        predictionCharView = findViewById(R.id.prediction_chart_view);
        predictionTitle = findViewById(R.id.prediction_title);
        predictionChart = findViewById(R.id.prediction_chart);
        predictionLoadView = findViewById(R.id.prediction_load_view);
        predictionLoad = findViewById(R.id.prediction_load);

        treeView = findViewById(R.id.tree_view);
        treeView.setMonoColorMode(true);
        treeView.setNoMedal(true);
        treeView.setSmall(true);
        treeView.moveToRight();
        treeView.setFixed(true);

        moodMarkerContainer = new MoodMarkerContainer(this);
        moodContainerDialog = new MoodContainerDialog(this);

        datePickerDialog = new HMDatePickerDialog(this);
        datePickerDialog.listener = this;


        // Loads the tree once at start; a failure is ignored and the view keeps its state until a
        // tree-updated broadcast triggers another load.
        TreeLoader.loadTree(this, new TreeNodeCallback() {
            @Override
            public void onSuccess(TreeNodeModel tree, int highLevel) {
                treeView.setRoot(tree, highLevel);
            }

            @Override
            public void onFailure(int statusCode, String response) {

            }
        });

        // Posting defers startActivity() until onCreate has returned and the main thread reaches
        // the posted message, so the loads begin after the activity's creation step.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                startActivity();
            }
        });

        // Sends the stored push token on each creation; the null callback means the result is
        // ignored.
        AuthServices.updatePushToken(this, PreferenceData.getPushToken(), null);

        // Sets the watch icon from the current connection state; the receivers registered below
        // keep it updated afterward.
        updateWatch();

        // Both watch broadcasts share one receiver, since either change can move the icon between
        // its three states.
        LocalBroadcastManager.getInstance(this).registerReceiver(treeReceiver, new IntentFilter(getString(R.string.BROADCAST_TREE_UPDATED)));
        LocalBroadcastManager.getInstance(this).registerReceiver(watchStatusReceiver, new IntentFilter(getString(R.string.BROADCAST_CAPABILITY_WATCH_CHANGED)));
        LocalBroadcastManager.getInstance(this).registerReceiver(watchStatusReceiver, new IntentFilter(getString(R.string.BROADCAST_DEFAULT_WATCH_CHANGED)));
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only with the drawer closed does it leave the
        // activity.
        if (drawer.isDrawerOpen(Gravity.LEFT)) {
            drawer.closeDrawer(Gravity.LEFT);
        } else {
            super.onBackPressed();
        }
    }

    public void menuPressed(View v) {
        drawer.openDrawer(Gravity.LEFT);
    }

    public void watchPressed(View v) {
        startActivity(new Intent(this, SmartwatchConfigActivity.class));
    }

    public void calendarPressed(View v) {
        datePickerDialog.show();
    }

    public void messageCardPressed(View v) {
        // Acts only while places are pending: it hides the message card, and with it myPlacesView,
        // then opens the places screen. Otherwise the tap does nothing.
        if (pendentPlaces > 0){
            showMessageCard(null);
            startActivity(new Intent(this, MyPlacesActivity.class));
        }
    }
    /**
     * Reloads the tree each time a tree-updated broadcast arrives; as at start, a failed load
     * leaves the current tree in place.
     */
    private BroadcastReceiver treeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TreeLoader.loadTree(MainActivity.this, new TreeNodeCallback() {
                @Override
                public void onSuccess(TreeNodeModel tree, int highLevel) {
                    treeView.setRoot(tree, highLevel);
                }

                @Override
                public void onFailure(int statusCode, String response) {

                }
            });
        }
    };
    /**
     * Handles both the capability and the default watch change broadcasts by redrawing the icon.
     */
    private BroadcastReceiver watchStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateWatch();
        }
    };
    /**
     * Picks one of three states in priority order: any capability watch gives a brand-coloured on
     * icon, otherwise any default watch gives a dark on icon, otherwise the off icon starts its
     * looping animation. For example, one default watch and no capability watch yields the dark on
     * icon. The on states clear any running animation, and the loader is hidden in every case.
     */
    private void updateWatch() {
        if (ConnectionUtils.getInstance().getCapabilityWatches().size() > 0) {
            watchStatus.clearAnimation();
            watchStatus.setImageResource(R.drawable.watch_on);
            watchStatus.setColorFilter(ContextCompat.getColor(this, R.color.brand));
            watchLoader.setVisibility(View.GONE);
        } else if (ConnectionUtils.getInstance().getDefaultWatches().size() > 0) {
            watchStatus.clearAnimation();
            watchStatus.setImageResource(R.drawable.watch_on);
            watchStatus.setColorFilter(ContextCompat.getColor(this, R.color.textDark));
            watchLoader.setVisibility(View.GONE);
        } else {
            watchStatus.setImageResource(R.drawable.watch_off);
            watchStatus.setColorFilter(ContextCompat.getColor(this, R.color.textDark));
            watchStatus.startAnimation(watchOffAnimation);
            watchLoader.setVisibility(View.GONE);
        }
    }

    /**
     * Configurando as intents dos itens do menu
     */
    public void treePressed(MenuItemView view) {
        // Each menu handler uses a scene transition that shares the item's background and title
        // views under the names "background" and "top_bar_title"; the target screen's views need
        // the same transition names for the shared animation to match.
        Intent i = new Intent(this, TreeViewerActivity.class);
        startActivity(i, ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                Pair.create(view.getBackgroundView(), "background"),
                Pair.create(view.getTitleView(), "top_bar_title")).toBundle());
    }

    public void smartwatchPressed(MenuItemView view) {
        Intent i = new Intent(this, SmartwatchConfigActivity.class);
        startActivity(i, ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                Pair.create(view.getBackgroundView(), "background"),
                Pair.create(view.getTitleView(), "top_bar_title")).toBundle());
    }

    public void profilePressed(MenuItemView view) {
        Intent i = new Intent(this, ProfileActivity.class);
        startActivity(i, ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                Pair.create(view.getBackgroundView(), "background"),
                Pair.create(view.getTitleView(), "top_bar_title")).toBundle());

    }

    public void managePressed(MenuItemView view) {
        // Resets this item's badge to zero before opening the screen; the drawer's total badge
        // text is not changed here.
        view.showNotification(0);
        Intent i = new Intent(this, ManageFriendsActivity.class);
        startActivity(i, ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                Pair.create(view.getBackgroundView(), "background"),
                Pair.create(view.getTitleView(), "top_bar_title")).toBundle());

    }

    public void networkPressed(MenuItemView view) {
        Intent i = new Intent(this, FriendsNetworkActivity.class);
        startActivity(i, ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                Pair.create(view.getBackgroundView(), "background"),
                Pair.create(view.getTitleView(), "top_bar_title")).toBundle());

    }

    public void placesPressed(MenuItemView view) {
        // As with the friends item, the places badge is zeroed before the screen opens.
        view.showNotification(0);
        Intent i = new Intent(this, MyPlacesActivity.class);
        startActivity(i, ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                Pair.create(view.getBackgroundView(), "background"),
                Pair.create(view.getTitleView(), "top_bar_title")).toBundle());

    }

    public void statisticsPressed(MenuItemView view) {
        Intent i = new Intent(this, StatisticsActivity.class);
        startActivity(i, ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                Pair.create(view.getBackgroundView(), "background"),
                Pair.create(view.getTitleView(), "top_bar_title")).toBundle());
    }

    public void activitiesPressed(MenuItemView view) {
        Intent i = new Intent(this, CustomActivitiesActivity.class);
        startActivity(i, ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                Pair.create(view.getBackgroundView(), "background"),
                Pair.create(view.getTitleView(), "top_bar_title")).toBundle());
    }

    public void integrationsPressed(MenuItemView view) {
        Intent i = new Intent(this, IntegrationActivity.class);
        startActivity(i, ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                Pair.create(view.getBackgroundView(), "background"),
                Pair.create(view.getTitleView(), "top_bar_title")).toBundle());
    }

    public void meetingsPressed(MenuItemView view) {
        Intent i = new Intent(this, MeetingActivity.class);
        startActivity(i, ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                Pair.create(view.getBackgroundView(), "background"),
                Pair.create(view.getTitleView(), "top_bar_title")).toBundle());
    }


    public void logoutPressed(MenuItemView view) {
        // Logout asks for confirmation; only the confirm button acts, since the cancel button gets
        // a null listener.
        HMDialogBuilder.dialogWithMessage(this, getString(R.string.DIALOG_LOGOUT_TITLE), getString(R.string.DIALOG_LOGOUT_CONFIRM), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs out through PreferenceData first, then restarts at the entry screen for the
                // app's mode: LoginActivity normally, SlaveMainActivity when
                // HMAplication.IS_SLAVE() is true. The clear-task and new-task flags drop this
                // activity and everything under it, so back cannot return to the home screen.
                PreferenceData.logout();
                if (!HMAplication.IS_SLAVE()) {
                    Intent i = new Intent(MainActivity.this, LoginActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                } else {
                    Intent i = new Intent(MainActivity.this, SlaveMainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
                // finish ends this instance at once, and the fade replaces the default transition.
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.no_anim);
            }
        }, getString(R.string.DIALOG_LOGOUT_CANCEL), null);
    }

    /**
     * Same target as the drawer's network item, but the transition shares only the round button's
     * card.
     */
    public void networkButtonPressed(View view) {
        Intent i = new Intent(this, FriendsNetworkActivity.class);
        startActivity(i, ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                Pair.create(networkButton.getCard(), "background")).toBundle());

    }

    public void surveyPressed(View view) {
        Intent i = new Intent(this, SurveyActivity.class);
        startActivity(i, ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                Pair.create(surveyButton.getCard(), "background")).toBundle());
    }

    private void updatePrediction() {
        // Two-step swap: the current face closes with loading_close, the new face is set in its
        // end listener, then loading_open plays, so the image changes between the two animations.
        // The face comes from the stored model's pleasance prediction; a missing model and a
        // missing pleasance entry both fall back to mood -1.
        Animation hide = AnimationUtils.loadAnimation(this, R.anim.loading_close);
        hide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (PreferenceData.getPredictionModel() != null) {
                    ClassifierPredictionModel.PedictionModel predictionModel = PreferenceData.getPredictionModel().predictionForQuestion(MoodAnswersUtils.MOOD_QUESTION.PLEASANCE.getId());
                    if (predictionModel != null) {
                        userImage.setBackgroundResource(MoodModelUtils.getMoodCircleForMood(predictionModel.getPrediction()));
                        userImage.setImageResource(MoodModelUtils.getResourceForMood(predictionModel.getPrediction()));
                    } else {
                        userImage.setBackgroundResource(MoodModelUtils.getMoodCircleForMood(-1));
                        userImage.setImageResource(MoodModelUtils.getResourceForMood(-1));
                    }
                } else {
                    userImage.setBackgroundResource(MoodModelUtils.getMoodCircleForMood(-1));
                    userImage.setImageResource(MoodModelUtils.getResourceForMood(-1));
                }
                userImage.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.loading_open));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        userImage.startAnimation(hide);
    }
    
    /**
     * Runs the initial loads. This no-argument overload is separate from
     * Activity.startActivity(Intent). The default range is the last fifteen days: at 14:00 on day
     * 20, start is 14:00 on day 5 and end is now.
     */
    private void startActivity() {
        loadWelcomeData();
        loadMap();
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_YEAR, -15);
        Calendar end = Calendar.getInstance();
        didApplyForDateRange(start, end);
        // Friends load in parallel with the map; whichever finishes second draws the friend
        // markers, as loadMap's callback shows.
        loadFriends();
    }

    private void loadMap() {
        // The map fragment is created in code and added to map_view; onMapReady runs once the map
        // is available.
        mapFragment = new SupportMapFragment();
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                mMap.setOnMarkerClickListener(onMarkerClickListener);
                // Pads top and bottom by the mood card's height as measured when the map becomes
                // ready, so bounds fitted later in populateMap are framed inside the padded area.
                mMap.setPadding(0,moodCard.getHeight(),0,moodCard.getHeight());
                mMap.setInfoWindowAdapter(infoWindowAdapter);
                openAnimation();
                // Covers friends that arrived before the map; if the map came first, the
                // loadFriends callback draws them instead.
                if (friends != null) {
                    showFriendsOnMap();
                }
            }
        });


        FragmentTransaction trasaction = getSupportFragmentManager().beginTransaction();
        trasaction.add(R.id.map_view, mapFragment);
        trasaction.commit();
    }

    private void openAnimation() {
        // The card starts invisible, so this entrance plays only the first time; afterward the
        // card is VISIBLE and later calls go straight to the permission check.
        if (moodCard.getVisibility() == View.INVISIBLE) {
            moodCard.startAnimation(AnimationUtils.loadAnimation(this, R.anim.enter_from_bottom));

            networkButton.show();
            surveyButton.showDelayed(200);

            moodCard.setVisibility(View.VISIBLE);
        }
        // The location banner appears only when both fine and coarse are denied; if either is
        // granted, the intent dialogs are checked directly. Either way checkIntentDialogs runs
        // later, from the banner's cancel button or from the permission result.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            showLocationPermissionDialog();
        } else {
            checkIntentDialogs();
        }
    }

    private void checkIntentDialogs() {
        Intent intent = getIntent();
        // After signup the profile dialog takes precedence and the watch dialog may follow from
        // its cancel button; otherwise the watch dialog shows if the stored flag allows. A missing
        // extra counts as not after signup.
        if (intent != null && intent.hasExtra("afterSignup") && intent.getBooleanExtra("afterSignup", true)) {
            showCompleteSignupDialog();
        } else {
            if (PreferenceData.showWatchConfigDialog()) {
                showSmartwatchConfigureDialog();
            }
        }
    }

    private void loadWelcomeData() {
        // Cached path: only the friend-request count stored by an earlier success is shown, so the
        // places badge and the message card are left as they are.
        if (hasLoadedWelcomeData) {
            int pendentFriends = PreferenceData.getFriendRequests();
            MenuItemView friendsItemView = findViewById(R.id.friends_list);

            if (pendentFriends > 0) {
                notificationText.setText("" + pendentFriends);
                notificationText.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.pop_face));
                notificationText.setVisibility(View.VISIBLE);

                friendsItemView.showNotification(pendentFriends);
            } else {
                notificationText.setVisibility(View.GONE);
                friendsItemView.showNotification(0);
            }
        } else {
            // Network path. The drawer badge shows the sum of both counts, for example 2 friend
            // requests and 3 pending places display 5, while each menu item gets its own count.
            AuthServices.getWelcomeData(this, new WelcomeDataCallback() {
                @Override
                public void onSuccess(int pendentPlaces, int pendentFriends, String welcomeMessage, ClassifierPredictionModel predictionModel) {
                    // Stored so the cached path and the failure path can show it later without the
                    // server.
                    PreferenceData.setFriendRequests(pendentFriends);
                    MenuItemView friendsItemView = findViewById(R.id.friends_list);
                    MenuItemView placesItemView = findViewById(R.id.places_list);

                    if (pendentFriends > 0 || pendentPlaces > 0) {
                        notificationText.setText("" + (pendentFriends + pendentPlaces));
                        notificationText.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.pop_face));
                        notificationText.setVisibility(View.VISIBLE);

                        if (pendentFriends > 0) {
                            friendsItemView.showNotification(pendentFriends);
                        } else {
                            friendsItemView.showNotification(0);
                        }

                        if (pendentPlaces > 0) {
                            placesItemView.showNotification(pendentPlaces);
                        } else {
                            placesItemView.showNotification(0);
                        }
                    } else {
                        notificationText.setVisibility(View.GONE);
                        placesItemView.showNotification(0);
                        friendsItemView.showNotification(0);
                    }

                    // Copies the count to the field that messageCardPressed reads.
                    MainActivity.this.pendentPlaces = pendentPlaces;
                    // A pending-places message wins over the server's welcome message; with no
                    // pending places, a null welcome message hides the card. showMessageCard does
                    // not replace the text of a card that is already visible.
                    if (pendentPlaces > 0) {
                        showMessageCard("You have some pending places to be named");
                        myPlacesView.setVisibility(View.VISIBLE);
                    } else {
                        if (welcomeMessage != null){
                            showMessageCard(welcomeMessage);
                        } else {
                            showMessageCard(null);
                        }
                    }

                    // Saved before updatePrediction, which reads the model back from
                    // PreferenceData.
                    PreferenceData.setPredictionModel(predictionModel);
                    updatePrediction();
                    // Marks success only, so after a failed fetch the next call goes back to the
                    // server.
                    hasLoadedWelcomeData = true;
                }

                @Override
                public void onFailure(int statusCode, String response) {
                    // Failure falls back to the stored friend-request count and hides the message
                    // card; places counts are not shown.
                    int pendentFriends = PreferenceData.getFriendRequests();
                    MenuItemView friendsItemView = findViewById(R.id.friends_list);

                    if (pendentFriends > 0) {
                        notificationText.setText("" + pendentFriends);
                        notificationText.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.pop_face));
                        notificationText.setVisibility(View.VISIBLE);

                        friendsItemView.showNotification(pendentFriends);
                    } else {
                        notificationText.setVisibility(View.GONE);
                        friendsItemView.showNotification(0);
                    }
                    showMessageCard(null);
                }
            });
        }
    }

    private void loadFriends() {
        // Stores the list, which the info window adapter indexes by marker snippet, then draws the
        // markers if the map is ready. A failure is ignored and friends stays null.
        FriendsServices.getFriendsList(MainActivity.this, new FriendsCallback() {
            @Override
            public void onSuccess(ArrayList<FriendModel> friends) {
                MainActivity.this.friends = friends;
                showFriendsOnMap();
            }

            @Override
            public void onFailure(int statusCode, String response) {

            }
        });
    }

    private void showFriendsOnMap() {
        // Needs both the map and the list; it is called from each of their callbacks so the later
        // one draws. Friends without a location get no marker, yet each snippet keeps the list
        // index, so the marker for friends[3] has snippet "3" even when friends[1] was skipped.
        if (mMap != null && friends != null) {
            for (int i = 0; i < friends.size(); i++) {
                if (friends.get(i).getLocation() != null) {
                    Bitmap iconFrame = FriendModelUtils.buildBitmapForFriend(MainActivity.this, friends.get(i));
                    MarkerOptions option = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(iconFrame)).position(friends.get(i).getLocation()).snippet("" + i);
                    friendMarker.add(option);
                    mMap.addMarker(option);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Whatever was granted, the flow moves on to the signup or watch dialogs.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        checkIntentDialogs();

    }

    private void showLocationPermissionDialog() {
        final BannerDialog bannerDialog = BannerDialog.create(this);
        bannerDialog.setImageAnimation(R.array.world).setText(getString(R.string.DIALOG_LOCATION_TITLE)).setFirstButton(getString(R.string.DIALOG_LOCATION_CONFIRM), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bannerDialog.dismiss();
                // Requests both location permissions together with request code 0;
                // onRequestPermissionsResult does not check the code.
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            }
        }).setSeccondButton(getString(R.string.DIALOG_LOCATION_CANCEL), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bannerDialog.dismiss();
                // Declining still moves on to the signup or watch dialogs, the same as after a
                // permission answer.
                checkIntentDialogs();
            }
        }).show();
        bannerDialog.setImageAnimation(R.array.world);
    }

    private void showCompleteSignupDialog() {
        final BannerDialog bannerDialog = BannerDialog.create(this);
        bannerDialog.setImageAnimation(R.array.profile_unknow).setText(getString(R.string.DIALOG_PROFILE_TITLE)).setFirstButton(getString(R.string.DIALOG_PROFILE_CONFIRM), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming opens the profile; the watch dialog is offered only from the cancel
                // button.
                bannerDialog.dismiss();
                Intent i = new Intent(MainActivity.this, ProfileActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.fade_in, R.anim.no_anim);
            }
        }).setSeccondButton(getString(R.string.DIALOG_PROFILE_CANCEL), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bannerDialog.dismiss();
                if (PreferenceData.showWatchConfigDialog()) {
                    showSmartwatchConfigureDialog();
                }
            }
        }).show();
    }

    private void showSmartwatchConfigureDialog() {
        // Clears the stored flag before showing, so the watch prompt appears at most once
        // whichever button is pressed; the cancel button gets no listener.
        PreferenceData.setShowWatchConfigDialog(false);
        final BannerDialog bannerDialog = BannerDialog.create(this);
        bannerDialog.setImageAnimation(R.array.smartwatch).setText(getString(R.string.DIALOG_WATCH_CONFIG_TITLE)).setFirstButton(getString(R.string.DIALOG_WATCH_CONFIG_CONFIRM), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bannerDialog.dismiss();
               watchPressed(null);
            }
        }).setSeccondButton(getString(R.string.DIALOG_WATCH_CONFIG_CANCEL), null).show();
    }

    private void showMessageCard(String message) {
        // Shows only when hidden and hides only when shown, so a second call of the same kind does
        // nothing, and a new text is not applied while the card is visible. Hiding also hides
        // myPlacesView, which loadWelcomeData reveals together with the pending-places text.
        if (message != null && messageCard.getVisibility() == View.GONE) {
            messageText.setText(message);
            messageCard.setVisibility(View.VISIBLE);
            messageCard.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.enter_from_bottom));
        } else if (message == null && messageCard.getVisibility() == View.VISIBLE) {
            myPlacesView.setVisibility(View.GONE);
            messageCard.setVisibility(View.GONE);
            messageCard.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.exit_to_bottom));
        }
    }

    private void loadDataForDateRange(Calendar start, Calendar end) {
        // Clears the empty-state view and starts the bar loader; populateBars shows noData again
        // if the range has no moods.
        noData.setVisibility(View.GONE);
        barLoader.startAnimation();

        if (NetworkUtils.isOnline(this)) {
            // Read before the request so every returned mood can be tagged with it in the
            // callback.
            final int userId = PreferenceData.getMe().id;
            // Carregando toda as informacoes do dia para o range de datas requirir
            MoodServices.getMoodTimeFrame(MainActivity.this, start, end, new MoodsCallback() {
                @Override
                public void onSuccess(ArrayList<MoodModel> moods) {
                    // Kept for the offline query, which filters on the user's id.
                    for (MoodModel mood : moods) {
                        mood.userId = userId;
                    }
                    try {
                        // Caches the moods locally without waiting: the callback is null, and a
                        // ColumnNotFoundException only prints its trace, so the bars are built
                        // from the server list either way.
                        InsertMany.into(MoodModel.class).addModel(moods.toArray(new MoodModel[moods.size()])).executeAsync(null);
                    } catch (ColumnNotFoundException e) {
                        e.printStackTrace();
                    }
                    updateMoodsMap(moods);
                    barLoader.stopAnimation();
                }

                @Override
                public void onFailure(int statusCode, String response) {
                    barLoader.stopAnimation();
                    // A failure stops the loader and shows the server response; moodsMap is left
                    // as it was, while changeDayRange has already emptied the bar layout.
                    HMDialogBuilder.dialogWithMessage(MainActivity.this, response);
                }
            });
        } else {
            try {
                // Shifts the upper bound one day later for the local query only. For example, an
                // end of day 20 at 14:00 becomes day 21 at 14:00, so moods stored later on the end
                // day still match LESS_EQUAL. A copy is shifted, so the range label keeps the end chosen.
                end = (Calendar) end.clone();
                end.add(Calendar.DATE, 1);
                // Offline: reads cached moods of the current user whose timestamp lies in the
                // widened range, using bound values built by DaoHelper.dateToString. The results
                // go through the same updateMoodsMap path as the online reply.
                Select.from(MoodModel.class)
                        .where("userId", PreferenceData.getMe().id, WHERE_COMPARATION.EQUAL)
                        .where("timestamp", DaoHelper.dateToString(start.getTime()), WHERE_COMPARATION.MORE_EQUAL)
                        .where("timestamp", DaoHelper.dateToString(end.getTime()), WHERE_COMPARATION.LESS_EQUAL)
                        .executeAsync(new AsyncQueryCallback<MoodModel>() {
                            @Override
                            public void onBack(List<MoodModel> list) {
                                updateMoodsMap(list);
                                barLoader.stopAnimation();
                            }
                        });
            } catch (ColumnNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private void updateMoodsMap(List<MoodModel> moods) {
        // Clearing first keeps days from an earlier range out of the bars. Each mood joins the
        // list for its day: three moods, two on one day and one on the next, give two keys holding
        // two moods and one mood. A null list leaves the map empty, so populateBars shows noData.
        moodsMap.clear();
        if (moods != null) {
            for (int i = 0; i < moods.size(); i++) {
                MoodModel m = moods.get(i);
                ArrayList<MoodModel> dayMoods = moodsMap.get(MoodModelUtils.getDayTimestamp(m));
                if (dayMoods == null) {
                    dayMoods = new ArrayList<>();
                    moodsMap.put(MoodModelUtils.getDayTimestamp(m), dayMoods);
                }
                dayMoods.add(m);
            }
        }
        populateBars();
    }

    private void populateBars() {
        // Rebuilds the bars from scratch each time. Keys are sorted ascending, so the oldest day
        // comes first in the layout. Every bar shares one LayoutParams with weight 1, so the bars
        // split the spare width equally, each with bar_spacing as its right margin.
        barLayout.removeAllViews();
        if (moodsMap.size() > 0) {
            LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.bar_width), LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            barParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.bar_spacing), 0);
            Set<Long> timestamps = moodsMap.keySet();
            List<Long> ordered = new ArrayList<>();
            ordered.addAll(timestamps);
            Collections.sort(ordered);
            for (int i = 0; i < ordered.size(); i++) {
                Long t = ordered.get(i);
                MoodBar bar = new MoodBar(MainActivity.this);
                bar.setLayoutParams(barParams);
                // The bar gets its day key here; barClicker uses getDayTimestamp as the moodsMap
                // key, so that value must match this t.
                bar.setMoods(t, moodsMap.get(t));
                bar.setClickable(true);
                bar.setOnClickListener(barClicker);
                barLayout.addView(bar);
            }
        } else {
            noData.setVisibility(View.VISIBLE);
        }
    }

    private void populateMap(ArrayList<MoodModel> moods) {
        // Does nothing until the map is ready. One day's moods go to moodMarkerContainer, which
        // also serves marker clicks and the heat map toggle, and the camera fits their bounds with
        // a 40 dp margin when the container reports any. Friend markers are then added back, since
        // changeDayRange cleared them along with the rest of the map.
        if (mMap != null) {
            moodMarkerContainer.configure(moods);
            moodMarkerContainer.drawOnMap(mMap);
            LatLngBounds bounds = moodMarkerContainer.getContainerBounds();
            if (bounds != null) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int) HMUtils.dpToPx(40)));
            }
            heatMapSwitch.setVisibility(View.VISIBLE);
            for (int i = 0; i < friendMarker.size(); i++) {
                mMap.addMarker(friendMarker.get(i));
            }
        }
    }

    //Listeners

    private View.OnClickListener barClicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Single selection: the previous bar is deselected before the new one is marked and
            // stored. The date label, the prediction chart and the map then all follow this bar's
            // day.
            if (lastSelected != null) {
                lastSelected.setSelected(false);
            }
            MoodBar bar = (MoodBar) v;
            bar.setSelected(true);
            lastSelected = bar;

            long timestamp = bar.getDayTimestamp();

            barText.setBackgroundResource(R.drawable.round_back_selection);
            barText.setTextColor(Color.WHITE);
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(timestamp);
            barText.setText(HMUtils.formatedDateString(c));
            showPredictionChart(c);
            populateMap(moodsMap.get(timestamp));
        }
    };

    private GoogleMap.OnMarkerClickListener onMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            String snippet = marker.getSnippet();
            MoodMarkerContainer.MoodContainer container = moodMarkerContainer.containerForSnippet(snippet);
            if (container != null) {
                moodContainerDialog.show(container, predictions);
                return true;
            }
            return false;
        }
    };

    private GoogleMap.InfoWindowAdapter infoWindowAdapter = new GoogleMap.InfoWindowAdapter() {
        @Override
        public View getInfoWindow(Marker marker) {
            // Friend markers carry their index in friends as the snippet, so it must be numeric
            // here. A non-null view from getInfoWindow replaces the whole default window, so
            // getInfoContents is not used for these markers.
            int pos = Integer.valueOf(marker.getSnippet());
            if (viewForFriend == null) {
                viewForFriend = View.inflate(MainActivity.this, R.layout.info_window_friend, null);
            }
            FriendModel friend = friends.get(pos);

            ImageView photo = viewForFriend.findViewById(R.id.mood_face);
            TextView name = viewForFriend.findViewById(R.id.user_name);
            TextView description = viewForFriend.findViewById(R.id.predictions);

            photo.setImageResource(MoodModelUtils.getResourceForMood(friend.pleasance));
            name.setText(friend.getName());
            description.setText(friend.predicitionString());
            return viewForFriend;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    };



    @Override
    public void didApplyForDateRange(Calendar startDate, Calendar endDate) {
        // Starts the asynchronous load, then resets the selection, the map and the labels; new
        // bars appear when the load's callback reaches updateMoodsMap.
        loadDataForDateRange(startDate, endDate);
        changeDayRange(startDate, endDate);
    }

    private void changeDayRange(Calendar startDate, Calendar endDate) {
        // A selected bar belongs to the old range, so it is dropped and the prediction chart is
        // hidden.
        if (lastSelected != null) {
            lastSelected.setSelected(false);
            lastSelected = null;
            showPredictionChart(null);
        }
        // Clears moods and friend markers alike; friendMarker still holds the friend options, so
        // populateMap can add them back. The heat map switch stays hidden until a day is drawn
        // again.
        if (mMap != null) mMap.clear();
        heatMapSwitch.setVisibility(View.GONE);
        barLayout.removeAllViews();
        barText.setBackground(null);
        barText.setTextColor(ContextCompat.getColor(this, R.color.textLight));
        barText.setText(R.string.NO_BAR_SELECTED);
        calendarText.setText(HMUtils.formatedDateString(startDate) + " - " + HMUtils.formatedDateString(endDate));
    }

    private void showPredictionChart(Calendar date) {
        // A null date hides the chart with a fade if it is shown; a date shows the chart and
        // starts a fresh load for that day alone.
        if (date == null) {
            if (predictionCharView.getVisibility() == View.VISIBLE) {
                predictionCharView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
                predictionCharView.setVisibility(View.GONE);
            }
        } else {
            if (predictionCharView.getVisibility() == View.GONE) {
                predictionCharView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
                predictionCharView.setVisibility(View.VISIBLE);
            }
            predictionTitle.setText(String.format("Predictions for %s", HMUtils.formatedDateString(date)));
            // Cleared before the request so the marker dialog never gets the previous day's
            // predictions while this day's load runs.
            predictions = null;
            predictionChart.setPredictions(null);
            predictionLoadView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
            predictionLoadView.setVisibility(View.VISIBLE);
            predictionLoad.startAnimation();

            // Start and end are the same date, so the interval covers only the selected day. The
            // date came from the bar's timestamp, which is what the stale check compares.
            ClassifierServices.getClassifierPredictionByInterval(MainActivity.this, date, date, new ClassifierPredictionListCallback() {
                @Override
                public void onSuccess(ArrayList<SimpleClassifierPredictionModel> models) {
                    // A late reply for a day that is no longer selected is dropped.
                    if (lastSelected == null || lastSelected.getDayTimestamp() != date.getTimeInMillis()) {
                        return;
                    }
                    predictions = models;
                    predictionChart.setPredictions(models);
                    predictionLoadView.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.fade_out));
                    predictionLoadView.setVisibility(View.GONE);
                    predictionLoad.stopAnimation();
                }

                @Override
                public void onFailure(int statusCode, String response) {
                    // A failure only hides the loader; the chart stays empty and predictions stays
                    // null.
                    predictionLoadView.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.fade_out));
                    predictionLoadView.setVisibility(View.GONE);
                    predictionLoad.stopAnimation();
                }
            });
        }
    }
}
