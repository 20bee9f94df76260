/*
 * Robolectric tests that drive LoginActivity, LoginVK and VKWebView against a SignInServer on the
 * local machine, reached by setting VKConnect.SERVER once for the class. Four accounts are
 * registered up front: a plain user, one the server accepts but the screen is expected to refuse,
 * one that demands a captcha and one that demands validation. Tests fill the form and click, then
 * poll with waitFor. The server answers on real threads, while Robolectric's main looper only runs
 * queued work when it is idled by hand. Results are read back from shared preferences, toasts,
 * started-activity intents and static MainApplication flags.
 */
package tr.com.valmevo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import vk.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * One server for the whole class; solveCaptcha reads the expected code from its captchas map.
     */
    private static SignInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new SignInServer();
        server.add("user", "secret", 100, null);
        server.add("blocked", "secret", 146088740, null);
        server.add("captcha", "secret", 101, SignInServer.CAPTCHA);
        server.add("check", "secret", 102, SignInServer.VALIDATION);
        // From here on, VKConnect sends every VK-prefixed call to this server;
        // serverDownIsNetworkError changes the property and restores it in finally so later tests
        // still reach it.
        System.setProperty(VKConnect.SERVER, server.address());
    }

    @After
    public void adsOn() {
        // isAds is static and one test turns it off, so it is reset after every test to keep later
        // tests from starting without ads.
        MainApplication.isAds = true;
    }

    // Login screen (issue 2)

    @Test
    public void opensLightWithoutVkAccount() {
        // Gives the app one certificate made of the bytes 1, 2, 3; the expected value below is its
        // fingerprint in Help's colon format, logged as the first "seftLog" entry.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("tr.com.valmevo").signatures = new Signature[]{new Signature(new byte[]{1, 2, 3})};
        LoginActivity activity = start();
        assertEquals(R.style.AppTheme, MainApplication.themeRes);
        // Without the isBlack setting the theme is AppTheme with a white background; without a VK
        // account textView4 stays hidden.
        assertEquals(0xFFFFFFFF, ((ColorDrawable) activity.findViewById(R.id.mainLogin).getBackground()).getColor());
        assertEquals("Войти с помощью ВКонтакте", ((TextView) activity.findViewById(R.id.login_in_vk_title)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.textView4).getVisibility());
        assertNotNull(((AdView) activity.findViewById(R.id.adView)).request);
        assertEquals("70:37:80:71:98:C2:2A:7D:2B:08:07:37:1D:76:37:79:A8:4F:DF:CF", ShadowLog.getLogsForTag("seftLog").get(0).msg);
    }

    @Test
    public void opensBlackWithVkAccount() {
        preferences().edit().putBoolean("isBlack", true).commit();
        // themeRes is only computed in MainApplication.onCreate, so the stored setting takes
        // effect only after onCreate runs again.
        RuntimeEnvironment.getApplication().onCreate(); // the app starts again with the setting on
        // Adds an account of type "com.vkontakte.account"; its name is expected in the title, and
        // textView4 becomes visible.
        addVkAccount();
        LoginActivity activity = start();
        assertEquals(R.style.AppThemeBlack, MainApplication.themeRes);
        assertEquals(0xFF303030, ((ColorDrawable) activity.findViewById(R.id.mainLogin).getBackground()).getColor());
        assertEquals("Войти как Иван", ((TextView) activity.findViewById(R.id.login_in_vk_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView4).getVisibility());
    }

    @Test
    public void rightsHolderNoticeStaysUntilItsButton() {
        start();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Back must leave the notice open; only its positive button closes it, and idle() runs the
        // queued work before the toast is read.
        notice.onBackPressed();
        assertTrue(notice.isShowing());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Отлично!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dmcaAndJoinOpenVkPages() {
        LoginActivity activity = start();
        activity.findViewById(R.id.dmca).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // getNextStartedActivity removes the intent it returns, so the next check sees only the
        // join page.
        assertEquals("http://vk.com/dmca", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.vkJoin).performClick();
        assertEquals("http://m.vk.com/join", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void backShowsErrorAdOrMessage() {
        LoginActivity activity = start();
        activity.onBackPressed();
        // With ads on, back shows the errorLogin interstitial, and the stub closes it inside
        // show(), so the no_login toast marks the close; isLoaded being true again means a new ad
        // was loaded after closing.
        assertTrue(ShadowToast.showedToast(text(R.string.no_login))); // the ad was closed
        assertTrue(activity.errorLogin.isLoaded());
        // With ads off, a fresh screen must toast login_in_vk_error instead.
        MainApplication.isAds = false;
        start().onBackPressed();
        assertEquals(text(R.string.login_in_vk_error), ShadowToast.getTextOfLatestToast());
    }

    // Password login (issue 3)

    @Test
    public void rightPasswordLogsIn() throws Exception {
        LoginActivity activity = start();
        boolean[] doneAd = {false};
        // An ad whose show() only records the call, so no listener is needed; the loadAd(null)
        // below marks it loaded.
        activity.doneLogin = new InterstitialAd(activity) {
            @Override
            public void show() {
                doneAd[0] = true;
            }
        };
        activity.doneLogin.loadAd(null);
        // The server knows only "user", so success with " us er" means every space is stripped
        // from the login before it is sent.
        typeAndStart(activity, " us er", "secret");
        // The progress dialog must be up while the request runs in the background.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        expectMainActivity(activity);
        // 100 is the id registered for "user"; "user_id" and "token" are the keys
        // MainApplication.setLogin writes.
        assertEquals(100, preferences().getInt("user_id", 0));
        assertNotNull(preferences().getString("token", null));
        assertTrue(doneAd[0]);
    }

    @Test
    public void wrongPasswordAndBlockedUserAreRefused() throws Exception {
        LoginActivity activity = start();
        typeAndStart(activity, "user", "wrong");
        // The server answers 401 invalid_client for the wrong password but gives "blocked" a
        // token, so the second refusal has to come from the client.
        waitFor(() -> ShadowToast.showedToast(text(R.string.error_login_or_pass)));
        // Cleared so the second check cannot pass on the first toast.
        ShadowToast.reset();
        typeAndStart(activity, "blocked", "secret");
        waitFor(() -> ShadowToast.showedToast(text(R.string.error_login_or_pass)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void captchaIsAskedAndSent() throws Exception {
        LoginActivity activity = start();
        typeAndStart(activity, "captcha", "secret");
        // The first request gets need_captcha; the typed code must go out with a second request,
        // which then succeeds with id 101.
        solveCaptcha();
        expectMainActivity(activity);
        assertEquals(101, preferences().getInt("user_id", 0));
    }

    @Test
    public void otherErrorOpensSiteLogin() throws Exception {
        LoginActivity activity = start();
        // Stripping leaves an empty username, so the server replies 400 invalid_request, an error
        // other than captcha, validation or bad credentials, which is expected to open VKWebView.
        typeAndStart(activity, " ", "secret"); // no username reaches the server
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertTrue(ShadowToast.showedToast(text(R.string.login_in_sdk)));
        Intent site = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(VKWebView.class.getName(), site.getComponent().getClassName());
    }

    @Test
    public void serverDownIsNetworkError() throws Exception {
        // Nothing normally listens on port 1, so the connection is refused and VKConnect returns
        // null, which the screen must report as a network error.
        System.setProperty(VKConnect.SERVER, "http://127.0.0.1:1");
        try {
            typeAndStart(start(), "user", "secret");
            waitFor(() -> ShadowToast.showedToast(text(R.string.login_in_network)));
        } finally {
            System.setProperty(VKConnect.SERVER, server.address());
        }
    }

    @Test
    public void emptyFieldAsksForInput() {
        LoginActivity activity = start();
        // An empty password must be flagged on its own field without sending anything, so no
        // progress dialog appears.
        typeAndStart(activity, "user", "");
        assertEquals(text(R.string.to_input), ((TextInputLayout) activity.findViewById(R.id.vk_pass)).getError().toString());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    /**
     * A bare activity that implements OnADResult, so LoginVK can be run with a listener instead of
     * a LoginActivity; onADResult sets the flag the test polls.
     */
    public static class Screen extends Activity implements AddANDDeleteAudio.OnADResult {
        boolean loggedIn;

        @Override
        public void onADResult() {
            loggedIn = true;
        }
    }

    @Test
    public void listenerLoginKeepsListenerThroughCaptcha() throws Exception {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // The listener must survive the captcha round: the retry after solving has to reach
        // onADResult and toast uspex.
        new LoginVK("secret", screen, "captcha").execute();
        solveCaptcha();
        waitFor(() -> screen.loggedIn);
        assertTrue(ShadowToast.showedToast(text(R.string.uspex)));
        assertEquals(101, preferences().getInt("user_id", 0));
    }

    // VK app and site login (issue 4)

    @Test
    public void vkAppResultLogsInOrFails() throws Exception {
        addVkAccount();
        LoginActivity activity = start();
        activity.findViewById(R.id.login_in_vk_title).performClick();
        // With a VK account, the title starts the VK app's SDK_AUTH action for a result;
        // receiveResult hands the reply back to the activity's onActivityResult.
        Intent sdk = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.vkontakte.android.action.SDK_AUTH", sdk.getAction());
        shadowOf(activity).receiveResult(sdk, Activity.RESULT_OK, new Intent().putExtra("access_token", "t").putExtra("user_id", 5));
        expectMainActivity(activity);
        assertEquals(5, preferences().getInt("user_id", 0));
        // The same request answered with RESULT_CANCELED and no data must only toast no_login.
        shadowOf(activity).receiveResult(sdk, Activity.RESULT_CANCELED, null);
        assertEquals(text(R.string.no_login), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void siteLoginLogsInOrFails() throws Exception {
        LoginActivity noAccount = start();
        noAccount.findViewById(R.id.login_in_vk_title).performClick();
        // Without an account, the title opens VKWebView with no url extra, so the default
        // authorize page loads; the error redirect carries no token, giving a cancelled result.
        String page = webRedirect(noAccount, "https://oauth.vk.com/blank.html#error=access_denied");
        assertTrue(page.startsWith("https://oauth.vk.com/authorize?client_id=0"));
        assertEquals(text(R.string.no_login), ShadowToast.getTextOfLatestToast());
        addVkAccount();
        LoginActivity activity = start();
        // With an account, textView4 is the way into site login.
        activity.findViewById(R.id.textView4).performClick();
        webRedirect(activity, "https://oauth.vk.com/blank.html#access_token=abc&expires_in=0&user_id=7");
        expectMainActivity(activity);
        assertEquals("abc", preferences().getString("token", null));
    }

    @Test
    public void validationGoesOnInSiteLogin() throws Exception {
        LoginActivity activity = start();
        typeAndStart(activity, "check", "secret");
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        String page = webRedirect(activity, "https://oauth.vk.com/blank.html#access_token=def&expires_in=0&user_id=102");
        // need_validation must pass the server's redirect_uri to VKWebView as its page, and the
        // token from the later redirect completes the login.
        assertEquals(server.address() + "/security_check?user_id=102", page);
        expectMainActivity(activity);
        assertEquals("def", preferences().getString("token", null));
    }

    /**
     * setup() runs create, start, resume and visible, so the layout and any dialog shown during
     * them exist on return.
     */
    private static LoginActivity start() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void addVkAccount() {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("Иван", "com.vkontakte.account"));
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs every task due on the main looper, including callbacks posted from background threads.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 200 times, 25 ms apart, so about 5 seconds in all, idling between checks; a
     * condition still false after that fails the assert.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Depth-first, parent before children; returns the first view of the type, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Sets the text of the fields inside the two TextInputLayouts and clicks vk_start; nothing is
     * awaited here.
     */
    private static void typeAndStart(LoginActivity activity, String login, String pass) {
        ((TextInputLayout) activity.findViewById(R.id.vk_login)).getEditText().setText(login);
        ((TextInputLayout) activity.findViewById(R.id.vk_pass)).getEditText().setText(pass);
        activity.findViewById(R.id.vk_start).performClick();
    }

    private static void expectMainActivity(Activity activity) throws InterruptedException {
        // Only peeks while waiting, so the intent is still there to be taken and checked.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static void solveCaptcha() throws InterruptedException {
        // The captcha dialog is recognised by its EditText, so this also waits for the server's
        // need_captcha reply.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class) != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText key = find(dialog.getWindow().getDecorView(), EditText.class);
        // Help.captcha adds the image first and the field second to one LinearLayout, so child 0
        // of the field's parent is the image.
        ImageView image = (ImageView) ((ViewGroup) key.getParent()).getChildAt(0);
        // Waits for the background download, so the server's captcha image must really arrive and
        // decode.
        waitFor(() -> image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() > 0);
        // Takes the first code in the map; this relies on one sid being pending, since the server
        // removes each sid once it is submitted.
        key.setText(server.captchas.values().iterator().next());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Hands the site's redirect to the VKWebView that the activity started, and its result back; gives the page it loaded. */
    private static String webRedirect(Activity activity, String redirect) {
        // The intent the activity started for a result; it may carry a "url" extra.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        VKWebView web = Robolectric.buildActivity(VKWebView.class, started).setup().get();
        WebView webView = find(web.getWindow().getDecorView(), WebView.class);
        // Robolectric's WebView does not navigate, so the redirect is handed straight to the
        // client's onPageStarted.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, redirect, null);
        assertTrue(web.isFinishing());
        shadowOf(activity).receiveResult(started, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        // Returns the page VKWebView loaded when created, not the redirect.
        return shadowOf(webView).getLastLoadedUrl();
    }
}
