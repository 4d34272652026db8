/*
 * Describes a connection to a PET device. It covers the events reported to a listener, the
 * connection and arming state, and the commands and conversions a caller can use.
 */
package quarorex.PET;

public interface IPETInterface {
    interface IPETInterfaceEvents {
        void onPETHint(String message);

        void onPETConnected();

        void onPETDisconnected();

        void onPETMessage(String message);

        void onPETBattery(int BatteryVoltage);

        void onPETArming();

        void onPETArmed();

        void onPETDisrming();

        void onPETDisarmed();

        void onPETImpact(Impact impact);

        void onPETError(int errorCode);

        void onPETConnecting();
    }

    public enum PETState {
        disconnected,
        connecting,
        connected,
        armed,
        disarming,
        arming
    }

    PETState getState();

    void disconnect();

    void askForBatteryVoltage();

    void disarm();

    void arm(float triggerLevel_G, int PreTrigger, int PostTrigger);

    /**
     * getGToSample and getSampleToG convert between a value in G and a raw sample value, in
     * opposite directions.
     */
    int getGToSample(float G);

	float getSampleToG(int sample);

	int getUniqueID();

	String getName();

	float getTimePerSample_sec();

	float getSampleRate_Hz();

	boolean getHasBattery();
	
	public boolean getIsSimulation();
}
