/*
 * Static helpers for the shop client. They build product image URLs and hash strings with MD5 and
 * with HMAC-SHA256. They also report the app version, keep a random device id, check emails,
 * mobile numbers and customer profiles, and title-case text. The hashing methods return an empty
 * string on failure instead of throwing. Only getDeviceUUID keeps state: the "deviceId" entry in
 * the SharedPreferences supplied by HttpService.getInstance().
 */
package in.soldadex.cilory.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;

import in.soldadex.cilory.BuildConfig;
import in.soldadex.cilory.model.json.CustomerProfile;
import in.soldadex.cilory.service.HttpService;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class GeneralUtils {

    /**
     * Example: imageId 12, imageType "home_default" and linkRewrite "shirt" give STATIC_STORE_URL
     * + "/12-home_default/shirt.jpg.webp"; nothing is encoded, and a null part becomes the text
     * null.
     */
    public static String getImageUrl(int imageId, String imageType, String linkRewrite) {
        String imageUrl = BuildConfig.STATIC_STORE_URL + "/" + imageId + "-" + imageType + "/" + linkRewrite + ".jpg.webp";
        return imageUrl;
    }

    /**
     * Trims the input, hashes its bytes in the platform default charset and returns 32 lowercase
     * hex digits; a null argument throws NullPointerException from trim().
     */
    public static String getMD5(String md5) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(md5.trim().getBytes());
            // BigInteger drops leading zeros, so a digest whose first byte is 0x0F yields only 31
            // digits until the loop below pads it back to 32.
            StringBuilder sb = new StringBuilder(new BigInteger(1, array).toString(16));
            while (sb.length() < 32) {
                sb.insert(0, "0"); // pad with leading zero if needed
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getWebPImageUrl(String url) {
        // Replaces every ".jpg" in the string, so "a/b.jpg" becomes "a/b.jpg.webp"; null or empty
        // input is returned as is.
        return !TextUtils.isEmpty(url) ? url.replace(".jpg", ".jpg.webp") : url;
    }

    public String shortenTextProductAttribute(String input) {
        return input;
    }

    /**
     * Joins versionName and versionCode with a dash, so "1.4" and 22 give "1.4-22"; if the package
     * lookup fails it returns "0.0".
     */
    public static String getAppVersion(Context context) {
        String versionName;
        int versionCode;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return "0.0";
        }

        return versionName + "-" + versionCode;
    }

    /**
     * The id is created once and stored under "deviceId", then returned on every later call until
     * the preferences are cleared; apply() writes to disk later, but the in-memory preferences
     * hold the value at once.
     */
    public static String getDeviceUUID() {
        String deviceId;
        SharedPreferences sharedPreferences = HttpService.getInstance().getSharedPreferences();
        deviceId = sharedPreferences.getString("deviceId", "");
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            SharedPreferences.Editor sharedPrefEditor = sharedPreferences.edit();
            sharedPrefEditor.putString("deviceId", deviceId);
            sharedPrefEditor.apply();
        }

        return deviceId;
    }

    public static boolean isValidCustomer(CustomerProfile profile) {
        return (profile != null && (!TextUtils.isEmpty(profile.getEmail()) || !TextUtils.isEmpty(profile.getMobile())));
    }

    public static boolean isEmail(String text) {
        String emailRegEx = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        return Pattern.matches(emailRegEx, text);
    }

    public static boolean isMobileNumber(String text) {
        // Exactly ten digits, the first from 4 to 9: "9876543210" passes, while "3876543210" and
        // "+919876543210" fail.
        String numberRegEx = "^[456789][0-9]{9}$";
        return Pattern.matches(numberRegEx, text);
    }

    /**
     * Returns Base64 of the lowercase hex text of the HMAC, not of the raw digest: 32 digest bytes
     * become 64 hex characters, then 88 Base64 characters with no line breaks. Any exception, a
     * null argument included, gives "".
     */
    public static String hmacSha256(String stringToSign, String secret) {
        try {
            Mac sha256Hmac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKeySpec = new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256");

            sha256Hmac.init(secretKeySpec);
            byte[] digest = sha256Hmac.doFinal(stringToSign.getBytes("UTF-8"));

            StringBuffer hash = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // Masking with 0xFF turns a negative byte such as -1 into 255 ("ff"); one-digit
                // results such as 10 ("a") get the leading zero added below.
                String hex = Integer.toHexString(0xFF & digest[i]);
                if (hex.length() == 1) {
                    hash.append('0');
                }

                hash.append(hex);
            }

            return Base64.encodeToString(hash.toString().getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Title-cases the first non-whitespace character after each whitespace run and lower-cases the
     * rest, so "hELLO  wORLD" becomes "Hello  World"; whitespace is kept unchanged.
     */
    public static String toTitleCase(String input) {
        if (input == null)
            return null;

        StringBuilder titleCase = new StringBuilder(input);
        boolean nextTitleCase = true;
        int length = titleCase.length();

        for (int i = 0; i < length; i++) {
            char c = titleCase.charAt(i);
            if (nextTitleCase) {
                if (!Character.isWhitespace(c)) {
                    titleCase.setCharAt(i, Character.toTitleCase(c));
                    nextTitleCase = false;
                }
            } else {
                if (Character.isWhitespace(c))
                    nextTitleCase = true;
                else
                    titleCase.setCharAt(i, Character.toLowerCase(c));
            }
        }

        return titleCase.toString();
    }

}
