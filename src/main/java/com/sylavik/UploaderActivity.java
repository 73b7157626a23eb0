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

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.sylavik.items.Item;
import com.sylavik.wallzyPro.R;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploaderActivity extends AppCompatActivity implements com.google.android.gms.common.api.d.b_2,
        com.google.android.gms.common.api.d.c_2 {

    com.google.android.gms.common.api.d googleApiClient;
    RecyclerView recyclerView;
    View signInView, signedInView, loadingView, errorView;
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

        loadingView.setVisibility(View.VISIBLE);
        signInView.setVisibility(View.GONE);
        signedInView.setVisibility(View.GONE);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(view -> UploaderActivity.onFabClick(view));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        GoogleSignInOptions gso =
                new GoogleSignInOptions.a_2(GoogleSignInOptions.f)
                        .b()
                        .c()
                        .d();

        googleApiClient =
                new com.google.android.gms.common.api.d.a_2(this)
                        .a(this, this)
                        .a((com.google.android.gms.common.api.d.b_2) this)
                        .a(com.google.android.gms.auth.api.a_2.e, gso)
                        .b();

        SignInButton signInButton = (SignInButton) findViewById(R.id.sign_in_button);
        signInButton.setSize(SignInButton.SIZE_STANDARD);
        signInButton.setOnClickListener(view -> this.signIn(view));
    }

    private void signIn(View view) {
        Intent signInIntent = com.google.android.gms.auth.api.a_2.h.a(googleApiClient);
        startActivityForResult(signInIntent, signInRequestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == signInRequestCode) {
            com.google.android.gms.auth.api.signin.b_2 result = com.google.android.gms.auth.api.a_2.h.a(data);
            handleSignInResult(result);
        }
    }

    private void handleSignInResult(com.google.android.gms.auth.api.signin.b_2 result) {
        Logger.log("handleSignInResult:" + result.c());
        if (result.c()) {
            GoogleSignInAccount acct = result.a();
            if (acct != null) {
                loadUploads(acct.b());
            } else {
                showError();
            }
        } else {
            Toast.makeText(this, "Please sign in again.", Toast.LENGTH_LONG).show();
            Logger.log(result.b().a());
            showSignInView();
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        com.google.android.gms.common.api.e<com.google.android.gms.auth.api.signin.b_2> opr =
                com.google.android.gms.auth.api.a_2.h.b(googleApiClient);
        if (opr.a()) {
            com.google.android.gms.auth.api.signin.b_2 result = opr.b();
            handleSignInResult(result);
        } else {
            showSignInView();
        }
    }

    void showSignInView() {
        loadingView.setVisibility(View.GONE);
        signInView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onConnectionFailed(@NonNull com.google.android.gms.common.b_2 connectionResult) {
    }

    @Override
    public void onConnectionSuspended(int i) {
        showSignInView();
    }

    void loadUploads(String token) {
        UploadTask uploadTask = new UploadTask("/getUserUploads.php", "token=" + token, new UploadTask.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray jsonWallpapers = response.getJSONArray("wallpapers");
                    List<Item> items = new ArrayList<>();
                    if(jsonWallpapers.length() > 0) {
                        items.add(new HeaderItem("Wallpapers"));
                    }
                    for (int i = 0; i < jsonWallpapers.length(); i++) {
                        items.add(WallpaperParser.parse(jsonWallpapers.getJSONObject(i).toString()));
                    }

                    WallpaperAdapter adapter = new WallpaperAdapter(items, UploaderActivity.this);

                    int spans;
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        spans = 2;
                    } else {
                        spans = 3;
                    }

                    GridLayoutManager layoutManager = new GridLayoutManager(UploaderActivity.this, spans);
                    layoutManager.setSpanSizeLookup(new GridSpanSizeLookup(recyclerView, UploaderActivity.this, spans));

                    recyclerView.setLayoutManager(layoutManager);

                    recyclerView.setAdapter(adapter);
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
