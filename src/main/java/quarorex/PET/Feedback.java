/*
 * Plays sound and vibration cues for sensor events through static methods. These rely on one
 * shared instance that holds the context from the latest create() call. create() must run before
 * any cue: without it play() does nothing, and vibrate() has no Vibrator to use.
 */
package quarorex.PET;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

public class Feedback
{
    private Context mContext;
    private static Feedback mThis;
    private static Vibrator mVibrator;


    private Feedback(Context context)
    {
        mContext=context;
    }
    /**
     * Replaces the shared instance only when none exists yet or the context differs. The vibrator
     * service is fetched again on every call.
     */
    public static Feedback create(Context context)
    {
        if (mThis==null || context!=mThis.mContext)
            mThis = new Feedback(context);
        //TODO: do we need to resume an existing player?

        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        return mThis;
    }
    private static void play(int resource)
    {
        if (mThis==null)
            return;
        // Sounds follow the user's preference; vibration does not check it.
        if (!PreferencesUI.getUseSounds())
            return;
        // A new player is created for every sound, so sounds may overlap.
        MediaPlayer mp;
        try
        {
            mp = MediaPlayer.create(mThis.mContext,resource);
            if (mp==null)
                return;
        }
        catch (java.lang.IllegalStateException  e)
        {
            return;
        }
        // Each player is released once its sound has played.
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();
    }
    private static void vibrate(int time)
    {
        // Devices without a vibrator are skipped quietly. time is in milliseconds.
        if (!mVibrator.hasVibrator())
            return;
        mVibrator.vibrate(time);
    }
    public static void good_impact()
    {
        play(R.raw.blow_good);
    }
    /**
     * Bad impacts vibrate for 250 ms and rejected ones for 100 ms; good impacts only play a sound.
     */
    public static void bad_impact()
    {
        play(R.raw.blow_bad);
        vibrate(250);
    }
    public static void rejected_impact()
    {
        play(R.raw.blow_rejected);
        vibrate(100);
    }
    public static void sensor_connected()
    {
        play(R.raw.sensor_connected);
    }
    public static void stop_sampling()
    {
        play(R.raw.stop_sampling);
    }
}
