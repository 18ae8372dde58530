package cn.zalmedor.workspace;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.ServiceNodeStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ServiceNodesTest {
    @Before public void nodes() throws Exception { ServiceNodeStandIn.start(); }

    @Test public void aFailedNodeHandsThePreferenceOn() {
        // ordered gives the three node bases in order of preference. The first assertion fixes
        // that there are exactly three distinct ones.
        String[] first = ServiceNodes.ordered();
        assertEquals(3, Arrays.stream(first).distinct().count());
        // Failing a node that is not first leaves the head where it is.
        ServiceNodes.failed(first[1]);
        assertEquals(first[0], ServiceNodes.ordered()[0]);
        // Once the head fails, the head changes to another of the same three bases, not to a new
        // one.
        ServiceNodes.failed(first[0]);
        String next = ServiceNodes.ordered()[0];
        assertTrue(!next.equals(first[0]) && Arrays.asList(first).contains(next));
    }

    @Test public void requestsMoveToTheNextNodeOnlyOnNetworkErrors() throws Exception {
        List<String> tried = new ArrayList<>();
        // post hands each base to the lambda in turn. The IOException from the first call makes it
        // move on, and the second call's JSON is returned as the answer.
        JSONObject answer = DzscApiRoutes.post(base -> {
            tried.add(base);
            if (tried.size() == 1) throw new IOException("down");
            return new JSONObject(java.util.Collections.singletonMap("base", base));
        });
        assertEquals(2, tried.size());
        assertTrue(tried.get(0).endsWith("/api/"));
        assertEquals(tried.get(1), answer.getString("base"));
    }

    @Test public void theLoginServiceRefusalReachesTheUser() throws Exception {
        try {
            new CdkLoginClient.Call().execute("ABCD-1234");
            fail("logged in");
        } catch (CdkLoginClient.LoginException refused) {
            assertEquals("CDK 无效或已过期", refused.getMessage());
        }
    }

    @Test public void onlyDownloadsFromTheKnownNodesAreAccepted() throws Exception {
        try {
            // A URL whose host is not one of the nodes makes downloadUrls throw IOException
            // instead of returning links.
            ServiceNodes.downloadUrls("https://elsewhere.example/app.apk");
            fail("accepted a foreign host");
        } catch (IOException expected) {
            // refused
        }
    }

    @Test public void aBoundPageStaysOnlyWhileItsBindingMatches() {
        // With every argument matching, the result is 1. Changing the number to 4 against "3", or
        // the second flag to false, gives 2. A null second flag gives 3.
        assertEquals(1, DzscCdkCheckPolicy.classify(true, true, true, "dzsc", 3, "r", "b", "3", "r", "b"));
        assertEquals(2, DzscCdkCheckPolicy.classify(true, true, true, "dzsc", 4, "r", "b", "3", "r", "b"));
        assertEquals(2, DzscCdkCheckPolicy.classify(true, false, true, "dzsc", 3, "r", "b", "3", "r", "b"));
        assertEquals(3, DzscCdkCheckPolicy.classify(true, null, true, "dzsc", 3, "r", "b", "3", "r", "b"));
        DzscCdkCheckPolicy policy = new DzscCdkCheckPolicy();
        // mayRetry is false before any verified call.
        assertTrue(!policy.mayRetry(0));
        policy.verified(1000);
        // After verified(1000), a retry is allowed at exactly 1000 + 300000 but not one
        // millisecond later.
        assertTrue(policy.mayRetry(1000 + 300_000));
        assertTrue(!policy.mayRetry(1001 + 300_000));
    }
}
