/*
 * Draws a pannable, zoomable map of the user's friends: the user sits at the center, and friends
 * are placed on rings around it, with lines to the center and between friends that share contacts.
 * populate lays out the nodes and link lists, then starts a looping thread whose runnable grows
 * the nodes in one at a time. onDraw reads node positions, their showSize and the focus state to
 * draw lines, avatars and names. While setLoading(true) is in effect, a second looping thread
 * advances a spinner, and onDraw shows only that. Drags move the pan offset within the bounds
 * populate computes.
 */
package com.evtevio.happimeter.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.evtevio.core.api.models.FriendModel;
import com.evtevio.core.utils.HMUtils;
import com.evtevio.core.utils.MoodModelUtils;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.utils.LoopingThread;

import java.util.ArrayList;
import java.util.HashMap;

public class FriendsNetworkView extends View implements View.OnTouchListener {

  private Paint youPaint;

  private int backgroundColor;
  private int brandColor;

  /**
   * Scale applied around the view center; setZoom keeps it between 0.5 and 1.
   */
  private float zoom = 1.0f;
  private int youRadius;

  private ArrayList<FriendNodeView> friendNodes;
  /**
   * One entry per friend at the same index as friendNodes, listing later friends that share a
   * contact with it.
   */
  private ArrayList<NodeLinks> nodeLinks;
  private FriendModel focusedFriend;
  /**
   * Index into friendNodes of the focused friend, or -1 when none matched.
   */
  private int focusedIndex;
  private boolean showActivation;


  private int youX, youY;
  /**
   * Radius step between rings: ring n sits at n times this distance from the user.
   */
  private int levelDistance;
  /**
   * Pan offset added after centering; onTouch keeps it inside viewBounds.
   */
  private float x0;
  private float y0;
  /**
   * Allowed range for the pan offset, set by populate.
   */
  private Rect viewBounds;

  private float startTouchX;
  private float startTouchY;

  private Bitmap topGradient;


  private Paint bitmapPaint;
  private Paint textPaint;

  /**
   * Spinner phase in [0, 2]: below 1 the arc grows, above 1 it shrinks.
   */
  private float loading = 0;
  private Runnable loadingRunnable = new Runnable() {
    @Override
    public void run() {
      // With a step of 0.04, one full grow-and-erase cycle takes 50 ticks before the phase wraps
      // to 0.
      loading += 0.04f;
      if (loading > 2) {
        loading = 0;
      }
      postInvalidate();

    }
  };
  private LoopingThread loadingThread;

  private LoopingThread showThread;
  private Runnable showRunnable = new Runnable() {
    // Ticks left before another hidden node may start growing, so nodes appear one after another.
    int showNewDelay = 0;
    @Override
    public void run() {
      boolean reachedLast = false;

      for (int i = 0; i < friendNodes.size(); i++) {
        // A node that has started grows by 0.1 per tick; float steps may end a tick short of 1, so
        // it is snapped to 1.
        if (friendNodes.get(i).showSize > 0 && friendNodes.get(i).showSize < 1) {
          friendNodes.get(i).showSize += 0.1;
          if (friendNodes.get(i).showSize >= 1) {
            friendNodes.get(i).showSize = 1;

            // Reaching 1 on the last node ends the animation, because nodes start in index order.
            if (i == friendNodes.size() - 1) {
              reachedLast = true;
            }
          }
        }
        else if (friendNodes.get(i).showSize == 0) {
          // Only one hidden node starts per tick: setting the delay makes later zero-sized nodes
          // in the same pass wait. After the decrement below, a new node starts every fifth tick.
          if (showNewDelay == 0) {
            friendNodes.get(i).showSize = 0.1f;
            showNewDelay = 5;
          }
        }
      }

      if (--showNewDelay < 0) {
        showNewDelay = 0;
      }

      postInvalidate();

      if (reachedLast) {
        showThread.kill();
      }
    }
  };

  public FriendsNetworkView(Context context) {
    super(context);
    configure();
  }

  public FriendsNetworkView(Context context, AttributeSet attrs) {
    super(context, attrs);
    configure();
  }

  public FriendsNetworkView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    configure();
  }

  public FriendsNetworkView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    configure();
  }

  private void configure() {
    youPaint = new Paint();
    youPaint.setStrokeWidth(HMUtils.dpToPx(2));
    youRadius = (int) HMUtils.dpToPx(5);

    backgroundColor = ContextCompat.getColor(getContext(), R.color.background);
    brandColor = ContextCompat.getColor(getContext(), R.color.brand);

    textPaint = new Paint();
    textPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), getResources().getString(R.string.font_bold)));
    textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_small));
    textPaint.setColor(ContextCompat.getColor(getContext(), R.color.textDark));

    bitmapPaint = new Paint();

    youX = 0;
    youY = 0;

    friendNodes = new ArrayList<>();
    nodeLinks = new ArrayList<>();
    levelDistance = (int) HMUtils.dpToPx(90);
    viewBounds = new Rect();

    setOnTouchListener(this);
  }

  public void setShowActivation(boolean showActivation) {
    this.showActivation = showActivation;
    postInvalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    canvas.drawColor(backgroundColor);

    canvas.save();
    // Scaling around the view center and then translating by half the size places the user, at
    // (0,0), in the middle. The pan offset is also scaled, so a drag moves the content by the
    // delta times zoom.
    canvas.scale(zoom, zoom, getWidth() / 2, getHeight() / 2);
    canvas.translate(x0 + getWidth() / 2, y0 + getHeight() / 2);

    if (isLoading()) {
      youPaint.setColor(brandColor);
      youPaint.setStyle(Paint.Style.FILL);
      canvas.drawCircle(youX, youY, youRadius, youPaint);

      youPaint.setStyle(Paint.Style.STROKE);
      float circleRadius = youRadius * 3;
      if (loading < 1) {
        // The arc starts at the top (-90 degrees) and sweeps clockwise by 360 times the phase,
        // e.g. phase 0.5 draws half a circle.
        canvas.drawArc(
            new RectF(youX - circleRadius, youY - circleRadius, youX + circleRadius, youY + circleRadius),
            0 + 360 * (-0.25f), // rotated by -90degree
            360 * loading, false, youPaint);
      }
      else {
        // In the second half the start moves forward while the sweep shrinks, erasing the circle:
        // at phase 1.5 the arc starts at 90 degrees and sweeps 180.
        canvas.drawArc(
            new RectF(youX - circleRadius, youY - circleRadius, youX + circleRadius, youY + circleRadius),
            360 * (-0.25f) + 360 * (loading - 1), // rotated by -90degree
            360 - 360 * (loading - 1), false, youPaint);
      }
    }
    else {

      for (int i = 0; i < friendNodes.size(); i++) {
        if (shouldDrawIndexSelfLine(i)) {
          // Multiplying the offset by showSize makes the line grow out from the user together with
          // the node.
          float xEnd = (friendNodes.get(i).x - youX) * friendNodes.get(i).showSize;
          float yEnd = (friendNodes.get(i).y - youY) * friendNodes.get(i).showSize;
          canvas.drawLine(youX, youY, youX + xEnd, youY + yEnd, youPaint);
        }
      }

      for (int i = 0; i < nodeLinks.size(); i++) {
        NodeLinks nodeLinks = this.nodeLinks.get(i);

        // Links start only from fully shown heads; each link's length follows the showSize of the
        // node it points to.
        if (friendNodes.get(nodeLinks.head).showSize == 1) {
          float headX = friendNodes.get(nodeLinks.head).x;
          float headY = friendNodes.get(nodeLinks.head).y;

          for (int j = 0; j < nodeLinks.nodesPosition.size(); j++) {
            if (shouldDrawIndexLink(nodeLinks.head) || shouldDrawIndexLink(nodeLinks.nodesPosition.get(j))) {
              float xEnd = (friendNodes.get(nodeLinks.nodesPosition.get(j)).x - headX) * friendNodes.get(nodeLinks.nodesPosition.get(j)).showSize;
              float yEnd = (friendNodes.get(nodeLinks.nodesPosition.get(j)).y - headY) * friendNodes.get(nodeLinks.nodesPosition.get(j)).showSize;
              canvas.drawLine(headX, headY, headX + xEnd, headY + yEnd, youPaint);
            }
          }
        }
      }

      // Nodes are drawn after all lines so avatars cover the line ends.
      for (int i = 0; i < friendNodes.size(); i++) {
        friendNodes.get(i).draw(canvas, i, showActivation);
      }

      // "you" circle
      youPaint.setColor(backgroundColor);
      youPaint.setStyle(Paint.Style.FILL);
      // A background-colored disc hides the line ends under the ring before the dot and ring are
      // drawn on top.
      canvas.drawCircle(youX, youY, youRadius * 3, youPaint);

      youPaint.setColor(brandColor);
      canvas.drawCircle(youX, youY, youRadius, youPaint);
      youPaint.setStyle(Paint.Style.STROKE);
      canvas.drawCircle(youX, youY, youRadius * 3, youPaint);

    }



    // The fade bitmaps are drawn after restore, so they stay fixed to the view edges regardless of
    // pan and zoom.
    canvas.restore();

    if (topGradient != null) {
      canvas.save();
      canvas.drawBitmap(topGradient, 0, 0, null);
      // Rotating 180 degrees around the center reuses the top fade as a bottom fade.
      canvas.rotate(180, getWidth() / 2, getHeight() / 2);
      canvas.drawBitmap(topGradient, 0, 0, null);
      canvas.restore();
    }


  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Returning true on the down event is what lets this listener receive the following move
    // events.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      startTouchX = event.getX();
      startTouchY = event.getY();
      return true;
    }
    else if (event.getAction() == MotionEvent.ACTION_MOVE) {
      float newX = x0 + event.getX() - startTouchX;
      float newY = y0 + event.getY() - startTouchY;

      // Each axis is updated only while it stays strictly inside the bounds, so a drag past an
      // edge stops on that axis but can still move along the other.
      if (newX > viewBounds.left && newX < viewBounds.right) {
        x0 = newX;
      }
      if (newY > viewBounds.top && newY < viewBounds.bottom) {
        y0 = newY;
      }

      // Resetting the start point makes each move apply only the delta since the previous event.
      startTouchX = event.getX();
      startTouchY = event.getY();

      invalidate();
      return true;
    }
    return false;
  }


  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    // getWidth reflects the last layout, so the fade is built on a later measure pass once a width
    // exists, and it is kept even if the width changes.
    if (getWidth() > 0 && topGradient == null) {
      int transparentColor = Color.argb(0, Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor));

      // A 40dp vertical fade from the opaque background color to the same color fully transparent,
      // reaching transparency at 90% of its height.
      LinearGradient top = new LinearGradient(
          getWidth(), 0,
          getWidth(), HMUtils.dpToPx(40),
          new int[]{backgroundColor, transparentColor},
          new float[]{0f, 0.9f},
          Shader.TileMode.CLAMP);

      Paint gradientPaint = new Paint();
      gradientPaint.setDither(true);
      gradientPaint.setShader(top);
      topGradient = Bitmap.createBitmap(getWidth(), (int) HMUtils.dpToPx(40), Bitmap.Config.ARGB_8888);
      new Canvas(topGradient).drawRect(0, 0, topGradient.getWidth(), topGradient.getHeight(), gradientPaint);
    }
  }

  public void populate(ArrayList<FriendModel> friends) {
    // The previous show thread iterates the nodes, so it ends before they are replaced.
    if (showThread != null) {
      showThread.kill();
    }
    friendNodes.clear();
    nodeLinks.clear();

    int minX = youX;
    int minY = youY;
    int maxX = youX;
    int maxY = youY;
    if (friends.size() > 0) {

      // Angular step in degrees: up to 8 friends share a ring. For example, 3 friends get 120
      // degrees each, at angles 15, 135 and 255 on the first ring.
      int columns = friends.size() >= 8 ? 360 / 8 : 360 / friends.size();
      HashMap<Object, NodeLinks> ids = new HashMap<>();

      int currentLevel = 1;
      int currentAngle = 15;
      int currentColumns = 0;

      for (int i = 0; i < friends.size(); i++) {
        FriendModel friend = friends.get(i);

        float x = youX + (float) (levelDistance * currentLevel * Math.cos(Math.toRadians(currentAngle)));
        if (x < minX) {
          minX = (int) x;
        }
        else if (x > maxX) {
          maxX = (int) x;
        }
        float y = youY + (float) (levelDistance * currentLevel * Math.sin(Math.toRadians(currentAngle)));
        if (y < minY) {
          minY = (int) y;
        }
        else if (y > maxY) {
          maxY = (int) y;
        }

        friendNodes.add(new FriendNodeView(friend, x, y));
        NodeLinks newNode = new NodeLinks(i);
        nodeLinks.add(newNode);
        // Links only point forward: a shared id is found only if that friend was placed earlier,
        // and the current index is then added to the earlier friend's list.
        ids.put(friend.id, newNode);

        for (int j = 0; j < friend.sharedFriendIds.size(); j++) {
          NodeLinks n = ids.get(friend.sharedFriendIds.get(j));
          if (n != null) {
            n.add(i);
          }
        }

        currentAngle += columns;
        currentColumns++;

        if (currentColumns >= 8) {
          currentLevel++;
          // Each new ring starts 15 degrees further round than the previous ring's start, and its
          // step is recomputed from the number of friends still left.
          currentAngle = currentLevel * 15;
          columns = friends.size() - i >= 8 ? 360 / 8 : 360 / Math.max(1, friends.size() - i); // re-distribute remaining columns
          currentColumns = 0;
        }
      }
    }

    // The extent of all nodes plus one ring of padding, minus half the view, gives how far the
    // content may be panned. Each side is clamped so zero stays allowed.
    int leftX = minX - levelDistance + getWidth() / 2;
    if (leftX > 0) {
      leftX = 0;
    }
    int rightX = maxX + levelDistance - getWidth() / 2;
    if (rightX < 0) {
      rightX = 0;
    }

    int bottomY = minY - levelDistance + getHeight() / 2;
    if (bottomY > 0) {
      bottomY = 0;
    }
    int topY = maxY + levelDistance - getHeight() / 2;
    if (topY < 0) {
      topY = 0;
    }
    // Signs are flipped because dragging right moves the content right, revealing what lies to the
    // left.
    viewBounds.set(-rightX, -topY, -leftX, -bottomY);

    x0 = 0;
    y0 = 0;

    postInvalidate();

    // Node showSize starts at 0, so nothing but the user's dot is drawn until this thread grows
    // the nodes in.
    showThread = new LoopingThread(30, showRunnable);
    showThread.start();
  }

  public boolean isLoading() {
    return loadingThread != null && loadingThread.isRunning();
  }

  /**
   * Only a change of state acts: starting while loading, or stopping while not loading, does
   * nothing.
   */
  public void setLoading(boolean loading) {
    if (isLoading() && !loading) {
      loadingThread.kill();
      loadingThread = null;
      postInvalidate();
    }
    else if (!isLoading() && loading) {
      loadingThread = new LoopingThread(30, loadingRunnable);
      loadingThread.start();
    }
  }

  public void setFocusedFriend(FriendModel model) {
    focusedIndex = -1;
    focusedFriend = null;

    if (model != null) {
      for (int i = 0; i < friendNodes.size(); i++) {
        // Setting i to the size ends the search at the first match; if no node matches, focus
        // stays cleared.
        if (friendNodes.get(i).model.id == model.id) {
          focusedIndex = i;
          i = friendNodes.size();
        }
      }
      if (focusedIndex != -1) {
        focusedFriend = model;
      }
    }

    invalidate();
  }

  public float getZoom() {
    return zoom;
  }

  /**
   * Values above 1 become 1 and values below 0.5 become 0.5.
   */
  public void setZoom(float zoom) {
    this.zoom = zoom;
    if (zoom > 1) {
      this.zoom = 1;
    }
    else if (zoom < 0.5) {
      this.zoom = 0.5f;
    }
    invalidate();
  }

  public boolean shouldDrawIndexSelfLine(int index) {
    // With no focus every node gets its line to the user; with focus only the focused node does.
    return focusedFriend == null || focusedIndex == -1 || friendNodes.get(index).model.id == focusedFriend.id;
  }

  public boolean shouldDrawIndexLink(int index) {
    // With focus, a node is shown in full if it is the focused one or a link exists between it and
    // the focused node in either direction, since links are stored only on the earlier friend.
    return focusedFriend == null || focusedIndex == -1
        || friendNodes.get(index).model.id == focusedFriend.id
        || nodeLinks.get(focusedIndex).isLinkedWith(index)
        || nodeLinks.get(index).isLinkedWith(focusedIndex);
  }

  class NodeLinks {
    int head;
    ArrayList<Integer> nodesPosition;

    public NodeLinks(int headIndex) {
      head = headIndex;
      nodesPosition = new ArrayList<>();
    }

    public void add(int index) {
      nodesPosition.add(index);
    }

    public boolean isLinkedWith(int index) {
      for (int i = 0; i < nodesPosition.size(); i++) {
        if (nodesPosition.get(i) == index) {
          return true;
        }
      }
      return false;
    }
  }

  class FriendNodeView {
    FriendModel model;
    float x;
    float y;
    float showSize;

    public FriendNodeView(FriendModel friend, float x, float y) {
      this.model = friend;
      this.x = x;
      this.y = y;
    }

    public void draw(Canvas canvas, int index, boolean showActivation) {
      canvas.save();
      // Scaling around the node center by showSize makes the avatar and name pop in from zero
      // size.
      canvas.scale(showSize, showSize, x, y);
      Bitmap bitmap;
      if (showActivation) {
        bitmap = MoodModelUtils.getBitmapForActivation(getContext(), model.activation);
      }
      else {
        bitmap = MoodModelUtils.getBitmapForMood(getContext(), model.pleasance);
      }

      // Nodes unrelated to the focused friend are dimmed to alpha 80 instead of hidden.
      if (shouldDrawIndexLink(index)) {
        bitmapPaint.setAlpha(255);
        textPaint.setAlpha(255);
      }
      else {
        bitmapPaint.setAlpha(80);
        textPaint.setAlpha(80);
      }


      // friend avatar
      canvas.drawBitmap(bitmap, x - bitmap.getWidth() / 2, y - bitmap.getHeight() / 2, bitmapPaint);

      // name
      String name = model.getName();
      Rect bounds = new Rect();
      textPaint.getTextBounds(name, 0, name.length(), bounds);

      // The name goes on the side away from the user: above a node that sits higher on screen,
      // otherwise below it, offset by the text height because drawText positions the baseline.
      if (y < youY) {
        canvas.drawText(name, x - bounds.width() / 2, y - bitmap.getHeight() / 2,
            textPaint);
      }
      else {
        canvas.drawText(name, x - bounds.width() / 2, y + bitmap.getHeight() / 2 + bounds.height(),
            textPaint);
      }
      canvas.restore();
    }
  }
}
