/*
 * Shows a loading animation of vertical bars on a SurfaceView. A background thread updates the bar
 * heights and draws them about 30 times a second. startAnimation starts the thread only once the
 * surface exists; before that it records the request, and the surface callback starts the thread.
 * A change in surface size restarts the thread so the bar count matches the new width. Bar heights
 * are fractions of the view height that grow to a target, shrink back, then drop below zero before
 * rising again.
 */
package com.evtevio.happimeter.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.core.content.ContextCompat;

import com.evtevio.happimeter.R;

import java.util.ArrayList;

public class BarViewLoader extends SurfaceView {

    /**
     * Change in a bar's height fraction per frame; at 0.08 a bar needs 13 frames to go from 0 to
     * full height.
     */
    private static final float BAR_GROWTH = 0.08f;
    private static final float MIN_GROWTH = 1;
    /**
     * Negative height a bar restarts from after shrinking, so it needs 7 frames to climb back to 0
     * before rising.
     */
    private static final float DOWN_GROWTH = -0.5f;

    private boolean isAnimating;
    private boolean created;
    private BarLoaderThread thread;
    private ArrayList<Float> barSize;
    private ArrayList<Float> barFinalSize;
    private Paint barPaint;
    private int backgroundColor;
    private int barWidth;
    private int barSpacing;
    private int backColor;

    public BarViewLoader(Context context) {
        super(context);
        configure();
    }

    public BarViewLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    public BarViewLoader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configure();
    }

    public BarViewLoader(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        configure();
    }

    private void configure(){

        backColor = ContextCompat.getColor(getContext(), R.color.card_back);

        getHolder().setFormat(PixelFormat.TRANSPARENT);

        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // A request made before the surface existed is replayed here; isAnimating is
                // cleared first so startAnimation does not return early.
                created = true;
                if (isAnimating){
                    isAnimating = false;
                    startAnimation();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // Restarting rebuilds the bars for the new width.
                if (isAnimating){
                    isAnimating = false;
                    startAnimation();
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // A running animation is also hidden by stopAnimation; otherwise only the thread
                // is stopped.
                if (isAnimating){
                    stopAnimation();
                }else {
                    stopThread();
                }
            }
        });
        barPaint = new Paint();
        barPaint.setColor(ContextCompat.getColor(getContext(), R.color.textLight));
        backgroundColor = ContextCompat.getColor(getContext(), R.color.card_back);
        barFinalSize = new ArrayList<>();
        barSize = new ArrayList<>();

        barWidth = getResources().getDimensionPixelSize(R.dimen.bar_width);
        barSpacing = getResources().getDimensionPixelSize(R.dimen.bar_spacing);
    }

    private void update() {
        // Each bar moves by BAR_GROWTH toward its target. On reaching a target above it, the
        // target drops to 0 so the bar shrinks next. On reaching a target below it, the target
        // returns to 1 and the bar jumps to DOWN_GROWTH. The random term is multiplied by
        // MIN_GROWTH - MIN_GROWTH, which is zero, so each new target is exactly 1.
        for (int i = 0; i < barSize.size(); i++){
            float current = barSize.get(i);
            if (current < barFinalSize.get(i)){
                float newGrowth = current + BAR_GROWTH;

                if (newGrowth >= barFinalSize.get(i)){
                    newGrowth = barFinalSize.get(i);
                    barFinalSize.set(i, 0f);
                }
                barSize.set(i, newGrowth);
            }else if(current > barFinalSize.get(i)){
                float newGrowth = current - BAR_GROWTH;
                if (newGrowth <= barFinalSize.get(i)){
                    barFinalSize.set(i, (float)(MIN_GROWTH + (Math.random() * (MIN_GROWTH - MIN_GROWTH))));
                    newGrowth = DOWN_GROWTH;
                }
                barSize.set(i, newGrowth);
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        canvas.drawColor(backColor);
    }

    private void drawToCanvas(Canvas canvas){
        canvas.drawColor(backColor);

        for (int i = 0; i < barSize.size(); i++){
            // Bars are laid out left to right at a stride of barWidth + barSpacing, rising from
            // the bottom edge by getHeight() times their fraction.
            float startX = i * (barWidth + barSpacing);
            canvas.drawRect(startX, getHeight() - (getHeight() * barSize.get(i)), startX + barWidth, getHeight(), barPaint);
        }
    }

    private void configureBars(){
        barSize.clear();
        barFinalSize.clear();
        // As many bars as whole strides fit: a 300px width with 10px bars and 5px spacing gives
        // 20. Bar i starts at i times -0.5, so each bar lags the one before by about 7 frames,
        // which makes a wave.
        int numberOfBars = getWidth() / (barWidth + barSpacing);
        for (int i = 0; i < numberOfBars; i++){
            barSize.add(i * DOWN_GROWTH);
            barFinalSize.add((float)(MIN_GROWTH + (Math.random() * (MIN_GROWTH - MIN_GROWTH))));
        }

    }

    public void startAnimation(){
        setVisibility(VISIBLE);
        if (isAnimating)
            return;

        isAnimating = true;
        // The old thread is stopped before configureBars clears the lists, so two threads never
        // change the lists at once.
        if (created) {
            stopThread();
            configureBars();
            thread = new BarLoaderThread();
            thread.start();
        }
    }

    public void stopAnimation(){
        setVisibility(GONE);
        if (!isAnimating)
            return;
        isAnimating = false;
        stopThread();
    }

    private void stopThread() {
        if (thread != null) {
            boolean retry = true;
            thread.running = false;
            // join is retried until it completes, so the old thread has ended before the field is
            // cleared and a new one can start.
            while (retry) {
                try {
                    thread.join();
                    retry = false;
                } catch (Exception ignored) {
                }
            }
            thread = null;
        }
    }

    class BarLoaderThread extends Thread {
        volatile boolean running;
        final int FPS = 30;

        public BarLoaderThread(){
        }

        @Override
        public synchronized void start() {
            running = true;
            super.start();
        }

        @Override
        public void run() {
            SurfaceHolder holder = getHolder();
            Canvas c;
            // Milliseconds per frame, 33 at 30 FPS; each tick sleeps only for the time left after
            // its work.
            final long DELAY = 1000 / FPS;

            while(running) {
                long timeBegin = System.currentTimeMillis();

                try {
                    // lockCanvas can return null when the surface is not ready; the bars are still
                    // updated, but nothing is drawn for that frame.
                    c = holder.lockCanvas();

                    update();

                    if (c != null) {
                        drawToCanvas(c);
                        holder.unlockCanvasAndPost(c);
                    }

                    long timeDiff = System.currentTimeMillis() - timeBegin;
                    long sleepTime = DELAY - timeDiff;
                    if (sleepTime > 0) {
                        sleep(sleepTime);
                    }
                } catch (Exception ignored) {}
            }
        }
    }
}
