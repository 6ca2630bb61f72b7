package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for appcompat's AlertDialog, which no registry here serves: only the members the app
 * calls, handed on to the platform's android.app.AlertDialog.
 */
public class AlertDialog {

	/**
	 * Unlike appcompat's class, this one is not a Dialog; it only wraps one.
	 */
	private final android.app.AlertDialog dialog;

	AlertDialog(android.app.AlertDialog dialog) {
		this.dialog = dialog;
	}

	public void setOnShowListener(DialogInterface.OnShowListener listener) {
		dialog.setOnShowListener(listener);
	}

	public void show() {
		dialog.show();
	}

	public static class Builder {

		private final android.app.AlertDialog.Builder builder;

		public Builder(Context context, int themeResId) {
			builder = new android.app.AlertDialog.Builder(context, themeResId);
		}

		public Builder setView(View view) {
			builder.setView(view);
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			builder.setPositiveButton(textId, listener);
			return this;
		}

		public AlertDialog create() {
			return new AlertDialog(builder.create());
		}
	}
}
