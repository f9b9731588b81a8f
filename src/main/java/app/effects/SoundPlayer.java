/*
 * Plays tone-format sounds through one reusable Sound object and drives the device vibrator and
 * lights. A stopped flag, set by stopAll and cleared by resume, blocks new sounds. While a sound
 * plays, a new request replaces it only if its priority is higher than that of the sound last
 * started.
 */
package app.effects;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

public class SoundPlayer {
    private volatile boolean stopped = false;
    private Sound player = null;
    /**
     * Priority of the sound last started; it is reset to 0 when starting throws, so the next
     * request with a positive priority can interrupt.
     */
    private volatile int lastPriority = 0;

    boolean isSoundEnabled() {
        return true;
    }

    boolean isVibrationEnabled() {
        return true;
    }

    private synchronized void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public void stopAll() {
        setStopped(true);
        if (player != null) {
            player.stop();
        }
        // Vibration is stopped even when no sound has been created.
        DeviceControl.stopVibra();
    }

    public void resume() {
        setStopped(false);
    }

    public int getPlayerState() {
        if (player != null) {
            return player.getState();
        }
        // -1 means no Sound has been created yet.
        return -1;
    }

    public void stopPlaying() {
        if (player != null) {
            player.stop();
        }
    }

    public void play(int priority, byte[] data) {
        play(priority, data, 1);
    }

    public void play(int priority, byte[] data, int loops) {
        if (!stopped && isSoundEnabled()) {
            try {
                // a playing sound is only interrupted by a higher priority one
                if (player != null && player.getState() == Sound.SOUND_PLAYING) {
                    // Equal priority does not interrupt, so a priority-2 request is dropped while
                    // a priority-2 sound plays.
                    if (priority > lastPriority) {
                        player.stop();
                        player.init(data, Sound.FORMAT_TONE);
                        player.setGain(255);
                        player.play(loops);
                        lastPriority = priority;
                    }
                } else {
                    // When idle, the old player is released and a fresh one plays this sound.
                    if (player != null) {
                        player.release();
                    }
                    player = new Sound(data, Sound.FORMAT_TONE);
                    player.setGain(255);
                    player.play(loops);
                    lastPriority = priority;
                }
            } catch (Exception err) {
                lastPriority = 0;
            }
        }
    }

    public void flash(int duration) {
        DeviceControl.flashLights(duration);
    }

    public void vibrate(int level, int duration) {
        try {
            // Failures from the device call are ignored.
            DeviceControl.startVibra(level, duration);
        } catch (Exception err) {

        }
    }
}
