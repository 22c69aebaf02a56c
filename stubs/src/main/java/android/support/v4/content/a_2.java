package android.support.v4.content;

/**
 * Stand-in for the support library's ContextCompat under its obfuscated name a_2.
 */
public final class a_2 extends ContextCompat {
}
