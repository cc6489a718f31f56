/*
 * Checks that a launch after the first is not treated as a new user. The stored start count is set
 * to 1 before initAbTest; collectUserParams should then report is_new_user "0" and the count
 * should rise to 2. A tree that holds only a new-user experiment then assigns this user nothing.
 * The test has a class of its own so the first-launch flag starts fresh.
 */
package app.abtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Map;

import app.abtest.AbTestManager.FlowAssigner;
import storage.PrefsStore;
import util.DeviceInfo;

// A class of its own: AbTestManager keeps the first-launch flag for the life of the JVM, and each
// test class gets a fresh one, as a new launch of the app does.
@RunWith(RobolectricTestRunner.class)
public class AbTestReturningUserTest {
    @Test
    public void aLaunchAfterTheFirstIsNotANewUser() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PrefsStore.init(context);
        DeviceInfo.init(context);
        // Set before initAbTest, since initAbTest reads and raises this count.
        PrefsStore.instance.putInt("_app_start_times", 1); // the first launch counted itself
        AbTestManager.initAbTest(context);

        Map<String, Object> params = AbTestManager.collectUserParams(context);
        assertEquals("0", params.get("is_new_user"));
        // initAbTest raised the count from 1 to 2.
        assertEquals(2, PrefsStore.instance.getInt("_app_start_times", 0));
        // The same user, counted as new, would get vN.
        JSONObject newUsersOnly = new JSONObject("{flow_domain_group:[],flow_domain:[],flow_layer:[],"
                + "experiment:[{id:'eN',user_scope:'new',flow_percentage:100,variant_group:[{id:'vN',flow_percentage:100}]}]}");
        // The tree has no groups, domains or layers, so eN sits at the root.
        FlowAssigner.FlowTree tree = FlowAssigner.buildFlowTree(newUsersOnly);
        // With is_new_user "0" the user_scope 'new' experiment is skipped, so the list is empty.
        assertTrue(FlowAssigner.assignFlow("u1", tree, params, new HashSet<>()).isEmpty());
    }
}
