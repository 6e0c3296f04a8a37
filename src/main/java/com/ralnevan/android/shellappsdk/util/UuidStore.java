/*
 * Keeps a UUID that persists across runs, stored in private SharedPreferences as a small JSON
 * object under a fixed key. getUuid loads it once through loadOrCreateUuid, which reads through
 * readStoredJson. When nothing valid is found, it generates a random UUID and writes it back with
 * saveUuid.
 */
package com.ralnevan.android.shellappsdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UuidStore wraps around Android SharedPreference in order to retrieve/store
 * a UUID that remains persistent throughout the life of the application.
 *
 */
public final class UuidStore {
    private static final String PREF_NAME     = "com.ralnevan.android.utils.persistentuuid";

    private static final String UUID_KEY_NAME = PREF_NAME + ".uuid";

    /**
     * Created eagerly when the class loads. The private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static UuidStore    instance      = new UuidStore();

    public static UuidStore getInstance() {
        return instance;
    }

    private UUID                uuid;

    private UuidStore() {
    }

    /**
     * A null context skips the write. apply() writes asynchronously, so a failed write is not
     * reported here.
     */
    private void saveUuid(Context context, JSONObject data) {
        if (context == null) {
            AppLog.debug("PersistentUUID", "Could not write uuid to SharedPreference, the context is null");
            return;
        }
        SharedPreferences preference = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(UUID_KEY_NAME, data.toString());
        editor.apply();
    }

    /**
     * Any read problem, such as unparsable JSON, a malformed uuid string or another exception,
     * leads to a new UUID that overwrites the stored value. For example, a stored {"uuid":"abc"}
     * fails UUID.fromString and is replaced.
     */
    private UUID loadOrCreateUuid(Context context) {
        UUID result = null;
        try {
            JSONObject data = readStoredJson(context);
            if (data != null) {
                String rawUUID = data.optString("uuid", null);
                if (rawUUID != null) {
                    result = UUID.fromString(rawUUID);
                }
            }
        } catch (JSONException e) {
            AppLog.warn("PersistentUUID", "Could not read valid data.");
            AppLog.verbose("PersistentUUID", "The exceptios is:", e);
        } catch (IllegalArgumentException e) {
            AppLog.verbose("PersistentUUID", "Loaded JSON data is not valid format.", e);
        } catch (NullPointerException e) {
            AppLog.verbose("PersistentUUID", "Unexpected error.", e);
        } catch (Exception e) {
            AppLog.verbose("PersistentUUID", "Unexpected error.", e);
        }

        if (result == null) {
            result = UUID.randomUUID();
            JSONObject dataToStore = new JSONObject();
            try {
                dataToStore.put("uuid", result.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                saveUuid(context, dataToStore);
            } catch (Exception e) {
                AppLog.warn("PersistentUUID", "Could not write UUID to the shared preference.", e);
            }
        }
        return result;
    }

    /**
     * Returns null when the context is null, the key is absent or the stored value is not a
     * string. Malformed JSON text throws JSONException to the caller.
     */
    private JSONObject readStoredJson(Context context) throws JSONException {
        if (context == null) {
            AppLog.debug("PersistentUUID", "Could not read uuid to SharedPreference, the context is null");
            return null;
        } else {
            SharedPreferences preference = context.getSharedPreferences(PREF_NAME,
                    Context.MODE_PRIVATE);

            String jsonData = null;
            try {
                jsonData = preference.getString(UUID_KEY_NAME, null);
                if (jsonData == null) {
                    return null;
                } else {
                    return new JSONObject(jsonData);
                }
            } catch (ClassCastException e) {
                AppLog.debug("PersistentUUID", "Could not read UUID from SharedPreference.", e);
                return null;
            }
        }
    }

    /**
     * Get saved UUID or create new if not saved.
     *
     * @param context
     * @return saved or newly crated UUID
     */
    public UUID getUuid(Context context) {
        // The first result is cached even when it came from a null context and was never saved.
        // Later calls with a valid context then keep that unsaved UUID.
        if (this.uuid == null) {
            this.uuid = loadOrCreateUuid(context);
        }
        return this.uuid;
    }

}
