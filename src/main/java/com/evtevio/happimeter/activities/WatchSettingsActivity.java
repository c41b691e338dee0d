/*
 * Lets the user pick the automatic start and end hours for the watch, reads the stored hours from
 * the connected wearable node and writes them back as JSON. onCreate wires two seek bars that keep
 * start below end, shows a loading indicator and asks ConnectionUtils for the local node.
 * endLoading then fetches the "/wear_settings" data item and hands its parsed JSON, or null, to
 * configView, which dismisses the indicator and positions the bars. The start and end fields are
 * the shared state: the listeners update them, configView drives them through setProgress, and
 * savePressed sends them.
 */
package com.evtevio.happimeter.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Node;
import com.evtevio.core.models.HMDialogBuilder;
import com.evtevio.core.utils.HMUtils;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.utils.ConnectionUtils;
import com.jaeger.library.StatusBarUtil;

import org.json.JSONObject;

public class WatchSettingsActivity extends AppCompatActivity {
    private TextView startTime;
    private TextView endTime;

    /**
     * Hours of the day, which the seek bar listeners keep with start below end; 9 and 22 are also
     * the defaults configView applies when nothing is stored.
     */
    private int start = 9;
    private int end = 22;

    private SeekBar startSeek;
    private SeekBar endSeek;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wearsettings);
        StatusBarUtil.setTranslucent(this, 0);

        startTime = (TextView) findViewById(R.id.start_time);
        endTime = (TextView) findViewById(R.id.end_time);

        startSeek = (SeekBar) findViewById(R.id.start_seekbar);
        startSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A drag to or past end is pulled back to end - 1, so with end at 22 a drag to 23
                // leaves start at 21; the nested setProgress call re-enters this method with the
                // clamped value.
                start = progress;
                if (start > end - 1) {
                    start = end - 1;
                    startSeek.setProgress(start);
                }
                startTime.setText(String.format("%02dh", start));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        endSeek = (SeekBar) findViewById(R.id.end_seekbar);
        endSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Mirror of the start rule: end is raised to start + 1, so with start at 9 a drag
                // to 5 gives end 10.
                end = progress;
                if (end < start + 1) {
                    end = start + 1;
                    endSeek.setProgress(end);
                }
                endTime.setText(String.format("%02dh", end));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The indicator stays up until configView dismisses it, and every path through endLoading
        // reaches configView.
        HMUtils.showIndicator(this);
        ConnectionUtils.getInstance().getLocalNode(new OnCompleteListener<Node>() {
            @Override
            public void onComplete(@NonNull Task<Node> task) {
                // A failed task is left to the failure listener below.
                if (task.isSuccessful()) {
                    WatchSettingsActivity.this.endLoading(task.getResult());
                }
            }
        }, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                WatchSettingsActivity.this.endLoading(null);
            }
        });

    }

    public void closePressed(View view) {
        onBackPressed();
    }

    /**
     * Sends the start and end fields rather than re-reading the bars, so the values the listeners
     * last clamped are the ones stored.
     */
    public void savePressed(View view) {

        try {
            JSONObject tempJson = new JSONObject();
            tempJson.put("auto_start_hour", start);
            tempJson.put("auto_end_hour", end);

            HMUtils.showIndicator(this);

            // Written to the same "/wear_settings" path that endLoading reads; both outcomes
            // dismiss the indicator before showing a dialog, the failure one with the exception
            // message.
            ConnectionUtils.getInstance().syncData("/wear_settings", tempJson, new OnSuccessListener<DataItem>() {
                @Override
                public void onSuccess(DataItem dataItem) {
                    HMUtils.dismissIndicator();
                    HMDialogBuilder.dialogWithMessage(WatchSettingsActivity.this, "Watch settings saved");
                }
            }, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    HMUtils.dismissIndicator();
                    HMDialogBuilder.dialogWithMessage(WatchSettingsActivity.this, e.getMessage());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no node the bars fall back to defaults at once; otherwise a missing item, unparsable
     * JSON or a failed read also ends in configView(null), so the indicator is cleared on every
     * path.
     */
    public void endLoading(Node connectedNode) {
        if (connectedNode != null) {
            ConnectionUtils.getInstance().getDataItem(connectedNode.getId(), "/wear_settings", new OnSuccessListener<DataItem>() {
                @Override
                public void onSuccess(DataItem dataItem) {
                    if (dataItem != null) {
                        DataMap map = DataMapItem.fromDataItem(dataItem).getDataMap();
                        // The settings travel as one JSON string under the "data" key of the
                        // item's DataMap.
                        String settingsJson = map.getString("data");
                        try {
                            JSONObject object = new JSONObject(settingsJson);
                            WatchSettingsActivity.this.configView(object);
                        } catch (Exception e) {
                            e.printStackTrace();
                            WatchSettingsActivity.this.configView(null);
                        }

                    } else {
                        WatchSettingsActivity.this.configView(null);
                    }
                }
            }, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    WatchSettingsActivity.this.configView(null);
                }
            });
        } else {
            this.configView(null);
        }
    }

    /**
     * Start is applied before end, so the saved end is taken first for the start clamp to compare
     * against. Missing keys fall back to 9h and 22h one field at a time.
     */
    public void configView(JSONObject json) {
        HMUtils.dismissIndicator();

        if (json != null){
            try {
                // Example: with end set first, a saved start of 22 and end of 23 keeps start at
                // 22; had end still held 22, the start listener would clamp start to 21.
                end = json.optInt("auto_end_hour", 22);
                if(json.has("auto_start_hour")) {
                    // setProgress fires the start listener when the value changes, so start is
                    // updated and clamped there; the label is set again from the bar so it is
                    // right even when the value was unchanged.
                    startSeek.setProgress(json.getInt("auto_start_hour"));
                    startTime.setText(String.format("%02dh", startSeek.getProgress()));
                } else {
                    startSeek.setProgress(9);
                    startTime.setText(String.format("%02dh", startSeek.getProgress()));
                }
                if(json.has("auto_end_hour")) {
                    endSeek.setProgress(json.getInt("auto_end_hour"));
                    endTime.setText(String.format("%02dh", endSeek.getProgress()));
                } else {
                    endSeek.setProgress(22);
                    endTime.setText(String.format("%02dh", endSeek.getProgress()));
                }

            } catch (Exception e) {
                // A value that getInt cannot read as an int throws, and the steps after it are
                // skipped.
                e.printStackTrace();
            }
        } else {
            startSeek.setProgress(9);
            startTime.setText(String.format("%02dh", startSeek.getProgress()));
            endSeek.setProgress(22);
            endTime.setText(String.format("%02dh", endSeek.getProgress()));
        }
    }
}
