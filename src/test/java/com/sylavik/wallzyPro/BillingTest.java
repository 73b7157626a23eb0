/*
 * Robolectric tests of the donation screen, of the paid-collection purchase path through
 * WallpaperAdapter and CollectionBuyActivity, and of both buy screens without billing. Each test
 * that needs billing first binds a PlayBillingService stub under the InAppBillingService component
 * and adds products to it. It then feeds purchase results straight into onActivityResult in place
 * of a real purchase flow.
 */
package com.sylavik.wallzyPro;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.billing.PlayBillingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * Once registered, a bindService call for this component connects to the stub, so this must
     * run before the screen under test binds.
     */
    static PlayBillingService bindBilling() {
        PlayBillingService billing = new PlayBillingService(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        return billing;
    }

    /**
     * Builds the extras a purchase result carries: the response code, purchase data JSON naming
     * the sku, and a signature.
     */
    static Intent purchase(int resultCode, String sku) {
        return new Intent().putExtra("RESPONSE_CODE", resultCode)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"t\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "s");
    }

    @Test
    public void donateListsOptionsCheapestFirstAndBuysThePickedOne() throws Exception {
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.config); // as MainActivity does
        PlayBillingService billing = bindBilling();
        // Prices are in micros, so 5000000 is $5. They are added out of order so the test shows
        // the screen sorts them.
        billing.addProduct("50_dollar_donation", "$50", 50000000);
        billing.addProduct("5_dollar_donation", "$5", 5000000);
        billing.addProduct("10_dollar_donation", "$10", 10000000);
        DonateUsActivity activity = Robolectric.setupActivity(DonateUsActivity.class);
        TestSupport.waitFor(() -> activity.findViewById(R.id.visibleLayout).getVisibility() == View.VISIBLE);
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        Button button = activity.findViewById(R.id.button);
        TextView text = activity.findViewById(R.id.textView);
        // Three options give a seek bar range of 0 to 2, and the screen starts on the middle one,
        // $10.
        assertEquals(2, seekBar.getMax());
        assertEquals("$10", button.getText().toString());
        seekBar.setProgress(0);
        assertEquals("$5", button.getText().toString());
        assertEquals("A coffee", text.getText().toString());
        seekBar.setProgress(2);
        assertEquals("A new font", text.getText().toString());

        button.performClick();
        // The purchase is started with the sku of the option picked, the last one at progress 2.
        assertEquals("50_dollar_donation", shadowOf(activity).getNextStartedActivity().getStringExtra("sku"));

        activity.onActivityResult(1001, Activity.RESULT_OK, purchase(0, "50_dollar_donation"));
        assertEquals("Thank you for the kind gesture.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void paidCollectionWallpaperOpensTheBuyScreenUntilBought() throws Exception {
        TestSupport.useServer();
        bindBilling().addProduct("collection_neon", "$1.99", 1990000);
        CollectionActivity collection = Robolectric.buildActivity(CollectionActivity.class,
                new Intent().putExtra("collection", "Neon Nights")).setup().get();
        TestSupport.waitFor(() -> collection.recyclerView.getAdapter() != null);
        WallpaperAdapter adapter = (WallpaperAdapter) collection.recyclerView.getAdapter();
        // Row 1 is the first wallpaper, Neon Street; row 0 is the collection's name header.
        WallpaperAdapter.ViewHolder row = adapter.createViewHolder(collection.recyclerView, adapter.getItemViewType(1));
        adapter.bindViewHolder(row, 1);
        // The collection is paid and its sku is not yet owned, so open() starts the buy screen.
        row.itemView.performClick();
        Intent buyIntent = shadowOf(collection).getNextStartedActivity();
        assertEquals(CollectionBuyActivity.class.getName(), buyIntent.getComponent().getClassName());
        assertEquals("collection_neon", buyIntent.getStringExtra("sku"));

        CollectionBuyActivity buy = Robolectric.buildActivity(CollectionBuyActivity.class, buyIntent).setup().get();
        TestSupport.waitFor(() -> buy.findViewById(R.id.visibleLayout).getVisibility() == View.VISIBLE);
        assertEquals("Neon Nights", ((TextView) buy.findViewById(R.id.textView)).getText().toString());
        Button button = buy.findViewById(R.id.button);
        assertEquals("Buy ($1.99)", button.getText().toString());
        button.performClick();
        assertEquals("collection_neon", shadowOf(buy).getNextStartedActivity().getStringExtra("sku"));

        // A cancelled result stores no owned sku and opens nothing.
        buy.onActivityResult(1001, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertNull(PreferenceStore.getInstance().getString("ownedSkus", null));
        assertNull(shadowOf(buy).getNextStartedActivity());
        buy.onActivityResult(1001, Activity.RESULT_OK, purchase(0, "collection_neon"));
        assertEquals("Collection Bought Successfully", ShadowToast.getTextOfLatestToast());
        // The wallpaper JSON handed to the buy screen comes back as the json extra of the opened
        // wallpaper screen.
        Intent opened = shadowOf(buy).getNextStartedActivity();
        assertEquals(WallpaperActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Neon Street", Wallpaper.parse(opened.getStringExtra("json")).title);

        // The stored owned sku now matches, so the same row opens the wallpaper screen directly.
        row.itemView.performClick();
        assertEquals(WallpaperActivity.class.getName(), shadowOf(collection).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutBillingTheBuyScreensClose() throws Exception {
        // No stub is bound here, so both screens finish on their own, and waitFor polls until they
        // do.
        Activity donate = Robolectric.setupActivity(DonateUsActivity.class);
        Activity buy = Robolectric.buildActivity(CollectionBuyActivity.class,
                new Intent().putExtra("sku", "nature_pack")).setup().get();
        TestSupport.waitFor(() -> donate.isFinishing() && buy.isFinishing());
    }
}
