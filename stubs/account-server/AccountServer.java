// Stand-in for the app's account (sign-in) service: verification codes (printed here instead of
// sent by SMS), register/reset password, log in and change password, all in memory.
// Run: java stubs/account-server/AccountServer.java <port>   (listens on 127.0.0.1)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Serves every path through one handler: parameters come from a POST body or else the query
 * string, answer picks the reply by path, and codes and passwords sit in two static maps keyed by
 * phone. Success replies carry code "0" and failures code "1" with a message, all with HTTP status
 * 200.
 */
public class AccountServer {
    private static final Map<String, String> codes = new HashMap<>();
    private static final Map<String, String> passwords = new HashMap<>();
    private static final Random random = new Random();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String form = "POST".equals(ex.getRequestMethod())
                        ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                        : ex.getRequestURI().getRawQuery();
                Map<String, String> p = new HashMap<>();
                for (String pair : form == null ? new String[0] : form.split("&")) {
                    String[] kv = pair.split("=", 2);
                    p.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
                byte[] out = (answer(ex.getRequestURI().getPath(), p) + "\n").getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, out.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(out);
                }
            }
        });
        server.start();
        System.out.println("account server on 127.0.0.1:" + args[0]);
    }

    private static String answer(String path, Map<String, String> p) {
        String phone = p.get("phone");
        switch (path) {
            case "/getVerificationCode":
            case "/getCodeForPassword":
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(phone, code);
                System.out.println("code for " + phone + ": " + code);
                return "{\"code\":\"0\"}";
            case "/registerOrResetPw":
                if (p.get("code") == null || !p.get("code").equals(codes.get(phone))) return fail("验证码错误");
                passwords.put(phone, p.get("password"));
                return "{\"code\":\"0\"}";
            case "/login":
                if (p.get("password") == null || !p.get("password").equals(passwords.get(phone))) return fail("手机号或密码错误");
                return "{\"code\":\"0\",\"data\":{\"phone\":\"" + phone + "\"}}";
            case "/updatePassword":
                if (p.get("oldPw") == null || !p.get("oldPw").equals(passwords.get(phone))) return fail("旧密码不正确");
                passwords.put(phone, p.get("password"));
                return "{\"code\":\"0\"}";
            default:
                return fail("未知接口");
        }
    }

    // non-ASCII goes out as JSON unicode escapes, so any client charset reads it
    private static String fail(String msg) {
        StringBuilder sb = new StringBuilder("{\"code\":\"1\",\"msg\":\"");
        for (char c : msg.toCharArray()) sb.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        return sb.append("\"}").toString();
    }
}
