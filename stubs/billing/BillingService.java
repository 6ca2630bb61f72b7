package billing;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the store's billing service (billing is not rebuilt): it takes no payment, so a
 * purchase answers unpaid. Only a test's own call of setPurchased marks an item as bought.
 */
public final class BillingService {

	public interface Listener {
		void onResult(boolean purchased);
	}

	private static SharedPreferences owned(Context context) {
		return context.getSharedPreferences("billing_stand_in", Context.MODE_PRIVATE);
	}

	public static boolean isPurchased(Context context, String sku) {
		return owned(context).getBoolean(sku, false);
	}

	public static void purchase(Context context, String sku, Listener listener) {
		listener.onResult(isPurchased(context, sku));
	}

	/** For tests only. */
	public static void setPurchased(Context context, String sku, boolean purchased) {
		owned(context).edit().putBoolean(sku, purchased).commit();
	}
}
