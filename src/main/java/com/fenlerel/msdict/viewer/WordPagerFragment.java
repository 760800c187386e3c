/*
 * Shows a swipeable pager of articles, one page per link passed to newInstance, starting at the
 * chosen position. The links and the selection travel in the fragment arguments, so onCreateView
 * can rebuild the adapter from them after recreation. Whenever a page becomes the current one
 * while the fragment is resumed, report passes that page's link to ArticleFragment.open with true.
 * It also does so once, after the view is created.
 */
package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class WordPagerFragment extends Fragment {
    /**
     * Read back from the arguments in onCreateView. getItem and report index into it by pager
     * position, so positions run from 0 to size minus 1.
     */
    private ArrayList<String> links;
    private ViewPager pager;

    public static WordPagerFragment newInstance(ArrayList<String> links, int selection) {
        WordPagerFragment fragment = new WordPagerFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("links", links);
        args.putInt("selection", selection);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        links = getArguments().getStringArrayList("links");
        pager = (ViewPager) inflater.inflate(R.layout.word_pager, container, false);
        // A state adapter on the child fragment manager keeps only pages near the current one
        // alive and saves the state of the rest. It also ties the pages' lifetime to this
        // fragment.
        pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return ArticleFragment.newInstance(links.get(position));
            }

            @Override
            public int getCount() {
                return links.size();
            }
        });
        // Set before the listener is added, so the initial selection does not fire onPageSelected.
        // The first report comes from the post in onViewCreated instead.
        pager.setCurrentItem(getArguments().getInt("selection"));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Page changes while paused or while being restored report nothing.
                if (isResumed()) {
                    report();
                }
            }
        });
        return pager;
    }

    /**
     * The page comes into view once the pops in progress are done, and only if this screen is
     * still resumed then: a pager resumed on the way while the back stack is popped reports nothing.
     */
    @Override
    public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (isResumed()) {
                    report();
                }
            }
        });
    }

    // The page in view is the word shown.
    private void report() {
        ArticleFragment.open(getActivity(), links.get(pager.getCurrentItem()), true);
    }
}
