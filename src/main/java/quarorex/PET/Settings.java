package quarorex.PET;

public class Settings {
	/**
	 * Global values shared through static fields; changing them affects every reader at runtime.
	 */
	public static float PreTrigger = 2.5f; // in mSec, Used to remove a bit
											// before the trig.
	public static float TriggerLevel = .3f; // Trigger threshold,
											// needs to be
											// adjusted to device
											// This refers to Arduino analog
											// value, not G

	public static char UnitCode = 'A';
	/**
	 * The default of 3 selects the file source in the listed codes.
	 */
	public static int dataSourceCode = 3; // 0 - None set, 1 - Bluetooth, 2 -
											// Arduino (Default), 3 - File.
}
