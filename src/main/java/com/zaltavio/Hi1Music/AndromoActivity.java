/*
 * Gives every screen one creation sequence. onCreate has the subclass lay out its views, then
 * adopts the toolbar and reads colorPrimary. onPostCreate then hands that colour and a contrasting
 * text colour to onToolbarSwatchReady. Subclasses also supply answers about their title, type and
 * place in the navigation through the abstract hooks.
 */
package com.zaltavio.Hi1Music;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: it lays out the subclass's content, sets up its Toolbar as the
 * action bar and tells the subclass the toolbar's colours once its views are built.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Answers questions about the app's navigation style (the navigation_type setting).
     */
    public static class NavigationHelper {
        public boolean isNavigationType(Context context, String type) {
            // True only when the type matches the navigation_type string resource exactly, so the
            // comparison is case-sensitive.
            return type.equals(context.getString(R.string.navigation_type));
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the subclass's layout.
     */
    protected abstract void setContentView();

    /**
     * Called after onCreate with the toolbar's colour and a text colour readable on it.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int primaryTextColor);

    /**
     * -1 means no toolbar colour was resolved, because the toolbar is disabled or missing from the
     * layout, and onPostCreate then calls no swatch hook.
     */
    private int toolbarColor = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout must be in place before the toolbar can be looked up by id.
        setContentView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A screen without a toolbar, or one that turns it off, gets no support action bar, so
        // getSupportActionBar() stays null for it.
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            // The up arrow shows only when the subclass says its parent can be reached.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            toolbarColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        }
    }

    /**
     * The colours are handed on once the subclass's onCreate has built its views.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the subclass's onCreate, so the views it colours already exist.
        if (toolbarColor != -1) {
            onToolbarSwatchReady(toolbarColor, ThemeUtils.getContrastColor(toolbarColor));
        }
    }

    protected void setToolbarTitle(int resId) {
        // Does nothing on screens that set up no action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(resId);
        }
    }

    /**
     * Ends a subclass's onCreateOptionsMenu(Menu) once it has inflated its own items.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasCommonItems) {
        // Returns the framework's default answer for the menu the subclass has filled.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when an ad that was held back may load now.
     */
    public void onDelayedAdLoad() {
    }
}
