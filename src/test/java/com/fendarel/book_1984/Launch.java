/*
 * Starts MainActivity under Robolectric and prints the toolbar title, every drawer menu item, the
 * last URL the web view was told to load, and the drawer header's text. It asserts nothing, so it
 * fails only if the activity throws or a view is missing or of another type.
 */
package com.fendarel.book_1984;

import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.TextView;

import com.fendarel.animal_farm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, as Android would, and prints what the screen then holds.
 * Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        // setup() takes the activity through create, start, resume and visible, so the views and
        // the restored state are in place before they are read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        Menu chapters = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < chapters.size(); i++) {
            System.out.println("Chapter: " + chapters.getItem(i).getTitle());
        }
        ShadowWebView page = shadowOf((WebView) activity.findViewById(R.id.webview));
        System.out.println("Page: " + page.getLastLoadedUrl());
        System.out.println("Header: " + ((TextView) activity.findViewById(R.id.downloadInformation)).getText());
    }
}
