/*
 * Static helpers that run on an application Context, which MainApplication.onCreate stores in
 * context before any screen uses them. The helpers show long toasts from text or a string
 * resource, and turn each signing certificate of a package into a colon-separated SHA-1 hex
 * fingerprint. They also open a captcha dialog. That dialog is shown at once with an empty image,
 * while a background task downloads the picture and fills it in. Pressing the positive button
 * passes the caller's sid and the typed code to the listener.
 */
package tr.com.valmevo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;

public class Help {
    static Context context; // контекст приложения, задает MainApplication

    /**
     * Needs context to be set first; MainApplication.onCreate sets it.
     */
    public static void message(String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void message(int text) {
        // Resolves the resource id through the same static context, then shows it through the text
        // overload.
        message(context.getString(text));
    }

    /** SHA-1 отпечаток каждого сертификата пакета, через двоеточие */
    public static String[] getCertificateFingerprint(Context context, String packageName) {
        // An unknown package makes getPackageInfo throw, which ends in the empty array below.
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            String[] fingerprints = new String[signatures.length];
            for (int i = 0; i < signatures.length; i++) {
                StringBuilder hex = new StringBuilder();
                // Makes a fresh digest for each signature. Each byte becomes two uppercase hex
                // digits and a colon, so a 20-byte SHA-1 gives 60 characters, and the trailing
                // colon is cut to leave 59.
                for (byte b : MessageDigest.getInstance("SHA-1").digest(signatures[i].toByteArray()))
                    hex.append(String.format("%02X:", b));
                fingerprints[i] = hex.substring(0, hex.length() - 1);
            }
            return fingerprints;
        } catch (Exception e) { // нет пакета или подписей
            // Any failure gives an empty array rather than null, so callers can loop over the
            // result without a check.
            return new String[0];
        }
    }

    public interface OnCaptchaListener {
        void onCaptcha(String sid, String key);
    }

    /** Диалог капчи: картинка грузится в фоне, кнопка отдает введенный код листнеру */
    public static void captcha(final String imageUrl, final String sid, Context context, final OnCaptchaListener listener) {
        final ImageView image = new ImageView(context);
        final EditText key = new EditText(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(image);
        layout.addView(key);
        // The listener gets whatever is typed, even an empty string; the dialog does not wait for
        // the image.
        new AlertDialog.Builder(context).setTitle("Введите код с картинки").setView(layout)
                .setPositiveButton("Готово", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onCaptcha(sid, String.valueOf(key.getText()));
                    }
                }).show();
        // doInBackground runs off the main thread; onPostExecute runs on it, so the ImageView is
        // only touched there.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try (InputStream in = new URL(imageUrl).openStream()) {
                    return BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    // A failed download, or a stream BitmapFactory cannot decode, yields null;
                    // setImageBitmap(null) leaves the image blank, and the dialog still works.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                image.setImageBitmap(bitmap);
            }
        }.execute();
    }
}
