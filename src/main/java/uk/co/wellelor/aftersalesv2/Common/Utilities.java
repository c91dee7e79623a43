/*
 * Gathers app-wide helpers. Static methods open an external app through a custom URI, show yes/no
 * dialogs, and check storage, camera, network, the upload service and status bar icons; instance
 * methods encrypt strings and convert dates and hours. Encryption derives the AES key on every
 * call and keeps it with the cipher in instance fields, so encrypt and decrypt read each other's
 * Base64 output. Date helpers read API timestamps as yyyy-MM-dd'T'HH:mm or display dates as
 * dd/MM/yyyy, in the device locale and time zone. Parse and format failures come back as an empty
 * string, "0" or the input itself rather than as an exception.
 */
package uk.co.wellelor.aftersalesv2.Common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import uk.co.wellelor.aftersalesv2.API.UploadMediaService;
import uk.co.wellelor.aftersalesv2.R;

public class Utilities {

    /**
     * Encrypt and decrypt both read these two lengths. Changing either makes stored ciphertext
     * unreadable, because decrypt splits the IV off at this length and checks a tag of this size.
     */
    private static final int GCM_IV_LENGTH_BYTES = 12;
    private static final int GCM_TAG_LENGTH_BITS = 128;
    /**
     * DecrypterSetup rebuilds the key and the cipher at the start of every encrypt and decrypt
     * call, so each call overwrites the state the previous call left.
     */
    private SecretKey secretKySpec;
    private Cipher cipher;
    private GlobalSettings settings;

    /**
     * Opens the app registered for the custom URI scheme with a new session, passing fieldText as
     * identifier, customerName as customer and customerTelephone as jobnumber. It shows a toast
     * instead when encoding fails or when no app handles the URI.
     */
    public static void LaunchCitNow(Context context, String fieldText, String customerName, String customerTelephone) {
        String citNowActivityUri;
        try {
            // URLEncoder turns spaces into "+" and literal plus signs into %2B, so the later
            // replace only touches spaces: "A B+C" becomes A%20B%2BC.
            citNowActivityUri = String.format("citnow.service.public://session/new?version=3&identifier=%s&customer=%s&jobnumber=%s&evprof=16",
                    URLEncoder.encode(fieldText, "UTF-8"),
                    URLEncoder.encode(customerName, "UTF-8"),
                    URLEncoder.encode(customerTelephone, "UTF-8")).replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            Toast.makeText(context, R.string.errorEncodingCitNowActivityUri, Toast.LENGTH_LONG).show();
            return;
        }
        Intent citNowActivity = new Intent(android.content.Intent.ACTION_VIEW);
        citNowActivity.setData(Uri.parse(citNowActivityUri));
        // The context may not be an Activity, and starting an activity from a non-Activity context
        // without this flag throws.
        citNowActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Checking for a handler first avoids the ActivityNotFoundException that startActivity
        // throws when no installed app accepts the URI.
        if (citNowActivity.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(citNowActivity);
        } else {
            Toast.makeText(context, R.string.errorResolvingCitNowActivity, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a yes/no dialog built from string resources. Only the Yes button runs the action; No,
     * the back key or a tap outside just close the dialog.
     */
    public static void ConfirmPrompt(Context context, int titleId, int messageId, final ActionDelegate action) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleId);
        builder.setMessage(messageId);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The action runs before dismissal, so an exception thrown by the action leaves
                // the dialog open.
                action.Invoke();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog yesNoDialog = builder.create();
        yesNoDialog.show();
    }

    /**
     * True only for a read-only mount. It is not the opposite of isExternalStorageAvailable,
     * because states such as removed or unmounted make both return false.
     */
    public static boolean isExternalStorageReadOnly() {
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Encrypts UTF-8 text with AES-GCM and returns Base64 of the random IV followed by the
     * ciphertext and tag. An empty source gives "" and a null source throws.
     */
    public String encrypt(String source) throws Exception {
        if (!DecrypterSetup()) {
            return "";
        }
        if (source.length() > 0) {
            // The key is the same on every call, and GCM must never reuse an IV under one key, so
            // each call draws a new 12-byte IV.
            byte[] initVector = new byte[GCM_IV_LENGTH_BYTES];
            SecureRandom secureRandom = new SecureRandom();
            secureRandom.nextBytes(initVector);
            cipher.init(Cipher.ENCRYPT_MODE, secretKySpec, new GCMParameterSpec(GCM_TAG_LENGTH_BITS, initVector));
            byte[] encryptedText = cipher.doFinal(source.getBytes("UTF-8"));
            // The IV is stored in front of the ciphertext
            byte[] cipherMessage = new byte[initVector.length + encryptedText.length];
            System.arraycopy(initVector, 0, cipherMessage, 0, initVector.length);
            System.arraycopy(encryptedText, 0, cipherMessage, initVector.length, encryptedText.length);
            // Example: a 5-byte input gives 12 IV + 5 ciphertext + 16 tag = 33 bytes, which is 44
            // Base64 characters. DEFAULT also appends a line break, which decrypt's decoder
            // accepts.
            return Base64.encodeToString(cipherMessage, Base64.DEFAULT);
        }
        return "";
    }

    /**
     * Reverses encrypt: it decodes the Base64, takes the first 12 bytes as the IV and the rest as
     * ciphertext plus tag, and returns the UTF-8 text. Empty input gives "".
     */
    public String decrypt(String encryptedText) throws Exception {
        if (!DecrypterSetup()) {
            return "";
        }
        if (encryptedText.length() > 0) {
            byte[] base64String =Base64.decode(encryptedText, Base64.DEFAULT);
            byte[] initVector = new byte[GCM_IV_LENGTH_BYTES];
            // Decoded data shorter than 12 bytes makes this array size negative and throws.
            // Invalid Base64 already throws IllegalArgumentException from decode.
            byte[] cipherText = new byte[base64String.length - GCM_IV_LENGTH_BYTES];
            System.arraycopy(base64String, 0, initVector, 0, GCM_IV_LENGTH_BYTES);
            System.arraycopy(base64String, GCM_IV_LENGTH_BYTES, cipherText, 0, cipherText.length);
            cipher.init(Cipher.DECRYPT_MODE, secretKySpec, new GCMParameterSpec(GCM_TAG_LENGTH_BITS, initVector));
            // A different key or altered bytes fail the tag check and throw here instead of
            // returning garbled text.
            byte[] deciphered = cipher.doFinal(cipherText);
            return new String(deciphered, "UTF8");
        }
        return "";
    }

    /**
     * Derives a 256-bit AES key with PBKDF2-HMAC-SHA1 over 1024 iterations from a fixed password
     * and salt, so every instance and every call gets the same key. It returns true once the key
     * and cipher are set.
     */
    private Boolean DecrypterSetup() throws Exception {

        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        SecretKey tmp = factory.generateSecret(new PBEKeySpec("<encryption-password>".toCharArray(), "<encryption-salt>".getBytes(), 1024, 256));
        secretKySpec = new SecretKeySpec(tmp.getEncoded(), "AES");

        cipher = Cipher.getInstance("AES/GCM/NoPadding");
        return true;

    }

    /**
     * Scans the services the activity manager reports as running and matches UploadMediaService by
     * its fully qualified class name.
     */
    public static boolean isMediaServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (UploadMediaService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * Turns an API timestamp into "Today", "Yesterday", "Tomorrow" or a dd/MM/yyyy date, judged
     * against the device clock. Unparseable input gives "".
     */
    public String getDate(String inputDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault());
        String outputDate;
        try {
            // parse reads from the start of the text and ignores anything after the pattern, so a
            // value with seconds such as ...T10:15:30 still parses.
            Date date = sdf.parse(inputDate);
            sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            // Shifting the date by one day and testing whether the shifted time falls today picks
            // the label. If the date plus a day is today, the date was yesterday; if the date
            // minus a day is today, the date is tomorrow.
            long oneDayTomorrow = date.getTime() + (24 * 3600 * 1000);
            long oneDayYesterday = date.getTime() - (24 * 3600 * 1000);
            if (DateUtils.isToday(date.getTime())) {
                outputDate = "Today";
            } else if (DateUtils.isToday(oneDayTomorrow)) {
                outputDate = "Yesterday";
            } else if (DateUtils.isToday(oneDayYesterday)) {
                outputDate = "Tomorrow";
            } else {
                outputDate = sdf.format(date);
            }
        } catch (Exception e) {
            outputDate = "";
        }
        return outputDate;
    }
    /**
     * True only when a dd/MM/yyyy string names the current day. Unparseable input, a null or any
     * other day gives false.
     */
    public Boolean getLoggedIn(String inputDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        try {
            Date date = sdf.parse(inputDate);
            if (DateUtils.isToday(date.getTime())) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Converts a dd/MM/yyyy date to yyyy-MM-dd'T'HH:mm:ss, so the time part is always 00:00:00.
     * Input that fails to parse is returned unchanged.
     */
    public String formatDate(String inputDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        String outputDate;
        try {
            Date date = sdf.parse(inputDate);
            sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            outputDate= sdf.format(date);
        } catch (Exception e) {
            outputDate = inputDate;
        }
        return outputDate;
    }

    /**
     * Returns today's date plus an offset as dd/MM/yyyy. A null argument fails when it is unboxed
     * inside the try and gives "".
     */
    public String getDeferredDate(Integer number, Integer type) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        String outputDate;
        try {
            Long currentTime = System.currentTimeMillis();
            Date date = new Date(currentTime);
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            // Type 2 means weeks, converted to days, so 2 becomes 14 days. Type 3 means calendar
            // months, and any other value means days. Negative numbers move the date backwards.
            if (type == 2) {
                number = number * 7;
            }
            if (type == 3) {
                c.add(Calendar.MONTH, number);
            } else {
                c.add(Calendar.DATE, number);
            }
            date = c.getTime();
            outputDate = sdf.format(date);
        } catch (Exception e) {
            outputDate = "";
        }
        return outputDate;
    }

    /**
     * Extracts the time of an API timestamp in 24-hour form. The kk pattern counts hours from 1 to
     * 24, so midnight prints as 24:00.
     */
    public String getTime(String inputDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault());
        String outputDate;
        try {
            Date date = sdf.parse(inputDate);
            sdf = new SimpleDateFormat("kk:mm", Locale.getDefault());
            outputDate = sdf.format(date);
        } catch (Exception e) {
            outputDate = "";
        }
        return outputDate;
    }

    /**
     * Builds a readable duration between two API timestamps, such as "1 days 2 hrs 5 mins". Zero
     * parts and seconds are left out.
     */
    public String getTimeDiffString(String fromDate, String toDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault());
        String outputDate;
        try {
            Date fD = sdf.parse(fromDate);
            Date tD = sdf.parse(toDate);
            // Example: timestamps 1,565 minutes apart give days 1, hours 2 and minutes 5. A
            // negative difference, or one under a minute, leaves every part at zero or below, so
            // the result is "".
            long diff = tD.getTime() - fD.getTime();
            diff = diff / 1000;
            long seconds = diff % 60;
            diff = diff / 60;
            long minutes = diff % 60;
            diff = diff / 60;
            long hours = diff % 24;
            diff = diff / 24;
            long days = diff;
            outputDate = "";
            if (days > 0) {
                outputDate += String.valueOf(days) + " days";
            }
            if (hours > 0) {
                if (!outputDate.equals("")) {
                    outputDate += " ";
                }
                outputDate += String.valueOf(hours) + " hrs";
            }
            if (minutes > 0) {
                if (!outputDate.equals("")) {
                    outputDate += " ";
                }
                outputDate += String.valueOf(minutes) + " mins";
            }
        } catch (Exception e) {
            outputDate = "";
        }
        return outputDate;
    }

    /**
     * Returns the hours from an API timestamp to now as a two-decimal string, dropping seconds. A
     * future start or a parse failure gives "0".
     */
    public String getTimeTaken(String fromDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault());
        String outputDate;
        try {
            Long currentTime = System.currentTimeMillis();
            Date fD = sdf.parse(fromDate);
            Date nD = new Date(currentTime);
            long diff = nD.getTime() - fD.getTime();
            if (diff < 0) {
                return "0";
            }
            diff = diff / 1000;
            long seconds = diff % 60;
            diff = diff / 60;
            long minutes = diff % 60;
            diff = diff / 60;
            long hours = diff;
            // Example: 2 h 45 min 50 s elapsed gives 2 + 45/60 = 2.75, formatted "2.75". The
            // device locale may use a comma as the decimal separator.
            Double dHours = Double.parseDouble(String.valueOf(hours));
            Double dMinutes = Double.parseDouble(String.valueOf(minutes));
            dMinutes = dMinutes / 60;
            dHours = dHours + dMinutes;
            outputDate = String.format(Locale.getDefault(), "%.2f", dHours);
        } catch (Exception e) {
            outputDate = "0";
        }
        return outputDate;
    }

    /**
     * For two particular skill type codes, matched case-insensitively, divides the hours by 12, so
     * "3.00" becomes "0.25". Zero, negative or unparseable hours give "0", and any other skill
     * type returns the input unchanged.
     */
    public String checkAWHours(String hoursTaken, String skillTypeId) {
        if ((skillTypeId.toUpperCase().equals("BMWBLAH")) || (skillTypeId.toUpperCase().equals("MINIBLAH"))) {
            try {
                Double dHours = Double.parseDouble(String.valueOf(hoursTaken));
                if (dHours > 0) {
                    dHours = dHours / 12;
                    hoursTaken = String.format(Locale.getDefault(), "%.2f", dHours);
                } else {
                    hoursTaken = "0";
                }
            } catch (Exception e) {
                hoursTaken = "0";
            }
        }
        return hoursTaken;
    }

    /**
     * Returns allowed minus taken to two decimals, so 8.0 and 2.5 give "5.50". A null argument
     * fails unboxing and gives "".
     */
    public String getTimeRemaining(Double allowed, Double taken) {
        String outputDate;
        try {
            Double diff = allowed - taken;
            outputDate = String.format(Locale.getDefault(), "%.2f", diff);
        } catch (Exception e) {
            outputDate = "";
        }
        return outputDate;
    }

    /**
     * Any camera counts, whether front, back or external, because the check uses the
     * FEATURE_CAMERA_ANY system feature.
     */
    public static boolean isCameraAvailable(Context context) {
        PackageManager manager = context.getPackageManager();
        return manager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * Online means an active network exists and reports connected. With no active network the info
     * is null and the result is false.
     */
    public static boolean isDeviceOnline(Context context) {
        ConnectivityManager cm =  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }

    /**
     * Sets no colour. On API 23 and above it switches the status bar to dark icons suited to a
     * light background; below that it does nothing.
     */
    public static void SetToolbarColor(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = activity.getWindow();
            WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(window, window.getDecorView());
            windowInsetsController.setAppearanceLightStatusBars(true);
        }
    }
}
