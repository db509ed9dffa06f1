/*
 * Static device helpers: two cached identifiers, phone, screen and clipboard queries, dp-to-pixel
 * conversion, keyboard hiding and a one-time device registration. getStoredId and id each fill a
 * static field on first use and return it afterwards for the life of the process. registerDevice
 * posts a Device body only while UserPreferences reports the device unregistered, and its
 * asynchronous callback marks it registered on success.
 */
package com.velvidor.helpers;

import android.app.Activity;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.velvidor.browser.v1.R;
import com.velvidor.model.Device;
import com.velvidor.utils.UserPreferences;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.util.UUID;

public class DeviceHelper {
    /**
     * Null until getStoredId first runs; every later call then reuses it.
     */
    private static String uniqueID = null;
    private static String hardwareID = null;
    private static final String PREF_UNIQUE_ID = "device_id";

    // Random id generated once and kept in the preferences
    public static String getStoredId(Context context) {
        if (uniqueID == null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
            if (uniqueID == null) {
                uniqueID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(PREF_UNIQUE_ID, uniqueID);
                // commit writes synchronously, so the identifier is stored before it is returned
                // and later processes read it back instead of creating another.
                editor.commit();
            }
        }
        return uniqueID;
    }

    /**
     * Keeps its own cached field, apart from getStoredId's, so each returns the same value
     * whichever runs first.
     */
    public static String id(Context context) {
        if (StringHelper.isNullOrEmpty(hardwareID)) {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String tmDevice, tmSerial, androidId;
            // Concatenating with "" turns a null result into the text "null", so a missing value
            // still hashes to a fixed string.
            tmDevice = "" + tm.getDeviceId();
            tmSerial = "" + tm.getSimSerialNumber();
            androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // The Android ID hash fills the high 64 bits. The low 64 bits are the device ID hash
            // shifted left 32 places, OR'd with the SIM serial hash widened to long.
            UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());

            hardwareID = deviceUuid.toString();
        }
        return hardwareID;
    }

    public static String getPhoneNumber(Context context) {
        TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tMgr.getLine1Number();
    }




    public static float getScreenWidth(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Pixel width, not dp, returned as a float; DialogHelper rounds it back to an int.
        return  displayMetrics.widthPixels;
    }

    public static String readClipBoardValue(Context context) {
        ClipboardManager mClipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        String errMsg = "";
        if (!mClipboardManager.hasPrimaryClip()) {
            errMsg = context.getString(R.string.message_empty_clipboard);
        } else if (!(mClipboardManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))) {
            // Only plain text can be read from the clipboard
            errMsg = context.getString(R.string.error_clipboard_type);
        }

        String s = null;
        // On failure the user gets a toast and the method returns null.
        if (!TextUtils.isEmpty(errMsg)) {
            Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
        } else {
            // Only the first item of the clip is read.
            s = mClipboardManager.getPrimaryClip().getItemAt(0).getText().toString();
        }
        return s;
    }

    public static void registerDevice(final Context context) {
    try {
        // Skipped once a success has been stored, so later calls send nothing.
        if (!UserPreferences.isDeviceRegistered(context)) {
            Device device = new Device(context);

            Ion.with(context)
                    .load("POST", Device.getRegistrationUrl())
                    .setJsonObjectBody(device)
                    .asJsonObject()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<JsonObject>>() {
                        @Override
                        public void onCompleted(Exception e, Response<JsonObject> result) {
                            // Registration is stored only when there is no exception and the
                            // status is 200 or 201. Any other outcome leaves the flag unset, so
                            // the next call retries.
                            if(e == null && HttpResponseHelper.isResponseJsonOk(result)) {
                                UserPreferences.registerDevice(context);
                            }
                        }
                    });
        }
    } catch (Exception ex) {
    }
}

public static int convertDPtoPX(Context context, int dp) {
    Resources r = context.getResources();
    // applyDimension multiplies dp by the display density: 16 dp at density 1.5 gives 24.0,
    // rounded to 24 px.
    int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    return px;
}
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        // The window token comes from the focused view, so nothing happens when no view has focus.
        if (activity.getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

}
