/*
 * Stores one JSON string per vault item in a private SharedPreferences file, keyed by the vault
 * file's name; getAll parses every entry back into a LocalThumbnailBean.
 */
package com.syneno.function.gallery.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.syneno.bean.LocalThumbnailBean;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

/**
 * The records of the secret vault's items, one per vault file name, kept in the app's private
 * preferences.
 */
public final class VaultRecordHelper {
    private static final String PREFS = "secret_vault_records";

    private VaultRecordHelper() {
    }

    /** Returns whether the record was stored. */
    public static boolean insert(Context context, String name, LocalThumbnailBean bean) {
        try {
            JSONObject json = new JSONObject()
                    .put("origin", bean.origin)
                    .put("vaultPath", bean.vaultPath)
                    .put("mediaType", bean.mediaType)
                    .put("date", bean.date);
            // commit writes synchronously and returns whether the write succeeded; an existing
            // record under the same name is replaced.
            return prefs(context).edit().putString(name, json.toString()).commit();
        } catch (JSONException e) {
            return false;
        }
    }

    public static ArrayList<LocalThumbnailBean> getAll(Context context) {
        ArrayList<LocalThumbnailBean> records = new ArrayList<>();
        // Preference maps have no order, so the result is unordered; SecretVaultManager.loadItems
        // sorts by date itself.
        for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
            try {
                // An entry that is not valid JSON is skipped instead of failing the whole list.
                JSONObject json = new JSONObject((String) entry.getValue());
                LocalThumbnailBean bean = new LocalThumbnailBean();
                bean.name = entry.getKey();
                // Missing fields come back as an empty string, 0 or 0L rather than throwing.
                bean.origin = json.optString("origin");
                bean.vaultPath = json.optString("vaultPath");
                bean.mediaType = json.optInt("mediaType");
                bean.date = json.optLong("date");
                records.add(bean);
            } catch (JSONException ignored) {
            }
        }
        return records;
    }

    public static void delete(Context context, String name) {
        // Removing a name that has no record changes nothing.
        prefs(context).edit().remove(name).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
