/*
 * Checks that JumpHappyView can start its animation thread again after its surface is destroyed
 * and created anew. The view jumps once, the holder's destroy and create callbacks are replayed,
 * the view jumps again, and the test looks for a live thread whose class is declared inside
 * JumpHappyView.
 */
package com.evtevio.core.customViews;

import android.view.SurfaceHolder;

import com.evtevio.happimeter.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class JumpHappyViewTest extends AppTestCase {

    @Test
    public void jumpsAgainOnASurfaceMadeAnew() {
        JumpHappyView view = new JumpHappyView(RuntimeEnvironment.getApplication());
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        view.jump(1);
        // the app goes to the background and comes back
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
            callback.surfaceCreated(holder);
        }

        view.jump(1);
        try {
            // A match needs a thread of a class declared inside JumpHappyView that is still alive
            // after the second jump.
            assertTrue(Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(thread -> thread.getClass().getEnclosingClass() == JumpHappyView.class && thread.isAlive()));
        } finally {
            // Runs in finally, so the surface is destroyed once more even when the assertion
            // fails.
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceDestroyed(holder);
            }
        }
    }
}
