package android.support.v4.view;

/**
 * Stand-in for the support library's MenuItemCompat under its obfuscated name g.
 */
public final class g extends MenuItemCompat {
}
