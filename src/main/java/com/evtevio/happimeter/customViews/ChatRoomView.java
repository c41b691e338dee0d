package com.evtevio.happimeter.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.evtevio.core.utils.ArrayMathUtils;
import com.evtevio.core.utils.HMUtils;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.utils.LoopingThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Places members around an ellipse and draws a ball pulled towards each member's slot in
 * proportion to their speech. The ball shifts from the happy to the sad colour as speech times
 * spread apart.
 */
public class ChatRoomView extends View {

    /**
     * Ordered by id, largest first.
     */
    public class ChatMember implements Comparable<ChatMember> {
        long id;
        String name;
        double threshold;
        double environment;
        long online;

        // Speech amplitude sum
        long speechTime;

        // Speech percentage
        float percent;

        public ChatMember(long id, String name, double threshold, double environment, long online) {
            this.id = id;
            this.name = name;
            this.threshold = threshold;
            this.environment = environment;
            this.online = online;
            this.speechTime = 0;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public double getThreshold() {
            return threshold;
        }

        public double getEnvironment() {
            return environment;
        }

        public long getOnline() {
            return online;
        }

        public void update(long online) {
            this.online = online;
        }

        public void draw(Canvas canvas, int x, int y) {
            int size = MIN_WIDTH;

            // Get the average speech data
            float voiceFactor = percent - getAvgSpeech();

            // Clamp the factor between -SPEECH_GOOD_AVG and SPEECH_GOOD_AVG
            if (voiceFactor > SPEECH_GOOD_AVG) {
                voiceFactor = SPEECH_GOOD_AVG;
            } else if (voiceFactor < -SPEECH_GOOD_AVG) {
                voiceFactor = -SPEECH_GOOD_AVG;
            }

            // How much difference will have regarding max and min size
            int maxDif = MIN_WIDTH / 2;

            size = (int) (size + voiceFactor * maxDif / SPEECH_GOOD_AVG);


            // Only 1 counts as online; any other value draws in the offline colour.
            if (online == 1) {
                canvas.drawRect(x - (size / 2), y - (size / 2), x + (size / 2), y + (size / 2), ampPaint);
            } else {
                canvas.drawRect(x - (size / 2), y - (size / 2), x + (size / 2), y + (size / 2), offlinePaint);
            }

            Rect rect = new Rect();
            namePaint.getTextBounds(name, 0, name.length(), rect);
            canvas.drawText(name, x - (rect.width() / 2), y + (rect.height() / 2), namePaint);
        }


        @Override
        public int compareTo(ChatMember other) {
            // Reversed comparison, so sorting puts larger ids first.
            if (this.id > other.id) {
                return -1;
            } else if (this.id < other.id) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * In percentage points of speech share.
     */
    public static final int SPEECH_GOOD_AVG = 20;

    private static final int FRAME_RATE = 10;

    private Paint ampPaint;
    private Paint offlinePaint;
    private Paint ballMark;

    private Paint namePaint;
    private Paint ballPaint;
    private int happyRed, sadRed, redDif;
    private int happyGreen, sadGreen, greenDif;
    private int happyBlue, sadBlue, blueDif;

    private int MIN_WIDTH;
    private int MAX_WIDTH;

    private LoopingThread thread;

    // Lowest environment noise among the members
    private double normalizedEnvironment = Double.MAX_VALUE;

    private ArrayList<ChatMember> members = new ArrayList<>();

    // Contains all the members speech time
    private Map<Long, Long> speechMap;
    // Addition of speechTime of all members
    private long allSpeech;
    // Standard deviation of speech time
    private double stdDev;
    // Average speech time
    private double mean;

    // Average speech percentage of the members
    private float avgSpeech;

    private float ballX;
    private float ballY;

    public ChatRoomView(Context context) {
        super(context);
        configure();
    }

    public ChatRoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    public ChatRoomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configure();
    }

    public ChatRoomView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        configure();
    }

    /**
     * Initialises paint objects
     */
    private void configure() {
        ampPaint = new Paint();
        ampPaint.setStyle(Paint.Style.FILL);
        ampPaint.setColor(ContextCompat.getColor(getContext(), R.color.brand));

        offlinePaint = new Paint();
        offlinePaint.setStyle(Paint.Style.FILL);
        offlinePaint.setColor(ContextCompat.getColor(getContext(), R.color.textDark));

        namePaint = new Paint();
        namePaint.setColor(Color.WHITE);
        namePaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), getResources().getString(R.string.font_bold)));
        namePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_micro));

        ballMark = new Paint();
        ballMark.setColor(ContextCompat.getColor(getContext(), R.color.brandDark));
        ballMark.setStyle(Paint.Style.STROKE);
        ballMark.setStrokeWidth(HMUtils.dpToPx(3));

        ballPaint = new Paint();
        ballPaint.setColor(ContextCompat.getColor(getContext(), R.color.happy));
        ballPaint.setStyle(Paint.Style.FILL);
        ballPaint.setStrokeWidth(HMUtils.dpToPx(3));

        int happy = ContextCompat.getColor(getContext(), R.color.happy);
        happyRed = Color.red(happy);
        happyGreen = Color.green(happy);
        happyBlue = Color.blue(happy);

        int sad = ContextCompat.getColor(getContext(), R.color.sad);
        sadRed = Color.red(sad);
        sadGreen = Color.green(sad);
        sadBlue = Color.blue(sad);

        redDif = sadRed - happyRed;
        greenDif = sadGreen - happyGreen;
        blueDif = sadBlue - happyBlue;

        MIN_WIDTH = (int) HMUtils.dpToPx(50);
        MAX_WIDTH = (int) HMUtils.dpToPx(75);

        speechMap = new HashMap<>();
    }

    /**
     * @param id User id to check
     * @return the speech time for the given user
     */
    public long getSpeechCount(long id) {
        ChatMember member = memberForId(id);
        if (member != null) {
            return member.speechTime;
        }
        return 0;
    }

    /**
     * @param id User id to check
     * @return the speech percentage for the given user
     */
    public float getSpeechPercent(long id) {
        ChatMember member = memberForId(id);
        if (member != null) {
            return member.percent;
        }
        return 0;
    }

    /**
     * True when no member other than host is online.
     */
    public boolean isEmpty(long host){
        for(int i = 0; i < members.size(); i++){
            if(members.get(i).id != host && members.get(i).online == 1){
                return false;
            }
        }

        return true;
    }

    public float getAvgSpeech() {
        return avgSpeech;
    }

    /**
     * @param id User id to check
     * @return the member for the given id
     */
    private ChatMember memberForId(long id) {
        for (int i = 0; i < members.size(); i++) {
            if (members.get(i).id == id) {
                return members.get(i);
            }
        }

        return null;
    }

    /**
     * Adds a member to the custom view
     * @param id is the id of the member
     * @param name is the name of the member
     * @param threshold is the threshold of the member
     * @param environment is the environment noise of the user
     * @param online flag if he is connected to the conversation
     */
    public void addMember(int id, String name, double threshold, double environment, long online) {
        ChatMember member = memberForId(id);
        if (member == null) {
            members.add(new ChatMember(id, name, threshold, environment, online));
            // The sort fixes each member's slot on the ellipse, so adding a member can shift the
            // others' positions.
            Collections.sort(members);

            // Adjust normalisation
            if(environment < normalizedEnvironment){
                normalizedEnvironment = environment;
            }

            postInvalidate();
        }
    }

    /**
     * Toggles the view of an user
     * @param id id of the members
     * @param online flag to say if user is online
     */
    public void toggleOnline(int id, long online){
        ChatMember member = memberForId(id);
        if (member != null) {
            member.update(online);
        }
    }

    /**
     * Removes a user from the array, afterwards it will no longer show on the screen
     * @param id id of the user
     */
    public void removeMember(int id) {
        for (int i = 0; i < members.size(); i++) {
            if (members.get(i).id == id) {
                members.remove(i);
                // Their speech leaves the total too, so the others' shares again sum to one.
                Long speech = speechMap.remove((long) id);
                if (speech != null) {
                    allSpeech -= speech;
                }
                // Jumps past the end to stop after the first match.
                i = members.size();
            }
        }
    }

    /**
     * Normalises the amplitude by the lowest environment noise over the environment noise of the member
     * @param id id of the member
     * @param rmsdb amplitude to normalise
     * @return return the normalised value as double
     */
    public double normalizeAmplitude(long id, double rmsdb){
        ChatMember member = memberForId(id);
        if(member != null){
            // Scales down members in noisier environments. Example: lowest environment 10, member
            // 20, rmsdb 60 gives 30.
            return rmsdb * normalizedEnvironment / member.environment;
        }

        return Double.MIN_VALUE;
    }

    /**
     * Updates the pair id - speechTime on the Memory Map of the app
     * @param id int id of the user
     * @param speechTime speechTime of the last round
     */
    public void updateSpeechMap(long id, long speechTime) {
        // Remove the current map value from total
        if(speechMap.containsKey(id)){
            // Subtracting the old value first keeps allSpeech equal to the sum of the map's
            // values, including ids that are not members.
            allSpeech -= speechMap.get(id);
        }
        speechMap.put(id, speechTime);
        allSpeech += speechTime;


        // Create array of speech
        ArrayList<Float> samples = new ArrayList<>();
        avgSpeech = 0;

        // Update member percentage using the entire map data
        for (int i = 0; i < members.size(); i++) {
            if (members.get(i).id == id) {
                // Only this member's speechTime changes; the others keep their last reported
                // values.
                members.get(i).speechTime = speechTime;
            }

            samples.add((float) members.get(i).speechTime);

            // Update percentage; while nobody has spoken, every share is 0
            members.get(i).percent = (members.get(i).speechTime * 100f) / Math.max(allSpeech, 1);
            avgSpeech += members.get(i).percent;
        }

        // Calculate average, this is how the diff will be valuate
        avgSpeech /= members.size();

        // Calculate standard deviation
        stdDev = ArrayMathUtils.getStdDev(samples);
        mean = ArrayMathUtils.getAverage(samples);

        postInvalidate();
    }

    /**
     *
     * @param id of the user
     * @return speech time for the member
     */
    private long idSpeech(long id){
        if(speechMap.containsKey(id)){
            return speechMap.get(id);
        }
        return 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float centerX = 0;
        float centerY = 0;
        ballX = 0;
        ballY = 0;

        // factor cancels out, so centerX and centerY are the mean of the ball slots. Each long
        // division truncates its term.
        long factor = 5;
        long totalFactor = members.size() * factor;

        for (int i = 0; i < members.size(); i++) {
            int bX = getBallXforIndex(i);
            int bY = getBallYforIndex(i);

            // Mean of slot positions weighted by speech share. Example: slots at x 100 and 300
            // with speech 3 and 1 give 75 + 75 = 150.
            ballX += (bX * members.get(i).speechTime) / Math.max(allSpeech, 1);
            ballY += (bY * members.get(i).speechTime) / Math.max(allSpeech, 1);

            centerX += (bX * factor) / totalFactor;
            centerY += (bY * factor) / totalFactor;
        }

        // Before anyone has spoken, both points sit in the middle of the view.
        if(allSpeech == 0){
            ballX = getWidth() / 2;
            ballY = getHeight() / 2;

            centerX = ballX;
            centerY = ballY;
        }

        // Calculate color
        double ratio = stdDev / (mean + 0.0001);
        if (ratio > 1) {
            ratio = 1.0;
        }

        int color = Color.rgb((int) (happyRed + redDif * ratio), (int) (happyGreen + greenDif * ratio), (int) (happyBlue + blueDif * ratio));
        ballPaint.setColor(color);

        // Draw Center point
        canvas.drawCircle(centerX, centerY, MIN_WIDTH / 2, ballMark);

        // Draw Ball
        canvas.drawCircle(ballX, ballY, MIN_WIDTH / 2, ballPaint);

        // Draw members
        for (int i = 0; i < members.size(); i++) {
            int x = getXforIndex(i);
            int y = getYforIndex(i);

            // Drawn before the member so its square covers the end of the line.
            canvas.drawLine(x, y, ballX, ballY, ballPaint);
            members.get(i).draw(canvas, x, y);
        }
    }

    private int getXforIndex(int i) {
        if(members.size() == 1){
            return getWidth() / 2;
        }

        // Integer division: with 7 members the step is 51 degrees. The +90 puts index 0 at bottom
        // centre, with later ones following clockwise on screen. Width and height give separate
        // radii, so a non-square view yields an ellipse.
        float angle = 360 / members.size();
        // Keeps member squares, at most 1.5 * MIN_WIDTH wide, inside the view.
        int r = getWidth() / 2 - MIN_WIDTH;
        return (int) ((getWidth() / 2) + Math.cos(Math.toRadians(angle * i + 90)) * (r));
    }

    private int getYforIndex(int i) {
        if(members.size() == 1){
            return getHeight() / 2;
        }

        float angle = 360 / members.size();
        int r = getHeight() / 2 - MIN_WIDTH;
        return (int) ((getHeight() / 2) + Math.sin(Math.toRadians(angle * i + 90)) * (r));
    }

    private int getBallXforIndex(int i) {
        if(members.size() == 1){
            return getWidth() / 2;
        }

        float angle = 360 / members.size();
        // Ball slots lie one MIN_WIDTH further in than the member squares.
        int r = getWidth() / 2 - MIN_WIDTH - MIN_WIDTH;
        return (int) ((getWidth() / 2) + Math.cos(Math.toRadians(angle * i + 90)) * (r));
    }

    private int getBallYforIndex(int i) {
        if(members.size() == 1){
            return getHeight() / 2;
        }

        float angle = 360 / members.size();
        int r = getHeight() / 2 - MIN_WIDTH - MIN_WIDTH;
        return (int) ((getHeight() / 2) + Math.sin(Math.toRadians(angle * i + 90)) * (r));
    }

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            postInvalidate();
        }
    };

    public void startAnimation(){
    }

    public void stopAnimation(){
    }


}
