/*
 * Searches for friends by text: any editor action sends the typed text to the controller, which
 * also owns the adapter that fills the result list. The activity only reacts to the controller's
 * begin and end loading messages, disabling the input and showing a loader in between.
 */
package com.evtevio.happimeter.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evtevio.happimeter.R;
import com.evtevio.happimeter.controllers.SearchFriendsController;

public class SearchFriendsActivity extends AppCompatActivity implements Handler.Callback {

    private EditText  searchText;
    private View      loader;
    private RecyclerView      recyclerView;
    private SearchFriendsController controller;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_friends);

        searchText = (EditText) findViewById(R.id.search_text);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires for any editor action, including on empty text, and consumes the event by
                // returning true.
                controller.handleMessage(SearchFriendsController.SEARCH_FOR_FRIENDS, searchText.getText().toString());
                return true;
            }
        });
        loader = findViewById(R.id.loader);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        controller = new SearchFriendsController(this);
        controller.addHandler(new Handler(this));
        // The list's adapter comes from the controller, so the controller must exist before this
        // call.
        recyclerView.setAdapter(controller.getAdapter());
    }

    @Override
    protected void onDestroy() {
        // The controller is released with the activity.
        controller.destroy();
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();

        // Replaces the default close animation with a slide to the bottom.
        overridePendingTransition(R.anim.no_anim, R.anim.exit_to_bottom);
    }

    public void closePressed (View sender) {
        onBackPressed();
    }


    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            // Input is disabled while a search runs, so a second search cannot start until
            // DID_END_LOADING_FRIENDS arrives.
            case SearchFriendsController.DID_BEGIN_LOADING_FRIENDS:
                searchText.setEnabled(false);
                loader.setVisibility(View.VISIBLE);
                return true;
            // Re-enables the input and hides the loader, allowing the next search.
            case SearchFriendsController.DID_END_LOADING_FRIENDS:
                searchText.setEnabled(true);
                loader.setVisibility(View.GONE);
                return true;
        }
        // Returning false leaves other message codes to other handlers.
        return false;
    }
}
