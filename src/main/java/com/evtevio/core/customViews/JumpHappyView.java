/*
 * SurfaceView that animates bursts of "happy" face bitmaps which rise from below the bottom edge,
 * slow down, spin and fall back out of sight, on a transparent surface drawn above the window.
 * jump sets how many faces to add and starts a render thread if none is running. Each frame, at 30
 * per second, the thread locks the canvas, clears it, turns the pending count into new faces,
 * moves and draws each face, then lets trash drop those that have fallen off screen. The surface
 * callback records the size when the surface is created and stops the thread when it is destroyed.
 */
package com.evtevio.core.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evtevio.core.R;

import java.util.ArrayList;

public class JumpHappyView extends  SurfaceView{
    private ArrayList<MoneyJump> moneyJumps = new ArrayList<>();
    private JunpMoneyThread thread;
    private SurfaceHolder holder;
    /**
     * Static and written only in surfaceCreated, so createCash relies on the surface having been
     * created first; they hold 0 before that.
     */
    private static int width, height;
    private int cashbackQtd;

    /**
     * Static and decoded again by every constructor, so all instances draw with the same bitmap,
     * the most recently decoded one.
     */
    private static Bitmap moneyBitmap;

    public JumpHappyView(Context context) {
        super(context);
        config();
    }

    public JumpHappyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        config();
    }

    public JumpHappyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        config();
    }

    public JumpHappyView(Context context, AttributeSet attrs, int defStyleAttr,
                      int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        config();
    }

    private void config(){

        this.setZOrderOnTop(true);

        holder = this.getHolder();
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                // The view's size is taken here rather than in surfaceChanged, so later resizes of
                // the surface do not update the spawn area.
                width = getWidth();
                height = getHeight();
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder suface) {

                if(thread!=null){
                    // The render thread is stopped and joined, retrying on interrupt, so it never
                    // draws on a surface that has been destroyed. The next jump() starts a new one.
                    boolean retry = true;
                    thread.running = false;

                    while(retry){
                        try{
                            thread.join();
                            retry = false;
                        }catch(InterruptedException e){
                            e.printStackTrace();
                        }
                    }
                    thread = null;
                }
            }
        });

        holder.setFormat(PixelFormat.TRANSPARENT);
        // Decoded after the surface setup; createCash, draw and trash all read its width and
        // height, so it must exist before the first frame.
        moneyBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.happy);
    }

    private void desenha(Canvas c){

        if(c != null){
            // The canvas keeps the previous frame's pixels, so it is cleared to fully transparent
            // with CLEAR mode before anything is drawn.
            c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            // The pending count from jump is turned into faces inside the render thread, so the
            // list is only added to from the thread that also draws it and trash.
            while(cashbackQtd>0){
                this.createCash();
                cashbackQtd--;
            }

            // Each face first advances one physics step and then draws, so movement is tied to
            // frame count rather than elapsed time.
            for(int i =0; i<this.moneyJumps.size(); i++){
                MoneyJump m = this.moneyJumps.get(i);
                m.update();
                m.draw(c);
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Anything the normal view drawing puts on this canvas is cleared, so only the surface's
        // own frames are visible.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    }

    private void trash(){
        int bh = this.getHeight();

        for(int i=0; i<this.moneyJumps.size(); i++){
            // A face is removed only once it is falling (velY > 0) and is a full bitmap height
            // below the bottom edge.
            if(this.moneyJumps.get(i).velY > 0 && this.moneyJumps.get(i).posY > (moneyBitmap.getHeight() + bh)){
                this.moneyJumps.remove(i);
                i--;
            }
        }
    }

    private void createCash(){
        int w = JumpHappyView.moneyBitmap.getWidth(), h = JumpHappyView.moneyBitmap.getHeight();

        // Faces start with an upward pull between -1 and -1.6 that gravity weakens by 0.05 per
        // frame; with -1, after 20 frames the pull is 0 and the speed has reached -9.5 upward, and
        // the face turns back down after about 40 frames.
        float acelY = -(float)(1 + 0.6 * Math.random());
        // x spans from half a bitmap left of the view to half a bitmap past its right edge, so
        // faces may be partly off screen at the sides.
        float x = (float)(-w/2 + Math.random() * (width + w));
        // Faces start between one and four bitmap heights below the bottom edge, so they enter at
        // different moments even when created in the same frame.
        float y = (float) (height + h + Math.random() * 3 * h);
        // Each face spins by a fixed amount between -6 and +6 degrees per frame, in either
        // direction.
        float varRotacao = (float)(-6 + Math.random() * 12);

        this.moneyJumps.add(new MoneyJump(x,y, acelY, varRotacao));
    }

    /**
     * Starts the thread when none is running. Later calls just replace the pending count.
     */
    public void jump(int qtd){
        this.cashbackQtd = qtd;

        if(thread == null){
            thread = new JunpMoneyThread();
            thread.start();
        }
    }

    static class MoneyJump{
        /**
         * One Matrix shared by all faces; draw overwrites it with setTranslate before use, so it
         * carries no state between faces.
         */
        static Matrix matrix = new Matrix();

        private static final float GRAVIDADE = 0.05f;

        private static final float MAX_VEL = 50;

        private static final float MAX_VEL_QUEDA = 50;


        float posX, posY, velY, acelY, rotation, rotationvel;

        public MoneyJump(float posX, float posY, float acelY, float rotationvel){
            this.posX = posX;
            this.posY = posY;
            this.acelY = acelY;
            this.rotationvel = rotationvel;
        }

        public void update(){

            // Gravity is added to the acceleration rather than to the speed, so the acceleration
            // itself grows each frame and the fall speeds up faster than with constant gravity.
            this.acelY += GRAVIDADE;
            //atualiza velocidade
            this.velY += this.acelY;

            if(this.velY>MAX_VEL){
                this.velY = MAX_VEL;
            }else if(this.velY<-MAX_VEL_QUEDA){
                this.velY = -MAX_VEL_QUEDA;
            }

            this.posY+=this.velY;

            // Rotation is kept within -360 to 360 degrees so the float does not grow without bound
            // while a face is on screen.
            this.rotation+=this.rotationvel;
            if(this.rotation>=360){
                this.rotation -= 360;
            }else if(this.rotation<=-360){
                this.rotation += 360;
            }
        }

        public void draw(Canvas c){
            matrix.setTranslate(this.posX, this.posY);
            matrix.postRotate(this.rotation, this.posX + moneyBitmap.getWidth()/2, this.posY + moneyBitmap.getHeight()/2);

            c.drawBitmap(moneyBitmap, matrix, null);

        }
    }


    private class JunpMoneyThread extends Thread{
        private static final int FPS = 30;
        private volatile boolean running;


        @Override
        public synchronized void start() {
            running = true;
            super.start();
        }

        @Override
        public void run() {
            Canvas c = null;
            // Frame budget is 1000 / 30 = 33 ms, using integer division.
            long tempoInicial, tempoDeEspera, tempoFinal, tempoMiliSegundos = 1000 / FPS;

            while(running){
                tempoInicial =  System.currentTimeMillis();
                try{
                    // lockCanvas can return null, for example while the surface is not ready;
                    // desenha skips drawing then and only unlockCanvasAndPost is guarded against
                    // null.
                    c = getHolder().lockCanvas();
                    synchronized (getHolder()){
                        desenha(c);
                    }
                }finally{
                    if(c!=null){
                        getHolder().unlockCanvasAndPost(c);
                    }

                    trash();
                }

                tempoFinal =  System.currentTimeMillis();
                // Sleeps only for what is left of the 33 ms budget; a frame that took 40 ms gives
                // -7 and the next frame starts at once.
                tempoDeEspera = tempoMiliSegundos - (tempoFinal - tempoInicial);
                if(tempoDeEspera > 0){
                    try{
                        Thread.sleep(tempoDeEspera);
                    }catch(Exception e){

                    }
                }
            }

        }

    }




}
