/*
 * Wraps one SoundPool for short game sounds. The constructor uses SoundPool.Builder on API 21 and
 * up and the older constructor below that, with both capped at maxStreams. load returns the sound
 * id that play later takes, and release frees the pool, which cannot be used after that.
 */
package sound;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

/** Short sounds on the music stream. */
public class SoundPlayer {
    private final SoundPool soundPool;

    public SoundPlayer(int maxStreams) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(maxStreams)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME) // played on the music stream
                            .build())
                    .build();
        } else {
            soundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
        }
    }

    public int load(Context context, int rawId) {
        return soundPool.load(context, rawId, 1);
    }

    /** loop 0 plays once, -1 forever. */
    public void play(int soundId, int loop) {
        // Plays at full volume on both channels, priority 1 and normal rate 1f. The stream id play
        // returns is dropped, so a looping sound can only be stopped by releasing the pool.
        soundPool.play(soundId, 1f, 1f, 1, loop, 1f);
    }

    public void release() {
        soundPool.release();
    }
}
