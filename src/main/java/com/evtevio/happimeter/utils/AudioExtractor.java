package com.evtevio.happimeter.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

/**
 * Class : AudioExtractor
 * <p>
 * Description : Helper class that reads the microphone and hands on the loudness of each buffer
 * <p>
 * The amplitude is the root mean square of the buffer's 16-bit samples divided by 32768, so 0 is
 * silence and 1 is the loudest the microphone gives; speech is usually between 0.01 and 0.3. The
 * listener is called on the main thread.
 */
public class AudioExtractor {

    /*
     * Attributes
     */
    private static final int SAMPLE_RATE = 8000;
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final double MAX_AMPLITUDE = 32768.0;
    /**
     * Longest wait in stop for the reading thread to let the microphone go, in ms.
     */
    private static final long STOP_WAIT = 500;

    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private static volatile boolean running;
    /**
     * The thread reading now. A thread that is no longer this one ends its loop, so an old thread
     * still in a read when stop gave up waiting never reads on.
     */
    private static volatile Thread readThread;

    /*
     * Public methods
     */

    /**
     * Method that starts reading the microphone. A recording already running is stopped first. When
     * the microphone cannot be opened, nothing runs and the listener gets mute().
     *
     * @param listener that receives the amplitudes
     */
    public static void start(final AmplitudeListener listener) {
        stop();

        final AudioRecord recorder;
        final short[] buffer;
        try {
            int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING);
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize);
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                recorder.release();
                postMute(listener);
                return;
            }
            recorder.startRecording();
            buffer = new short[bufferSize / 2];
        } catch (Exception e) {
            // No permission, or no microphone with this format.
            e.printStackTrace();
            postMute(listener);
            return;
        }

        running = true;
        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean muted = false;
                while (running && readThread == Thread.currentThread()) {
                    int read = recorder.read(buffer, 0, buffer.length);
                    if (read <= 0) {
                        // The microphone gives no data: recording ends here.
                        if (readThread == Thread.currentThread()) {
                            running = false;
                        }
                        postMute(listener);
                        break;
                    }

                    double sum = 0;
                    for (int i = 0; i < read; i++) {
                        sum += (double) buffer[i] * buffer[i];
                    }
                    final double amplitude = Math.sqrt(sum / read) / MAX_AMPLITUDE;

                    // A buffer of zeros comes from a silenced microphone, not from a quiet room.
                    // mute() is called once when the silence begins, not for every buffer.
                    if (amplitude == 0) {
                        if (!muted) {
                            muted = true;
                            postMute(listener);
                        }
                    } else {
                        muted = false;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.didReceiveAmplitude(amplitude);
                            }
                        });
                    }
                }
                recorder.stop();
                recorder.release();
            }
        }, "AudioExtractor");
        readThread.start();
    }

    /**
     * Method that stops reading the microphone. Amplitudes already posted still reach the listener,
     * which can tell by running() being false.
     */
    public static void stop() {
        running = false;
        Thread thread = readThread;
        readThread = null;
        if (thread != null) {
            try {
                thread.join(STOP_WAIT);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Method that tells whether the microphone is being read
     *
     * @return true between start and stop
     */
    public static boolean running() {
        return running;
    }

    /*
     * Private methods
     */

    private static void postMute(final AmplitudeListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.mute();
            }
        });
    }

    /**
     * Interface that receives the microphone's amplitudes
     */
    public interface AmplitudeListener {

        /**
         * The amplitude of one buffer
         *
         * @param amplitude from 0 to 1
         */
        void didReceiveAmplitude(double amplitude);

        /**
         * The microphone gives nothing: it could not be opened, stopped giving data or is silenced
         */
        void mute();
    }
}
