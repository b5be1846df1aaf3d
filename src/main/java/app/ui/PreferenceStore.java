/*
 * Wraps one private SharedPreferences file holding integer values, including ingredient slots
 * keyed by slot number. getInstance lazily builds one shared instance, and putInt writes each
 * value synchronously with commit.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
    public static PreferenceStore instance;
    public final SharedPreferences prefs;

    public PreferenceStore(Context context) {
        this.prefs = context.getSharedPreferences("VirtualCola_shared", Context.MODE_PRIVATE);
    }

    /**
     * Later calls ignore their context argument and return the instance built from the first call.
     */
    public static PreferenceStore getInstance(Context context) {
        if(instance == null) {
            instance = new PreferenceStore(context);
        }

        return instance;
    }

    public int getIngredient(int slot) {
        // A slot that was never written reads as -1, meaning empty.
        return this.getInt("VirtualCola.ingredientslist_" + slot, -1);
    }

    public int getInt(String key, int defaultValue) {
        return this.prefs.getInt(key, defaultValue);
    }

    public void setIngredient(int slot, int ingredient) {
        this.putInt("VirtualCola.ingredientslist_" + slot, ingredient);
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }
}
