/*
 * Drives the mediation test-suite screens under Robolectric: launching from an initialized SDK
 * into the main list, the network detail screen, the ad-unit screen with its slots, and the slot
 * screen that loads and shows a test ad. Each screen is built from the intent an earlier click
 * produced, and configs travel as serializable extras under adn_config, rit_config and
 * water_fall_config, the keys the activities read. Some tests touch static state such as the SDK
 * init and AdnVersionUtils.adapterMap, so cleanup order matters.
 */
package com.bytedance.sdk.openadsdk.mtestsuite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.bytedance.sdk.openadsdk.api.init.PAGMConfig;
import com.bytedance.sdk.openadsdk.api.init.PAGMSdk;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadCallback;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest;
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;
import com.bytedance.sdk.openadsdk.api.PAGMInitSuccessModel;
import com.bytedance.sdk.openadsdk.mediation.adapter.PAGMAdapter;
import com.bytedance.sdk.openadsdk.mtestsuite.act.AdRitDetailActivity;
import com.bytedance.sdk.openadsdk.mtestsuite.act.AdSlotDetailActivity;
import com.bytedance.sdk.openadsdk.mtestsuite.act.AdnDetailActivity;
import com.bytedance.sdk.openadsdk.mtestsuite.act.AdnMainActivity;
import com.bytedance.sdk.openadsdk.mtestsuite.api.PAGMTestSuite;
import com.bytedance.sdk.openadsdk.mtestsuite.model.AdRitInfo;
import com.bytedance.sdk.openadsdk.mtestsuite.model.AdnConfig;
import com.bytedance.sdk.openadsdk.mtestsuite.model.CallbackItem;
import com.bytedance.sdk.openadsdk.mtestsuite.model.WaterfallConfig;
import com.bytedance.sdk.openadsdk.mtestsuite.util.AdnVersionUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TestSuiteScreensTest {

    /**
     * Builds the row with no recycled view and clicks it, so this depends on getView attaching the
     * click handler; returns the intent the click started, or null when none was started.
     */
    private static Intent clickRow(Activity activity, ListAdapter adapter, ListView list, int position) {
        adapter.getView(position, null, list).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Runs every task currently posted to the paused main looper, so callbacks and UI updates
     * queued by the code under test finish before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchOpensTheMainListOfNetworksAndAdUnits() {
        // Initializes the SDK and requests one interstitial so that an app id and an ad unit are
        // recorded for the suite to list; the callbacks stay empty because only that recorded
        // state is checked.
        PAGMSdk.init(RuntimeEnvironment.getApplication(), new PAGMConfig.Builder().appId("app-7").build(),
                new PAGMSdk.PAGMInitCallback() {
                    @Override public void success(PAGMInitSuccessModel model) {}
                    @Override public void fail(PAGErrorModel error) {}
                });
        PAGInterstitialAd.loadAd("unit-7", new PAGInterstitialRequest(), new PAGInterstitialAdLoadCallback() {
            @Override public void onAdLoaded(PAGInterstitialAd ad) {}
            @Override public void onError(PAGErrorModel error) {}
        });
        idle();
        Application app = RuntimeEnvironment.getApplication();
        // Launching from the application context records the started intent on the application's
        // shadow, not on an activity.
        PAGMTestSuite.launchTestSuite(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AdnMainActivity.class.getName(), started.getComponent().getClassName());

        AdnMainActivity main = Robolectric.buildActivity(AdnMainActivity.class, started).setup().get();
        assertEquals(main.adnAdapter, main.adnList.getAdapter());
        // The SDK's own network first, then the heading and the ad unit the load asked for.
        Intent detail = clickRow(main, main.adnAdapter, main.adnList, 0);
        AdnConfig pangle = (AdnConfig) detail.getSerializableExtra("adn_config");
        assertEquals("app-7", pangle.getAppId());
        // The ad unit is expected on the last row, so its position comes from the count instead of
        // a fixed index.
        int last = main.adnAdapter.getCount() - 1;
        Intent rit = clickRow(main, main.adnAdapter, main.adnList, last);
        assertEquals(AdRitDetailActivity.class.getName(), rit.getComponent().getClassName());
        assertEquals("unit-7", ((AdRitInfo) rit.getSerializableExtra("rit_config")).getRitId());
    }

    @Test
    public void networkDetailShowsVersionsOrNotIntegrated() {
        // A built-in config with an app id and no app key: the missing key is shown as a dash and
        // the adapter version row stays enabled.
        AdnDetailActivity builtIn = openDetail(new AdnConfig("Pangle", "pangle", AdnConfig.TYPE_BUILT_IN, "app-1", null));
        assertEquals("app-1", builtIn.appIdText.getText().toString());
        assertEquals("—", builtIn.appKeyText.getText().toString());
        assertEquals("stand-in", builtIn.adnVersionText.getText().toString());
        assertTrue(builtIn.adapterVersionText.isEnabled());

        // An adapter-type network with nothing registered under its key shows Not integrated and
        // disables the adapter version row.
        AdnDetailActivity missing = openDetail(new AdnConfig("Other", "other", AdnConfig.TYPE_ADAPTER, null, null));
        assertEquals("Not integrated", missing.adnVersionText.getText().toString());
        assertFalse(missing.adapterVersionText.isEnabled());

        // Registered under "other", the same key the config below carries, which is how the detail
        // screen finds this adapter.
        AdnVersionUtils.adapterMap.put("other", new PAGMAdapter() {
            @Override public String getSDKVersionInfo() { return "9.1"; }
            @Override public String getAdapterVersion() { return "9.1.0"; }
        });
        AdnDetailActivity registered = openDetail(new AdnConfig("Other", "other", AdnConfig.TYPE_ADAPTER, null, null));
        // Cleared before the assertions so a failing one cannot leave the adapter in this static
        // map for later tests; the texts were already set when setup() returned.
        AdnVersionUtils.adapterMap.clear();
        assertEquals("9.1", registered.adnVersionText.getText().toString());
        assertEquals("9.1.0", registered.adapterVersionText.getText().toString());
    }

    private static AdnDetailActivity openDetail(AdnConfig config) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdnDetailActivity.class).putExtra("adn_config", config);
        return Robolectric.buildActivity(AdnDetailActivity.class, intent).setup().get();
    }

    @Test
    public void adUnitLoadsItsSlotsAndASlotOpensItsDetail() {
        // One slot with a normal id and one whose id is a single space, so the whitespace id is
        // checked apart from a valid one.
        List<WaterfallConfig> slots = new ArrayList<>();
        slots.add(new WaterfallConfig("good", "Pangle", 0, 8, false, 0));
        slots.add(new WaterfallConfig(" ", "Pangle", 0, 7, false, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdRitDetailActivity.class)
                .putExtra("rit_config", new AdRitInfo("unit-1", 8, slots));
        AdRitDetailActivity rit = Robolectric.buildActivity(AdRitDetailActivity.class, intent).setup().get();
        assertEquals("unit-1", rit.ritIdText.getText().toString());
        assertEquals(2, rit.adapter.getCount());

        // Loads the whole ad unit; after idling, the valid slot and the whitespace slot end with
        // different load statuses.
        rit.adLoadButton.performClick();
        idle();
        assertEquals(2, rit.adapter.getItem(0).getLoadStatus());
        assertEquals(3, rit.adapter.getItem(1).getLoadStatus());
        Intent slot = clickRow(rit, rit.adapter, rit.listView, 0);
        assertEquals(AdSlotDetailActivity.class.getName(), slot.getComponent().getClassName());
        assertEquals("good", ((WaterfallConfig) slot.getSerializableExtra("water_fall_config")).getSlotId());
    }

    @Test
    public void slotLoadsThenShowsATestAdListingEachCallback() {
        // Before any load the list already holds a row per expected callback, so item 4 can be
        // read by name; the config's field values decide the bidding label.
        AdSlotDetailActivity slot = openSlot(new WaterfallConfig("unit-2", "Pangle", 0, 7, true, 1));
        assertEquals("client bidding", slot.biddingText.getText().toString());
        assertEquals("onUserEarnedReward", slot.adapter.getItem(4).getName());

        // The same button loads and then shows: after a successful load its label becomes Show Ad,
        // and once the show ends it returns to Load Ad.
        slot.adLoadButton.performClick();
        idle();
        assertEquals("Show Ad", slot.adLoadButton.getText().toString());
        slot.adLoadButton.performClick();
        idle();
        // No row is in the error state, and the rows, in adapter order, are exactly these five
        // callbacks.
        assertEquals(Collections.emptyList(), errors(slot));
        assertEquals("[onAdLoaded, onAdShowed, onAdReturnRevenue, onUserEarnedReward, onAdDismissed]", names(slot));
        // Row 1's detail joins network, unit id and revenue with middle dots.
        assertEquals("pangle · unit-2 · revenue 0.001", slot.adapter.getItem(1).getDetail());
        assertEquals("Load Ad", slot.adLoadButton.getText().toString());
        // The splash container is hidden again once the show has ended; TextView.GONE is the
        // View.GONE constant.
        assertEquals(TextView.GONE, slot.splashContainer.getVisibility());

        // An empty id fails to load: the button then offers Reload, and exactly one error row
        // carries the code and message.
        AdSlotDetailActivity blank = openSlot(new WaterfallConfig("", "Pangle", 0, 8, false, 0));
        blank.adLoadButton.performClick();
        idle();
        assertEquals("Reload", blank.adLoadButton.getText().toString());
        assertEquals(Collections.singletonList("4001: Invalid ad unit id"), errors(blank));
    }

    private static AdSlotDetailActivity openSlot(WaterfallConfig config) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdSlotDetailActivity.class)
                .putExtra("water_fall_config", config);
        return Robolectric.buildActivity(AdSlotDetailActivity.class, intent).setup().get();
    }

    /**
     * Joins every row's callback name in List.toString form, such as [onAdLoaded, onAdShowed], for
     * one exact comparison.
     */
    private static String names(AdSlotDetailActivity slot) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < slot.adapter.getCount(); i++) names.add(slot.adapter.getItem(i).getName());
        return names.toString();
    }

    /**
     * Collects the detail text of rows in STATE_ERROR, in row order; an empty list means no
     * callback failed.
     */
    private static List<String> errors(AdSlotDetailActivity slot) {
        List<String> errors = new ArrayList<>();
        for (int i = 0; i < slot.adapter.getCount(); i++) {
            CallbackItem item = slot.adapter.getItem(i);
            if (item.getState() == CallbackItem.STATE_ERROR) errors.add(item.getDetail());
        }
        return errors;
    }
}
