/*
 * Sets up the main screen. A toolbar title is drawn in the Maven font, and a ViewPager filled by
 * QuotesPagerAdapter is tied to the tab strip. A search submit opens SearchActivity with the query
 * under the keyword extra, and the liked menu item opens LikedActivity. onCreate records the
 * activity in a static field, which other code uses as its Context. Each resume reports the screen
 * to the tracker.
 */
package info.pelrenor.quotes.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.material.tabs.TabLayout;

import info.pelrenor.quotes.QuoteApplication;
import info.pelrenor.quotes.R;
import info.pelrenor.quotes.adapters.QuotesPagerAdapter;
import info.pelrenor.quotes.widget.StyledTypefaceSpan;

/**
 * The tabs Recent, Random and Popular, with the way into search and into the liked quotes.
 */
public class MainActivity extends BaseActivity {
    /**
     * Overwritten by each onCreate and never cleared, so it can point at a screen that has since
     * been destroyed.
     */
    private static MainActivity instance;

    /**
     * The most recently created main screen; fragments and adapters use it as their Context.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, before the pager creates fragments that reach for it.
        instance = this;
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        SpannableString title = new SpannableString(getString(R.string.app_name));
        // The span covers the whole title, from 0 to its length; fontMaven is already loaded
        // because QuoteApplication.onCreate runs before any activity.
        title.setSpan(new StyledTypefaceSpan("sans-serif", QuoteApplication.fontMaven), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        getSupportActionBar().setTitle(title);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new QuotesPagerAdapter(getSupportFragmentManager()));
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // setupWithViewPager creates one tab per pager page and takes the tab texts from the
        // adapter's page titles.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // menu_main must give action_search a SearchView as its action view, or this cast fails.
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Intent intent = new Intent(MainActivity.this, SearchActivity.class);
                intent.putExtra("keyword", query);
                startActivity(intent);
                // Returning true tells the SearchView that the submit is handled, so it does
                // nothing more with it.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing triggers nothing; a search starts only on submit.
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_liked) {
            startActivity(new Intent(this, LikedActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sent on each resume, so coming back from search or the liked screen counts as a new view
        // of MainActivity.
        QuoteApplication.getInstance().getTracker().setScreenName(getClass().getSimpleName());
        QuoteApplication.getInstance().getTracker().send(new HitBuilders.ScreenViewBuilder().build());
    }
}
