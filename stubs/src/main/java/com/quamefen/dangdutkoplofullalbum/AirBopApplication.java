package com.quamefen.dangdutkoplofullalbum;

import android.app.Application;

/**
 * Stand-in for the push-notification service's Application base class. The push service is not
 * rebuilt; this is a plain Application.
 */
public class AirBopApplication extends Application {
}
