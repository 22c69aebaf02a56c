package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's AlertDialog under its obfuscated name c, with its Builder
 * under the name a and the builder's one-letter methods as the screens call them. The framework's
 * AlertDialog does the work: the builder sets each part on it and b() hands it over.
 */
public class c extends android.app.AlertDialog {

	c(Context context) {
		super(context);
	}

	public static class a {
		private final c dialog;

		public a(Context context) {
			dialog = new c(context);
		}

		/**
		 * The argument of this call was lost to obfuscation; it is taken as setCancelable(true):
		 * Back cancels the dialog, which the callers' cancel listeners expect.
		 */
		public a a() {
			dialog.setCancelable(true);
			return this;
		}

		/** setView */
		public a a(View view) {
			dialog.setView(view);
			return this;
		}

		/** setPositiveButton(android.R.string.ok, listener) */
		public a a(DialogInterface.OnClickListener listener) {
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
			return this;
		}

		/** setOnCancelListener */
		public a a(DialogInterface.OnCancelListener listener) {
			return setOnCancelListener(listener);
		}

		public a setOnCancelListener(DialogInterface.OnCancelListener listener) {
			dialog.setOnCancelListener(listener);
			return this;
		}

		/** setMessage */
		public a b(CharSequence message) {
			dialog.setMessage(message);
			return this;
		}

		/** setNegativeButton(android.R.string.cancel, listener) */
		public a b(DialogInterface.OnClickListener listener) {
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
			return this;
		}

		/** create */
		public c b() {
			return dialog;
		}
	}
}
