/*
 * Exercises isDownloadPermitted, which returns a policy code built from the active network, the
 * battery, the network preference set through VocConfigBuilder and the time-of-day window. setUp
 * opens every gate: an all-day window, 90% and charging, and Wi-Fi. Each test then changes one
 * input with a sticky battery broadcast, a shadowed active network or a new builder, and checks
 * the code. The manager is built once per test and still sees these later changes, so those inputs
 * are read on each call. Only the emptied window is checked on a newly built manager.
 */
package com.akamai.android.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.akamai.android.sdk.VocConfigBuilder;
import com.akamai.android.sdk.VocNetworkPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AnaDownloadPolicyManagerTest {
    private Context context;
    private AnaDownloadPolicyManager policy;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The window is written before the manager is constructed, and "0-24" lets the tests pass
        // at any hour.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("tod_policy", "0-24").commit();
        policy = new AnaDownloadPolicyManager(context);
        battery(90, true);
        network(ConnectivityManager.TYPE_WIFI, 0);
    }

    private void battery(int level, boolean plugged) {
        // With a scale of 100 the level is the percentage itself. A plugged value of 0 means
        // running on battery, and AC counts as charging.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0));
    }

    private void network(int type, int subtype) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The subtype matters only for mobile networks: LTE and EDGE are treated differently under
        // WIFI3G below.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void theNetworkPreferenceSetByTheAppDecides() {
        VocConfigBuilder config = new VocConfigBuilder(context);
        config.networkPreference(VocNetworkPreference.NODOWNLOAD);
        // The builder's setting takes effect with no build call, so preferences here change
        // between the calls on the same manager.
        assertEquals(AnaDownloadPolicyManager.POLICY_DOWNLOAD_NOT_PERMITTED, policy.isDownloadPermitted());

        config.networkPreference(VocNetworkPreference.WIFI);
        assertEquals(AnaDownloadPolicyManager.POLICY_OK, policy.isDownloadPermitted());
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        // Under WIFI, an LTE connection is refused with POLICY_NO_WIFI, not POLICY_NO_NETWORK.
        assertEquals(AnaDownloadPolicyManager.POLICY_NO_WIFI, policy.isDownloadPermitted());

        config.networkPreference(VocNetworkPreference.WIFI3G);
        assertEquals(AnaDownloadPolicyManager.POLICY_OK, policy.isDownloadPermitted());
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        // WIFI3G accepts Wi-Fi, but an EDGE connection counts as no usable network.
        assertEquals(AnaDownloadPolicyManager.POLICY_NO_NETWORK, policy.isDownloadPermitted());
    }

    @Test
    public void theBatteryRulesApplyWhenNotCharging() {
        new VocConfigBuilder(context).networkPreference(VocNetworkPreference.WIFI).minBatteryLevelForPrefetch(50);
        battery(40, false);
        // A level of 40 is below the minimum of 50 while unplugged, so the battery rule refuses.
        assertEquals(AnaDownloadPolicyManager.POLICY_LOW_BATTERY, policy.isDownloadPermitted());
        battery(40, true);
        // The same 40% passes once plugged in, so the minimum level applies only when not
        // charging.
        assertEquals(AnaDownloadPolicyManager.POLICY_OK, policy.isDownloadPermitted());
        new VocConfigBuilder(context).prefetchOnlyWhenCharging(true);
        battery(80, false);
        // At 80% the level is above the minimum, so the refusal comes only from the charging
        // requirement.
        assertEquals(AnaDownloadPolicyManager.POLICY_NOT_CHARGING, policy.isDownloadPermitted());
    }

    @Test
    public void cellularDownloadsKeepToTheTimeOfDayPolicy() {
        new VocConfigBuilder(context).networkPreference(VocNetworkPreference.WIFICELLULAR);
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals(AnaDownloadPolicyManager.POLICY_OK, policy.isDownloadPermitted());
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("tod_policy", "").commit();
        // An empty window allows no time at all, so a cellular download is refused even on a
        // permitted network.
        assertEquals(AnaDownloadPolicyManager.POLICY_TOD_NOT_ALLOWED, new AnaDownloadPolicyManager(context).isDownloadPermitted());
    }
}
