package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's vibrator control, which no registry serves. The phone's
 * vibrator is a device, so each call only prints one line naming it and its two arguments.
 */
public class DeviceControl
{
    public static void startVibra(int frequency, long duration)
    {
        System.out.println("DeviceControl.startVibra(" + frequency + ", " + duration + ")");
    }
}
