package com.evtevio.happimeter.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.evtevio.core.api.models.FriendModel;
import com.evtevio.core.utils.HMUtils;
import com.evtevio.happimeter.R;

import java.util.HashMap;

/**
 * Class : FriendModelUtils
 * <p>
 * Description : Helper class to handle a friend user
 */
public class FriendModelUtils {

    /*
     * Attributes
     */
    private static final int FRIEND_RES = R.drawable.friend_location;
    private static final int MARK_SIZE = 40;
    /**
     * Keyed by the uppercased first letter of the friend's name, so all friends with the same
     * initial map to one entry.
     */
    private static HashMap<String, Bitmap> friendMarks = new HashMap<>();

    /*
     * Public methods
     */

    /**
     * Method that build a friend bitmap
     *
     * @param context to start
     * @param model to use
     * @return the bitmap instance
     */
    public static Bitmap buildBitmapForFriend(final Context context, final FriendModel model) {

        // Only the first character is drawn.
        final String userInitials = model.getName().substring(0, 1).toUpperCase();
        Bitmap processedImage = friendMarks.get(userInitials);

        if (processedImage == null) {

            final int size = (int) HMUtils.dpToPx(MARK_SIZE);

            final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), FRIEND_RES);
            processedImage = Bitmap.createScaledBitmap(bitmap, size, size, false);
            final Canvas canvas = new Canvas(processedImage);
            final Rect rect = new Rect();
            final Paint paint = new Paint();

            paint.setTypeface(Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font_bold)));
            paint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.text_micro));
            paint.setColor(Color.WHITE);
            paint.getTextBounds(userInitials, 0, userInitials.length(), rect);
            // Centres the initial horizontally. The baseline sits at 20 dp minus half the glyph
            // height.
            canvas.drawText(userInitials, processedImage.getWidth() / 2 - rect.width() / 2, HMUtils.dpToPx(20) - rect.height() / 2, paint);
        }

        return processedImage;
    }
}
