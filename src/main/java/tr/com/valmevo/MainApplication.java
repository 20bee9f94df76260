package tr.com.valmevo;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.AdRequest;

public class MainApplication extends Application {
    public static int themeRes; // тема экранов
    public static boolean isAds = true; // показывать ли рекламу
    public static boolean isBlack; // черная тема, из настроек
    public static int typeApp = 0; // тип приложения
    private static SharedPreferences preferences;

    @Override
    public void onCreate() {
        super.onCreate();
        Help.context = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        isBlack = preferences.getBoolean("isBlack", false);
        themeRes = isBlack ? R.style.AppThemeBlack : R.style.AppTheme;
    }

    public static AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    /** Сохраняет вход; sdk - токен получен через приложение ВК или сайт, а не по паролю */
    public static void setLogin(String token, int userId, boolean sdk) {
        preferences.edit().putString("token", token).putInt("user_id", userId).putBoolean("sdk", sdk).apply();
    }
}
