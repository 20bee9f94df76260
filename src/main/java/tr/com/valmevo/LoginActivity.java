package tr.com.valmevo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener{

    private TextInputLayout vk_login;
    private TextInputLayout vk_pass;
    InterstitialAd doneLogin; //Интерстишеьный блок который покажется при успешной авторизации
    InterstitialAd errorLogin; //Интерстишеьный блок который покажется при ошибке авторизации

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme has to be set before setContentView, so that the layout inflates with it.
        setTheme(MainApplication.themeRes); //задаем тему
        setContentView(R.layout.activity_login);
        // The ad fields stay null when ads are off. Every later use checks MainApplication.isAds
        // first, and the && stops before the null field is touched.
        if(MainApplication.isAds){ //если рекламу нужно показать
            AdView mAdView = findViewById(R.id.adView); // нижний баннер
            mAdView.loadAd(MainApplication.getAdRequest()); // запрос рекламы

            errorLogin = new InterstitialAd(this); //запрос интерстишеки при ошибочном логине
            errorLogin.setAdUnitId(getString(R.string.login_ads_activity_error)); // id
            // A shown interstitial is used up, so a new one is requested on close. This toast
            // appears after every error ad, whatever caused it.
            errorLogin.setAdListener(new AdListener() { // устанавливаем листнер на закрытие рекламы ошибки логина
                @Override
                public void onAdClosed() {
                    requestNewInterstitialErrorLogin(); // запрашиваем новую рекламу значит
                    Toast.makeText(LoginActivity.this, R.string.no_login, Toast.LENGTH_LONG).show();//показываем тост что логин неудачен
                }
            });
            requestNewInterstitialErrorLogin();
            doneLogin = new InterstitialAd(this);
            doneLogin.setAdUnitId(getString(R.string.login_ads_activity_done));
            doneLogin.setAdListener(new AdListener() { // устанавливайм листнер на усшпешную рекламу и запрашиваем новую рекламу
                @Override
                public void onAdClosed() {
                    requestNewInterstitialDoneLogin();
                }
            });
            requestNewInterstitialDoneLogin();
        }
        vk_login = findViewById(R.id.vk_login);
        vk_pass = findViewById(R.id.vk_pass);

        findViewById(R.id.dmca).setOnClickListener(this);
        findViewById(R.id.vk_start).setOnClickListener(this);
        findViewById(R.id.vkJoin).setOnClickListener(this);

        if(MainApplication.isBlack){ //действия в зависимости от темы
            findViewById(R.id.vk_start).setBackgroundResource(R.drawable.vk_style);
            findViewById(R.id.login_in_vk).setBackgroundResource(R.drawable.vk_style);
            findViewById(R.id.mainLogin).setBackgroundColor(Color.parseColor("#303030"));
            ((TextView)findViewById(R.id.vkJoin)).setTextColor(Color.WHITE);
            vk_login.getEditText().setTextColor(Color.WHITE);
            vk_pass.getEditText().setTextColor(Color.WHITE);
        }else{
            findViewById(R.id.vk_start).setBackgroundResource(R.drawable.vk_style_white);
            findViewById(R.id.login_in_vk).setBackgroundResource(R.drawable.vk_style_white);
            findViewById(R.id.mainLogin).setBackgroundColor(Color.parseColor("#ffffff"));
            ((TextView)findViewById(R.id.vkJoin)).setTextColor(Color.BLACK);
            vk_login.getEditText().setTextColor(Color.BLACK);
            vk_pass.getEditText().setTextColor(Color.BLACK);
        }

        // The dialog is not cancelable, so it stays until its button is pressed.
        if(MainApplication.typeApp==0){ // для этого типа приложения показываем поясняющий диалог для правообладателей
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Уважаемый правообладатель")
                    .setMessage(Html.fromHtml("Если Вы нашли в приложении материалы нарушающие Ваши интелектуальный права, нажмите на кнопку жалоба, и этот материал больше не будет никому показыватся. Так же вы можете обратится напрямую к ВКонтакте по ссылке: vk.com/dmca . <b>Я готов к сотрудничевству</b>, просто напишите мне на почту, либо не игнорируйте мои письма. Спасибо."))
                    .setCancelable(false)
                    .setPositiveButton("Хорошо",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Toast.makeText(LoginActivity.this, "Отлично!", Toast.LENGTH_LONG).show();
                                }
                            });
            builder.create().show();
        }

        TextView webLogin = findViewById(R.id.textView4); //текст который при нажатии отркоет авторизацию через сайт
        final TextView vkLogin = findViewById(R.id.login_in_vk_title);
        AccountManager amgr = AccountManager.get(this);
        Account[] accounts = amgr.getAccountsByType("com.vkontakte.account");
        // Only the account type is checked. When there are several accounts, the first one's name
        // goes on the button.
        final boolean hasVkAccount = accounts.length > 0;
        if(hasVkAccount){//если ВК установлен то задаем определеный текст с пользователем
            vkLogin.setText(getString(R.string.vk_button, accounts[0].name));
            vkLogin.setVisibility(View.VISIBLE);
        }else {
             vkLogin.setText("Войти с помощью ВКонтакте");
        }

        if (hasVkAccount) {// если вк установлен то показываем вход через сайт
            webLogin.setVisibility(View.VISIBLE);
            webLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(LoginActivity.this, VKWebView.class);
                    // Both login routes use request code 1. onActivityResult ignores the request
                    // and result codes and only looks for a token.
                    startActivityForResult(intent, 1);
                }
            });
        }

        vkLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { //при нажатии на кнопку
                if(hasVkAccount){
                    // The SDK route applies only when an account of that type exists. Otherwise
                    // the same button opens the web login.
                    Intent intent = new Intent("com.vkontakte.android.action.SDK_AUTH", null).putExtra("version", "5").putExtra("client_id", 0 /* id приложения ВК */).putExtra("scope", "friends,photos,audio,video,docs,status,wall,groups,offline");
                    startActivityForResult(intent, 1);//заходим через сдк
                }else{
                    Intent intent = new Intent(LoginActivity.this, VKWebView.class);
                    startActivityForResult(intent, 1);//через сайт
                }
            }
        });

        // Every certificate fingerprint of this package is written to the log at error level.
        String[] fingerprints =Help.getCertificateFingerprint(this,getPackageName()); //получаем перечлень всех отпечатков сертификата
        for (int i = 0; i < fingerprints.length; i++) {
            Log.e("seftLog", fingerprints[i]);
        }
    }

    @Override
    public void onClick(final View v) { // действия при нажатии
        switch (v.getId()){
            case R.id.vk_start: //начать авторизацию по логину паролю
                String vkLogin = String.valueOf(vk_login.getEditText().getText());
                String vkPass = String.valueOf(vk_pass.getEditText().getText());
                // Both fields must be non-empty. A whitespace-only login passes here and is stripped
                // to empty inside LoginVK.
                if(!vkLogin.equals("") && !vkPass.equals("")){
                    vk_pass.setErrorEnabled(false);
                    LoginVK.newInstance(vkLogin, vkPass, this); // пытаемся зайти
                    break;
                }
                vk_pass.setError(getString(R.string.to_input));
                // Code 10 has no case in showErrorAds, so it only shows an ad if one is loaded,
                // and otherwise nothing.
                showErrorAds(10);
            break;

            case R.id.vkJoin: // зарегестрировать нового пользователя
                startActivity( new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://m.vk.com/join")));
                break;

            case R.id.dmca: // если нажата жалоба то открываем диалог чтоб правообладатели могли пожаловаться
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.pravoobladatelyam)).setMessage(getString(R.string.dcma_decs))
                        .setNegativeButton(getString(R.string.open_vk_dcma), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        startActivity( new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://vk.com/dmca")));
                                    }
                                });
                builder.create().show();
                showErrorAds(10);
                break;
        }
    }

    @Override
    public void onBackPressed() {// при нажатии надназад показываем офигенную рекламу
            showErrorAds(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { // при авторизации из сдк и из сайта возвращаем результаты
        Log.e("VKLoginResult", String.valueOf(data));
        if (data != null && data.hasExtra("access_token")) {//если токен вернулся, то входим
            // A missing user_id becomes 0.
            MainApplication.setLogin(data.getStringExtra("access_token"), data.getIntExtra("user_id", 0), true);
            startActivity(new Intent(this, MainActivity.class));
        }else
            showErrorAds(1); // показывем ошибку
    }

    public void showDoneLogin(){ // если успешно залогинились показываем рекламу
        if(MainApplication.isAds && doneLogin.isLoaded())
            doneLogin.show();
    }

    /**
     * A loaded ad replaces the message. Only 0 (message) and 1 (toast) have a fallback. Any other
     * code, such as 10 or 100, shows nothing when no ad is ready.
     */
    public void showErrorAds(int error){ //при ошибке показываем оригинальную рекламу

        if(MainApplication.isAds && errorLogin.isLoaded())
            errorLogin.show();
        else
        switch (error){
            case 0: // при нажатии на назад
                Help.message(getString(R.string.login_in_vk_error));
                break;

            case 1: //при неудачной авторизации через сдк или сайт
                Toast.makeText(LoginActivity.this, R.string.no_login, Toast.LENGTH_LONG).show();
                break;
        }
    }

    private void requestNewInterstitialErrorLogin() { // запрос рекламы ошибочного логина
        if (MainApplication.isAds)
            errorLogin.loadAd(MainApplication.getAdRequest());
    }

    private void requestNewInterstitialDoneLogin() {
        if (MainApplication.isAds)
            doneLogin.loadAd(MainApplication.getAdRequest());
    }
}
