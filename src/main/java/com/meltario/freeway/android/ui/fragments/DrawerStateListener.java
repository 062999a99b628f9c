package com.meltario.freeway.android.ui.fragments;

import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.meltario.freeway.android.ui.BaseActivity;

/**
 * Drawer listener of the launcher's developer drawer: hides the keyboard when the drawer moves.
 */
class DrawerStateListener implements DrawerLayout.DrawerListener {

    final LauncherFragment fragment;

    DrawerStateListener(LauncherFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        hideKeyboard();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        hideKeyboard();
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    private void hideKeyboard() {
        if (fragment.getActivity() instanceof BaseActivity) {
            ((BaseActivity) fragment.getActivity()).hideKeyboard();
        }
    }
}
