/*
 * Turns a mood record into what maps and lists draw: a location, a day key, a map marker, a mark
 * bitmap, a paint colour or a drawable id. Each picker first brings the answer to the 0–2 scale
 * with normalizeMetric. It then maps 0, 1 and 2 to sad, normal and happy, or to activation levels
 * 0–2, and sends anything else to the neutral resource. Decoded bitmaps and paints are cached in
 * static fields on first use and shared by later calls across getMarker, getBitmapForMood and
 * getBitmapForActivation.
 */
package com.evtevio.core.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evtevio.core.R;
import com.evtevio.core.api.models.MoodModel;

import java.util.Calendar;

public class MoodModelUtils {
    /**
     * Side of every cached mark, converted to pixels by HMUtils.dpToPx when a bitmap is first
     * built.
     */
    private final static int MARK_SIZE = 40; // In DPs

    /**
     * The three levels every picker compares the normalized answer against; the activation pickers
     * reuse them for levels 0, 1 and 2.
     */
    public final static int SAD_INT = 0;
    public final static int NORMAL_INT = 1;
    public final static int HAPPY_INT = 2;

    private final static int HAPPY_RES = R.drawable.mark_happy;
    private final static int NORMAL_RES = R.drawable.mark_normal;
    private final static int SAD_RES = R.drawable.mark_sad;
    private final static int NEUTRAL_RES = R.drawable.unknow;

    private final static int ACTIVE_0 = R.drawable.active_0;
    private final static int ACTIVE_1 = R.drawable.active_1;
    private final static int ACTIVE_2 = R.drawable.active_2;

    /**
     * Lazily filled caches; once set they are reused for the rest of the process, whatever Context
     * later calls pass. neutralMark is shared by the mood and activation pickers.
     */
    private static Bitmap happyMark, normalMark, sadMark, neutralMark, active0Mark, active1Mark, active2Mark;
    private static Paint sadPaint, normalPaint, happyPaint, neutralPaint;

    /**
     * Returns the lat and lng of a MoodModel or null if there isnt a valid location
     * @param mood
     * @return (Optional)
     */
    public static LatLng getLatLng(MoodModel mood) {
        if (mood.latitude == null || mood.longitude == null) {
            return null;
        }

        return new LatLng(mood.latitude, mood.longitude);
    }

    /**
     * Returns the start of the MoodModel's local day (one second past midnight) in milliseconds
     * @param mood
     * @return
     */
    public static long getDayTimestamp(MoodModel mood) {

        // Calendar.getInstance uses the device's default time zone, so the result is the local
        // day. Example: a local time of 14:37:12.500 becomes that day's 00:00:01.000.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtils.dateForLocalTime(mood.timestamp));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE  , 0);
        calendar.set(Calendar.SECOND  , 1);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    public static MarkerOptions getMarker(Context context, MoodModel mood) {
        // Generate the bitmap for the map pin
        Bitmap bitmap;
        // The answer is normalized as in getBitmapForMood, so both 0–2 answers and larger scores
        // pick a mood mark. Anything that ends up outside 0–2, including -1, gets the neutral mark.
        int moodAnswer = normalizeMetric(MoodAnswersUtils.moodHappness(mood));

        if (moodAnswer == SAD_INT) {
            if (sadMark == null) {
                // Decoded at full resource size, then scaled to a square of MARK_SIZE dp without
                // filtering; the scaled copy replaces the decoded bitmap in the cache.
                int size = (int) HMUtils.dpToPx(MARK_SIZE);
                sadMark = BitmapFactory.decodeResource(context.getResources(), SAD_RES);
                sadMark = Bitmap.createScaledBitmap(sadMark, size, size, false);
            }
            bitmap = sadMark;
        }
        else if (moodAnswer == NORMAL_INT) {
            if (normalMark == null) {
                int size = (int) HMUtils.dpToPx(MARK_SIZE);
                normalMark = BitmapFactory.decodeResource(context.getResources(), NORMAL_RES);
                normalMark = Bitmap.createScaledBitmap(normalMark, size, size, false);
            }
            bitmap = normalMark;
        }
        else if (moodAnswer == HAPPY_INT) {
            if (happyMark == null) {
                int size = (int) HMUtils.dpToPx(MARK_SIZE);
                happyMark = BitmapFactory.decodeResource(context.getResources(), HAPPY_RES);
                happyMark = Bitmap.createScaledBitmap(happyMark, size, size, false);
            }
            bitmap = happyMark;
        }
        else {
            if (neutralMark == null) {
                int size = (int) HMUtils.dpToPx(MARK_SIZE);
                neutralMark = BitmapFactory.decodeResource(context.getResources(), NEUTRAL_RES);
                neutralMark = Bitmap.createScaledBitmap(neutralMark, size, size, false);
            }
            bitmap = neutralMark;
        }

        // The mark is built and cached even when the mood has no location and null is returned
        // below.
        LatLng latLng = getLatLng(mood);

        // Callers must handle null, because a mood without both coordinates gets no marker. The
        // title is the mood's time, converted to local time.
        if (latLng != null) {
            return new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                    .position(latLng)
                    .title(HMUtils.formatedDateWithHourString(DateUtils.dateForLocalTime(mood.timestamp)));
        }
        else {
            return null;
        }
    }

    /**
     * Goes through moodHappness, so a mood without answers gets -1 and thus the neutral mark.
     */
    public static Bitmap getBitmapForMood(Context context, MoodModel mood) {
        int moodAnswer = MoodAnswersUtils.moodHappness(mood);
        return getBitmapForMood(context, moodAnswer);
    }

    /**
     * Shares its caches with getMarker, so whichever runs first decodes each mark. Example: 75
     * normalizes to 2 and gives the happy mark; 3 normalizes to 0 (3 / 33.33 truncates) and gives
     * the sad mark.
     */
    public static Bitmap getBitmapForMood(Context context, int value) {
        int moodAnswer = normalizeMetric(value);
        Bitmap bitmap;

        if (moodAnswer == SAD_INT) {
            if (sadMark == null) {
                int size = (int) HMUtils.dpToPx(MARK_SIZE);
                sadMark = BitmapFactory.decodeResource(context.getResources(), SAD_RES);
                sadMark = Bitmap.createScaledBitmap(sadMark, size, size, false);
            }
            bitmap = sadMark;
        }
        else if (moodAnswer == NORMAL_INT) {
            if (normalMark == null) {
                int size = (int) HMUtils.dpToPx(MARK_SIZE);
                normalMark = BitmapFactory.decodeResource(context.getResources(), NORMAL_RES);
                normalMark = Bitmap.createScaledBitmap(normalMark, size, size, false);
            }
            bitmap = normalMark;
        }
        else if (moodAnswer == HAPPY_INT) {
            if (happyMark == null) {
                int size = (int) HMUtils.dpToPx(MARK_SIZE);
                happyMark = BitmapFactory.decodeResource(context.getResources(), HAPPY_RES);
                happyMark = Bitmap.createScaledBitmap(happyMark, size, size, false);
            }
            bitmap = happyMark;
        }
        else {
            if (neutralMark == null) {
                int size = (int) HMUtils.dpToPx(MARK_SIZE);
                neutralMark = BitmapFactory.decodeResource(context.getResources(), NEUTRAL_RES);
                neutralMark = Bitmap.createScaledBitmap(neutralMark, size, size, false);
            }
            bitmap = neutralMark;
        }

        return bitmap;
    }

    public static Paint getPaintForMood(Context context, MoodModel mood) {
        // sadPaint stands for all four paints: they are created together on the first call, with
        // colours read through that call's Context.
        if (sadPaint == null) {
            sadPaint = new Paint();
            sadPaint.setColor(ContextCompat.getColor(context, R.color.sad));

            normalPaint = new Paint();
            normalPaint.setColor(ContextCompat.getColor(context, R.color.normal));

            happyPaint = new Paint();
            happyPaint.setColor(ContextCompat.getColor(context, R.color.happy));

            neutralPaint = new Paint();
            neutralPaint.setColor(ContextCompat.getColor(context, R.color.neutral));
        }

        int moodAnswer = MoodAnswersUtils.moodHappness(mood);
        moodAnswer = normalizeMetric(moodAnswer);

        if (moodAnswer == SAD_INT) {
            return sadPaint;
        }
        else if (moodAnswer == NORMAL_INT) {
            return normalPaint;
        }
        else if (moodAnswer == HAPPY_INT) {
            return happyPaint;
        }
        else {
            return neutralPaint;
        }
    }

    /**
     * Takes a raw answer, not a mood; -1 normalizes to -1 and gives the neutral circle.
     */
    public static int getMoodCircleForMood(int moodAnswer) {
        moodAnswer = normalizeMetric(moodAnswer);

        if (moodAnswer == SAD_INT) {
            return R.drawable.circle_sad;
        }
        else if (moodAnswer == NORMAL_INT) {
            return R.drawable.circle_normal;
        }
        else if (moodAnswer == HAPPY_INT) {
            return R.drawable.circle_happy;
        }
        else {
            return R.drawable.circle_neutral;
        }
    }

    public static int getResourceForMood(MoodModel mood) {
        int mid = MoodAnswersUtils.moodHappness(mood);

        // Without a pleasance answer the icon comes from the first watchface's set instead,
        // indexed by the first answer as it stands, so that answer must lie in 0–2 for the
        // three-entry arrays. With no watchface it falls through to the neutral mark.
        if (mid == -1) {
            String watchface = mood.firstWatchFace();
            if (watchface != null) {
                return MoodAnswersUtils.getIconsForString(watchface)[mood.firstAnswer()];
            }
        }

        return getResourceForMood(mid);
    }

    /**
     * Returns a drawable id rather than a bitmap, so nothing is cached here.
     */
    public static int getResourceForMood(int value) {
        int moodAnswer = normalizeMetric(value);
        int resource;

        if (moodAnswer == SAD_INT) {
            resource = SAD_RES;
        }
        else if (moodAnswer == NORMAL_INT) {
            resource = NORMAL_RES;
        }
        else if (moodAnswer == HAPPY_INT) {
            resource = HAPPY_RES;
        }
        else {
            resource = NEUTRAL_RES;
        }

        return resource;
    }

    /**
     * Same shape as getBitmapForMood but with the activation marks; the three levels reuse the
     * mood constants, and the out-of-range case shares the neutral mark cache.
     */
    public static Bitmap getBitmapForActivation(Context context, int value) {
        int moodAnswer = normalizeMetric(value);
        Bitmap bitmap;

        if (moodAnswer == SAD_INT) {
            if (active0Mark == null) {
                int size = (int) HMUtils.dpToPx(MARK_SIZE);
                active0Mark = BitmapFactory.decodeResource(context.getResources(), ACTIVE_0);
                active0Mark = Bitmap.createScaledBitmap(active0Mark, size, size, false);
            }
            bitmap = active0Mark;
        }
        else if (moodAnswer == NORMAL_INT) {
            if (active1Mark == null) {
                int size = (int) HMUtils.dpToPx(MARK_SIZE);
                active1Mark = BitmapFactory.decodeResource(context.getResources(), ACTIVE_1);
                active1Mark = Bitmap.createScaledBitmap(active1Mark, size, size, false);
            }
            bitmap = active1Mark;
        }
        else if (moodAnswer == HAPPY_INT) {
            if (active2Mark == null) {
                int size = (int) HMUtils.dpToPx(MARK_SIZE);
                active2Mark = BitmapFactory.decodeResource(context.getResources(), ACTIVE_2);
                active2Mark = Bitmap.createScaledBitmap(active2Mark, size, size, false);
            }
            bitmap = active2Mark;
        }
        else {
            if (neutralMark == null) {
                int size = (int) HMUtils.dpToPx(MARK_SIZE);
                neutralMark = BitmapFactory.decodeResource(context.getResources(), NEUTRAL_RES);
                neutralMark = Bitmap.createScaledBitmap(neutralMark, size, size, false);
            }
            bitmap = neutralMark;
        }

        return bitmap;
    }

    /**
     * Drawable-id twin of getBitmapForActivation: 0, 1 and 2 after normalizing pick the three
     * activation marks, and anything else picks the neutral one.
     */
    public static int getResourceForActivation(int number) {
        int aid = normalizeMetric(number);
        int resId;
        if (aid == SAD_INT) {
            resId = ACTIVE_0;
        }
        else if (aid == NORMAL_INT) {
            resId = ACTIVE_1;
        }
        else if (aid == HAPPY_INT) {
            resId = ACTIVE_2;
        }
        else {
            resId = NEUTRAL_RES;
        }

        return resId;
    }

    /**
     * Unlike normalizeMetric it divides every value, so small answers collapse: 2 gives 0 (2 /
     * 33.33 is 0.06), 50 gives 1 and 75 gives 2. The cast truncates toward zero.
     */
    public static int forceNormalizeMetric(int value) {
        // Scales the value down to the 0-2 range, whatever its size.

        double divisor = 33.333333333333336;
        return (int)(value / divisor);
    }

    public static int metricFromDouble(double value) {
        int newVal;

        // The thresholds split the double into three bands. Example: 1.59 gives 1, 1.6 gives 2,
        // and 0.79 or any negative value gives 0.
        if (value >= 1.6) {
            newVal = 2;
        }
        else if (value >= 0.8) {
            newVal = 1;
        }
        else {
            newVal = 0;
        }

        return newVal;
    }

    public static int normalizeMetric(int value) {
        // Values up to 2 are already on the 0-2 scale.

        if (value <= 2) {
            // This branch also passes negative values through, so -1 stays -1 and every picker
            // maps it to neutral.
            return value;
        }
        else {
            // Scales larger values down to the 0-2 range.

            double divisor = 33.333333333333336;
            // Example: 50 gives 1.5, truncated to 1; 99 gives 2.97, truncated to 2.
            return (int) (value / divisor);
        }
    }

}
