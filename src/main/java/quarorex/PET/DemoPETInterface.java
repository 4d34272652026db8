/*
 * Simulates an impact sensor with no hardware. Arming starts a background task that wakes once a
 * second while the state stays armed, and each time reports the same recorded impact waveform to
 * the events listener on the UI thread. The state lives in m_PETState and is shared between the
 * caller's thread and the task, which reads it through getState() on every tick, so disarm() or
 * disconnect() ends the replay within about a second. Raw counts convert to and from G at 65536
 * counts over 16 G, which is 4096 counts per G.
 */
package quarorex.PET;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class DemoPETInterface implements IPETInterface
{
    private static final String TAG = "Quarorex";

    /**
     * Current connection state. While it is armed the replay task keeps reporting impacts; any
     * other value stops it.
     */
    private PETState m_PETState;
    private int m_PreTrigger;
    private int m_PostTrigger;
    private IPETInterfaceEvents m_Events;
    // The replay task of the latest arm
    private dataTask m_Task;

    /**
     * Starts disconnected. The context is not stored.
     */
    public DemoPETInterface(Context context, IPETInterfaceEvents events)
    {
        m_Events=events;
        m_PETState = PETState.disconnected;
    }

    /**
     * Sets the state to armed, reports a fixed battery reading of 3000 to the listener and starts
     * a new replay task. The task is stored in m_Task so that its onPostExecute can tell whether
     * it belongs to the latest arm.
     */
    @Override
    public void arm(float triggerLevel_G, int samplesBeforTrigger, int samplesAfterTrigger)
    {
        m_PETState=PETState.armed;
        m_Events.onPETBattery(3000);
        dataTask task = new dataTask();
        m_Task = task;
        // execute runs doInBackground on a worker thread, and onProgressUpdate and onPostExecute
        // on the UI thread.
        task.execute(0,0,0);
    }

    @Override
    public void disarm()
    {
        // Disarming only changes state. The running task notices on its next one-second tick and
        // exits its loop.
        m_PETState = PETState.connected;
    }

    @Override
    public PETState getState() {
        return m_PETState;
    }

    @Override
    public void disconnect()
    {
        m_PETState = PETState.disconnected;
    }

    @Override
    public void askForBatteryVoltage() {

    }

    /**
     * Converts G to raw counts at 65536/16 = 4096 counts per G and truncates toward zero: 1.5 G
     * gives 6144, and 0.0003 G gives 1.
     */
    @Override
    public int getGToSample(float G)
    {
        int max_sample = 0x10000;
        return (int)(G*max_sample/ 16.0);
    }

    @Override
    public float getTimePerSample_sec(){return 0.0f;}

    @Override
    public boolean getHasBattery() {return false;}

    @Override
    public String getName() {return "Demo";}

    @Override
    public boolean getIsSimulation() {return true;}

    @Override
    public float getSampleRate_Hz() {return 50*1000;}

    /**
     * Inverse of getGToSample: 4096 counts give 1.0 G, and the table's peak of 3916 gives about
     * 0.956 G.
     */
    @Override
    public float getSampleToG(int sample){
        return  sample*16.0f / 0x10000;
    }

    @Override
    public int getUniqueID() {
        return 1;
    }

    /**
     * Recorded impact waveform in raw counts, sent unchanged with every simulated impact. Its
     * values run from -3468 to 3916, about -0.85 G to 0.96 G.
     */
    private final int[] rawImpact = {
            0, -2, 0, -4, -4, -7, -4, 1, -3, -9, -16, -48, -94, -182, -324, -520, -808, -1177
            , -1585, -2009, -2394, -2741, -3020, -3255, -3426, -3468, -3317, -2923, -2296, -1456, -539, 411, 1280, 2042
            , 2658, 3124, 3448, 3668, 3807, 3892, 3916, 3900, 3809, 3643, 3370, 2995, 2516, 1946, 1321, 644, -3, -597
            , -1104, -1495, -1768, -1909, -1933, -1858, -1703, -1491, -1247, -1009, -778, -579, -403, -281, -208
            , -159, -168, -154, -172, -180, -179, -181, -169, -167, -147, -130, -128, -124, -106, -112, -98, -84, -75
            , -66, -62, -59, -53, -55, -49, -42, -47, -44, -40, -40, -26, -19, -12, 7, -1, 20, 28, 26, 44, 53, 55, 71
            , 74, 82, 86, 82, 82, 77, 67, 53, 30, -4, -56, -120, -187, -272, -377, -462, -549, -618, -677, -711
            , -711, -683, -644, -574, -487, -395, -311, -206, -108, -7, 76, 163, 238, 292, 350, 390, 414, 454, 461
            , 464, 474, 459, 448, 437, 417, 392, 365, 339, 323, 275, 249, 220, 182, 160, 122, 97, 82, 66, 47, 43
            , 39, 36, 19, 14, 3, 5, -2, 6, -10, -3, -9, -10, 1, 1, 9, 6, 4, -4, 9, 1, 1, 1, -8, -4, -6, 6, 10, 8, 5
            , -1, -4, -1, -3, -8, -11, -18, -14, -4, -1, 4, -1, -5, 2, -9, -2, -14, -17, -23, -28, -30, -28, -32
            , -44, -36, -40, -42, -40, -60, -78, -102, -137, -173, -220, -248, -286, -311, -329, -338, -329, -309
            , -282, -244, -199, -129, -85, -28, 12, 64, 107, 116, 138, 144, 144, 145, 128, 109, 96, 66, 47, 19, -4
            , -18, -33, -46, -54, -54, -52, -42, -46, -20, -8, 13, 22, 45, 73, 95, 113, 128, 150, 156, 183, 183
            , 193, 200, 206, 205, 194, 189, 193, 174, 174, 158, 149, 143, 130, 115, 99, 89, 66, 60, 31, 44, 39, 33
            , 21, 14, 24, 20, 17, 20, 31, 28, 44, 46, 61, 68, 71, 70, 76, 78, 75, 73, 78, 70, 71, 69, 55, 55, 40
            , 50, 30, 31, 16, -10, -18, -38, -67, -84, -106, -132, -160, -182, -193, -201, -211, -223, -226, -215
            , -196, -178, -169, -142, -117, -80, -62, -50, -28, -25, -20, -30, -35, -39, -51, -66, -84, -93, -103
            , -117, -120, -128, -129, -126, -105, -108, -86, -72, -59, -43, -15, 1, 23, 25, 60, 68, 90, 108, 126
            , 138, 148, 156, 160, 171, 157, 158, 153, 164, 154, 147, 145, 134, 129, 130, 123, 112, 107, 94, 98, 97
            , 102, 92, 94, 91, 93, 98, 92, 91, 92, 93, 91, 100, 92, 85, 77, 76, 65, 58, 46, 44, 23, 29, 24, 18, 16
            , 1, 0, 0, -5, -12, -23, -31, -36, -52, -53, -58, -77, -77, -97, -101, -94, -93, -88, -96, -100, -89
            , -85, -70, -56, -53, -41, -24, -12, 1, 16, 19, 16, 14, 7, 4, -5, -22, -28, -48, -48, -58, -80, -78
            , -86, -87, -83, -87, -89, -92, -81
    };

    /**
     * Background replay that runs until the shared state leaves armed, posting one progress update
     * per second.
     */
    private class dataTask extends AsyncTask<Integer, Integer, Integer>
    {
        byte[] m_RawBytes;

        @Override
        protected Integer doInBackground(Integer... items)
        {
            int i=0;
            // Two bytes per table entry. putChar keeps the low 16 bits of each int, so -2 is
            // stored as 0xFF 0xFE in the buffer's default big-endian order.
            ByteBuffer buf = ByteBuffer.allocate(rawImpact.length*2);
            ((Buffer) buf).position(0);
            for (int item:rawImpact)
                buf.putChar((char)item);
            while (buf.position() < m_PreTrigger +m_PostTrigger+1)
                buf.putChar((char)0);
            // Rewinds to the start, then copies out exactly the bytes written so far.
            m_RawBytes = new byte[buf.position()];
            ((Buffer) buf).position(0);
            buf.get(m_RawBytes);
            // getState() reads the field that disarm() and disconnect() set on another thread. The
            // check runs once per second, so a stop takes effect within about a second.
            while (getState()== PETState.armed)
            {
                // Hands control to onProgressUpdate on the UI thread, which sends the impact.
                publishProgress(i);
                try
                {
                    Thread.sleep(1*1000);
                } catch (InterruptedException e)
                {
                    // An interrupted sleep ends the task at once.
                    return 0;
                }
            }
            return 0;
        }
        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            // Checks the state again on the UI thread, because a disarm may arrive after this
            // update was posted; no impact is sent in that case.
            if (m_PETState!= PETState.armed)
                return;
            Log.d(TAG, "Sending impact");
            m_Events.onPETImpact(new Impact(rawImpact,0,0,0));
        }
        @Override
        protected void onPostExecute(Integer result)
        {
            // Only the task of the latest arm, ended while still armed (interrupted), hands the
            // state back; a disarm or disconnect has set it already, and a newer arm runs on.
            if (m_Task == this && m_PETState == PETState.armed)
                m_PETState = PETState.connected;
        }
    }

}
