/*
 * Shows one fragment at a time in a container: one instance per class, found again by its tag;
 * the others are hidden, so onHiddenChanged runs, and the transaction runs at once, so the
 * returned fragment can be used right away.
 */
package com.xm4399.ytzg.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FragmentSwitchHelper {

    private final FragmentActivity activity;
    private final int containerId;
    public Fragment currentFragment;

    public FragmentSwitchHelper(FragmentActivity activity, int containerId) {
        this.activity = activity;
        this.containerId = containerId;
    }

    public Fragment switchFragment(String className) {
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(className);
        FragmentTransaction transaction = fm.beginTransaction();
        if (currentFragment != null && currentFragment != fragment) {
            transaction.hide(currentFragment);
        }
        if (fragment == null) {
            fragment = Fragment.instantiate(activity, className);
            transaction.add(containerId, fragment, className);
        } else {
            transaction.show(fragment);
        }
        transaction.commitNowAllowingStateLoss();
        currentFragment = fragment;
        return fragment;
    }
}
