/*
 * Loads VK's authorize page, or the page passed in the "url" extra, in a JavaScript-enabled
 * WebView and checks every page start. When navigation reaches blank.html, it puts access_token
 * and user_id from the URL fragment into a RESULT_OK intent and finishes. A redirect without a
 * token finishes with no result set, which Android delivers to the caller as RESULT_CANCELED.
 */
package tr.com.valmevo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Вход через сайт ВК: токен приходит в адресе blank.html и возвращается в onActivityResult */
public class VKWebView extends Activity {
    private static final String BLANK = "https://oauth.vk.com/blank.html";
    private static final String OAUTH = "https://oauth.vk.com/authorize?client_id=0"
            + "&scope=friends,photos,audio,video,docs,status,wall,groups,offline&redirect_uri=" + BLANK
            + "&display=mobile&v=5.35&response_type=token";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (!url.startsWith(BLANK))
                    return;
                // Uri's query parsing ignores the fragment, so swapping '#' for '?' lets
                // getQueryParameter read it; "blank.html#access_token=abc&expires_in=0&user_id=7"
                // gives token "abc" and user id 7.
                Uri answer = Uri.parse(url.replace('#', '?')); // #access_token=…&user_id=… или #error=…
                String token = answer.getQueryParameter("access_token");
                if (token != null)
                    setResult(RESULT_OK, new Intent().putExtra("access_token", token)
                            .putExtra("user_id", Integer.parseInt(answer.getQueryParameter("user_id"))));
                finish();
            }
        });
        // The "url" extra lets a caller open another page, such as a validation redirect_uri,
        // instead of the standard authorize URL.
        String url = getIntent().getStringExtra("url");
        webView.loadUrl(url != null ? url : OAUTH);
    }
}
