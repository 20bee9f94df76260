/*
 * Sends form parameters by POST and parses the reply body as JSON. When the system property named
 * by SERVER is set, URLs that start with the VK prefix have that prefix swapped for the property's
 * address, so the same calls reach another server; other URLs pass through unchanged.
 */
package tr.com.valmevo;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Scanner;

public class VKConnect {
    private static final String VK = "https://oauth.vk.com";
    /** Системное свойство (на устройстве не задано): адрес, который заменяет VK, например заглушка на этой машине */
    public static final String SERVER = "vk.oauth.server";

    /** POST параметров формой; JSON ответа, даже при ошибке HTTP, или null, если сервер недоступен */
    public static JSONObject connect(String url, List<NameValuePair> params) {
        String server = System.getProperty(SERVER);
        if (server != null && url.startsWith(VK))
            url = server + url.substring(VK.length());
        try {
            StringBuilder form = new StringBuilder();
            for (NameValuePair param : params)
                form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getName(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.getOutputStream().write(form.toString().getBytes("UTF-8"));
            // For status 400 and above the body is read from the error stream, so JSON error
            // replies such as a 401 invalid_client still parse and reach the caller.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            // The "\\A" delimiter makes next() return the whole body as one token. An empty body,
            // unparseable JSON or a refused connection all end in null.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (Exception e) {
            return null;
        }
    }
}
