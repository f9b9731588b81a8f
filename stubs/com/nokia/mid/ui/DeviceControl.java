/*
 * Stand-in for the Nokia UI API, which no package registry serves. This machine has no lights
 * and no vibrator, so these calls do nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    private DeviceControl() {
    }

    public static void flashLights(long duration) {
    }

    public static void startVibra(int frequency, long duration) {
    }

    public static void stopVibra() {
    }
}
