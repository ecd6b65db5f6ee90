package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored settings of the app.
 */
public class PremiumStore {
    private static final String ORDER = "order";
    private SharedPreferences preferences;

    /**
     * Constructor.
     * @param context The context.
     */
    public PremiumStore(Context context) {
        preferences = context.getSharedPreferences("premium_store", Context.MODE_PRIVATE);
    }

    /**
     * The stored sort order: 0 = name, 1 = size, 2 = package, 3 = version.
     * @return The order, 0 until one is stored.
     */
    public int getOrder() {
        return preferences.getInt(ORDER, 0);
    }

    /**
     * Stores the sort order.
     * @param order 0 = name, 1 = size, 2 = package, 3 = version.
     */
    public void setOrder(int order) {
        preferences.edit().putInt(ORDER, order).apply();
    }
}
