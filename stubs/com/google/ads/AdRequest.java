// Plain stand-in for the legacy Google AdMob SDK (com.google.ads), which can't be had: only the
// members this project calls.
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {

	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	public enum ErrorCode {
		NO_FILL, NETWORK_ERROR
	}

	private final Set<String> testDevices = new HashSet<String>();

	public AdRequest() {
	}

	public void addTestDevice(String device) {
		testDevices.add(device);
	}
}
