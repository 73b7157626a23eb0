/*
 * Screen that signs the user in with Google and then lists the wallpapers that user has uploaded.
 * Auto-management ties the Google API client to the activity's lifecycle. Once it connects,
 * onConnected tries a silent sign-in and otherwise shows the sign-in view. That view's button
 * launches the interactive flow, whose result comes back through onActivityResult. Both paths meet
 * in handleSignInResult, which passes the account id to loadUploads, and loadUploads switches
 * between the loading, sign-in and signed-in views by toggling their visibility.
 */
package com.sylavik;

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
import com.sylavik.items.Item;
import com.sylavik.wallzyPro.R;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploaderActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    GoogleApiClient googleApiClient;
    RecyclerView recyclerView;
    View signInView, signedInView, loadingView, errorView;
    /**
     * Request code that ties the sign-in activity's result back to this screen in
     * onActivityResult; results with any other code are ignored there.
     */
    int signInRequestCode = 243;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uploader);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        loadingView = findViewById(R.id.loadingView);
        signInView = findViewById(R.id.signInView);
        signedInView = findViewById(R.id.signedInView);
        errorView = findViewById(R.id.errorView);

        recyclerView = findViewById(R.id.recyclerView);

        // Start in the loading state until the connection callback decides whether the user is
        // already signed in.
        loadingView.setVisibility(View.VISIBLE);
        signInView.setVisibility(View.GONE);
        signedInView.setVisibility(View.GONE);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(view -> UploaderActivity.onFabClick(view));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Ask for the account id and email on top of the default sign-in; the id is what
        // loadUploads later sends to the server.
        GoogleSignInOptions gso =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestId()
                        .requestEmail()
                        .build();

        // Auto-management connects and disconnects the client with this activity's lifecycle, so
        // onConnected fires without an explicit connect call; the activity is also registered as
        // the failure listener here.
        googleApiClient =
                new GoogleApiClient.Builder(this)
                        .enableAutoManage(this, this)
                        .addConnectionCallbacks(this)
                        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                        .build();

        SignInButton signInButton = (SignInButton) findViewById(R.id.sign_in_button);
        signInButton.setSize(SignInButton.SIZE_STANDARD);
        signInButton.setOnClickListener(view -> this.signIn(view));
    }

    private void signIn(View view) {
        // Starts the interactive Google sign-in; the outcome arrives in onActivityResult under
        // signInRequestCode.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(signInIntent, signInRequestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == signInRequestCode) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    /**
     * Common endpoint for silent and interactive sign-in. A successful result with an account
     * loads that account's uploads, and success without an account goes to showError. Any failure
     * logs the status message and returns to the sign-in view with a prompt.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        Logger.log("handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            if (acct != null) {
                loadUploads(acct.getId());
            } else {
                showError();
            }
        } else {
            Toast.makeText(this, "Please sign in again.", Toast.LENGTH_LONG).show();
            Logger.log(result.getStatus().getStatusMessage());
            showSignInView();
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Silent sign-in may answer at once from cached credentials; if it is not done yet, the
        // pending result is not awaited and the sign-in button is shown instead.
        OptionalPendingResult<GoogleSignInResult> opr =
                Auth.GoogleSignInApi.silentSignIn(googleApiClient);
        if (opr.isDone()) {
            GoogleSignInResult result = opr.get();
            handleSignInResult(result);
        } else {
            showSignInView();
        }
    }

    /**
     * Only hides loading and reveals sign-in; the signed-in view keeps whatever visibility it had.
     */
    void showSignInView() {
        loadingView.setVisibility(View.GONE);
        signInView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A suspended connection falls back to the sign-in view.
        showSignInView();
    }

    /**
     * Posts the account id as the token form field to the uploads endpoint. On success it turns
     * the response's wallpapers array into list items and installs a fresh adapter and grid. Any
     * JSON or parsing exception, and any failed response, lead to showError.
     */
    void loadUploads(String token) {
        UploadTask uploadTask = new UploadTask("/getUserUploads.php", "token=" + token, new UploadTask.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray jsonWallpapers = response.getJSONArray("wallpapers");
                    List<Item> items = new ArrayList<>();
                    // The header is added only when there is at least one wallpaper, so an empty
                    // array yields an empty list.
                    if(jsonWallpapers.length() > 0) {
                        items.add(new HeaderItem("Wallpapers"));
                    }
                    for (int i = 0; i < jsonWallpapers.length(); i++) {
                        // Each element is turned back into JSON text because the parser takes a
                        // string.
                        items.add(WallpaperParser.parse(jsonWallpapers.getJSONObject(i).toString()));
                    }

                    WallpaperAdapter adapter = new WallpaperAdapter(items, UploaderActivity.this);

                    int spans;
                    // Two columns in portrait and three in landscape; the span lookup is given the
                    // same count so its sizes agree with the grid.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        spans = 2;
                    } else {
                        spans = 3;
                    }

                    GridLayoutManager layoutManager = new GridLayoutManager(UploaderActivity.this, spans);
                    layoutManager.setSpanSizeLookup(new GridSpanSizeLookup(recyclerView, UploaderActivity.this, spans));

                    recyclerView.setLayoutManager(layoutManager);

                    recyclerView.setAdapter(adapter);
                    // Views switch only after the adapter is set, so the grid appears already
                    // filled.
                    loadingView.setVisibility(View.GONE);
                    signInView.setVisibility(View.GONE);
                    signedInView.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                    showError();
                }
            }

            @Override
            public void onFailure(Response response) {
                showError();
            }
        });
        uploadTask.execute();
    }

    void showError() {
    }

    private static void onFabClick(View view) {
    }
}
