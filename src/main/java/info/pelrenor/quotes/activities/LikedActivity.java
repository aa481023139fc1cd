/*
 * Shows the quotes liked on this device in a vertical list, read from LikedQuotesDbHelper once
 * when the screen is created, with the shared themes in shuffled order. It also runs the storage
 * permission step of sharing. requestStoragePermission stores a handler and asks for write access
 * under request code 1. When the result is granted, the handler gets message 0. Otherwise a dialog
 * offers to ask again with the same handler. Each resume reports the screen to the tracker.
 */
package info.pelrenor.quotes.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.HitBuilders;

import info.pelrenor.quotes.QuoteApplication;
import info.pelrenor.quotes.R;
import info.pelrenor.quotes.adapters.LikedQuoteAdapter;
import info.pelrenor.quotes.cache.LikedQuotesDbHelper;
import info.pelrenor.quotes.models.themes.Theme;

import java.util.Collections;
import java.util.List;

/**
 * Lists the quotes liked on this device. It shares the search screen's layout.
 */
public class LikedActivity extends BaseActivity {
    /**
     * Set by the last requestStoragePermission call and null before the first one; on a grant it
     * receives message 0.
     */
    private Handler permissionHandler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because the toolbar was installed on the line
        // before.
        getSupportActionBar().setTitle("Liked Quotes");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Stays null when no themes are loaded, and the adapter then receives null.
        List<Theme> themes = null;
        if (QuoteApplication.themes != null) {
            themes = QuoteApplication.themes.getThemes();
            // getThemes returns the shared list itself, so this shuffle reorders it in place for
            // every screen that reads QuoteApplication.themes.
            Collections.shuffle(themes);
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The store is read once; quotes liked or unliked elsewhere appear only when this screen
        // is created again.
        recyclerView.setAdapter(new LikedQuoteAdapter(this, new LikedQuotesDbHelper(this).getLikedQuotes(), themes));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void requestStoragePermission(Handler handler) {
        permissionHandler = handler;
        // Request code 1 is the only code that onRequestPermissionsResult acts on.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for any other request code are left to the superclass.
        if (requestCode != 1) {
            return;
        }
        // An empty result array, as when the request is cancelled, counts as a denial and shows
        // the dialog.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (permissionHandler != null) {
                permissionHandler.sendEmptyMessage(0);
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("For sharing quote as image need to save image in sdcard.");
            builder.setPositiveButton("Ok", null);
            // Retry asks again and keeps the same handler; Ok only closes the dialog, and nothing
            // is shared.
            builder.setNegativeButton("Retry", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    requestStoragePermission(permissionHandler);
                }
            });
            builder.create().show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The name is set before the hit is sent so that the hit carries it, for example
        // LikedActivity.
        QuoteApplication.getInstance().getTracker().setScreenName(getClass().getSimpleName());
        QuoteApplication.getInstance().getTracker().send(new HitBuilders.ScreenViewBuilder().build());
    }
}
