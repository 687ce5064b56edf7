package com.brarovex.ringtonelucu.terbaru;

import android.app.Application;

/**
 * Stand-in for the push-registration application base: registering for push messages needs a
 * server that can't be had here, so this is a plain Application that registers nothing.
 */
public class AirBopApplication extends Application {
}
