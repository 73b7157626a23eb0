/*
 * Shows a dialog-styled screen that sells one in-app product, named by the sku extra, through the
 * Google Play in-app billing version 3 service. onCreate binds to the Play billing service. When
 * the connection arrives, LoadSkuTask looks up the product's price off the main thread and hands
 * the result to displayProduct, which reveals the content and wires the buy button. The button
 * opens Play's checkout with request code 1001. onActivityResult then reads the returned purchase
 * JSON, records the product id, opens WallpaperActivity with the wallpaperJson extra and closes.
 * billingService is shared by all of these steps and is null until the connection is made.
 */
package com.sylavik.wallzyPro;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectionBuyActivity extends AppCompatActivity {


    /**
     * Remote billing interface: null before onServiceConnected and again after a disconnect, so
     * every call through it has to come after the bind completes.
     */
    IInAppBillingService billingService;

    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
            // The product lookup starts here rather than in onCreate because it calls
            // billingService, which only exists once the bind has completed.
            new LoadSkuTask().execute();
        }
    };

    /**
     * Copied from the launching intent's extras in onCreate; each stays null if its extra is
     * absent. sku picks the product to look up, collection becomes the displayed title, and
     * wallpaperJson is forwarded to WallpaperActivity after a successful purchase.
     */
    String
        wallpaperJson,
        collection,
        sku;

    Button buyButton;
    TextView titleView;
    ProgressBar progressBar;
    ViewGroup contentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        AppStartTrace.setLauncherActivityOnCreateTime("com.sylavik.wallzyPro.CollectionBuyActivity");
        
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_buy_collection);
        // 80% of the screen width in pixels, truncated to an int: a 1080 px wide display gives 864
        // px.
        int dialogWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.8);
        getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Explicit intent for the Play Store's billing service; setting the package stops the bind
        // from resolving to any other app that exposes the same action.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        titleView = (TextView) findViewById(R.id.textView);
        buyButton = (Button) findViewById(R.id.button);
        contentLayout = (ViewGroup) findViewById(R.id.visibleLayout);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        Window window = this.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Assigning MATCH_PARENT here replaces the width given to setLayout above, so the
            // window ends up full width with its height wrapping the content.
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.windowAnimations = R.style.PauseDialogAnimation;
            window.setAttributes(params);
        }

        if (getIntent() != null) {
            if (getIntent().hasExtra("sku")) {
                sku = getIntent().getStringExtra("sku");
            }
        }

        if (getIntent() != null) {
            if (getIntent().hasExtra("collection")) {
                collection = getIntent().getStringExtra("collection");
            }
        }

        if (getIntent() != null) {
            if (getIntent().hasExtra("wallpaperJson")) {
                wallpaperJson = getIntent().getStringExtra("wallpaperJson");
            }
        }

        // Removes the window's default background so only what the layout itself draws is visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Bundle args = new Bundle();
        Analytics.getInstance(this).logEvent(Analytics.EVENT_SCREEN_OPEN, args);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unbinds only while billingService is non-null, which is how a held connection is
        // recorded.
        if (billingService != null) {
            unbindService(serviceConnection);
        }
    }

    /**
     * Runs on the main thread with LoadSkuTask's result. A null item means the lookup failed or
     * returned nothing, and the screen closes instead of showing an empty offer.
     */
    void displayProduct(ProductItem productItem) {

        if (productItem == null) {
            finish();
            return;
        }

        progressBar.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        // The label wraps the store's formatted price string, e.g. Buy ($1.99).
        buyButton.setText("Buy ("+productItem.price+")");
        buyButton.setOnClickListener((view) -> {
            try {
                // API version 3 and product type inapp; the last argument is the developer payload
                // string sent with the purchase. The returned bundle holds a PendingIntent for
                // Play's checkout screen under BUY_INTENT.
                Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), productItem.sku, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
                Analytics.log("DonAct :" + buyIntentBundle.getParcelable("BUY_INTENT"));
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Request code 1001 is what onActivityResult checks to recognise the result of
                // this checkout.
                startIntentSenderForResult(pendingIntent.getIntentSender(),
                        1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));

                // The flow-start event carries the sku under both the sku and flowStarted keys.
                Bundle bundle = new Bundle();
                bundle.putString("sku", productItem.sku);
                bundle.putString("flowStarted", productItem.sku);
                Analytics.getInstance(CollectionBuyActivity.this).logEvent(Analytics.EVENT_COLLECTION_FLOW, bundle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        titleView.setText(productItem.title);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // On success Play returns RESULT_OK with INAPP_PURCHASE_DATA, a JSON object whose
            // productId names what was bought.
            if (resultCode == Activity.RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String productId = jo.getString("productId");
                    Toast.makeText(getApplicationContext(), "Collection Bought Successfully", Toast.LENGTH_SHORT).show();
                    Bundle bundle = new Bundle();
                    bundle.putString("sku", productId);
                    bundle.putBoolean("flowCompleted", true);
                    Analytics.getInstance(CollectionBuyActivity.this).logEvent(Analytics.EVENT_COLLECTION_FLOW, bundle);
                    // Records the bought product id under the ownedSkus key in the app's
                    // preference store.
                    PreferenceStore.getInstance().putString("ownedSkus", productId);
                    // Opens the wallpaper screen with the JSON received at launch, then finishes
                    // so Back does not return to this dialog.
                    Intent intent = new Intent(this, WallpaperActivity.class);
                    intent.putExtra("json", wallpaperJson);
                    startActivity(intent);
                    finish();
                } catch (JSONException e) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("flowCompleted", false);
                    Analytics.getInstance(CollectionBuyActivity.this).logEvent(Analytics.EVENT_COLLECTION_FLOW, bundle);
                    Toast.makeText(getApplicationContext(), "An error occured", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            } else {
                // A cancelled or failed checkout only logs a failed-flow event, and the dialog
                // stays open.
                Bundle bundle = new Bundle();
                bundle.putBoolean("flowCompleted", false);
                Analytics.getInstance(CollectionBuyActivity.this).logEvent(Analytics.EVENT_COLLECTION_FLOW, bundle);
            }
        }
    }

    @Override
    protected void onResume() {
        // Reports this activity's lifecycle time to the Firebase Performance app-start trace
        // before calling super.
        AppStartTrace.setLauncherActivityOnResumeTime("com.sylavik.wallzyPro.CollectionBuyActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.sylavik.wallzyPro.CollectionBuyActivity");
        super.onStart();
    }
    
    /**
     * Looks up the store details of the single sku. The billing call blocks, so it runs in
     * doInBackground, and the result is delivered on the main thread.
     */
    class LoadSkuTask extends AsyncTask<Void, Void, ProductItem> {

        protected ProductItem fetchProduct(Void... urls) {
            ArrayList<String> skuitems = new ArrayList<>();
                 skuitems.add(sku);

            Bundle skus = new Bundle();
            skus.putStringArrayList("ITEM_ID_LIST", skuitems);
            try {
                // Response code 0 means the store answered. Any other code, or any exception, ends
                // in null, which makes displayProduct close the screen.
                Bundle mainBundle = billingService.getSkuDetails(3, getPackageName(), "inapp", skus);
                int responseCode = mainBundle.getInt("RESPONSE_CODE");
                if (responseCode == 0) {
                    ProductItem productItem = null;
                    ArrayList<String> responses =mainBundle.getStringArrayList("DETAILS_LIST");
                    // Only one sku is requested, so one entry is expected; if several came back
                    // the last would win, and an empty list leaves productItem null.
                    for (String item : responses) {
                        JSONObject jo = new JSONObject(item);
                        String productId = jo.getString("productId");
                        String price = jo.getString("price");
                        long priceAmountMicros = jo.getLong("price_amount_micros");

                        productItem = new ProductItem()
                                .setPrice(price)
                                .setSku(productId)
                                .setPriceMicros((int) (priceAmountMicros/1000))
                                .setTitle(collection)
                                .markReady();
                    }
                    return productItem;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Called from onPostExecute, so it runs on the main thread, where views may be touched.
         */
        protected void deliverResult(ProductItem result) {
            displayProduct(result);
            super.onPostExecute(result);
        }

        @Override
        protected ProductItem doInBackground(Void... voids) {
            return fetchProduct(voids);
        }

        @Override
        protected void onPostExecute(ProductItem productItem) {
            deliverResult(productItem);
        }
    }

    /**
     * Holder for one product's details, filled through chained setters that each return the same
     * instance.
     */
    class ProductItem {

        String sku;
        String title;
        String price;
        /**
         * Price in thousandths of the currency unit, as computed in fetchProduct.
         */
        int priceMicros;

        /**
         * Set to true by markReady once fetchProduct has filled the other fields.
         */
        boolean ready = false;

        public ProductItem setSku(final String sku) {
            this.sku = sku;
            return this;
        }

        public ProductItem setPriceMicros(final int priceMicros) {
            this.priceMicros = priceMicros;
            return this;
        }

        public ProductItem setPrice(final String price) {
            this.price = price;
            return this;
        }

        public ProductItem setTitle(String title) {
            this.title = title;
            return this;
        }

        public ProductItem markReady() {
            this.ready = true;
            return this;
        }
    }
}
