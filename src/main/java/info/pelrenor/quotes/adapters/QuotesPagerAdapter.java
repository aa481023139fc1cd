/*
 * Supplies the three fragments of the quotes pager: recent, random and popular, in that order,
 * with matching tab titles. getItem and getPageTitle must stay aligned by position, and getCount
 * limits the pager to 3 pages.
 */
package info.pelrenor.quotes.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import info.pelrenor.quotes.fragments.PopularFragment;
import info.pelrenor.quotes.fragments.RandomFragment;
import info.pelrenor.quotes.fragments.RecentQuotesFragment;

public class QuotesPagerAdapter extends FragmentPagerAdapter {

    public QuotesPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return RecentQuotesFragment.getInstance();
        } else if (position == 1) {
            return RandomFragment.getInstance();
        } else if (position == 2) {
            return PopularFragment.getInstance();
        }  else {
            // Positions outside 0–2 get a blank Fragment rather than null.
            return new Fragment();
        }
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are defined for positions 0 through 4; any other position returns null.
        if (position == 0) {
            return "Recent";
        } else if (position == 1) {
            return "Random";
        } else if (position == 2) {
            return "Popular";
        } else if (position == 3) {
            return "Monthly Popular";
        } else if (position == 4) {
            return "Most Popular";
        }
        return null;
    }
}
