package com.quamefen.dangdutkoplofullalbum;

/**
 * Base of the dashboard screens, the app's home: it has no parent to go Up to.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
