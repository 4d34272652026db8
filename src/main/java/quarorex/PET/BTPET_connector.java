/*
 * Drives a Bluetooth serial device whose name starts with "BTPET". It sends one-letter text
 * commands, feeds each received byte to a packet parser, and reports state changes, battery
 * readings and impacts through the IPETInterfaceEvents callbacks. Arming and disarming take two
 * steps: arm or disarm stores an mOnAck callback and sends a command, and the device's 'A' packet
 * later runs that callback to finish the change. Arming while unconnected first connects, and the
 * stored callback calls arm again once the link is up. While armed, each sample packet goes
 * through checkTrigger, which finds the impact in the buffer.
 */
package quarorex.PET;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

public class BTPET_connector extends BT_SPP_provider  implements IPETInterface  {

    /**
     * Packet type letters returned by the parser; any other letter falls to the default branch and
     * is logged as unknown.
     */
    private static final char DATA_ACK = 'A';
    private static final char DATA_NACK = 'N';
    private static final char DATA_BATTERY = 'B';
    private static final char DATA_SAMPLE = 'S';
    private static final char DATA_DISCONNECT = 'D';

    /**
     * COMMAND_BATTERY and DATA_BATTERY share 'B' but travel in opposite directions.
     */
    private static final char COMMAND_BATTERY = 'B';
    private static final char COMMAND_DISARM= 'a';
    private static final char COMMAND_DISCONNECT= 'D';
    private static final char COMMAND_STARTUP = 'G';

    /**
     * 1000 * 60 * 5 = 300000 milliseconds, the delay given to Handler.postDelayed.
     */
    private static final int NO_ACTIVITY_TIMEOUT = 1000 * 60 * 5;
    private static final String TAG = "Quarorex";
    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, so the
     * timeout runs on that thread.
     */
    private Handler noActivityHandler = new Handler();
    private IPETInterface.IPETInterfaceEvents mEvents;
    private BTPETParser mParser = new BTPETParser();
    /**
     * Arm parameters live in fields so the reconnect callback can call arm again with them and
     * checkTrigger can read them for later sample packets.
     */
    private float mTriggerLevel;
    private int mPostTrigger;
    private int mPreTrigger;
    /**
     * Run by the next 'A' packet, by a battery packet and on connect; arm and disarm replace it,
     * and the arm-confirm and disarm runnables set it back to null once run.
     */
    private Runnable mOnAck;
    private Runnable mOnNack;
    private Runnable noActivityTimeout = new Runnable() {
        @Override
        public void run() {
            disconnect();
        }
    };

    PETState mPETState;

    public BTPET_connector(Context context, IPETInterfaceEvents events) {
        super(context);
        mEvents = events;
        setPETState(PETState.disconnected);
    }

    @Override
    public boolean useDevice(String name) {
        // Matching is by case-sensitive prefix, so "BTPET-2" is used and "btpet" is not.
        return name.startsWith("BTPET");
    }

    private void setPETState(PETState newState)
    {
        Log.d(TAG, "PET state changed " + mPETState + " -> " + newState);
        mPETState = newState;
    }

    @Override
    public void onBluetoothConnected() {
        // The callbacks are copied first because running the ack can call arm, which assigns a new
        // mOnAck; the copies keep this call to the callbacks pending when the link came up.
        Runnable localAck = mOnAck;
        Runnable localNack = mOnNack;

        if (localAck != null)
            localAck.run();

        if (localNack != null)
            localNack.run();

        setPETState(PETState.connected);
        mEvents.onPETConnected();
        // Disconnects after five minutes unless a full packet arrives; each parsed packet restarts
        // the delay, and so does each new connection.
        noActivityHandler.removeCallbacks(noActivityTimeout);
        noActivityHandler.postDelayed(noActivityTimeout, NO_ACTIVITY_TIMEOUT);

        Tracker.reportFeatureUsed("PET_connected");
    }

    @Override
    public void onBluetoothDisconnected() {
        // Pending callbacks are dropped on disconnect: a waiting arm or disarm was never confirmed,
        // and a waiting connect must not start again.
        mOnAck = null;
        mOnNack = null;
        noActivityHandler.removeCallbacks(noActivityTimeout);

        setPETState(PETState.disconnected);
        mEvents.onPETDisconnected();

        Tracker.reportFeatureUsed("PET_disconnected");
    }

    @Override
    public void onBluetoothMessage(String msg) {
        mEvents.onPETMessage(msg);
    }

    @Override
    public void onBluetoothHint(String s) {
        mEvents.onPETHint(s);

    }

    @Override
    public void onBluetoothIncomingByte(int data) {
        // The int from the link is narrowed to a byte; the packet's type and data are read only
        // after parse returns true.
        if (mParser.parse((byte) data)) {
            noActivityHandler.removeCallbacks(noActivityTimeout);
            noActivityHandler.postDelayed(noActivityTimeout, NO_ACTIVITY_TIMEOUT);

            switch (mParser.getDataType()) {

                case DATA_ACK:
                    Log.d(TAG, "BTPETConnector: ack'ed");
                    if (mOnAck != null)
                        mOnAck.run();
                    break;

                case DATA_NACK:
                    Log.w(TAG, "BTPETConnector: Nack'ed");
                    if (mOnNack!= null) {
                        mOnNack.run();
                    }
                    break;

                case DATA_BATTERY:
                    // The value arrives negated, so its sign is flipped: a first data value of
                    // -3700 reports 3700 mV. This packet also runs any pending ack, completing a
                    // waiting arm or disarm.
                    int value=mParser.getData()[0];
                    Log.d(TAG, String.format("BTPETConnector: Got battery %dmV" ,-value ));
                    if (mOnAck != null)
                        mOnAck.run();
                    mEvents.onPETBattery(-value);
                    break;

                case DATA_SAMPLE:
                    // Samples count only while armed; in any other state, including arming before
                    // the ack, the packet is dropped and the break skips the packet log.
                    if (mPETState == PETState.armed) {
                        checkTrigger(mParser.getData());
                    } else {
                        Log.d(TAG, "BTPETConnector: impact received after [stop] and  ignored");
                        break;
                    }
                    Log.d(TAG, String.format("BTPETConnector: got packet (type:%s, %d bytes) " , mParser.getDataType(),mParser.getData().length));
                    break;

                case DATA_DISCONNECT: {
                    Log.d(TAG, "BTPETConnector: disconnected");
                    disconnect();
                }
                break;

                default:
                    Log.e(TAG, "BTPETConnector: unknown data type=" + mParser.getDataType());
                    break;
            }
        }
    }

    private void SendCommand(char command) {
        SendCommand(command, "");
    }

    /**
     * Sends the letter, the parameters and CRLF in the platform default charset, so
     * COMMAND_BATTERY alone becomes "B\r\n".
     */
    private void SendCommand(char command, String params) {
        Log.i(TAG, String.format("BTPETConnector.SendCommand - sending command %s %s", command, params));
        send(String.format("%s%s\r\n", command, params).getBytes());
    }

    @Override
    public void onBluetoothError(int error) {
        // Unlike onBluetoothDisconnected, this leaves mOnAck, mOnNack and the inactivity timer as
        // they are.
        setPETState(PETState.disconnected);
        mEvents.onPETError(error);
    }

    @Override
    public void disconnect() {
        // 'D' goes out before super.disconnect, while the link is still open; the inactivity
        // timeout and a 'D' packet from the device also end here.
        SendCommand(COMMAND_DISCONNECT);
        setPETState(PETState.disconnected);
        super.disconnect();
    }

    @Override
    public void arm(float TriggerLevel, int PreTrigger, int PostTrigger) {
        Tracker.reportFeatureUsed("PET_armd");

        // Remember the parameters we got
        mTriggerLevel = TriggerLevel;
        mPreTrigger = PreTrigger;
        mPostTrigger = PostTrigger;

        if (!getIsConnected()) {
            // We're not connected - so to arm we must set up a connection and send the 'Arm' command once we've got the ack on the connection request
            mOnAck = new Runnable() {
                @Override
                public void run() {
                    arm(mTriggerLevel, mPreTrigger, mPostTrigger);
                }
            };
            setPETState(PETState.connecting);
            mEvents.onPETConnecting();
            connect();
            return;
        }

        mOnAck = new Runnable() {
            @Override
            public void run() {
                setPETState(PETState.armed);
                mEvents.onPETArmed();
                mOnAck=null;
            }
        };
        setPETState(PETState.arming);
        mEvents.onPETArming();
        // The level goes as raw counts and both windows gain 100: 2.0 g with 200 pre and 300 post
        // samples sends "G8192,300,400\r\n".
        SendCommand(COMMAND_STARTUP, String.format("%d,%d,%d", getGToSample(TriggerLevel), PreTrigger + 100, PostTrigger + 100));
    }

    @Override
    public void disarm() {
        mOnAck = new Runnable() {
            @Override
            public void run() {
                setPETState(PETState.connected);
                mEvents.onPETDisarmed();
                mOnAck=null;
            }
        };
        setPETState(PETState.disarming);
        mEvents.onPETDisrming();
        SendCommand(COMMAND_DISARM);
    }

    @Override
    public void askForBatteryVoltage() {
        SendCommand(COMMAND_BATTERY);
    }

    public void setEventsHandler(IPETInterfaceEvents eventsHandler) {
        mEvents = eventsHandler;
    }

    protected boolean checkTrigger(int[] samples) {

            int len = samples.length;
            // The last index, so samples[i+1] in the falling-edge loop stays in bounds.
            int sampleCount = len - 1;
            // The threshold is the trigger level in counts, negated: 2.0 g gives -8192, so the
            // scan looks for the first sample at or below -8192.
            final short comparisonValue = (short) -getGToSample(mTriggerLevel);

            int i;
            // Stops at the first sample at or below the threshold, or at sampleCount -
            // mPostTrigger. With 1001 samples and mPostTrigger 300 the scan ends by index 700, and
            // reaching 700 rejects the buffer.
            for (i = 0; i < sampleCount - mPostTrigger && (samples[i] > comparisonValue); i++)
                ;

            // A first crossing at index 50 with mPreTrigger 100 is rejected too, leaving at most
            // mPreTrigger samples before it.
            if ((i <= mPreTrigger) || (i >= (sampleCount - mPostTrigger)))
                return false; // Trigger too close to either end of the buffer

            // We got something

            while(i<sampleCount) { // Move forward while the signal keeps falling
                if (samples[i]<=samples[i+1])
                    break;
                i++;
            }

            //Move to zero-crossing point
            boolean negative=getSampleToG(samples[i]) < 0;
            i++;
            while(i<sampleCount) {
                boolean sign=getSampleToG(samples[i]) < 0;
                if (sign!=negative)
                    break;
                i++;
            }

            i--; // last sample before the sign change
            // Only the result when the 24-sample search below is skipped near the buffer end.
            int iMax = i - 1;

            // Within the next 24 samples, pick the point where the running sum is lowest
            if (iMax+24 <sampleCount) {
                int lowestSum = Integer.MAX_VALUE;
                int samplingResolution = 24;
                int iSampleSum = 0;

                // The sum covers i to i+23, which the guard keeps below sampleCount. With running
                // sums -5, -8, -6, iMax becomes i+1, the last index that lowered the sum.
                for (int iSample = 0; iSample < samplingResolution; iSample++) {
                    iSampleSum += samples[i];
                    if (iSampleSum < lowestSum) {
                        lowestSum = iSampleSum;
                        iMax = i;
                    }

                    i++;
                }
            }

            // Check if the distance between the chosen sample and the end of the array is bigger than mPostTrigger samples
            // otherwise, cancel the trigger as we're losing the end of the impact.
            if (iMax < sampleCount - mPostTrigger) {

                Impact impact = new Impact(samples, iMax, mPreTrigger, mPostTrigger);
                mEvents.onPETImpact(impact);
                return true;
            } else { // not enough window for this trigger
                return false;
            }
    }

    /**
     * Removes the mean and flips the sign in place: [10, 20, 30] has mean 20 and becomes [10, 0,
     * -10]. The mean uses integer division, and an empty array throws ArithmeticException.
     */
    protected static void subtractDCFromBuffer(short[] samples) {
        long sampleSum = 0;
        for (int ii = 0; ii < samples.length; ii++) {
            sampleSum += samples[ii];
        }
        long averageSample = sampleSum / samples.length;

        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) (averageSample - samples[i]);
        }
    }

    @Override
    public int getUniqueID() { return 1; }

    @Override
    public String getName() { return "Bluetooth";}

    @Override
    public boolean getHasBattery() { return true; }

    @Override
    public boolean getIsSimulation() { return false; }

    @Override
    public PETState getState() { return mPETState; }

    /**
     * 65536/16 gives 4096 counts per g, truncated toward zero: 2.5 g gives 10240.
     */
    @Override
    public int getGToSample(float g) {return (int)(65536.0 * g/16);}

    /**
     * Inverse of getGToSample up to that truncation: 8192 counts gives 2.0 g.
     */
    @Override
    public float getSampleToG(int s) {return s * 16.0f/65536.0f;}

    @Override
    public float getSampleRate_Hz() {return 50000;}

    /**
     * 1 / 50000 Hz = 2e-05 s, matching getSampleRate_Hz.
     */
    @Override
    public float getTimePerSample_sec() {return 2e-05f;}

}
