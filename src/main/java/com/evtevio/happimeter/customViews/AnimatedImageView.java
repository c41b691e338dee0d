/*
 * Plays a frame animation whose frames are drawable names listed in a string-array resource,
 * decoding each frame by name. The first frame is decoded as soon as the resource is set, so the
 * view can be measured and drawn before playback. startAnimation fills a ring of up to five
 * bitmaps and starts AnimateThread. At each tick the thread shows one slot, posts a redraw and
 * refills that slot with the next frame, wrapping to the first frame after the last.
 * stopAnimation, which the thread also calls when a non-looping run ends, stops the thread and
 * drops the buffer.
 */
package com.evtevio.happimeter.customViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evtevio.happimeter.R;

public class AnimatedImageView extends ImageView {

    private static final int DEFAULT_FPS = 25;
    private static final int BUFFER_SIZE = 5;

    //Attr
    private int drawableResource = -1;
    private int fps = DEFAULT_FPS;
    private boolean looping;

    //View
    private Bitmap drawBitmap;
    private AnimateThread thread;
    private Rect src;
    private Rect dst;
    private Bitmap []drawableBuffer;
    private String []drawableFrames;
    /**
     * Number of frames decoded into the ring so far, so it is also the index of the next frame to
     * load. It wraps to 0 after the last frame.
     */
    private int buffered;

    public AnimatedImageView(Context context) {
        super(context);
        configure(null);
    }

    public AnimatedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure(attrs);
    }

    public AnimatedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configure(attrs);
    }

    public AnimatedImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        configure(attrs);
    }

    private void configure(AttributeSet attrs){
        if (attrs != null){

            // Each attribute is applied only when present, so the field defaults hold otherwise;
            // the TypedArray is recycled afterwards.
            TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.AnimatedImageView, 0, 0);

            if (ta.hasValue(R.styleable.AnimatedImageView_drawable_resource)){
                setDrawableResource(ta.getResourceId(R.styleable.AnimatedImageView_drawable_resource, R.array.empty));
            }
            if (ta.hasValue(R.styleable.AnimatedImageView_fps)){
                setFps(ta.getInt(R.styleable.AnimatedImageView_fps, DEFAULT_FPS));
            }
            if (ta.hasValue(R.styleable.AnimatedImageView_looping)){
                setLooping(ta.getBoolean(R.styleable.AnimatedImageView_looping, false));
            }
            ta.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int w = 0;
        int h = 0;

        // The natural size is that of the current bitmap, which before playback is the first
        // frame; with no bitmap it is 0 by 0.
        if (drawBitmap != null){
            w = drawBitmap.getWidth();
            h = drawBitmap.getHeight();
        }

        int finalWidth = w;
        int finalHeight = h;

        // EXACTLY takes the parent's size, AT_MOST the smaller of the bitmap size and the limit,
        // and UNSPECIFIED the bitmap size: a 200px frame under AT_MOST 150 measures 150.
        switch(widthMode){
            case MeasureSpec.EXACTLY: {
                finalWidth = widthSize;
                break;
            }

            case MeasureSpec.AT_MOST: {
                finalWidth = Math.min(w, widthSize);
                break;
            }

            case MeasureSpec.UNSPECIFIED: {
                finalWidth = w;
                break;
            }
        }

        switch(heightMode){
            case MeasureSpec.EXACTLY: {
                finalHeight = heightSize;
                break;
            }

            case MeasureSpec.AT_MOST: {
                finalHeight = Math.min(h, heightSize);
                break;
            }

            case MeasureSpec.UNSPECIFIED: {
                finalHeight = h;
                break;
            }
        }

        // The result is then capped by the ImageView maximum width and height.
        if (finalWidth > getMaxWidth()) finalWidth = getMaxWidth();
        if (finalHeight > getMaxHeight()) finalHeight = getMaxHeight();

        // dst always covers the whole measured area, so each frame is scaled to fill the view.
        if (dst == null)
            dst = new Rect(0, 0, finalWidth, finalHeight);
        else
            dst.set(0,0, finalWidth, finalHeight);
        setMeasuredDimension(finalWidth, finalHeight);
    }

    public void setDrawableResource(int drawableResource) {
        this.drawableResource = drawableResource;
        // Frames are stored only as names here; only the first is decoded, looked up among this
        // app's drawables.
        drawableFrames = getResources().getStringArray(this.drawableResource);
        if (drawableFrames.length > 0)
            drawBitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(drawableFrames[0], "drawable", getContext().getPackageName()));
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void startAnimation(){
        if (drawableResource == -1){
            return;
        }
        // Any running thread is stopped and the buffer dropped before the ring is refilled from
        // the first frame.
        clear();
        prepare();
        thread = new AnimateThread();
        thread.start();
    }

    public void stopAnimation(){
        clear();
    }

    private void prepare(){
        if (drawableResource == -1){
            return;
        }
        if (drawableBuffer == null)
            drawableBuffer = new Bitmap[BUFFER_SIZE];

        loadStartBuffer();
    }

    private void clear(){
        if (thread != null) {
            boolean retry = true;
            thread.running = false;
            // The animation thread stops itself at the end and must not wait for itself
            while (retry && thread != Thread.currentThread()) {
                try {
                    thread.join();
                    retry = false;
                } catch (Exception ignored) {
                }
            }
        }
        drawableBuffer = null;
        System.gc();
    }

    /**
     * Fills slots with frames 0 to 4, or fewer when the animation is shorter, and sets buffered to
     * the number loaded.
     */
    private void loadStartBuffer(){
        if (drawableFrames == null)
            return;
        buffered = 0;

        for (int i = 0; i < BUFFER_SIZE && i < drawableFrames.length; i++){
            drawableBuffer[i] = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(drawableFrames[i], "drawable", getContext().getPackageName()));
            buffered++;
        }
    }

    /**
     * frame is one past the slot just shown, so slot frame - 1 is the one refilled. With seven
     * frames, slots 0 to 4 start with frames 0 to 4. After slot 0 is shown it receives frame 5,
     * and slot 1 then receives frame 6. Slot 2 wraps round to frame 0 for the next loop.
     */
    private void loadNewBitmap(int frame){
        if (buffered < drawableFrames.length){
            drawableBuffer[frame - 1] = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(drawableFrames[buffered], "drawable", getContext().getPackageName()));
            buffered++;
        }else{
            buffered = 0;

            if (drawableFrames.length > 0) {
                drawableBuffer[frame - 1] = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(drawableFrames[buffered], "drawable", getContext().getPackageName()));
                buffered++;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawBitmap != null) {

            // src is taken once from the first bitmap drawn and reused for later frames, so each
            // frame is read as if it had that size.
            if (src == null)
                src = new Rect(0, 0, drawBitmap.getWidth(), drawBitmap.getHeight());

            // Falls back to the view's size when onMeasure has not yet set dst.
            if (dst == null)
                dst = new Rect(0, 0, getWidth(), getHeight());

            canvas.drawBitmap(drawBitmap, src, dst, null);
        }
    }

    class AnimateThread extends Thread{

        /**
         * volatile, so a false written by clear on another thread ends the loop.
         */
        volatile boolean running;
        int frameNow;
        int subFrameCount;
        int numberOfFrames;

        public AnimateThread(){
            numberOfFrames = drawableFrames.length;
            frameNow = 0;
            subFrameCount = 0;
        }

        @Override
        public synchronized void start() {
            running = true;
            super.start();
        }

        @Override
        public void run() {
            // Milliseconds per frame, 40 at the default 25 fps; each tick sleeps only for the time
            // left after its work.
            final long DELAY = 1000 / fps;

            while(running) {
                long timeBegin = System.currentTimeMillis();

                // After the last frame a looping animation restarts its count; the ring already
                // holds the next loop's first frames because loadNewBitmap wrapped to frame 0.
                // Without looping, stopAnimation clears running, and the loop ends at the next
                // check.
                if (frameNow == numberOfFrames){
                    if (looping){
                        frameNow = 0;
                        continue;
                    }else{
                        stopAnimation();
                        continue;
                    }
                }

                try {
                    // The slot index wraps around the ring of BUFFER_SIZE bitmaps, or of the
                    // frames themselves when there are fewer, as only that many slots are filled.
                    if (subFrameCount >= BUFFER_SIZE || subFrameCount >= numberOfFrames) subFrameCount = 0;
                    // drawBitmap is written here and read by onDraw on the UI thread, which
                    // postInvalidate triggers.
                    drawBitmap = drawableBuffer[subFrameCount];
                    postInvalidate();
                    subFrameCount++;
                    frameNow++;
                    loadNewBitmap(subFrameCount);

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
