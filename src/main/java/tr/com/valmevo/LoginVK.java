/*
 * Signs a user in to VK on a background thread with a login and password, using the password grant
 * at the oauth token endpoint, while a spinner blocks the screen. onPreExecute shows the dialog,
 * doInBackground builds the form parameters (plus captcha fields on a retry) and posts them
 * through VKConnect.connect, and onPostExecute dismisses the dialog and branches on the JSON
 * reply. A token is stored, a captcha starts a new task with the answer, and a redirect or unknown
 * error opens VKWebView for result code 1, so the context must be an Activity. When the context is
 * a LoginActivity, its ad methods run after each outcome.
 */
package tr.com.valmevo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginVK extends AsyncTask<String, Void, JSONObject> { //класс авторизации
    private Context context;
    private String login;
    private String pass;
    private ProgressDialog progressDialog;
    /**
     * Null for the login-screen constructor; when set, success calls it instead of opening
     * MainActivity, and a captcha retry keeps using it.
     */
    private AddANDDeleteAudio.OnADResult onADResult;

    /**
     * Создание новой авторизации
     * @param login логин
     * @param pass пароль
     * @param context контекст
     * @return объект авторазиации
     */
    public static LoginVK newInstance(String login, String pass, Context context){
        // execute() with no arguments leaves doInBackground an empty params array, so the first
        // attempt sends no captcha fields.
        LoginVK loginVK = new LoginVK(login, pass, context);
        loginVK.execute();
        return loginVK;
    }

    public LoginVK(String login, String pass, Context context){
        // Spaces anywhere, not just at the ends, are removed from the login. The password is sent as typed.
        this.login = login.trim().replaceAll(" ", "");
        this.pass = pass;
        this.context = context;
        onADResult = null;
    }

    /**
     * The listener also serves as the context, so it must be a Context or the cast throws
     * ClassCastException; note the order pass, listener, login.
     */
    public LoginVK(String pass, AddANDDeleteAudio.OnADResult onADResult, String login){
        this.login = login.trim().replaceAll(" ", "");
        this.pass = pass;
        this.context = (Context)onADResult;
        this.onADResult = onADResult;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.loading));
        progressDialog.setCancelable(false);
        // The dialog cannot be cancelled and stays until onPostExecute dismisses it.
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        JSONObject result =new JSONObject();
        try {
        List<NameValuePair> paramsVK = new ArrayList<>(); //парметры для входа в ВК
            paramsVK.add(new BasicNameValuePair("grant_type","password"));
            paramsVK.add(new BasicNameValuePair("v", "5.35"));
            paramsVK.add(new BasicNameValuePair("client_id", "YOUR_CLIENT_ID"));
            paramsVK.add(new BasicNameValuePair("client_secret", "YOUR_CLIENT_SECRET"));
            paramsVK.add(new BasicNameValuePair("username", login));
            paramsVK.add(new BasicNameValuePair("password", pass));
            // Only the length is checked, so a caller passing captcha data must pass both sid and
            // key, as the captcha callback's execute(sid, key) does.
            if(params.length>0){ //параметры капчи
                paramsVK.add(new BasicNameValuePair("captcha_sid", params[0]));
                paramsVK.add(new BasicNameValuePair("captcha_key", params[1]));
            }
            // onPostExecute treats a null reply as a network failure.
            result = VKConnect.connect("https://oauth.vk.com/token", paramsVK); //заходим а ВК
            if(result != null && result.has("user_id")){ // в случае пользователя
                int userId = result.getInt("user_id"); //список заблокированных страниц
                List<Integer> blockId = new ArrayList<>();
                blockId.add(146088740);
                blockId.add(544538);
                blockId.add(1689655);
                blockId.add(35429172);
                blockId.add(75756);
                blockId.add(41277886);
                blockId.add(4820557);
                blockId.add(2934023);
                blockId.add(35105588);
                blockId.add(4121419);
                blockId.add(137375407);
                blockId.add(324055);
                blockId.add(6883654);
                blockId.add(542522);
                blockId.add(96633641);
                blockId.add(211257004);
                // If the returned user_id is in this list, the token reply is replaced by a
                // vk_error object, so onPostExecute takes the error branch and shows the
                // wrong-login message.
                if (blockId.contains(userId)) //проверяем заблокирован ли пользователь
                    result = new JSONObject("{\"error\":\"vk_error\",\"error_description\":\"please open VK Login in browser\"}"); //если да то пусть попробует зайти на сайте
            }
        } catch (JSONException e) {

        }
        // A JSONException is swallowed, leaving result as connect returned it.
        return result;
    }

    @Override
    protected void onPostExecute(JSONObject response) { //обрабатываем результат авторизации
        super.onPostExecute(response);
        // Dismissed first so the dialog closes on every branch below.
        progressDialog.dismiss();
        if(response==null){
            Help.message(context.getString(R.string.login_in_network));
            if(context instanceof LoginActivity)
                ((LoginActivity) context).showErrorAds(100);
        }else
        try {
            // Shared by the redirect branch, which adds a url extra, and the unknown-error branch,
            // which opens it without one.
            Intent intent = new Intent(context, VKWebView.class);

            if(response.has("user_id")){ // вернулся ли юзер
                // The third argument is false here, while LoginActivity.onActivityResult passes
                // true for the SDK and web results.
                MainApplication.setLogin(response.getString("access_token"), response.getInt("user_id"), false);//записываем токен
                if(context instanceof LoginActivity) {
                    context.startActivity(new Intent(context, MainActivity.class));
                    ((LoginActivity) context).showDoneLogin();
                }else
                if(onADResult!=null){
                    onADResult.onADResult();
                    Help.message(R.string.uspex);
                }
            }else
            if(response.has("captcha_sid")){ // если нужна капча
                // The retry is a new task because an AsyncTask instance can execute only once; the
                // constructor chosen keeps the same mode (screen or listener).
                Help.captcha(response.getString("captcha_img"), response.getString("captcha_sid"), context, new Help.OnCaptchaListener() {
                    @Override
                    public void onCaptcha(String sid, String key) {
                        if(onADResult==null)
                            new LoginVK(login,pass,context).execute(sid, key); //без листнера повторяем через контекст, иначе через листнер
                        else
                            new LoginVK(pass, onADResult, login).execute(sid, key);
                    }
                });
                // Called right after the captcha dialog is requested, so an interstitial may open
                // alongside it.
                if(context instanceof LoginActivity)
                    ((LoginActivity)context).showErrorAds(100);
            }else
            if(response.has("redirect_uri")){ // если вход нужно продолжить на сайте
                intent.putExtra("url", response.getString("redirect_uri"));
                ((Activity) context).startActivityForResult(intent, 1); // токен вернется в onActivityResult
                if(context instanceof LoginActivity)
                    ((LoginActivity)context).showErrorAds(100);
            }else
            { //вероятно это логин и пароль не верный
                // A reply with none of the handled keys and no "error" throws JSONException here
                // and ends in the catch with the network message.
                String error = response.getString("error");
                if(error.equals("invalid_client"))
                    Help.message(context.getString(R.string.error_login_or_pass)); // пишем
                else
                if(error.equals("vk_error")) //пользователь из списка заблокированных
                    Help.message(context.getString(R.string.error_login_or_pass));
                else {
                    // Any other error code falls back to the web login, with no url extra on the
                    // intent.
                    Help.message(context.getString(R.string.login_in_sdk));
                    ((Activity) context).startActivityForResult(intent, 1);
                }
                if(context instanceof LoginActivity)
                    ((LoginActivity)context).showErrorAds(100);
            }
        } catch (JSONException e) {
            // Reached when an expected field is missing or has the wrong type, for example a
            // user_id reply without access_token.
            GLog.error("LoginVK", "onPostExecute", String.valueOf(e));
            Help.message(context.getString(R.string.login_in_network));
            if(context instanceof LoginActivity)
                ((LoginActivity)context).showErrorAds(100);
        }
    }

}
