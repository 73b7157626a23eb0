/*
 * Shows a dialog-styled donation screen where a seek bar picks one of several donation products
 * sold through the Google Play in-app billing version 3 service. Once the billing service
 * connects, LoadDonationsTask fetches the prices of six donation SKUs and passes them, sorted by
 * price, to displayDonations. displayDonations ties the seek bar, button and title to the selected
 * option. ConsumePurchasesTask runs alongside to consume donations already owned. A button press
 * starts Play's checkout with request code 1001, and onActivityResult thanks the user, consumes
 * the new purchase and closes. billingService is shared by all these steps and is null until the
 * connection arrives.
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DonateUsActivity extends AppCompatActivity {

    /**
     * Remote billing interface: null before onServiceConnected and again after a disconnect, so
     * the tasks and click handlers may only use it once the bind has completed.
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
            // Both tasks call billingService, so they start only here after the bind; they run
            // independently and neither waits for the other's result.
            new LoadDonationsTask().execute();
            new ConsumePurchasesTask().execute();
        }
    };

    /**
     * Options currently offered, in ascending price order; replaced by displayDonations and
     * indexed by the seek bar's progress.
     */
    ArrayList<DonationOption> donationOptions = new ArrayList<>();

    SeekBar amountSeekBar;
    Button buyButton;
    TextView titleView;
    ProgressBar progressBar;
    ViewGroup contentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        AppStartTrace.setLauncherActivityOnCreateTime("com.sylavik.wallzyPro.DonateUsActivity");
        
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_donate_us);
        // 80% of the screen width in pixels, truncated to an int: a 1080 px wide display gives 864
        // px.
        int dialogWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.8);
        getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);



        // Explicit intent for the Play Store's billing service; setting the package stops the bind
        // from resolving to any other app with the same action.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        amountSeekBar = (SeekBar) findViewById(R.id.seekBar);
        titleView = (TextView) findViewById(R.id.textView);
        buyButton = (Button) findViewById(R.id.button);
        contentLayout = (ViewGroup) findViewById(R.id.visibleLayout);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        Window window = this.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Applies the same 80% width through the window attributes, together with the dialog's
            // animation style.
            params.width = dialogWidth;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.windowAnimations = R.style.PauseDialogAnimation;
            window.setAttributes(params);
        }

        // Removes the window's default background so only what the layout itself draws is visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Bundle args = new Bundle();
        Analytics.getInstance(this).logEvent(Analytics.EVENT_SCREEN_OPEN, args);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (billingService != null) {
            // Unbinds only while billingService is non-null, which is how a held connection is
            // recorded.
            unbindService(serviceConnection);
        }
    }

    /**
     * Called on the main thread with LoadDonationsTask's result. Null means the price query
     * failed, so the dialog closes instead of showing an empty picker.
     */
    void displayDonations(ArrayList<DonationOption> options) {

        if (options == null) {
            finish();
            return;
        }

        progressBar.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);

        donationOptions = options;
        // Progress runs from 0 to size-1, one step per option, so each position is an index into
        // donationOptions: six options give a range of 0 to 5.
        amountSeekBar.setMax(options.size() - 1);
        amountSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // The click listener is replaced on every change, so the button always buys the
                // option currently shown. Its text is that option's store price, and the title
                // shows its description.
                DonationOption option = donationOptions.get(progress);
                buyButton.setText(option.label);
                buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // API version 3 and product type inapp; the last argument is the
                            // developer payload string sent with the purchase. The reply's
                            // BUY_INTENT is a PendingIntent for Play's checkout.
                            Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), option.sku, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
                            Analytics.log("DonAct :" + buyIntentBundle.getParcelable("BUY_INTENT"));
                            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                            // Request code 1001 is what onActivityResult checks to recognise this
                            // checkout's result.
                            startIntentSenderForResult(pendingIntent.getIntentSender(),
                                    1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));

                            // The flow-start event carries the sku under both the sku and
                            // flowStarted keys.
                            Bundle bundle = new Bundle();
                            bundle.putString("sku", option.sku);
                            bundle.putString("flowStarted", option.sku);
                            Analytics.getInstance(DonateUsActivity.this).logEvent(Analytics.EVENT_DONATE_FLOW, bundle);
                        } catch (Exception e) {
                            // Failures, such as a remote exception or a missing BUY_INTENT, are
                            // only printed; the dialog stays open.
                            e.printStackTrace();
                        }
                    }
                });

                titleView.setText(option.description);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Set after the listener is installed so the change callback fills in the button and the
        // title. size/2 picks the middle option: with six options that is index 3, the fourth
        // cheapest.
        amountSeekBar.setProgress(options.size() / 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // On success Play returns RESULT_OK with INAPP_PURCHASE_DATA, a JSON object whose
            // productId names the donation bought.
            if (resultCode == Activity.RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String productId = jo.getString("productId");
                    Toast.makeText(getApplicationContext(), "Thank you for the kind gesture.", Toast.LENGTH_SHORT).show();
                    // Starts a fresh consume pass right away so the donation just bought does not
                    // stay owned.
                    new ConsumePurchasesTask().execute();
                    Bundle bundle = new Bundle();
                    bundle.putString("sku", productId);
                    bundle.putBoolean("flowCompleted", true);
                    Analytics.getInstance(DonateUsActivity.this).logEvent(Analytics.EVENT_DONATE_FLOW, bundle);
                    finish();
                } catch (JSONException e) {
                    // Reached when the purchase data cannot be parsed or has no productId; the
                    // dialog stays open after a failed-flow event.
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("flowCompleted", false);
                    Analytics.getInstance(DonateUsActivity.this).logEvent(Analytics.EVENT_DONATE_FLOW, bundle);
                    Toast.makeText(getApplicationContext(), "An error occured", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            } else {
                // A cancelled or failed checkout only logs a failed-flow event, and the dialog
                // stays open.
                Bundle bundle = new Bundle();
                bundle.putBoolean("flowCompleted", false);
                Analytics.getInstance(DonateUsActivity.this).logEvent(Analytics.EVENT_DONATE_FLOW, bundle);
            }
        }
    }

    @Override
    protected void onResume() {
        // Reports this activity's lifecycle time to the Firebase Performance app-start trace
        // before calling super.
        AppStartTrace.setLauncherActivityOnResumeTime("com.sylavik.wallzyPro.DonateUsActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.sylavik.wallzyPro.DonateUsActivity");
        super.onStart();
    }

    /**
     * Fetches store details for the donation SKUs. The billing call blocks, so it runs in
     * doInBackground, and the sorted list is delivered on the main thread.
     */
    class LoadDonationsTask extends AsyncTask<Void, Void, ArrayList<DonationOption>> {

        protected ArrayList<DonationOption> loadDonations(Void... urls) {
            // Maps each donation SKU to description text read from Firebase Remote Config; the
            // map's keys are also the list of SKUs queried.
            HashMap<String, String> labelMap = new HashMap<>();
            FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            labelMap.put("5_dollar_donation",firebaseRemoteConfig.getString("five_dollar_donation"));
            labelMap.put("10_dollar_donation",firebaseRemoteConfig.getString("ten_dollar_donation"));
            labelMap.put("20_dollar_donation",firebaseRemoteConfig.getString("twen_dollar_donation"));
            labelMap.put("50_dollar_donation",firebaseRemoteConfig.getString("fift_dollar_donation"));
            labelMap.put("100_dollar_donation",firebaseRemoteConfig.getString("hund_dollar_donation"));
            labelMap.put("250_dollar_donation",firebaseRemoteConfig.getString("twohund_dollar_donation"));
            Bundle skus = new Bundle();
            // HashMap key order is unspecified, so neither the query order nor the reply order
            // means anything; the sort below sets the display order.
            skus.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(labelMap.keySet()));
            try {
                ArrayList<DonationOption> donationOptions = new ArrayList<>();
                Bundle mainBundle = billingService.getSkuDetails(3, getPackageName(), "inapp", skus);
                int responseCode = mainBundle.getInt("RESPONSE_CODE");
                Analytics.log("DonAct : Response code : " + responseCode);
                Analytics.log("DonAct : " + mainBundle.toString());
                // Response code 0 means the store answered. Any other code, or any exception,
                // returns null, and displayDonations then closes the dialog.
                if (responseCode == 0) {
                    ArrayList<String> responses = mainBundle.getStringArrayList("DETAILS_LIST");
                    Analytics.log("DonAct : " + responses.size() + "\t" + responses);
                    for (String item : responses) {
                        JSONObject jo = new JSONObject(item);
                        String productId = jo.getString("productId");
                        String price = jo.getString("price");
                        long priceAmountMicros = jo.getLong("price_amount_micros");

                        // label holds the formatted price shown on the button, and description
                        // holds the Remote Config text shown as the title.
                        donationOptions.add(new DonationOption()
                                .setLabel(price)
                                .setSku(productId)
                                .setPriceMicros((int) (priceAmountMicros / 1000))
                                .setDescription(labelMap.get(productId))
                                .markReady());
                    }

                    // Ascending by price, so moving the seek bar right selects larger amounts: an
                    // option at 5000 sorts before one at 10000.
                    Collections.sort(donationOptions, new Comparator() {
                        @Override
                        public int compare(Object lhs, Object rhs) {
                            return compareByAmount((DonationOption) lhs, (DonationOption) rhs);
                        }

                        int compareByAmount(DonationOption lhs, DonationOption rhs) {
                            return lhs.priceMicros <= rhs.priceMicros ? -1 : 1;
                        }
                    });
                    return donationOptions;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs from onPostExecute, on the main thread, where views may be touched.
         */
        protected void showDonations(ArrayList<DonationOption> result) {
            displayDonations(result);
            super.onPostExecute(result);
        }

        @Override
        protected ArrayList<DonationOption> doInBackground(Void... voids) {
            return loadDonations(voids);
        }

        @Override
        protected void onPostExecute(ArrayList<DonationOption> donationOptions) {
            showDonations(donationOptions);
        }
    }

    /**
     * Holder for one donation product's details, filled through chained setters that each return
     * the same instance.
     */
    class DonationOption {

        String sku;
        String label;
        String description;
        /**
         * Price in thousandths of the currency unit, as computed in loadDonations; used only for
         * sorting.
         */
        int priceMicros;

        /**
         * Set to true by markReady once loadDonations has filled the other fields.
         */
        boolean ready = false;

        public DonationOption setSku(final String sku) {
            this.sku = sku;
            return this;
        }

        public DonationOption setPriceMicros(final int priceMicros) {
            this.priceMicros = priceMicros;
            return this;
        }

        public DonationOption setLabel(final String label) {
            this.label = label;
            return this;
        }

        public DonationOption setDescription(String description) {
            this.description = description;
            return this;
        }

        public DonationOption markReady() {
            this.ready = true;
            return this;
        }
    }

    // Consumes owned donation purchases so that they can be bought again.
    class ConsumePurchasesTask extends AsyncTask<Void, Void, Void> {

        /**
         * donationSKUs, the keys of labelMap, decides which owned items get consumed.
         */
        protected Void consumeOwnedPurchases(Void... urls) {

            HashMap<String, String> labelMap = new HashMap<>();
            FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            labelMap.put("5_dollar_donation",firebaseRemoteConfig.getString("5_dollar_donation"));
            labelMap.put("10_dollar_donation",firebaseRemoteConfig.getString("10_dollar_donation"));
            labelMap.put("20_dollar_donation",firebaseRemoteConfig.getString("20_dollar_donation"));
            labelMap.put("50_dollar_donation",firebaseRemoteConfig.getString("50_dollar_donation"));
            labelMap.put("100_dollar_donation",firebaseRemoteConfig.getString("100_dollar_donation"));
            labelMap.put("250_dollar_donation",firebaseRemoteConfig.getString("250_dollar_donation"));
            Bundle mainBundle = new Bundle();
            ArrayList<String> donationSKUs = new ArrayList<>(labelMap.keySet());
            mainBundle.putStringArrayList("ITEM_ID_LIST", donationSKUs);
            try {
                // With a null continuation token, getPurchases returns the owned inapp items. The
                // item, data and signature lists in the reply are parallel: index i in each
                // describes the same purchase.
                mainBundle = billingService.getPurchases(3, getPackageName(), "inapp", null);
                if (mainBundle.getInt("RESPONSE_CODE") == 0) {
                    ArrayList<String> skus = mainBundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDatas = mainBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatures = mainBundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    String continuationToken = mainBundle.getString("INAPP_CONTINUATION_TOKEN");
                    JSONObject jo;
                    for (int i = 0; i < purchaseDatas.size(); ++i) {
                        String purchaseData = purchaseDatas.get(i);
                        String signature = signatures.get(i);
                        String sku = skus.get(i);
                        // Owned products outside the six donation SKUs are left untouched.
                        if (donationSKUs.contains(sku)) {
                            jo = new JSONObject(purchaseData);
                            // The purchaseToken from the purchase JSON identifies the purchase to
                            // consume; consumePurchase's response code is logged together with the
                            // data and token.
                            String token = jo.getString("purchaseToken");
                            Analytics.log("DonAct : Consumed Item("+billingService.consumePurchase(3, getPackageName(), token)+") = " + purchaseData + "\t" + token);
                        }
                    }
                }
            } catch (Exception e) {
                // Errors are only printed. An unconsumed donation stays owned until the next pass,
                // which runs whenever the service connects or a donation completes.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return consumeOwnedPurchases(voids);
        }
    }
}
