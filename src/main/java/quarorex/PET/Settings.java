package quarorex.PET;

public class Settings {
	/**
	 * Global values shared through static fields; changing them affects every reader at runtime.
	 */
	public static float PreTrigger = 2.5f; // in meters, Used to remove a bit
											// before the trig.
	public static float TriggerLevel = .3f; // Trigger threshold in G,
											// needs to be
											// adjusted to device

	public static char UnitCode = 'A';
	/**
	 * One of the DataSourceFactory.DataSourceID codes; the default is the Bluetooth sensor.
	 */
	public static int dataSourceCode = DataSourceFactory.DataSourceID.Bluetooth;
}
