// Stand-in for VK's sign-in server (oauth.vk.com), which can't be had here: on 127.0.0.1 it answers
// POST /token with grant_type=password from the accounts it is given, and serves its captcha images.
package vk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

public class SignInServer {
    public static final String CAPTCHA = "captcha", VALIDATION = "validation"; // account marks
    private static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111",
            "111001111001111", "101101111001001", "111100111001111", "111100111101111", "111001001001001",
            "111101111101111", "111101111001111"}; // 3x5 pixels each
    private final Map<String, String[]> accounts = new ConcurrentHashMap<>(); // login -> password, user id, mark
    public final Map<String, String> captchas = new ConcurrentHashMap<>(); // sid -> code
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public SignInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/token", this::token);
        server.createContext("/captcha", this::captcha);
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** mark: null, CAPTCHA or VALIDATION */
    public void add(String login, String password, int userId, String mark) {
        accounts.put(login, new String[]{password, String.valueOf(userId), mark});
    }

    public void stop() {
        server.stop(0);
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&"))
            form.put(pair.replaceAll("=.*", ""), URLDecoder.decode(pair.replaceAll("^[^=]*=?", ""), "UTF-8"));
        String login = form.getOrDefault("username", ""), password = form.getOrDefault("password", "");
        String[] account = accounts.get(login);
        String answer;
        int status = 401;
        // This stub checks only grant_type, username and password and ignores every other field,
        // unlike VK's token endpoint, which also requires the app's client_id and client_secret.
        if (!"password".equals(form.get("grant_type")) || login.isEmpty() || password.isEmpty()) {
            status = 400;
            answer = "{\"error\":\"invalid_request\",\"error_description\":\"username and password are required\"}";
        } else if (account == null || !account[0].equals(password)) {
            answer = "{\"error\":\"invalid_client\",\"error_description\":\"Username or password is incorrect\"}";
        } else if (CAPTCHA.equals(account[2])
                && !form.getOrDefault("captcha_key", "").equals(captchas.remove(form.getOrDefault("captcha_sid", "")))) {
            String sid = String.valueOf(random.nextInt(Integer.MAX_VALUE));
            captchas.put(sid, String.format("%04d", random.nextInt(10000)));
            answer = "{\"error\":\"need_captcha\",\"captcha_sid\":\"" + sid + "\",\"captcha_img\":\"" + address() + "/captcha?sid=" + sid + "\"}";
        } else if (VALIDATION.equals(account[2])) {
            answer = "{\"error\":\"need_validation\",\"redirect_uri\":\"" + address() + "/security_check?user_id=" + account[1] + "\"}";
        } else {
            status = 200;
            answer = "{\"access_token\":\"" + Long.toHexString(random.nextLong()) + "\",\"expires_in\":0,\"user_id\":" + account[1] + "}";
        }
        byte[] body = answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The code of ?sid= in black on white, 4 image pixels to a font pixel; an unknown sid draws none */
    private void captcha(HttpExchange exchange) throws IOException {
        String code = captchas.getOrDefault(String.valueOf(exchange.getRequestURI().getQuery()).replace("sid=", ""), "");
        BufferedImage image = new BufferedImage(code.length() * 16 + 4, 28, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++) {
                int digit = (x - 4) / 16, column = (x - 4) % 16 / 4, row = (y - 4) / 4;
                boolean ink = x >= 4 && y >= 4 && column < 3 && row < 5
                        && DIGITS[code.charAt(digit) - '0'].charAt(row * 3 + column) == '1';
                image.setRGB(x, y, ink ? 0 : 0xFFFFFF);
            }
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            ImageIO.write(image, "png", out);
        }
    }
}
