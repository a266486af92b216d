/*
 * Drives the GuopanSDKCordova plugin through the host against GPApi. Before a call, a test can set
 * the answer for init, login, buy or exit with GPApi.setAnswerCode. Events the SDK raises, such as
 * logins, login errors and logouts, reach the page as kept results on the callback of
 * setEventListener, so a listener is registered before the calls that raise them.
 */
package lantanix.plugins.guopan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrivio.lobby.Host;
import com.flamingo.sdk.access.GPApi;
import com.flamingo.sdk.access.GPApiFactory;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GuopanSDKCordovaTest {

    /**
     * One purchase argument: the product, price, order and player fields, and a sub_rate of 10.
     */
    private static final String PAYMENT = "[{\"productid\":\"p1\",\"Label\":\"Gems\",\"price\":\"6\",\"orderid\":\"o1\","
            + "\"reserved\":\"\",\"sub_playerid\":\"u1\",\"sub_playername\":\"Ann\",\"sub_serverid\":\"s1\",\"sub_rate\":10}]";

    private Host host = new Host();

    @After
    public void tearDown() {
        host.destroy();
        // Answer codes are held in GPApi across tests, so each is set back to null after every
        // test.
        for (String call : new String[] {"init", "login", "buy", "exit"}) {
            GPApi.setAnswerCode(call, null);
        }
    }

    private void assertLogsIn(String listener) throws Exception {
        host.call("GuopanSDKCordova", "login", "[]");
        String event = host.results(listener).get(0);
        // A login event is a kept multipart result: the event name, then a JSON object.
        assertTrue(event, event.matches("OK keep \"onLogin\" \\| \\{.*\\}"));
        // Only the form of the uin, guest plus digits, and of the token, word characters, is
        // matched.
        assertTrue(event, event.contains("\"appid\":\"your-guopan-app-id\"") && event.contains("\"sdkName\":\"guopan\"")
                && event.matches(".*\"uin\":\"guest\\d+\".*") && event.matches(".*\"token\":\"\\w+\".*"));
    }

    @Test
    public void initAndLoginAnswerOnceTheSdkIsSetUp() throws Exception {
        // init answers with the app id once the SDK set-up at activity start has succeeded.
        assertEquals(List.of("OK \"your-guopan-app-id\""), host.results(host.call("GuopanSDKCordova", "init", "[]")));
        assertLogsIn(host.call("GuopanSDKCordova", "setEventListener", "[]"));
    }

    @Test
    public void anActivityStartedAgainSetsTheSdkUpAgain() throws Exception {
        // A second activity must set the SDK up again before init and login work.
        host.destroy();
        host = new Host();
        assertEquals(List.of("OK \"your-guopan-app-id\""), host.results(host.call("GuopanSDKCordova", "init", "[]")));
        assertLogsIn(host.call("GuopanSDKCordova", "setEventListener", "[]"));
    }

    @Test
    public void initAnswersTheSdkErrorWhenSetUpFailed() throws Exception {
        host.destroy();
        // The init code is set before the new host is built, because set-up runs as the activity
        // starts and init only reports its outcome.
        GPApi.setAnswerCode("init", 1);
        host = new Host();
        assertEquals(List.of("ERROR 1"), host.results(host.call("GuopanSDKCordova", "init", "[]")));
    }

    @Test
    public void loginFailuresAndSdkLogoutsRaiseEvents() throws Exception {
        String listener = host.call("GuopanSDKCordova", "setEventListener", "[]");
        GPApi.setAnswerCode("login", 1);
        host.call("GuopanSDKCordova", "login", "[]");
        GPApi api = (GPApi) GPApiFactory.getGPApi();
        api.raiseLogout();
        api.raiseSwitchAccount();
        List<String> events = host.results(listener);
        // A login answer of 1 raises onError with errCode -401; a logout and an account switch
        // each raise onLogout.
        assertTrue(events.get(0), events.get(0).startsWith("OK keep \"onError\" | {") && events.get(0).contains("\"errCode\":\"-401\""));
        assertEquals(List.of("OK keep \"onLogout\"", "OK keep \"onLogout\""), events.subList(1, events.size()));
    }

    @Test
    public void setRoleDataUploadsTheRoleWithTheTypeOfItsEvent() throws Exception {
        // Each role event maps to its upload type: createrole 102, entergame 100, levelup 101.
        String[][] events = {{"createrole", "102"}, {"entergame", "100"}, {"levelup", "101"}};
        for (String[] event : events) {
            ShadowLog.clear();
            String id = host.call("GuopanSDKCordova", "setRoleData", "[\"" + event[0]
                    + "\", {\"userid\":\"u1\",\"rolename\":\"Ann\",\"rolelevel\":\"3\",\"appid\":\"s1\"}]");
            assertEquals(List.of("OK \"OK\""), host.results(id));
            assertEquals("player info type " + event[1] + " id u1 name Ann level 3 server s1 single",
                    ShadowLog.getLogsForTag("GPApi").get(0).msg);
        }
    }

    @Test
    public void purchaseAnswersByTheSdkCode() throws Exception {
        // With no code set, the purchase fails with -210 and the SDK's message; code 3 answers OK,
        // and code 2 fails with -220.
        assertEquals(List.of("ERROR -210 | \"用户取消\""), host.results(host.call("GuopanSDKCordova", "purchase", PAYMENT)));
        GPApi.setAnswerCode("buy", 3);
        assertEquals(List.of("OK \"OK\""), host.results(host.call("GuopanSDKCordova", "purchase", PAYMENT)));
        GPApi.setAnswerCode("buy", 2);
        assertEquals(List.of("ERROR -220 | \"余额不足\""), host.results(host.call("GuopanSDKCordova", "purchase", PAYMENT)));
    }

    @Test
    public void exitCancelledAnswersErrorZero() throws Exception {
        // With no code set, exit answers ERROR 0.
        assertEquals(List.of("ERROR 0"), host.results(host.call("GuopanSDKCordova", "exit", "[]")));
    }
}
