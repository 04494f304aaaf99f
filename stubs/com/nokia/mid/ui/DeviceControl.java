/*
 * Stand-in for Nokia's com.nokia.mid.ui.DeviceControl (Nokia UI API): the phone's backlight and
 * vibrator. The emulator has neither, so both calls do nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
    public static void setLights(int num, int level)
    {
    }

    public static void startVibra(int freq, long duration)
    {
    }
}
