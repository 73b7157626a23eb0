/*
 * Signs the user in with Google, then lists that user's uploaded wallpapers in a grid. onCreate
 * shows the loading view and builds an auto-managed GoogleApiClient. Once the client connects, a
 * silent sign-in is tried; without an immediate result, the sign-in button is shown, and its
 * result comes back through onActivityResult. Both paths meet in handleSignInResult, which passes
 * the account id to loadUploads on success. Four views act as screens, and each step hides or
 * shows them directly.
 */
package com.sylavik.wallzyPro;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.sylavik.wallzyPro.model.HeaderItem;
import com.sylavik.wallzyPro.model.ListItem;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploaderActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    View loadingView, signInView, signedInView, errorView;
    RecyclerView recyclerView;

    GoogleApiClient apiClient;
    /**
     * Request code for the sign-in activity. onActivityResult handles only results carrying this
     * code.
     */
    int rcSignIn = 243;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.sylavik.wallzyPro.UploaderActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uploader);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        loadingView = findViewById(R.id.loadingView);
        signInView = findViewById(R.id.signInView);
        signedInView = findViewById(R.id.signedInView);
        errorView = findViewById(R.id.errorView);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        loadingView.setVisibility(View.VISIBLE);
        signInView.setVisibility(View.GONE);
        signedInView.setVisibility(View.GONE);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(view -> {
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Sign-in asks for the account id and email, but only the id is used below.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestId().requestEmail().build();

        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle
        // and reports connection failures to this activity's onConnectionFailed.
        apiClient = new GoogleApiClient.Builder(this).enableAutoManage(this, this)
                .addConnectionCallbacks(this).addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();

        SignInButton signInButton = (SignInButton) findViewById(R.id.sign_in_button);
        signInButton.setSize(SignInButton.SIZE_STANDARD);
        signInButton.setOnClickListener(view -> {
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
            startActivityForResult(signInIntent, rcSignIn);
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the sign-in intent
        if (requestCode == rcSignIn) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    private void handleSignInResult(GoogleSignInResult result) {
        Analytics.log("handleSignInResult:" + result.isSuccess());
        // Success without an account shows the error screen. Failure shows a toast, logs the
        // status message and goes back to the sign-in screen.
        if (result.isSuccess()) {
            // Signed in successfully, load the user's uploads.
            GoogleSignInAccount acct = result.getSignInAccount();
            if (acct != null) {
                loadUploads(acct.getId());
            } else {
                showErrorScreen();
            }
        } else {
            Toast.makeText(this, "Please sign in again.", Toast.LENGTH_LONG).show();
            Analytics.log(result.getStatus().getStatusMessage());
            showSignIn();
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // silentSignIn can finish at once when a cached sign-in is still valid. If it has not
        // finished, the sign-in button is shown instead of waiting for the pending result.
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(apiClient);
        if (opr.isDone()) {
            GoogleSignInResult result = opr.get();
            handleSignInResult(result);
        } else {
            showSignIn();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A suspended connection falls back to the sign-in screen.
        showSignIn();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    /**
     * Hides only the loading view. signedInView and errorView keep their current visibility.
     */
    void showSignIn() {
        loadingView.setVisibility(View.GONE);
        signInView.setVisibility(View.VISIBLE);
    }

    void loadUploads(String googleId) {
        // The account id is sent as the token parameter to /getUserUploads.php. The callback reads
        // only the "wallpapers" array.
        new ApiRequest("/getUserUploads.php", "token=" + googleId, new ApiRequest.ApiCallback() {
            @Override
            public void onError(Response response) {
                showErrorScreen();
            }

            @Override
            public void onSuccess(JSONObject json) {
                try {
                    JSONArray walls = json.getJSONArray("wallpapers");
                    List<ListItem> wallList = new ArrayList<>();
                    // The header is added only when there are uploads, so an empty result shows an
                    // empty grid instead of the error screen.
                    if (walls.length() > 0) {
                        wallList.add(new HeaderItem("Wallpapers"));
                    }
                    for (int i = 0; i < walls.length(); i++) {
                        JSONObject wallpaperJson = walls.getJSONObject(i);
                        Wallpaper wallpaper = Wallpaper.parse(wallpaperJson.toString());
                        wallList.add(wallpaper);
                    }

                    WallpaperAdapter wallpaperAdapter = new WallpaperAdapter(wallList, UploaderActivity.this);
                    int numColumns = 2;
                    // Portrait gets 2 columns; any other orientation gets 3.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        numColumns = 2;
                    } else {
                        numColumns = 3;
                    }
                    GridLayoutManager layoutManager = new GridLayoutManager(UploaderActivity.this, numColumns);
                    // Span sizes come from HeaderSpanLookup with the same column count as the
                    // grid.
                    layoutManager.setSpanSizeLookup(new HeaderSpanLookup(recyclerView, UploaderActivity.this, numColumns));
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(wallpaperAdapter);
                    loadingView.setVisibility(View.GONE);
                    signInView.setVisibility(View.GONE);
                    errorView.setVisibility(View.GONE);
                    signedInView.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                    showErrorScreen();
                }
            }
        }).execute();
    }

    /**
     * Does not change signedInView.
     */
    void showErrorScreen() {
        loadingView.setVisibility(View.GONE);
        signInView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.sylavik.wallzyPro.UploaderActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.sylavik.wallzyPro.UploaderActivity");
        super.onStart();
    }
}
