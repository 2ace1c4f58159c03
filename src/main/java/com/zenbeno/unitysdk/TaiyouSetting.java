/*
 * Holds a process-wide test-mode switch that is on by default until setTestMode changes it.
 */
package com.zenbeno.unitysdk;

public class TaiyouSetting {
	private static Boolean test_mode = true;

	public static void setTestMode(boolean testmode) {
		test_mode = testmode;
	}

	public static boolean isTestMode() {
		return test_mode;
	}
	
}
