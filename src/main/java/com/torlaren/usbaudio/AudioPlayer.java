/*
 * Plays raw 16-bit stereo PCM through one shared streaming AudioTrack. setSampleRate must come
 * before setup(), which builds and starts the track, and write() then pushes bytes into it.
 */
package com.torlaren.usbaudio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class AudioPlayer {
    /**
     * Defaults to 48000 Hz; a new rate only takes effect at the next setup().
     */
    private static int SAMPLE_RATE_HZ = 48000;
    private static AudioTrack track;
    private static final String TAG = "AudioPlayer";

    public static void setSampleRate(int sr) {
        SAMPLE_RATE_HZ = sr;
    }

    public void setup() {
        Log.i(TAG, "Audio Playback");
        // A track from an earlier setup() is stopped and freed before it is replaced.
        if (track != null) {
            track.release();
        }
        int minBuffer = AudioTrack.getMinBufferSize(SAMPLE_RATE_HZ, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE_HZ, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, minBuffer, AudioTrack.MODE_STREAM);
        track.play();
    }

    public static void write(byte[] data){
        // write() needs setup() to have run first, because track starts out null.
        track.write(data, 0, data.length);
    }
}
