/*
 * Robolectric tests of the platform login and exit flow against a local PlatformServer stub. Each
 * test starts the app, clears Unity's messages and calls init, which sends the state-0 message
 * itself. Messages are counted from there: index 0 is init's, and later indexes are answers or
 * further inits. Server error codes show only in the log under the library's tag, while a network
 * failure shows a toast.
 */
package com.prisaren.hjh.hxtvcontentplatformlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rennovex.math.App;
import com.rennovex.math.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class ContentPlatformTest {

    private PlatformServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The stub accepts only this key and secret. The tests pass the same pair to init, and a
        // different secret triggers its error.
        server = new PlatformServer("app-key", "app-secret");
        activity = App.start();
        // Clears what start-up sent, so index 0 below is init's message.
        UnityPlayer.messages.clear();
        HxTvContentPlatformLibUtil.init(activity, "app-key", "app-secret", "Platform", "OnLogin");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The n-th message Unity got, once it is there. */
    private static JsonObject message(int n) {
        // Waits instead of reading at once, because platform replies come back asynchronously on
        // the main thread.
        assertTrue("Unity got message " + n, App.await(() -> UnityPlayer.messages.size() > n));
        String[] message = UnityPlayer.messages.get(n);
        assertEquals("Platform", message[0]);
        assertEquals("OnLogin", message[1]);
        return JsonParser.parseString(message[2]).getAsJsonObject();
    }

    @Test
    public void initSendsStateZero() {
        // State 0 with empty ids means no login has happened yet.
        assertEquals("{\"loginCode\":0,\"loginId\":\"\",\"loginMsg\":\"\",\"familyId\":\"\"}", UnityPlayer.messages.get(0)[2]);
    }

    @Test
    public void loginThenExitSendStatesOneAndTwoWithTheServersIds() {
        HxTvContentPlatformLibUtil.getContentPlatformLogin();
        JsonObject login = message(1);
        assertEquals(1, login.get("loginCode").getAsInt());
        assertEquals("登录成功!", login.get("loginMsg").getAsString());
        assertEquals("family-1", login.get("familyId").getAsString());
        // The token is whatever the stub issued. The test needs it only to be non-empty so it can
        // compare it with the exit.
        String token = login.get("loginId").getAsString();
        assertFalse(token.isEmpty());

        HxTvContentPlatformLibUtil.getContentPlatformExit();
        JsonObject exit = message(2);
        assertEquals(2, exit.get("loginCode").getAsInt());
        // The exit reports the same token and family id that the login received.
        assertEquals(token, exit.get("loginId").getAsString());
        assertEquals("family-1", exit.get("familyId").getAsString());
        assertEquals("退出成功", exit.get("loginMsg").getAsString());
    }

    @Test
    public void aLoginErrorCodeIsOnlyLoggedAndKeepsTheToken() {
        HxTvContentPlatformLibUtil.getContentPlatformLogin();
        String token = message(1).get("loginId").getAsString();

        // Re-initialising with a wrong secret sends another state-0 message, which becomes message
        // 2.
        HxTvContentPlatformLibUtil.init(activity, "app-key", "wrong-secret", "Platform", "OnLogin");
        HxTvContentPlatformLibUtil.getContentPlatformLogin();
        assertTrue(App.await(() -> ShadowLog.getLogsForTag("---HXTvRennoVexLib:").stream().anyMatch(l -> l.msg.startsWith("-505--"))));
        // Three messages: init, the login, and the second init. The refused login added none.
        assertEquals(3, UnityPlayer.messages.size());

        // Restoring the secret sends message 3, so the exit answer is message 4 and still carries
        // the first token.
        HxTvContentPlatformLibUtil.init(activity, "app-key", "app-secret", "Platform", "OnLogin");
        HxTvContentPlatformLibUtil.getContentPlatformExit();
        assertEquals(token, message(4).get("loginId").getAsString());
    }

    @Test
    public void exitBeforeAnyLoginIsATokenError() {
        HxTvContentPlatformLibUtil.getContentPlatformExit();
        // With no token the exit is refused with -403, and Unity gets nothing beyond init's
        // message.
        assertTrue(App.await(() -> ShadowLog.getLogsForTag("---HXTvRennoVexLib:").stream().anyMatch(l -> l.msg.startsWith("-403--"))));
        assertEquals(1, UnityPlayer.messages.size());
    }

    @Test
    public void noAnswerGivesTheToast() {
        // Stopping the stub first makes the call fail with no answer, which reaches onFailure and
        // the toast.
        server.stop();
        HxTvContentPlatformLibUtil.getContentPlatformLogin();
        assertTrue(App.await(() -> "网络不畅，请稍后再试".equals(ShadowToast.getTextOfLatestToast())));
    }
}
