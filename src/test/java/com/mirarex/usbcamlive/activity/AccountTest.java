/*
 * Drives the real account screens under Robolectric against a separate server process, pointing
 * the app at it through the usbcamlive.server system property. The server's first output line
 * shows it is up. Each later line ends in a six-character code, which a reader thread queues for
 * nextCode. Tests type into views and click, then wait with await, since requests run off the main
 * thread. Each test uses its own phone number because the server and its accounts last across
 * tests.
 */
package com.mirarex.usbcamlive.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.mirarex.usbcamlive.R;
import com.mirarex.usbcamlive.utils.HttpRequestUtil;
import com.mirarex.usbcamlive.utils.NoDoubleClickListener;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Log-in, user centre, register, change and reset password against the account stand-in (stubs/account-server), started here on a free local port. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private static final String PW = "abc12345";
    private static final String NEW_PW = "xyz98765";
    /**
     * Filled by the reader thread and drained by nextCode; the format-check test expects it empty,
     * showing that no code was requested.
     */
    private static final BlockingQueue<String> codes = new LinkedBlockingQueue<>();
    private static Process server;
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        // Binding port 0 lets the OS pick a free port; the socket is closed so the server process
        // can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        launchServer();
        System.setProperty("usbcamlive.server", "http://127.0.0.1:" + port);
        // Confirms HttpRequestUtil.login was built from this property, so requests in these tests
        // reach the local server.
        assertEquals("http://127.0.0.1:" + port + "/login", HttpRequestUtil.login);
    }

    private static void launchServer() throws Exception {
        // Runs the server source file directly on the same JDK; stderr is merged into stdout so
        // one reader drains both.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/account-server/AccountServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // readLine blocks until the server prints its first line; null means the process ended
        // before starting.
        assertNotNull("account server did not start", out.readLine());
        new Thread() {
            @Override
            public void run() {
                try {
                    for (String line; (line = out.readLine()) != null; ) {
                        // Only the last six characters of each line are kept as a code; the thread
                        // ends when the stream closes with the process.
                        codes.add(line.substring(line.length() - 6));
                    }
                } catch (Exception ignored) {
                }
            }
        }.start();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Test
    public void registerLandsOnLogin() {
        // register returns the intent the register screen starts next, which must target
        // LoginActivity.
        assertEquals(LoginActivity.class.getName(), register("13800000001").getComponent().getClassName());
    }

    @Test
    public void loginSavesUserAndOpensCentre() {
        register("13800000002");
        assertEquals(CenterActivity.class.getName(), login("13800000002", PW).getComponent().getClassName());
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("userShare", 0);
        assertEquals("13800000002", JSONObject.parseObject(sp.getString("user", null)).getString("phone"));
        // getBoolean defaults to true here, so the test passes only if login wrote wxUser as
        // false.
        assertFalse(sp.getBoolean("wxUser", true));
    }

    @Test
    public void centreShowsPhoneAndOpensPasswordChange() {
        register("13800000003");
        // The intent from login starts the centre, so the centre gets whatever extras login sent.
        CenterActivity centre = Robolectric.buildActivity(CenterActivity.class, login("13800000003", PW)).setup().get();
        assertEquals("13800000003", ((TextView) centre.findViewById(R.id.tv_phone)).getText().toString());
        centre.findViewById(R.id.tv_change_password).performClick();
        assertEquals(PasswordActivity.class.getName(), next(centre).getComponent().getClassName());
    }

    @Test
    public void changePasswordReturnsToCentreAndNewOneLogsIn() {
        PasswordActivity pa = passwordScreen("13800000004");
        fill(pa, R.id.et_oldPw, PW, R.id.et_newPw, NEW_PW, R.id.et_confirm, NEW_PW);
        pa.findViewById(R.id.tv_save).performClick();
        assertEquals(CenterActivity.class.getName(), next(pa).getComponent().getClassName());
        assertEquals(CenterActivity.class.getName(), login("13800000004", NEW_PW).getComponent().getClassName());
        // Both the change and the later login must leave no request thread running.
        assertRequestThreadsEnd();
    }

    @Test
    public void wrongOldPasswordShowsServerMsg() {
        PasswordActivity pa = passwordScreen("13800000005");
        fill(pa, R.id.et_oldPw, "wrong1234", R.id.et_newPw, NEW_PW, R.id.et_confirm, NEW_PW);
        pa.findViewById(R.id.tv_save).performClick();
        // The expected toast is the message the server returns for a wrong old password.
        assertEquals("旧密码不正确", await(new Callable<String>() {
            @Override
            public String call() {
                return ShadowToast.getTextOfLatestToast();
            }
        }));
    }

    @Test
    public void resetWithFreshCodeReturnsToCentreAndNewOneLogsIn() {
        PasswordActivity pa = passwordScreen("13800000006");
        pa.findViewById(R.id.tv_forget_password).performClick();
        ResetPwActivity reset = Robolectric.buildActivity(ResetPwActivity.class, next(pa)).setup().get();
        // Clicking tv_code makes the server print a fresh code, which nextCode waits for.
        reset.findViewById(R.id.tv_code).performClick();
        fill(reset, R.id.et_code, nextCode(), R.id.et_newPw, NEW_PW, R.id.et_confirm, NEW_PW);
        reset.findViewById(R.id.tv_save).performClick();
        assertEquals(CenterActivity.class.getName(), next(reset).getComponent().getClassName());
        assertEquals(CenterActivity.class.getName(), login("13800000006", NEW_PW).getComponent().getClassName());
        assertRequestThreadsEnd();
    }

    @Test
    public void replyWithoutBodyShowsNetworkHint() throws Exception {
        server.destroy();
        // waitFor makes sure the port is free before the failing server binds it.
        server.waitFor();
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        failing.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) {
                try {
                    // Status 500 with length -1 sends a reply without a body to every request.
                    ex.sendResponseHeaders(500, -1);
                } catch (IOException ignored) {
                }
                ex.close();
            }
        });
        failing.start();
        try {
            RegisterActivity reg = Robolectric.setupActivity(RegisterActivity.class);
            fill(reg, R.id.et_phone, "13800000008");
            reg.findViewById(R.id.tv_code).performClick();
            assertEquals("请检查网络是否正常！", await(new Callable<String>() {
                @Override
                public String call() {
                    return ShadowToast.getTextOfLatestToast();
                }
            }));
            assertRequestThreadsEnd();
        } finally {
            failing.stop(0);
            // The real server is relaunched with a new reader thread, so later tests still have
            // one.
            launchServer();
        }
    }

    @Test
    public void registerFormatChecksShowHintAndSendNothing() throws Exception {
        RegisterActivity reg = Robolectric.setupActivity(RegisterActivity.class);
        View password = reg.findViewById(R.id.et_password);
        // This phone number fails the format check, so clicking tv_code shows a hint and requests
        // nothing.
        fill(reg, R.id.et_phone, "12345678901", R.id.et_password, "abcdefgh", R.id.et_confirmPw, "abcdefgh");
        reg.findViewById(R.id.tv_code).performClick();
        assertEquals("请输入正确的手机号格式", ShadowToast.getTextOfLatestToast());
        fill(reg, R.id.et_phone, "13800000007", R.id.et_code, "12");
        String[] toasts = {"请输入正确的密码格式", "两次密码不一致", "请输入正确的验证码"};
        String[] passwords = {"abcdefgh", PW, PW};
        String[] confirms = {"abcdefgh", "abc12346", PW};
        for (int i = 0; i < toasts.length; i++) {
            if (i > 0) {
                // Waits past NoDoubleClickListener.MIN_CLICK_DELAY_TIME so this click on
                // bt_register is not taken as a repeat of the previous one.
                Thread.sleep(NoDoubleClickListener.MIN_CLICK_DELAY_TIME + 50);
            }
            fill(reg, R.id.et_password, passwords[i], R.id.et_confirmPw, confirms[i]);
            // Moving focus from the password field to the confirm field runs the check that shows
            // tv_pwFormat; only the first case, abcdefgh, leaves it visible.
            password.requestFocus();
            reg.findViewById(R.id.et_confirmPw).requestFocus();
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, reg.findViewById(R.id.tv_pwFormat).getVisibility());
            reg.findViewById(R.id.bt_register).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        // Gives any late toast or request time to appear before counting: one phone hint plus
        // three register hints makes four.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ShadowToast.shownToastCount());
        assertNull(shadowOf(reg).getNextStartedActivity());
        assertTrue(codes.isEmpty());
    }

    private Intent register(String phone) {
        RegisterActivity reg = Robolectric.setupActivity(RegisterActivity.class);
        fill(reg, R.id.et_phone, phone, R.id.et_password, PW, R.id.et_confirmPw, PW);
        reg.findViewById(R.id.tv_code).performClick();
        fill(reg, R.id.et_code, nextCode());
        reg.findViewById(R.id.bt_register).performClick();
        return next(reg);
    }

    private Intent login(String phone, String pw) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        fill(login, R.id.et_phone, phone, R.id.et_password, pw);
        login.findViewById(R.id.bt_login).performClick();
        return next(login);
    }

    /** Registers, logs in and goes from the user centre to the change-password screen. */
    private PasswordActivity passwordScreen(String phone) {
        register(phone);
        CenterActivity centre = Robolectric.buildActivity(CenterActivity.class, login(phone, PW)).setup().get();
        centre.findViewById(R.id.tv_change_password).performClick();
        return Robolectric.buildActivity(PasswordActivity.class, next(centre)).setup().get();
    }

    private static void fill(Activity a, Object... idsAndTexts) {
        // The arguments alternate between a view id and its text.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((EditText) a.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
    }

    private static Intent next(Activity a) {
        return await(new Callable<Intent>() {
            @Override
            public Intent call() {
                // getNextStartedActivity consumes the intent, so each started activity is returned
                // once.
                return shadowOf(a).getNextStartedActivity();
            }
        });
    }

    /** Each request runs on its own thread, which must end once the screen has its answer. */
    private static void assertRequestThreadsEnd() {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                    for (StackTraceElement frame : stack) {
                        // Matches frames of nested or anonymous classes of the four request
                        // screens; returning null keeps await polling until no such frame is left.
                        if (frame.getClassName().matches(".*\\.(Login|Register|ResetPw|Password)Activity\\$.*")) {
                            return null;
                        }
                    }
                }
                return true;
            }
        });
    }

    private static String nextCode() {
        return await(new Callable<String>() {
            @Override
            public String call() {
                return codes.poll();
            }
        });
    }

    /** The activities answer on their own threads: idle the main looper until a result shows. */
    private static <T> T await(Callable<T> result) {
        try {
            // 500 polls with 20 ms sleeps give the 10 s limit. Each poll first runs pending
            // main-looper work, so queued toasts and activity starts take effect.
            for (int i = 0; i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                T value = result.call();
                if (value != null) {
                    return value;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Any exception from the probe is rethrown as an AssertionError, so it fails the test.
            throw new AssertionError(e);
        }
        fail("no answer within 10 s");
        return null;
    }
}
