/*
 * Draws a zoomable, pannable tree from a TreeNodeModel hierarchy and lets the user tap the medal
 * at each fork. onDraw flips the canvas so y grows upward, draws a trunk with flared roots, then
 * drawNode recurses through the nodes, drawing a left and a right branch whose length follows the
 * node's sizes and whose colour darkens with level, adding leaves in colour mode. While recursing
 * it records each fork in medalClicks and widens the bound fields; onTouch then uses that list for
 * taps and the bounds to limit panning, so both reflect the most recent draw. Pinches change zoom
 * through a ScaleGestureDetector, and startAnimation runs a LoopingThread that sways every branch
 * until stopAnimation.
 */
package com.evtevio.happimeter.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.evtevio.core.api.models.TreeBranchModel;
import com.evtevio.core.api.models.TreeNodeModel;
import com.evtevio.core.utils.HMUtils;
import com.evtevio.core.utils.LogUtils;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.utils.LoopingThread;

import java.util.ArrayList;

/**
 * The view registers itself as its own touch listener in configure, so pan, pinch and tap handling
 * all go through onTouch.
 */
public class TreeView extends View implements View.OnTouchListener {

    /**
     * Unit length of a branch segment in pixels; a branch is growSize * step + branchRadius long,
     * where step is 0 to 4.
     */
    private int growSize;
    /**
     * Leaf width in pixels; each leaf oval is leaf wide and 2 * leaf long.
     */
    private int leaf;
    /**
     * Extents of branch endpoints in unzoomed drawing coordinates, widened by drawNode and read by
     * onTouch to limit panning; only boundBottom is reset, to 0, at the start of each draw.
     */
    private int boundLeft;
    private int boundTop;
    private int boundRight;
    private int boundBottom;
    /**
     * Index into medalClicks of the highlighted medal, or -1 for none; it stays meaningful because
     * each draw rebuilds the list in the same pre-order while the tree is unchanged.
     */
    private int selected = -1;
    /**
     * Sway direction, +1 or -1, flipped by movingRunnable whenever the wind angle passes 15
     * degrees either way.
     */
    private int windExtraAngleMultiplier = 1;
    /**
     * Added to every branch length; medals are drawn with radius branchRadius / 2 but tap hits
     * count within the full branchRadius.
     */
    private int branchRadius;

    /**
     * Pinching keeps this between 0.3 and 1; setZoom stores its argument without that limit.
     */
    private float zoom = 1f;
    /**
     * Last touch position, refreshed on every move so each move pans by the distance since the
     * previous event.
     */
    private float startTouchX;
    private float startTouchY;
    /**
     * Pan offset in screen pixels, applied before the zoom so it is not scaled by it.
     */
    private float x0, y0;
    /**
     * Wind sway in degrees, oscillating a little past plus or minus 15.
     */
    private float windExtraAngle;
    /**
     * One fifth of the wind angle, added to every branch angle; children inherit their parent's
     * angle, so deeper branches tilt further.
     */
    private float branchExtraAngle;
    private float leafExtraAngle;
    /**
     * Span seen at the previous scale callback; 0 marks the start of a new pinch.
     */
    private float lastPich;

    /**
     * Built on the first draw that has a root and reused afterwards, so they keep that draw's
     * width and sizes.
     */
    private Path rootPathLeft;
    private Path rootPathRight;

    private boolean noMedal;
    private boolean fixed;
    private boolean monoColorMode;

    private Paint treePaint;
    private Paint leaftRoundPaint;
    private Paint medalOutPaint;
    private Paint medalInPaint;
    private Paint leafPaint;

    /**
     * highLevel is the divisor of the level colour gradient, one more than the level passed to
     * setRoot.
     */
    private TreeNodeModel root;
    private int highLevel;
    /**
     * Rebuilt on every draw: one entry per fork, holding both its drawing position and its
     * mirrored tap position.
     */
    private ArrayList<TreeMedalClick> medalClicks = new ArrayList<>();

    public TreeViewListener listener;

    /**
     * Colours are kept as a start plus a delta per channel so drawNode can interpolate by level
     * with integer arithmetic.
     */
    private int startColorR, startColorG, startColorB;
    private int colorDeltaR, colorDeltaG, colorDeltaB;
    private int leafStartColorR, leafStartColorG, leafStartColorB;
    private int leafcolorDeltaR, leafcolorDeltaG, leafcolorDeltaB;

    private LoopingThread movingThread;
    private ScaleGestureDetector scaleGestureDetector;
    private int monoColor;

    /**
     * Classes
     **/
    public interface TreeViewListener {
        /**
         * Receives the tapped medal's branch, or null when a tap on the view misses every medal.
         */
        void didSelectBranch(TreeBranchModel branch);
    }

    private ScaleGestureDetector.SimpleOnScaleGestureListener scaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // At the start of a pinch the previous span seeds the ratio, so the first callback
            // compares against the gesture's own starting span.
            if (lastPich == 0) {
                LogUtils.log("PICH", "RESET");
                lastPich = detector.getPreviousSpan();
            }

            // Ratio of this span to the last one; the zoom changes additively by it, for example
            // spans 200 to 220 give 1.1, and zoom -= 1 - 1.1 raises zoom by 0.1.
            float scaleFactor = detector.getCurrentSpan() / lastPich;
            LogUtils.log("PICH", scaleFactor + " - " + lastPich + " : " + detector.getCurrentSpan());

            lastPich = detector.getCurrentSpan();

            zoom -= 1 - scaleFactor;

            if (zoom < 0.3f) {
                zoom = 0.3f;
            } else if (zoom > 1) {
                zoom = 1;
            }

            // postInvalidate can be called from any thread, unlike invalidate.
            postInvalidate();
            return super.onScale(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // The next pinch starts from its own span.
            lastPich = 0;
        }
    };

    /**
     * Runnable
     **/
    private Runnable movingRunnable = new Runnable() {
        @Override
        public void run() {
            // Each tick moves 0.15 degrees plus a share that grows with the angle: 0.15 at 0
            // degrees, 0.2 at 15; the step is applied before the check, so the angle overshoots 15
            // slightly before reversing.
            windExtraAngle += windExtraAngleMultiplier * ((Math.abs(windExtraAngle) * 0.05f / 15f) + 0.15f);
            if (Math.abs(windExtraAngle) > 15) {
                windExtraAngleMultiplier *= -1;
            }

            // Branches only sway by a fifth of the wind angle, keeping the per-level accumulation
            // in drawNode small.
            branchExtraAngle = windExtraAngle / 5;

            // postInvalidate is used because it may be called from a thread other than the UI
            // thread, where invalidate is not allowed.
            postInvalidate();
        }
    };

    /**
     * Constructors
     **/
    public TreeView(Context context) {
        super(context);
        // Every constructor ends in configure, so paints, colours and sizes exist whichever way
        // the view is created.
        configure();
    }

    public TreeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    public TreeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configure();
    }

    public TreeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        configure();
    }

    /**
     * Config
     **/
    private void configure() {
        treePaint = new Paint();
        treePaint.setStrokeWidth(HMUtils.dpToPx(4));
        treePaint.setStyle(Paint.Style.STROKE);

        leaftRoundPaint = new Paint();
        leaftRoundPaint.setStrokeWidth(HMUtils.dpToPx(1));
        leaftRoundPaint.setStyle(Paint.Style.STROKE);

        // Branch colours run from the brand colour at the trunk towards black at the deepest
        // level; monoColor replaces the gradient in mono mode.
        int startColor = ContextCompat.getColor(getContext(), R.color.brand);
        monoColor = ContextCompat.getColor(getContext(), R.color.brandDark);
        int endColor = Color.BLACK;

        startColorR = Color.red(startColor);
        startColorG = Color.green(startColor);
        startColorB = Color.blue(startColor);

        // Deltas may be negative; with black as the end they equal minus the start channel.
        colorDeltaR = Color.red(endColor) - startColorR;
        colorDeltaG = Color.green(endColor) - startColorG;
        colorDeltaB = Color.blue(endColor) - startColorB;

        medalOutPaint = new Paint();
        medalOutPaint.setColor(ContextCompat.getColor(getContext(), R.color.medal_out));
        medalOutPaint.setStyle(Paint.Style.FILL);

        medalInPaint = new Paint();
        medalInPaint.setStrokeWidth(HMUtils.dpToPx(2));
        medalInPaint.setColor(ContextCompat.getColor(getContext(), R.color.medal_in));
        medalInPaint.setStyle(Paint.Style.STROKE);
        medalInPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_small));

        leafPaint = new Paint();
        leafPaint.setStyle(Paint.Style.FILL);

        // Leaves use a second gradient, from the leaf colour to the dark leaf colour, by the same
        // level rule.
        int leafColorStart = ContextCompat.getColor(getContext(), R.color.leaf);
        leafStartColorR = Color.red(leafColorStart);
        leafStartColorG = Color.green(leafColorStart);
        leafStartColorB = Color.blue(leafColorStart);

        int leafColorEnd = ContextCompat.getColor(getContext(), R.color.leafDark);
        leafcolorDeltaR = Color.red(leafColorEnd) - leafStartColorR;
        leafcolorDeltaG = Color.green(leafColorEnd) - leafStartColorG;
        leafcolorDeltaB = Color.blue(leafColorEnd) - leafStartColorB;

        // Starts with the large sizes; setSmall does not redraw, so it must be called before the
        // first draw to take effect cleanly.
        setSmall(false);
        setOnTouchListener(this);

        // Fed every touch event from onTouch, which is how pinches reach the scale listener.
        scaleGestureDetector = new ScaleGestureDetector(getContext(), scaleGestureListener);
    }

    /**
     * Setter
     **/
    public void setFixed(boolean fixed) {
        // When fixed, onTouch ignores all input: no panning, zooming or medal taps.
        this.fixed = fixed;
    }

    public void setRoot(TreeNodeModel root, int level) {
        this.root = root;
        // level should be the deepest node level and at least 0, since drawNode divides colours by
        // highLevel; for level 3, a level 0 node gets a quarter of the way to the end colour and a
        // level 3 node the end colour itself.
        this.highLevel = level + 1;

        // Pan, zoom, selection and the cached root paths are left as they were.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Cleared before the null check so that with no root, taps find no medal.
        medalClicks.clear();

        super.onDraw(canvas);

        if (root == null) {
            return;
        }

        boundBottom = 0;

        canvas.save();
        // Translating before scaling keeps x0 and y0 in screen pixels, which is what onTouch's hit
        // test undoes first.
        canvas.translate(x0, y0);

        //Scale
        canvas.scale(zoom, -zoom, getWidth() / 2, getHeight() / 2);

        // After the vertical flip about the centre, drawing y grows upward and y = 0 sits at the
        // bottom edge at zoom 1; the trunk top is therefore 4 growSize + branchRadius above the
        // bottom padding, 60dp with the large sizes.
        int startX = getWidth() / 2;
        int startY = getPaddingBottom() + 4 * growSize + branchRadius;

        //Root
        if (rootPathLeft == null) {
            // Each root is a quadratic curve from a point branchRadius beside the trunk base up
            // into the trunk top, giving a flared base.
            rootPathLeft = new Path();
            rootPathLeft.moveTo(startX - branchRadius, getPaddingBottom());
            rootPathLeft.quadTo(startX, getPaddingBottom() + growSize * 2, startX, startY);
        }

        if (rootPathRight == null) {
            rootPathRight = new Path();
            rootPathRight.moveTo(startX + branchRadius, getPaddingBottom());
            rootPathRight.quadTo(startX, getPaddingBottom() + growSize * 2, startX, startY);
        }

        // The trunk uses the gradient's start colour, matching level 0 before the per-level step.
        if (monoColorMode) {
            treePaint.setColor(monoColor);
        } else {
            treePaint.setColor(Color.rgb(startColorR, startColorG, startColorB));
        }

        canvas.drawPath(rootPathLeft, treePaint);
        canvas.drawPath(rootPathRight, treePaint);
        canvas.drawLine(startX, getPaddingBottom(), startX, startY, treePaint);

        //Draw node
        drawNode(canvas, root, startX, startY, 0);

        //Medal
        if (!noMedal) {
            // Medals are painted after the whole tree so branches never cover them; the entry at
            // index selected is highlighted.
            for (int i = 0; i < medalClicks.size(); i++) {
                drawBranch(canvas, medalClicks.get(i), i == selected);
            }
        }

        canvas.restore();
    }

    /**
     * Angle is in degrees from vertical, positive to the right, since x uses sin and y uses cos;
     * each call registers the node's medal at its fork, draws two branches from it and recurses at
     * each branch end, passing the branch angle down.
     */
    private void drawNode(Canvas canvas, TreeNodeModel node, int startX, int startY, float angle) {
        /** Branch **/
        //Branch icon
        buildBranch(node.branch, startX, startY);

        /** Left **/
        if (monoColorMode) {
            treePaint.setColor(monoColor);
        } else {
            // The colour steps with (level + 1) / highLevel, multiplied before dividing; for a
            // start channel of 100, delta -100 and highLevel 4, level 0 gives 100 - 100 / 4 = 75.
            treePaint.setColor(Color.rgb(
                    startColorR + (node.level + 1) * colorDeltaR / highLevel,
                    startColorG + (node.level + 1) * colorDeltaG / highLevel,
                    startColorB + (node.level + 1) * colorDeltaB / highLevel
            ));

            // Leaf outlines take the branch colour; in mono mode this paint is not updated, but no
            // leaves are drawn then.
            leaftRoundPaint.setColor(treePaint.getColor());
        }

        //Seek position
        int leftStep = Math.min(4, Math.max(node.leftSize / 4, node.leftSize));
        // Left branches lean 15 degrees on even levels and 35 on odd, the right ones the reverse,
        // so forks alternate; for a level 0 node at angle 0 with no wind they go to -15 and 35.
        float leftAngle = angle - (node.level % 2 == 0 ? 15 : 35) + branchExtraAngle;
        // Length is growSize * leftStep + branchRadius, where leftStep equals min(4, leftSize) for
        // non-negative sizes; a leftSize of 2 gives 2 growSize + branchRadius.
        int leftEndX = (int) (startX + (Math.sin(Math.toRadians(leftAngle)) * (growSize * leftStep + branchRadius)));
        int leftEndY = (int) (startY + (Math.cos(Math.toRadians(leftAngle)) * (growSize * leftStep + branchRadius)));

        //Draw branch
        canvas.drawLine(startX, startY, leftEndX, leftEndY, treePaint);
        if (!monoColorMode) {
            //Leaf icon
            leafPaint.setColor(Color.rgb(
                    leafStartColorR + (node.level + 1) * leafcolorDeltaR / highLevel,
                    leafStartColorG + (node.level + 1) * leafcolorDeltaG / highLevel,
                    leafStartColorB + (node.level + 1) * leafcolorDeltaB / highLevel
            ));

            //Draw leaf
            for (int i = 0; i < Math.min(node.leftSize, 8); i++) {
                // Up to 8 leaves sit at branchRadius plus 0 to 3 growSize along the branch; leaves
                // 4 to 7 reuse those spots, and passing i + i / 4 flips their parity so they lean
                // to the other side.
                int leafEndX = startX + (int) (Math.sin(Math.toRadians(leftAngle)) * (growSize * (i % 4) + branchRadius));
                int leafEndY = startY + (int) (Math.cos(Math.toRadians(leftAngle)) * (growSize * (i % 4) + branchRadius));

                drawLeaf(canvas, leafEndX, leafEndY, leftAngle, i + (i / 4));
            }
        }

        // Bounds use the unpanned, unzoomed endpoint positions, the units onTouch compares offsets
        // against.
        if (leftEndY > boundTop) {
            boundTop = leftEndY;
        }

        if (leftEndY < boundBottom) {
            boundBottom = leftEndY;
        }

        if (leftEndX > boundRight) {
            boundRight = leftEndX;
        }

        if (leftEndX < boundLeft) {
            boundLeft = leftEndX;
        }

        if (node.left != null) {
            drawNode(canvas, node.left, leftEndX, leftEndY, leftAngle);
        } else if (!monoColorMode) {
            leafPaint.setColor(Color.rgb(
                    leafStartColorR + (node.level + 1) * leafcolorDeltaR / highLevel,
                    leafStartColorG + (node.level + 1) * leafcolorDeltaG / highLevel,
                    leafStartColorB + (node.level + 1) * leafcolorDeltaB / highLevel
            ));

            // A branch end without a child gets a fan of level + 1 leaves over a half turn; at
            // level 2 the step is 60 degrees, giving leaves at the branch angle -45, +15 and +75.
            int angleStep = 180 / (node.level + 1);
            float currentAngle = leftAngle - 90f;

            for (int i = 0; i < node.level + 1; i++) {
                drawLeaf(canvas, leftEndX, leftEndY, currentAngle + (angleStep * i) + 45f, 0);
            }
        }

        /** Right **/
        if (monoColorMode) {
            treePaint.setColor(monoColor);
        } else {
            treePaint.setColor(Color.rgb(
                    startColorR + (node.level + 1) * colorDeltaR / highLevel,
                    startColorG + (node.level + 1) * colorDeltaG / highLevel,
                    startColorB + (node.level + 1) * colorDeltaB / highLevel
            ));

            leaftRoundPaint.setColor(treePaint.getColor());
        }

        //Seek position
        int rightStep = Math.min(4, Math.max(node.rightSize / 4, node.rightSize));
        // Unlike the left angle, this one is truncated to whole degrees, and the truncated value
        // is what the right child inherits.
        int rightAngle = (int) (angle + (node.level % 2 == 0 ? 35 : 15) + branchExtraAngle);
        int rightEndX = (int) (startX + (Math.sin(Math.toRadians(rightAngle)) * (growSize * rightStep + branchRadius)));
        int rightEndY = (int) (startY + (Math.cos(Math.toRadians(rightAngle)) * (growSize * rightStep + branchRadius)));

        //Draw branch
        canvas.drawLine(startX, startY, rightEndX, rightEndY, treePaint);
        if (!monoColorMode) {
            //Icon color
            leafPaint.setColor(Color.rgb(
                    leafStartColorR + (node.level + 1) * leafcolorDeltaR / highLevel,
                    leafStartColorG + (node.level + 1) * leafcolorDeltaG / highLevel,
                    leafStartColorB + (node.level + 1) * leafcolorDeltaB / highLevel
            ));

            //Draw leaf
            for (int i = 0; i < Math.min(node.rightSize, 8); i++) {
                int leafEndX = startX + (int) (Math.sin(Math.toRadians(rightAngle)) * (growSize * (i % 4) + branchRadius));
                int leafEndY = startY + (int) (Math.cos(Math.toRadians(rightAngle)) * (growSize * (i % 4) + branchRadius));

                drawLeaf(canvas, leafEndX, leafEndY, rightAngle, i + (i / 4));
            }
        }

        ///////Bound
        if (rightEndY > boundTop) {
            boundTop = rightEndY;
        }

        if (rightEndY < boundBottom) {
            boundBottom = rightEndY;
        }

        if (rightEndX > boundRight) {
            boundRight = rightEndX;
        }

        if (rightEndX < boundLeft) {
            boundLeft = rightEndX;
        }

        // The right subtree is drawn after the whole left subtree, so medalClicks ends up in
        // pre-order: node, left subtree, right subtree.
        if (node.right != null) {
            drawNode(canvas, node.right, rightEndX, rightEndY, rightAngle);
        } else if (!monoColorMode) {
            leafPaint.setColor(Color.rgb(
                    leafStartColorR + (node.level + 1) * leafcolorDeltaR / highLevel,
                    leafStartColorG + (node.level + 1) * leafcolorDeltaG / highLevel,
                    leafStartColorB + (node.level + 1) * leafcolorDeltaB / highLevel
            ));

            int angleStep = 180 / (node.level + 1);
            float currentAngle = rightAngle - 90f;

            for (int i = 0; i < node.level + 1; i++) {
                drawLeaf(canvas, rightEndX, rightEndY, currentAngle + (angleStep * i) + 45f, 0);
            }
        }
    }

    /**
     * Records the fork position for the medal pass and the hit test; with noMedal the list stays
     * empty, so every tap reports null to the listener.
     */
    private void buildBranch(TreeBranchModel branch, int endX, int endY) {
        if (noMedal) {
            return;
        }

        medalClicks.add(new TreeMedalClick(endX, endY, branch));
    }

    private void drawBranch(Canvas canvas, TreeMedalClick medalClick, boolean isSelected) {
        if (isSelected) {
            medalOutPaint.setColor(ContextCompat.getColor(getContext(), R.color.leaf));
            medalInPaint.setColor(ContextCompat.getColor(getContext(), R.color.leafDark));
        } else {
            medalOutPaint.setColor(ContextCompat.getColor(getContext(), R.color.medal_out));
            medalInPaint.setColor(ContextCompat.getColor(getContext(), R.color.medal_in));
        }

        // A filled disc of radius branchRadius / 2 with a stroked ring 3dp inside it; the selected
        // medal swaps to the leaf colours.
        canvas.drawCircle(medalClick.x, medalClick.realY, branchRadius / 2, medalOutPaint);
        canvas.drawCircle(medalClick.x, medalClick.realY, branchRadius / 2 - HMUtils.dpToPx(3), medalInPaint);

        Bitmap medal = medalClick.branch.getMedal(getContext());

        // Scales the bitmap to branchRadius / 2 wide; for branchRadius 40 and an 80 pixel bitmap
        // the factor is 0.25 and it spans 10 pixels either side of x.
        float zoom = ((branchRadius / 2f) / medal.getWidth());
        float width = medal.getWidth() * zoom;

        Matrix matrix = new Matrix();
        // The negative y scale undoes the canvas flip so the bitmap is upright; the vertical
        // offset uses the width, so the image is centred vertically only when it is square.
        matrix.setScale(zoom, -zoom);
        matrix.postTranslate(medalClick.x - width / 2f, medalClick.realY + width / 2f);

        canvas.drawBitmap(medal, matrix, null);
    }

    /**
     * Rotating by 360 - angle turns the oval, drawn along +y, onto the branch direction (sin
     * angle, cos angle) in the flipped canvas; odd i then tilts it -45 degrees, even i +45.
     */
    private void drawLeaf(Canvas canvas, int startX, int startY, float angle, int i) {
        // Save and restore keep each leaf's rotation from affecting later drawing.
        canvas.save();

        float leafAngle = Math.abs(360f - angle) + leafExtraAngle;
        int oposite = i % 2 == 0 ? 45 : -45;

        canvas.rotate(leafAngle + oposite, startX, startY);

        // The oval starts at the attachment point and runs 2 leaf outward, filled first and then
        // outlined.
        canvas.drawOval(new RectF(startX - (leaf / 2), startY, startX + leaf / 2, startY + (leaf * 2)), leafPaint);
        canvas.drawOval(new RectF(startX - (leaf / 2), startY, startX + leaf / 2, startY + (leaf * 2)), leaftRoundPaint);

        canvas.restore();
    }

    public void setNoMedal(boolean noMedal) {
        this.noMedal = noMedal;
        invalidate();
    }

    public void setMonoColorMode(boolean monoColor) {
        this.monoColorMode = monoColor;

        invalidate();
    }

    public void setZoom(float zoom) {
        // Unlike pinching, this does not clamp zoom to 0.3 to 1.
        this.zoom = zoom;
        invalidate();
    }

    public void setSmall(boolean isSmall) {
        // The small set halves every size; it neither redraws nor rebuilds the cached root paths.
        if (isSmall) {
            growSize = (int) HMUtils.dpToPx(5);
            branchRadius = (int) HMUtils.dpToPx(10);
            leaf = (int) HMUtils.dpToPx(2.5f);
        } else {
            growSize = (int) HMUtils.dpToPx(10);
            branchRadius = (int) HMUtils.dpToPx(20);
            leaf = (int) HMUtils.dpToPx(5);
        }
    }

    public void moveToRight() {
        // Posted so it runs after layout, when getWidth is known; the tree moves right by a
        // quarter of the width and y0 is unchanged.
        post(new Runnable() {
            @Override
            public void run() {
                x0 = getWidth() / 4;
                postInvalidate();
            }
        });
    }

    /**
     * Animation
     **/
    public void startAnimation() {
        // The null check keeps at most one animation thread; stopAnimation clears the field so a
        // later start can create a fresh one.
        if (movingThread == null) {
            movingThread = new LoopingThread(60, movingRunnable);
            movingThread.start();
        }
    }

    public void stopAnimation() {
        if (movingThread != null) {
            movingThread.kill();
            movingThread = null;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (fixed) {
            return false;
        }

        // Pinches zoom through the scale listener.
        scaleGestureDetector.onTouchEvent(event);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The down position is both the first pan reference and the tap point tested against
            // the medals.
            startTouchX = event.getX();
            startTouchY = event.getY();

            if (listener != null) {
                boolean found = false;

                // Hit-testing uses the list built during the last draw; for width 1000, zoom 0.5
                // and no pan, a tap at x 600 maps to 500 + 100 / 0.5 = 700.
                for (int i = 0; i < medalClicks.size(); i++) {
                    // The hit test undoes the pan offset and the zoom about the view centre to
                    // match the list built during the last draw.
                    if (medalClicks.get(i).isNear(getWidth() / 2 + (startTouchX - x0 - getWidth() / 2) / zoom, getHeight() / 2 + (startTouchY - y0 - getHeight() / 2) / zoom)) {
                        selected = i;

                        listener.didSelectBranch(medalClicks.get(i).branch);
                        found = true;
                        // Setting i past the end stops the loop, so the first medal in pre-order
                        // that matches wins.
                        i = medalClicks.size();
                    }
                }

                // A tap missing every medal clears the highlight and reports null.
                if (!found) {
                    selected = -1;
                    listener.didSelectBranch(null);
                }

                invalidate();
            }

            // Returning true on down even without a listener keeps the move events coming for
            // panning.
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Offsets grow by the finger's movement since the last event, in screen pixels.
            float newX = x0 + event.getX() - startTouchX;
            float newY = y0 + event.getY() - startTouchY;

            // An offset outside the range is rejected rather than clamped, so x0 keeps its old
            // value; the range is built from unzoomed bounds plus a growSize margin.
            if (newX < -(boundLeft - growSize) && newX > -(boundRight - getWidth() + growSize)) {
                x0 = newX;
            }

            // If the tree is shorter than the view the range is empty: with boundTop 500, height
            // 800 and growSize 20 the upper limit is -280, below boundBottom 0, so vertical
            // panning is refused.
            if (newY > boundBottom && newY < boundTop - getHeight() + growSize) {
                y0 = newY;
            }

            startTouchX = event.getX();
            startTouchY = event.getY();
            invalidate();

            return true;
        }

        // Up, cancel and any other actions are not consumed.
        return false;
    }

    /**
     * Keeps the drawing position (x, realY) for painting the medal and a mirrored y for tap tests;
     * as an inner class it reads the view's height and branchRadius.
     */
    class TreeMedalClick {
        int x, y, realY;
        TreeBranchModel branch;

        public TreeMedalClick(int x, int y, TreeBranchModel branch) {
            this.x = x;
            this.realY = y;
            // Mirrors the drawing y into screen y at zoom 1 with no pan: for height 1000 and realY
            // 300 this gives 700, the value onTouch's inverse transform yields for a tap there.
            this.y = getHeight() / 2 + (getHeight() / 2 - y);
            this.branch = branch;
        }

        public boolean isNear(float touchX, float touchY) {
            // Compared in unzoomed units; the distance is truncated to int before the check, and
            // hits count out to twice the drawn medal radius.
            double distance = Math.sqrt(Math.pow(touchX - x, 2) + Math.pow(touchY - y, 2));
            return (int) distance < branchRadius;
        }
    }
}
