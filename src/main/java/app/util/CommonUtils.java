package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import app.media.WavHeaderWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

public class CommonUtils {

    /**
     * Renders the drawable at exactly w x h pixels, stretched if its proportions differ. filter
     * asks for smooth scaling of bitmap drawables.
     */
    public static Bitmap drawableToBitmap(Context context, int resId, int w, int h, boolean filter) {
        Drawable drawable = context.getDrawable(resId);
        if (drawable == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.setFilterBitmap(filter);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Names of the plain files in dir, in no set order. A missing folder gives an empty list. The
     * list is new on each call, so callers may add to it.
     */
    public static ArrayList<String> listFileNames(String dir) {
        ArrayList<String> names = new ArrayList<>();
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    names.add(file.getName());
                }
            }
        }
        return names;
    }

    public static String randomAlphaNumeric(int length) {
        String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        Random random = new Random();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /**
     * Writes the raw PCM file as a WAV file: the 44-byte header from WavHeaderWriter, then the PCM
     * bytes unchanged. The format is the recorder's (app.media.AudioEvents): 16 kHz, mono, 16-bit.
     * A missing PCM file writes nothing. deletePcm removes the PCM file once the WAV is written.
     */
    public static void convertPcmToWav(String pcmPath, String wavPath, boolean deletePcm) {
        File pcmFile = new File(pcmPath);
        if (!pcmFile.isFile()) {
            return;
        }
        int dataSize = (int) pcmFile.length();
        WavHeaderWriter header = new WavHeaderWriter();
        header.chunkSize = dataSize + 36;
        header.fmtChunkSize = 16;
        header.audioFormat = 1;
        header.channels = 1;
        header.sampleRate = 16000;
        header.bitsPerSample = 16;
        header.blockAlign = (short) (header.channels * header.bitsPerSample / 8);
        header.byteRate = header.blockAlign * header.sampleRate;
        header.dataSize = dataSize;
        try (OutputStream out = new FileOutputStream(wavPath);
             InputStream in = new FileInputStream(pcmFile)) {
            out.write(header.toByteArray());
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        if (deletePcm) {
            pcmFile.delete();
        }
    }

    public static int parseIntOrDefault(String s, int defaultValue) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Maps a score from 0 to 100 to the number of shields (0 to 5): one for each full 20 points,
     * so 60 and up (level 3) counts as right, and only 100 gives all five. The finish pages turn
     * levels back into points at 20 each.
     */
    public static int getScoreLevel(double score) {
        if (score >= 100) return 5;
        if (score >= 80) return 4;
        if (score >= 60) return 3;
        if (score >= 40) return 2;
        if (score >= 20) return 1;
        return 0;
    }

    /**
     * The comment shown beside the shields, one for each level of getScoreLevel. Levels 0 and 1
     * share the scoring server's default comment.
     */
    public static String getScoreComment(double score) {
        switch (getScoreLevel(score)) {
            case 5:
                return "太棒了，满分！";
            case 4:
                return "很好，继续保持！";
            case 3:
                return "不错，还可以更好！";
            case 2:
                return "还要多练习哦～";
            default:
                return "加油哦～";
        }
    }

    /**
     * The same level as getScoreLevel.
     */
    public static int checkScore(double score) {
        return getScoreLevel(score);
    }

    /**
     * Stores the flag that sends a payment screen back to the advert screen when it resumes
     * (1 = go back, 0 = stay).
     */
    public static void saveShouldGoAdvert(Context context, int flag) {
        SharedPreferences.Editor editor = context.getApplicationContext()
                .getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).edit();
        editor.putInt("ShouldGoAdvert", flag);
        editor.apply();
    }

    public static int getShouldGoAdvert(Context context) {
        return context.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE)
                .getInt("ShouldGoAdvert", 0);
    }

    /**
     * Draws text as a w x h QR code in foreground and background colours, with the logo (if any)
     * centred over it at logoRatio of its width. ecLevel is "L", "M", "Q" or "H"; margin is the
     * quiet zone in modules. Returns null when the text cannot be encoded.
     */
    public static Bitmap createQrCodeBitmap(String text, int w, int h, String charset, String ecLevel, String margin,
                                            int foreground, int background, Bitmap logo, float logoRatio) {
        Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
        hints.put(EncodeHintType.CHARACTER_SET, charset);
        hints.put(EncodeHintType.ERROR_CORRECTION, ecLevel);
        hints.put(EncodeHintType.MARGIN, margin);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h, hints);
        } catch (WriterException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = matrix.get(x, y) ? foreground : background;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        if (logo != null) {
            bitmap = overlayBitmapCenter(bitmap, logo, logoRatio);
        }
        return bitmap;
    }

    /**
     * Reads the whole stream as UTF-8 text, gunzipping first when the encoding names gzip.
     */
    public static String readStreamAsString(InputStream in, String encoding) throws IOException {
        if (encoding != null && encoding.contains("gzip")) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Opens this app's page in the app market, or shows a toast when no market is installed.
     */
    public static void openAppMarket(Context context) {
        try {
            Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "您的手机没有安装Android应用市场", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Shrinks the button's text 2 px at a time until one line of it fits between the paddings,
     * but not below minTextSize px (0 = no lower limit). Needs the button laid out, so callers
     * post it.
     */
    public static void fitButtonText(Button button, int minTextSize) {
        float available = button.getWidth() - button.getPaddingLeft() - button.getPaddingRight();
        float textWidth = button.getPaint().measureText(button.getText().toString());
        // The > 1 guard skips a button that has not been laid out yet (width 0).
        while (available > 1.0f && textWidth > available
                && button.getTextSize() - 2.0f > Math.max(minTextSize, 1)) {
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, button.getTextSize() - 2.0f);
            textWidth = button.getPaint().measureText(button.getText().toString());
        }
    }

    /**
     * True when WeChat is installed and new enough for this SDK, so a login or pay request can be
     * sent.
     */
    public static boolean checkWeChatLogin(IWXAPI api) {
        return api.isWXAppInstalled()
                && api.getWXAppSupportAPI() >= com.tencent.mm.opensdk.constants.Build.MIN_SDK_INT;
    }

    public static void requestPermissions(PermissionRequest request) {
        EasyPermissions.requestPermissions(request);
    }

    /**
     * Passes a permission result on to receiver's EasyPermissions callbacks.
     */
    public static void dispatchPermissionResult(int requestCode, String[] permissions, int[] grantResults, Object receiver) {
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, receiver);
    }

    /**
     * A new bitmap of base's size: base, with over drawn in its centre at alpha (0-255) and scaled
     * to ratio of base's width. The inputs are left as they are.
     */
    public static Bitmap overlayBitmapWithAlpha(Bitmap base, Bitmap over, int alpha, float ratio) {
        int w = base.getWidth();
        int h = base.getHeight();
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(base, 0, 0, null);
        float scale = w * ratio / over.getWidth();
        canvas.scale(scale, scale, w / 2f, h / 2f);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha(alpha);
        canvas.drawBitmap(over, (w - over.getWidth()) / 2f, (h - over.getHeight()) / 2f, paint);
        return result;
    }

    /**
     * overlayBitmapWithAlpha with the logo fully opaque.
     */
    public static Bitmap overlayBitmapCenter(Bitmap base, Bitmap logo, float ratio) {
        return overlayBitmapWithAlpha(base, logo, 255, ratio);
    }

    /**
     * The area in px² that the two rectangles share, 0 when they do not meet.
     */
    public static double getIntersectionArea(Rect a, Rect b) {
        Rect common = new Rect();
        if (!common.setIntersect(a, b)) {
            return 0;
        }
        return (double) common.width() * common.height();
    }

    /**
     * The same as getIntersectionArea.
     */
    public static double getOverlapArea(Rect a, Rect b) {
        return getIntersectionArea(a, b);
    }

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * prefix followed by the current time in milliseconds, e.g. "webpage1700000000000".
     */
    public static String buildTimestampName(String prefix) {
        return prefix + System.currentTimeMillis();
    }

    /**
     * Signs params for the server. The signature is the upper-case MD5 hex of every entry except
     * "signal", sorted by key and joined as k1=v1&k2=v2…, followed by &key= and
     * MainApp.appKeyHash. Mode 0 returns the signature, which the caller sends as "signal". Mode 1
     * returns a query string "?k1=v1&k2=v2…&signal=<signature>" with the values URL-encoded.
     */
    public static String buildSignedUrl(Map<String, String> params, int mode) throws Exception {
        TreeMap<String, String> sorted = new TreeMap<>(params);
        sorted.remove("signal");
        StringBuilder plain = new StringBuilder();
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            plain.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            query.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8")).append('&');
        }
        plain.append("key=").append(MainApp.appKeyHash);
        byte[] digest = MessageDigest.getInstance("MD5").digest(plain.toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder sign = new StringBuilder();
        for (byte b : digest) {
            sign.append(String.format("%02X", b & 0xFF));
        }
        if (mode == 1) {
            return "?" + query + "signal=" + sign;
        }
        return sign.toString();
    }

    public static byte[] bitmapToPngBytes(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (recycle) {
            bitmap.recycle();
        }
        return out.toByteArray();
    }

    /**
     * Splits a unit name at its first number: "Unit 1" gives ["Unit", "1"], "Unit-2" gives
     * ["Unit", "-2"], "Unit 1 Hello" gives ["Unit", "1", " Hello"]. A name without a number is
     * returned whole as the only part.
     */
    public static ArrayList<String> splitNameSuffix(String name) {
        ArrayList<String> parts = new ArrayList<>();
        Matcher m = Pattern.compile("^(\\D*?)\\s*(-?\\d+)(.*)$", Pattern.DOTALL).matcher(name);
        if (!m.matches()) {
            parts.add(name);
            return parts;
        }
        parts.add(m.group(1));
        parts.add(m.group(2));
        if (!m.group(3).isEmpty()) {
            parts.add(m.group(3));
        }
        return parts;
    }

    /**
     * The maker, model and Android version of this device, e.g. "Google Pixel 7 Android 14".
     */
    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }
}
