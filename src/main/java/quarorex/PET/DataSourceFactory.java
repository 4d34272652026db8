package quarorex.PET;

/*******************************************************************************
 * Class for creating interface to connector
 ******************************************************************************/
public class DataSourceFactory {

	public static class DataSourceID {
		public static final int Demo = 1;
		public static final int USB = 2;
		public static final int Bluetooth = 3;
	}

	private static IPETInterface mDemo;
	private static IPETInterface mUSB;
	private static BTPET_connector mBluetooth;
	private static IPETInterface.IPETInterfaceEvents mEventsHandler;

	/***************************************************************************
	 * Call this function before using Current().
	 **************************************************************************/
	public static void setEventsHandler(IPETInterface.IPETInterfaceEvents eventsHandler) {
		mEventsHandler = eventsHandler;
		// Only the Bluetooth connector is updated in place, whichever source is selected now;
		// other sources are not touched here.
		if (mBluetooth != null)
			mBluetooth.setEventsHandler(eventsHandler);
	}

	/***************************************************************************
	 * Returns Interface to currently selected data source
	 **************************************************************************/
	public static IPETInterface Current() {
		// Returns null until setEventsHandler has been called, so callers must check.
		if (mEventsHandler == null)
			return null;

		switch (Settings.dataSourceCode) {
		case DataSourceID.Demo:
			return mDemo;
		case DataSourceID.USB:
			return mUSB;
		case DataSourceID.Bluetooth:
			// Created lazily with the handler current at first use; later handlers reach it only
			// through setEventsHandler.
			if (mBluetooth == null)
				mBluetooth = new BTPET_connector(PETApplication.getContext(), mEventsHandler);
			return mBluetooth;
		default:
			return null;
		}
	}

	private DataSourceFactory() {
	};

	public static void Dispose() {
		// Demo and USB fields are never assigned here, so only Bluetooth is disconnected unless
		// they are set elsewhere.
		if (mUSB != null)
			mUSB.disconnect();
		if (mDemo != null)
			mDemo.disconnect();
		if (mBluetooth != null)
			mBluetooth.disconnect();
	}
}
