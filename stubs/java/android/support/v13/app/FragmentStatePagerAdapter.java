/*
 * Replacement for the support-v13 FragmentStatePagerAdapter, which cannot be had for this build
 * (the support-v4 on the class path only pages support-library Fragments). Written from the
 * PagerAdapter contract for platform android.app.Fragment pages.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * PagerAdapter whose pages are platform Fragments. Only the pages the ViewPager keeps are alive:
 * a page that is destroyed is removed from the FragmentManager and its saved state kept, so it
 * comes back as it was when the page is built again. The changes of one update go through one
 * FragmentTransaction, committed in finishUpdate.
 */
public abstract class FragmentStatePagerAdapter extends PagerAdapter {

	private static final String KEY_STATES = "states";
	private static final String KEY_FRAGMENT_PREFIX = "f";

	private final FragmentManager mFragmentManager;
	private FragmentTransaction mCurTransaction = null;

	private final ArrayList<Fragment.SavedState> mSavedState = new ArrayList<Fragment.SavedState>();
	private final ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
	private Fragment mCurrentPrimaryItem = null;

	public FragmentStatePagerAdapter(FragmentManager fm) {
		mFragmentManager = fm;
	}

	/**
	 * The fragment for position. It may return null, which leaves the page empty.
	 */
	public abstract Fragment getItem(int position);

	@Override
	public void startUpdate(ViewGroup container) {
	}

	/**
	 * Returns the live fragment of position, or a new one from getItem, given its saved state and
	 * added to the container.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (position < mFragments.size()) {
			Fragment f = mFragments.get(position);
			if (f != null) {
				return f;
			}
		}

		Fragment fragment = getItem(position);
		if (fragment == null) {
			return null;
		}
		if (position < mSavedState.size()) {
			Fragment.SavedState state = mSavedState.get(position);
			if (state != null) {
				fragment.setInitialSavedState(state);
			}
		}
		while (mFragments.size() <= position) {
			mFragments.add(null);
		}
		fragment.setMenuVisibility(false);
		fragment.setUserVisibleHint(false);
		mFragments.set(position, fragment);
		beginTransaction().add(container.getId(), fragment);
		return fragment;
	}

	/**
	 * Keeps the state of the fragment and removes it.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment == null) {
			return;
		}
		while (mSavedState.size() <= position) {
			mSavedState.add(null);
		}
		mSavedState.set(position, fragment.isAdded() ? mFragmentManager.saveFragmentInstanceState(fragment) : null);
		if (position < mFragments.size()) {
			mFragments.set(position, null);
		}
		if (fragment == mCurrentPrimaryItem) {
			mCurrentPrimaryItem = null;
		}
		beginTransaction().remove(fragment);
	}

	/**
	 * Only the primary page shows its menu and is marked visible to the user.
	 */
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment != mCurrentPrimaryItem) {
			if (mCurrentPrimaryItem != null) {
				mCurrentPrimaryItem.setMenuVisibility(false);
				mCurrentPrimaryItem.setUserVisibleHint(false);
			}
			if (fragment != null) {
				fragment.setMenuVisibility(true);
				fragment.setUserVisibleHint(true);
			}
			mCurrentPrimaryItem = fragment;
		}
	}

	/**
	 * Commits the update's transaction and runs it at once.
	 */
	@Override
	public void finishUpdate(ViewGroup container) {
		if (mCurTransaction != null) {
			mCurTransaction.commitAllowingStateLoss();
			mCurTransaction = null;
			mFragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return object != null && ((Fragment) object).getView() == view;
	}

	/**
	 * The saved states of destroyed pages and references to the live fragments.
	 */
	@Override
	public Parcelable saveState() {
		Bundle state = null;
		if (mSavedState.size() > 0) {
			state = new Bundle();
			Fragment.SavedState[] states = new Fragment.SavedState[mSavedState.size()];
			mSavedState.toArray(states);
			state.putParcelableArray(KEY_STATES, states);
		}
		for (int i = 0; i < mFragments.size(); i++) {
			Fragment f = mFragments.get(i);
			if (f != null && f.isAdded()) {
				if (state == null) {
					state = new Bundle();
				}
				mFragmentManager.putFragment(state, KEY_FRAGMENT_PREFIX + i, f);
			}
		}
		return state;
	}

	/**
	 * Takes back what saveState wrote; the live fragments come back from the FragmentManager.
	 */
	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		if (state == null) {
			return;
		}
		Bundle bundle = (Bundle) state;
		bundle.setClassLoader(loader);
		mSavedState.clear();
		mFragments.clear();
		Parcelable[] states = bundle.getParcelableArray(KEY_STATES);
		if (states != null) {
			for (int i = 0; i < states.length; i++) {
				mSavedState.add((Fragment.SavedState) states[i]);
			}
		}
		for (String key : bundle.keySet()) {
			if (key.startsWith(KEY_FRAGMENT_PREFIX)) {
				int index = Integer.parseInt(key.substring(KEY_FRAGMENT_PREFIX.length()));
				Fragment f = mFragmentManager.getFragment(bundle, key);
				if (f != null) {
					while (mFragments.size() <= index) {
						mFragments.add(null);
					}
					f.setMenuVisibility(false);
					mFragments.set(index, f);
				}
			}
		}
	}

	private FragmentTransaction beginTransaction() {
		if (mCurTransaction == null) {
			mCurTransaction = mFragmentManager.beginTransaction();
		}
		return mCurTransaction;
	}
}
