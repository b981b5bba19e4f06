/*
 * Drives the settings screen and IABRepository through BillingClient test hooks under Robolectric.
 * The first test checks that the purchase button stays visible after a billing flow ends without a
 * purchase, and disappears once the main SKU is bought. The second checks that a purchase message
 * reaches an existing observer once and is not replayed to a later one. Each test starts from
 * Host.setUp and calls Host.settle so worker threads and posted main-thread tasks finish before
 * anything is asserted.
 */
package com.rallenex.mcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    @Test
    public void purchaseButtonWhileUnpaidFlowEndsUnpaidAndAPurchaseHidesIt() throws Exception {
        MainApplication app = (MainApplication) Host.setUp();
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        Host.settle();
        View button = controller.get().findViewById(R.id.inapp_purchase);
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        // The click sets the in-process flag at once, before any worker runs; settling lets the
        // flow finish and clear it.
        assertTrue(app.appContainer.getRepository().getBillingFlowInProcess().getValue());
        Host.settle();
        assertEquals(false, app.appContainer.getRepository().getBillingFlowInProcess().getValue());
        assertEquals(false, app.appContainer.getRepository().isPurchased(app.appContainer.sku_main).getValue());
        // Visibility is asserted only after a pause and resume, so the test relies on resume to
        // re-read the purchase state.
        controller.pause().resume();
        Host.settle();
        assertEquals(View.VISIBLE, button.getVisibility());

        BillingClient.purchaseForTest(app.appContainer.sku_main);
        controller.pause().resume();
        Host.settle();
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void newPurchaseOfSkuMainPostsTheThanksOnce() throws Exception {
        MainApplication app = (MainApplication) Host.setUp();
        SettingActivity owner = Robolectric.buildActivity(SettingActivity.class).setup().get();
        IABRepository repository = app.appContainer.getRepository();
        List<Integer> first = new ArrayList<>();
        List<Integer> later = new ArrayList<>();
        repository.getMessages().observe(owner, first::add);
        // A purchase of another SKU comes first to show that it posts no message; only SKU_MAIN
        // yields R.string.sku.
        BillingClient.purchaseForTest("other-sku");
        BillingClient.purchaseForTest(IABRepository.SKU_MAIN);
        assertEquals(List.of(R.string.sku), first);
        // A plain LiveData replays its last value to a new observer, so an empty list here shows
        // the message is delivered once and not kept.
        repository.getMessages().observe(owner, later::add);
        assertEquals(List.of(), later);
    }
}
