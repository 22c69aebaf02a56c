package android.support.v7.app;

import android.content.Context;

/**
 * Stand-in for the support library's AlertDialog under its real name. Some screens call its
 * Builder by this name with the obfuscated one-letter methods; it is the same builder as c.a.
 */
public class AlertDialog {

	public static class Builder extends c.a {
		public Builder(Context context) {
			super(context);
		}
	}
}
