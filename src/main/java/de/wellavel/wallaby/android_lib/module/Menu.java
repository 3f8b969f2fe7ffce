/*
 * Fills and drives the activity's navigation drawer. "loadLayoutExtension" empties the drawer
 * container and inflates into it the layout named "<ui.name>_drawer", or the library's default
 * drawer layout when no such layout is found. "openMenu", "closeMenu" and "toggleMenu" act on the
 * left drawer. Every message is moved to the UI thread first. The DrawerLayout is looked up once
 * and cached, so the three menu actions do nothing until a load has found it.
 */
package de.wellavel.wallaby.android_lib.module;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.ActivityMessageModule;
import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.util.Set;

/**
 * The menu module creates the menu slide-out.
 *
 */
public class Menu extends ActivityMessageModule {
    /**
     * Dotted path read from the message params; its value is the prefix of the drawer layout name.
     */
    private static final String UI_NAME = "ui.name";

    // Example: 'main_drawer'.
    private static final String DRAWER =  "_drawer";



    /**
     * drawerContainer is looked up again on every load, while drawerLayout is found once and then
     * reused.
     */
    private ViewGroup drawerContainer;
    private DrawerLayout drawerLayout;

    public Menu(Activity activity, ModuleManager moduleManager, JsonData params) {
        super(activity, moduleManager, params);
    }

    @Override
    public Set<String> messageKeys(Set<String> set) {
        set.add("loadLayoutExtension");
        set.add("openMenu");
        set.add("closeMenu");
        set.add("toggleMenu");

        return super.messageKeys(set);
    }

    @Override
    public void message(final String key, final JsonData params) {
        // Backend messages arrive on the socket's thread, and views change on the UI thread only.
        BaseApplication.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                handleMessage(key, params);
            }
        });
    }

    /**
     * Keys are matched exactly, and a key that matches none of the four is ignored.
     */
    private void handleMessage(String key, JsonData params) {
        if (key.equals("loadLayoutExtension")) {
            handleLoadLayoutExtension(params);
            return;
        }

        if (key.equals("openMenu")) {
            handleOpenMenu();
            return;
        }

        if (key.equals("closeMenu")) {
            handleCloseMenu();
            return;
        }

        if (key.equals("toggleMenu")) {
            handleToggleMenu();
            return;
        }
    }

    private void handleLoadLayoutExtension(JsonData params) {
        String layoutName = params.obtainNonEmptyStringWithPath(UI_NAME);

        // An empty result counts as a missing name, so nothing is cleared or inflated.
        if(layoutName.length() == 0){
            Logging.missingParameter(UI_NAME);
            return;
        }

        this.handleLoadLayoutExtension(layoutName);
    }

    private void handleLoadLayoutExtension(String layoutName) {
        // The old contents are removed before the view lookups, so a lookup that fails below still
        // leaves the container empty.
        if (drawerContainer != null) {
            drawerContainer.removeAllViews();
        }

        // Get Layout elements.
        if(drawerLayout == null){
            View view = activity.findViewById(R.id.drawer_layout);

            if(view instanceof DrawerLayout){
                drawerLayout = (DrawerLayout) view;

            }else{
                Logging.missingView(R.id.drawer_layout, view, DrawerLayout.class);
                return;
            }
        }

        // The container is found again on every call, and the new reference replaces the cached
        // one before inflating.
        View view = activity.findViewById(R.id.drawer_container);

        if(view instanceof ViewGroup){
            drawerContainer = (ViewGroup) view;

        }else{
            Logging.missingView(R.id.drawer_container, view, ViewGroup.class);
            return;
        }

        // For example, ui.name "main" gives "main_drawer"; the library's default drawer layout id
        // is passed as the fallback.
        String expectedLayoutName = layoutName + DRAWER;
        int layoutId = Resources.obtainOverwritableLayoutId(expectedLayoutName, R.layout.__default__drawer);

        LayoutInflater inflator = LayoutInflater.from(activity);
        // With attachToRoot set to true, the inflated views are added straight into the container.
        inflator.inflate(layoutId, drawerContainer, true);
    }

    /**
     * Gravity.LEFT targets the drawer on the physical left edge; before the first successful load
     * drawerLayout is null and the call does nothing.
     */
    private void handleOpenMenu() {
        if (drawerLayout != null) {
            drawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    private void handleCloseMenu() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    private void handleToggleMenu() {
        if (drawerLayout != null) {
            // The current state decides the action, so two toggles in a row return the drawer to
            // where it started.
            if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                drawerLayout.closeDrawer(Gravity.LEFT);
            } else {
                drawerLayout.openDrawer(Gravity.LEFT);
            }
        }
    }
}
