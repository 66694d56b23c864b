package com.googlecode.jalberel;

import android.app.Application;

/**
 * Base of the player's Application.
 */
public class BaseApplication extends Application {
}
