/*
 * Runs a book reader: a web view showing one bundled HTML chapter from the app's assets, a
 * navigation drawer listing every chapter of every book, and toolbar actions for bookmarks, font
 * size, colors, night mode and jumping to a page. Reading state lives in one shared ColorSettings
 * object: onCreate restores it from JSON files before building the drawer and loading the current
 * page, and onStop writes it back. A touch reveals the toolbar and page counter, and a one-thread
 * scheduler hides them three seconds later. The color and go-to-page dialogs report through
 * listener methods that dismiss the dialog first and then apply the choice.
 */
package com.fendarel.book_1984;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.fendarel.animal_farm.R;
import com.fendarel.book_1984.state.BookContents;
import com.fendarel.book_1984.state.ChapterPosition;
import com.fendarel.book_1984.state.ColorSettings;
import com.fendarel.book_1984.state.Defaults;
import com.fendarel.book_1984.state.JsonStore;
import com.fendarel.book_1984.state.StateSet;
import com.fendarel.book_1984.webview.BookPageWebView;
import com.fendarel.book_1984.webview.PagePosition;
import com.fendarel.book_1984.webview.PageWebViewClient;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
                          implements NavigationView.OnNavigationItemSelectedListener,
        ColorSelectionDialog.ColorSelectionListener,
        GotoPageDialog.GotoPageListener{

    private com.google.firebase.b.a mFirebaseAnalytics;

    /**
     * The pending hide of the toolbar and page counter; replaced each time a touch shows them
     * again.
     */
    private ScheduledFuture<?> hideChromeTask = null;
    /**
     * One thread, used only by scheduleHideChrome and shut down in onDestroy.
     */
    private final ScheduledExecutorService scheduler =
            Executors.newScheduledThreadPool(1);

    int dialogCount=0;

    private BookPageWebView webView;

    /**
     * Shared reading state: current position, scroll fraction, colors, font offset, bookmarks, the
     * four position sets, the JSON store and the drawer's menu items.
     */
    private ColorSettings uiStateManager;

    private void updateBookmarkMenu(Menu menu) {
        // The clear item is visible only when hasProgress is true; onPrepareOptionsMenu calls this
        // each time the menu is prepared, so it follows bookmark changes.
        Boolean bookmarked = uiStateManager.hasProgress();

        MenuItem bk_clear = menu.findItem(R.id.action_bookmark_position_clear);
        bk_clear.setVisible(bookmarked);
    }

    /**
     * Either color may be null to leave it unchanged; with both null the method returns before
     * recording the scroll fraction.
     */
    private void applyColors(String fontColor, String pageColor) {
        if( fontColor == null && pageColor == null) {
            return;
        }

        PagePosition webViewPos = new PagePosition(webView);

        // The fraction goes into the shared state, where loadCurrentPage and onStop read it.
        final float percScrollLast_ = webViewPos.scrollPercent();
        uiStateManager.percScrollLast = percScrollLast_;


        String js = "var elem = document.getElementById(\"body_id\"); ";
        if(fontColor != null) {
            js = js + "elem.style.color = \"" + fontColor + "\" ;";
            js = "document.addEventListener('DOMContentLoaded', function() { document.body.style.color = \"" + fontColor + "\" ;});";
            js = "document.addEventListener('DOMContentLoaded', function() {var d = document.getElementsByTagName(\"p\"); for(var i=0; i< d.length; i++) {d[i].style.color = \"" + fontColor + "\";}});";
            // The script colors each direct child of body that has a style property, at once
            // rather than on DOMContentLoaded, so it works on a page already shown.
            js = "(function() {var d = document.body.childNodes; for(var i=0; i< d.length; i++) { if(\"style\" in d[i]){ d[i].style.color = \"" + fontColor + "\";}}})()";
        }
        Log.d("MainActivity", "javascript:" + js);

       if(pageColor != null) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
            webView.setBackgroundColor(Color.parseColor(pageColor));
       }

       if(fontColor != null) {
        // A "javascript:" URL runs the script in the current page without navigating; it needs the
        // JavaScript setting enabled in onCreate.
        webView.loadUrl("javascript:" + js);
       }

    }

    /**
     * Each call restarts the countdown: any pending hide is cancelled and a new one is scheduled,
     * so the chrome hides three seconds after the last touch.
     */
    private void scheduleHideChrome() {
        Runnable hidetask = new Runnable() {
            final Runnable makeInvisible = new Runnable() {
                public final void run() {
                    View appBar= findViewById(R.id.app_bar_layout);
                    TextView pageNumView = findViewById(R.id.page_number);

                    Log.d("MainActivity", "makeInvisible");
                    appBar.setVisibility(View.INVISIBLE);
                    pageNumView.setVisibility(View.INVISIBLE);
                }
            };

            public final void run() {
                // The task fires on the scheduler thread, so the view changes are posted to the UI
                // thread, the only thread that may touch views.
                runOnUiThread(makeInvisible);
            }
        };

        if (hideChromeTask != null && !hideChromeTask.isCancelled()) {
            // cancel(false) stops a hide that is still waiting but does not interrupt one already
            // running.
            hideChromeTask.cancel(false);
        }
        hideChromeTask = scheduler.schedule(hidetask, 3000, TimeUnit.MILLISECONDS);
    }

    /**
     * Resolves which chapter and page to show, loads that asset HTML, then restores the saved
     * scroll fraction.
     */
    private void loadCurrentPage() {
        // Without a current chapter, fall back to the last bookmark, then to the first stored position.
        if (uiStateManager.currentIndex.chapter == -1) {
            if (uiStateManager.lastBookmarked == null) {
                uiStateManager.currentIndex.chapter = -1;
                uiStateManager.currentIndex.page = -1;
            } else {
                // This shares the bookmark object rather than copying it, so later changes to
                // currentIndex's fields also change lastBookmarked.
                uiStateManager.currentIndex = uiStateManager.lastBookmarked;
            }
            // The bookmark itself may hold -1, so the check runs again after taking it.
            if (uiStateManager.currentIndex.chapter == -1) {
                if (uiStateManager.completed != null
                        && !uiStateManager.completed.positions.isEmpty()) {
                    ChapterPosition first = uiStateManager.completed.positions.first();
                    uiStateManager.setCurrentIndex(first.chapter, first.page);
                } else {
                    uiStateManager.setCurrentIndex(0, 0);
                }
            }
        }
        ChapterPosition index = uiStateManager.currentIndex;

        int finalPage = index.page;
        // A page above 1000 is replaced by 0, so (3, 1500) loads the title at (3, 0).
        if(finalPage > 1000) {
            finalPage = 0;
        }

        ChapterPosition pagePosition = new ChapterPosition(index.chapter, finalPage);
        // The folder comes from BookContents.path for the chapter field and the file name from the
        // title at that chapter and page.
        String fullPath = "file:///android_asset/" + BookContents.path(pagePosition.chapter) + "/"
                + uiStateManager.bookContents.getTitle(pagePosition.chapter, pagePosition.page) + ".html";
        Log.e("UIStateMgmt", "getFullPath() is:" + fullPath + " index=" + pagePosition.toString());
        webView.loadUrl(fullPath);
        Log.d("MainActivity", "after loadUrl");

        // Restore the saved scroll position once the page has loaded.
        final WebView pageView = webView;
        // Captured now, because percScrollLast may be overwritten before the delayed runnable
        // runs.
        final float scrollPercent = uiStateManager.percScrollLast;
        // loadUrl returns before the page is loaded, so the scroll waits 500 ms; a fraction of
        // 0.25 with 8000 pixels of content scrolls to y=2000.
        pageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                PagePosition webViewPos = new PagePosition(pageView);
                pageView.scrollTo(0, (int) (scrollPercent * webViewPos.contentHeight));
            }
        }, 500);
    }

    @Override
    public void onColorSelected(int dialogType, String color) {
        Log.d("MainActivity", "color is " + color);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // The dialog is found by the tag it was shown with and dismissed before the color is
        // applied.
        DialogFragment prev = (DialogFragment) getSupportFragmentManager().findFragmentByTag("color_selection_dialog");
        if (prev != null) {
            ft.remove(prev);
            prev.dismiss();
        }

        ft.commit();
        // dialogType is 10 or 20 from the dialog's arguments; a font color changes only the text
        // through script, a page color only the background.
        if(dialogType == ColorSelectionDialog.ColorType.kFontColorDialog.value) {
            uiStateManager.fontColor = color;
            applyColors(color, null);
        } else if (dialogType == ColorSelectionDialog.ColorType.kPageColorDialog.value) {
            // The applied page color is read back from the state, so the view gets whatever value
            // setPageColor stored.
            uiStateManager.setPageColor(color);
            applyColors(null, uiStateManager.pageColor);
        } else {
            Log.e("MainActivity", "wrong type for color");
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {


        // Drawer items are added with the book index as group id and the chapter index as item id,
        // so the pair maps straight back to a position.
        int bookId = menuItem.getGroupId();
        int chapterId = menuItem.getItemId();

        uiStateManager.setCurrentIndex(bookId, chapterId);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawers();


        Log.d("MainActivity", "changing the page");

        loadCurrentPage();
        return true;
    }

    @Override
    public void onPageSelected(final int pageNum) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        DialogFragment prev = (DialogFragment) getSupportFragmentManager().findFragmentByTag("gotopage_dialog");
        if (prev != null) {
            ft.remove(prev);
            prev.dismiss();
        }

        ft.commit();

        // With -1 the dialog is still dismissed but no scroll happens.
        if(pageNum != -1) {

            // Clamping runs to pageCount first, then up to 1, so 9 of 5 pages becomes 5 and a
            // pageCount of 0 still ends at page 1; page n starts at (n-1) view heights, e.g. page
            // 3 in a 900-pixel view scrolls to 1800.
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PagePosition webViewPos = new PagePosition(webView);
                    int gotoPageNum = pageNum;
                    if(gotoPageNum > webViewPos.pageCount) {
                        gotoPageNum = webViewPos.pageCount;
                    }
                    if(gotoPageNum <= 0) {
                        gotoPageNum = 1;
                    }
                    webViewPos.webView.scrollTo(0, (gotoPageNum-1)*webViewPos.webViewHeight);
                }
            }, 200);

        }
    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and leaves the activity only when the drawer is closed.
        if(drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawers();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        uiStateManager = new ColorSettings(this.getApplicationContext());

        // Restore the saved reading state
        StateSet[] stateSets = {uiStateManager.toRead, uiStateManager.favorites,
                uiStateManager.disliked, uiStateManager.completed};
        // Each of the four sets is reloaded from its own file and marked clean, so onStop rewrites
        // only sets changed during this run.
        for (int i = 0; i < 4; i++) {
            StateSet stateSet = stateSets[i];
            stateSet.positions = uiStateManager.store.readPositions(stateSet.fileName);
            stateSet.dirty = false;
        }
        uiStateManager.bookmarks = uiStateManager.store.readMap("UIState_Bookmarks.json");
        // Defaults before the saved settings: chapter 0 page 0, scroll 0, no page color, font
        // offset 5.
        uiStateManager.currentIndex.set(0, 0);
        uiStateManager.percScrollLast = 0.0F;
        uiStateManager.pageColor = null;
        uiStateManager.fontSizeDiff = 5;
        JSONObject lastSettings = uiStateManager.store.readObject("UIState_LastSettings.json");
        if (lastSettings != null) {
            try {
                ChapterPosition current = uiStateManager.currentIndex;
                JSONArray chIdLast = lastSettings.getJSONArray("chIdLast");
                // A malformed chIdLast resets only the position to 0,0 and scroll and font offset
                // are still read; a missing chIdLast key instead jumps to the outer catch, leaving
                // the defaults for all three.
                try {
                    current.chapter = chIdLast.getInt(0);
                    current.page = chIdLast.getInt(1);
                } catch (JSONException e) {
                    current.chapter = 0;
                    current.page = 0;
                    Log.e("UIStateMgmt", e.getMessage());
                }
                uiStateManager.percScrollLast = (float) lastSettings.getDouble("percScrlLast");
                uiStateManager.fontSizeDiff = lastSettings.getInt("fontSizeDiff");
            } catch (JSONException e) {
                Log.e("UIStateMgmt",
                        "UIState_LastSettings.json contains json object without proper values.  and message is "
                        + e.getMessage());
            }
        }
        // The last bookmark is kept in the bookmarks map as a JSON array of chapter and page; it
        // is taken out here so the map holds only per-page entries, and onStop puts it back.
        if (uiStateManager.bookmarks.containsKey("LastBookmarked")) {
            String lastBookmarked = uiStateManager.bookmarks.get("LastBookmarked");
            ChapterPosition bookmarkPosition = new ChapterPosition();
            try {
                JSONArray array = new JSONArray(lastBookmarked);
                bookmarkPosition.chapter = array.getInt(0);
                bookmarkPosition.page = array.getInt(1);
            } catch (JSONException e) {
                bookmarkPosition.chapter = 0;
                bookmarkPosition.page = 0;
                Log.e("UIStateMgmt", e.getMessage());
            }
            // A parse failure yields 0,0, which still counts; only a negative chapter leaves
            // lastBookmarked unset.
            if (bookmarkPosition.chapter >= 0) {
                uiStateManager.lastBookmarked = bookmarkPosition;
            }
            uiStateManager.bookmarks.remove("LastBookmarked");
        }

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Sync the toggle indicator with the current drawer state.
        toggle.syncState();
        // The drawer opens here at creation, and onStart opens it again on every start.
        drawer.openDrawer(Gravity.LEFT);

        mFirebaseAnalytics = com.google.firebase.b.a.a();

        webView = findViewById(R.id.webview);

        // The WebView's own default size is captured before any change, and fontSizeDiff is always
        // added to this base.
        Defaults.defaultFontSize = webView.getSettings().getDefaultFontSize();

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Page scripts see this object as the global Android; displayScanButton only logs.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void displayScanButton()
            {
                Log.d("MainActivity", "DISPLAY SCAN BUTTON");
            }
        }, "Android");

        // Keeps the counter as current page over total, e.g. "4/12", while scrolling.
        webView.setOnScrollChangedCallback(new BookPageWebView.ScrollCallback() {
            public void onScrolled() {
                TextView pageNumView = findViewById(R.id.page_number);
                PagePosition webViewPos = new PagePosition(webView);
                pageNumView.setText(Integer.toString(webViewPos.currentPage()) + "/" + Integer.toString(webViewPos.pageCount));
            }
        });

        PageSwipeListener pageSwipeListener =
                new PageSwipeListener(this.getApplicationContext());

        // Swipes move by one view height: right goes back, clamped at 0, and left goes forward,
        // clamped at the content height.
        PageSwipeListener.SwipeListener swipeListener =
                new PageSwipeListener.SwipeListener() {
                    public void onSwipeRight() {
                        PagePosition webViewPos = new PagePosition(webView);
                        int default_change = webViewPos.webViewHeight;
                        int newPos = webView.getScrollY() - default_change;
                        if (newPos < 0) {
                            newPos = 0;
                        }
                        webViewPos.webView.scrollTo(0, newPos);
                    }

                    public void onSwipeLeft() {
                        PagePosition webViewPos = new PagePosition(webView);

                        int default_change = webViewPos.webViewHeight;
                        int newPos = webView.getScrollY() + default_change;
                        if(newPos > webViewPos.contentHeight) {
                            newPos = (int) webViewPos.contentHeight;
                        }
                        webViewPos.webView.scrollTo(0, newPos);
                    }

                    // Only ACTION_DOWN does work: it refreshes and shows the counter and toolbar
                    // and restarts the hide countdown; every path returns false.
                    public boolean consumeTouch(View view, MotionEvent event) {
                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN:
                                Log.d("MainActivity", "Action was DOWN");
                                View appBar= findViewById(R.id.app_bar_layout);
                                final TextView pageNumView = findViewById(R.id.page_number);


                                PagePosition webViewPos = new PagePosition((WebView)view);
                                pageNumView.setText(Integer.toString(webViewPos.currentPage()) + "/" + Integer.toString(webViewPos.pageCount));

                                appBar.setVisibility(View.VISIBLE);
                                pageNumView.setVisibility(View.VISIBLE);

                                pageNumView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        pageNumView.setVisibility(View.VISIBLE);
                                    }
                                }, 100);


                                scheduleHideChrome();
                                return false;
                            default:
                                break;
                        }

                        return false;
                    }
                };
        pageSwipeListener.listener = swipeListener;
        webView.setOnTouchListener(pageSwipeListener);

        final WebSettings webSettings = webView.getSettings();
        // The font size is the captured default plus the restored offset, e.g. 16 + 5 = 21.
        webSettings.setDefaultFontSize(Defaults.defaultFontSize + uiStateManager.fontSizeDiff);
        webView.setWebViewClient(new PageWebViewClient(this.uiStateManager));

        scheduleHideChrome();


        NavigationView navigationView = findViewById(R.id.nav_view);

        // One slot per book; chapterMenus keeps one array per book with one item per chapter.
        uiStateManager.bookMenuItems = new MenuItem[BookContents.numBooks()];

        int menuItemId = 0;

        // Clearing first means every drawer item comes from BookContents.
        navigationView.getMenu().clear();
        Menu bookMenu = navigationView.getMenu();

        uiStateManager.chapterMenus = new Vector<MenuItem[]>(BookContents.numBooks());
        for(int bookId=0; bookId < BookContents.numBooks(); bookId++) {

            uiStateManager.chapterMenus.add(bookId, new MenuItem[BookContents.numChapters(bookId)]);
            // Orders rise across books as well, and each book skips one value before its chapters:
            // book 0's n chapters get 1..n and book 1 starts at n+2.
            menuItemId++;
            for(int chapterId=0; chapterId < BookContents.numChapters(bookId); chapterId++) {
                ChapterPosition ipos = new ChapterPosition(bookId, chapterId);

                MenuItem chapterItem
                        = bookMenu.add(bookId, chapterId, menuItemId,
                        new SpannableString(Defaults.titlePrefix +
                        uiStateManager.bookContents.getTitle(bookId, chapterId)));

                uiStateManager.chapterMenus.get(bookId)[chapterId] = chapterItem;
                // Each position and its item are handed to the state; the bookmark actions later
                // restyle items through updateMenuItem.
                uiStateManager.updateTitle(ipos);
                uiStateManager.setMenuItem(ipos, chapterItem);
                menuItemId++;
            }
            Log.e("UIStateMgmt", "bookIndex: " + Integer.toString(bookId) +
                    " numChaptersInBooks: " + Integer.toString(BookContents.numChapters(bookId)));
        }
        // After the drawer is built, since a fallback chapter restyles its title there.
        loadCurrentPage();

        navigationView.setNavigationItemSelectedListener(this);


        TextView downloadInformation = navigationView.getHeaderView(0).findViewById(R.id.downloadInformation);
        String downloadString = "This app is available at: https://links.example/books \n" +
        "1984 : <a href=\"https://play.google.com/store/apps/details?id=com.example.book_1984\"> here</a>,\n" +
        "Wealth of Nations :<a href=\"https://play.google.com/store/apps/details?id=com.example.wealth_of_nations\"> here</a>,\n" +
        "Alice in Wonderland :<a href=\"https://play.google.com/store/apps/details?id=com.example.alice_book\"> here</a>";
        // fromHtml with a mode flag exists from API level 24; older systems use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            downloadInformation.setText(Html.fromHtml(downloadString, Html.FROM_HTML_MODE_LEGACY));
        } else {
            downloadInformation.setText(Html.fromHtml(downloadString));
        }
        // Without LinkMovementMethod the anchors render but do not respond to taps.
        downloadInformation.setMovementMethod(LinkMovementMethod.getInstance());

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        updateBookmarkMenu(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_bookmark_position_add) {
            // The scroll fraction is stored under the current position's string key; on the page
            // already last bookmarked only that fraction is updated.
            PagePosition webViewPos = new PagePosition(webView);
            float scrollPercent = webViewPos.scrollPercent();
            uiStateManager.bookmarksChanged = true;
            String key = uiStateManager.currentIndex.toString();
            if (uiStateManager.lastBookmarked != null
                    && uiStateManager.lastBookmarked.equals(uiStateManager.currentIndex)) {
                uiStateManager.bookmarks.put(key, Float.toString(scrollPercent));
            } else {
                // Move the bookmark to the current page and refresh both affected menu items.
                ChapterPosition previous = uiStateManager.lastBookmarked;
                // A copy, so later changes to currentIndex do not move the bookmark.
                uiStateManager.lastBookmarked = new ChapterPosition(uiStateManager.currentIndex);
                uiStateManager.bookmarks.put(key, Float.toString(scrollPercent));
                if (previous != null) {
                    uiStateManager.updateMenuItem(previous);
                }
                uiStateManager.updateMenuItem(uiStateManager.lastBookmarked);
            }
            String bookmarkMsg =  uiStateManager.context.getString(R.string.bookmarked_message);

            Toast.makeText(uiStateManager.context, bookmarkMsg, Toast.LENGTH_SHORT).show();
            return true;
        }
        if (id == R.id.action_bookmark_position_clear) {
            uiStateManager.bookmarksChanged = true;
            ChapterPosition current = uiStateManager.currentIndex;
            if (uiStateManager.bookmarks.isEmpty() || !uiStateManager.bookmarks.containsKey(current.toString())) {
                Log.e("UIStateMgmt", "removeCurrentPageBookmark: BUG MUST NOT HAPPEN");
            }
            // The last-bookmark pointer is cleared only when it pointed at this page, and this
            // page's menu item is restyled.
            uiStateManager.bookmarks.remove(current.toString());
            if (uiStateManager.lastBookmarked != null && uiStateManager.lastBookmarked.equals(current)) {
                uiStateManager.lastBookmarked = null;
            }
            uiStateManager.updateMenuItem(current);
            String bookmarkMsg =  uiStateManager.context.getString(R.string.cleared_bookmark_message);

            Toast.makeText(uiStateManager.context, bookmarkMsg, Toast.LENGTH_SHORT).show();
        }

        // Each step moves the offset by 2; the scroll fraction is recorded in the state before the
        // page reloads at the new size.
        if(id == R.id.action_font_size_up) {
            PagePosition webViewPos = new PagePosition(webView);
            uiStateManager.percScrollLast = webViewPos.scrollPercent();
            WebSettings webSettings = webView.getSettings();
            uiStateManager.fontSizeDiff += 2;
            webSettings.setDefaultFontSize(Defaults.defaultFontSize + uiStateManager.fontSizeDiff);
            webView.reload();
            return true;
        }

        if(id == R.id.action_font_size_down) {

            PagePosition webViewPos = new PagePosition(webView);
            uiStateManager.percScrollLast = webViewPos.scrollPercent();
            WebSettings webSettings = webView.getSettings();
            uiStateManager.fontSizeDiff -= 2;
            webSettings.setDefaultFontSize(Defaults.defaultFontSize + uiStateManager.fontSizeDiff);
            webView.reload();
            return true;
        }

        if (id == R.id.action_change_background_color) {
            // Both color actions share the "color_selection_dialog" tag that onColorSelected uses
            // to dismiss it; the type decides which color is set.
            DialogFragment colorSelectionDialog = ColorSelectionDialog.newInstance(ColorSelectionDialog.ColorType.kPageColorDialog);
            colorSelectionDialog.show(getSupportFragmentManager(), "color_selection_dialog");
            dialogCount++;

        }

        if (id == R.id.action_change_font_color) {
            DialogFragment colorSelectionDialog = ColorSelectionDialog.newInstance(ColorSelectionDialog.ColorType.kFontColorDialog);
            colorSelectionDialog.show(getSupportFragmentManager(), "color_selection_dialog");
            dialogCount++;
        }

        if(id == R.id.action_night_mode) {

            // The toggle looks only at the page color: any color other than black, including none,
            // switches to white on black, and black switches to black on white.
            if (!"#000000".equals(uiStateManager.pageColor)) {

                uiStateManager.fontColor = "#FFFFFF";
                uiStateManager.setPageColor("#000000");
                applyColors("#FFFFFF", "#000000");

            } else {

                uiStateManager.fontColor = "#000000";
                uiStateManager.setPageColor("#FFFFFF");
                applyColors("#000000", "#FFFFFF");
            }

        }

        if (id == R.id.action_goto_page) {
            // Shown under the "gotopage_dialog" tag that onPageSelected uses to dismiss it.
            DialogFragment gotoPageDialog = GotoPageDialog.newInstance();
            gotoPageDialog.show(getSupportFragmentManager(), "gotopage_dialog");
            dialogCount++;

        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        updateBookmarkMenu(menu);
        super.onPrepareOptionsMenu(menu);
        return true;
    }


    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onStart() {
        super.onStart();

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer is reopened on every start, so returning to the app shows the chapter list.
        if(!drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each instance owns its scheduler, so its thread ends with the activity.
        scheduler.shutdownNow();
    }

    @Override
    protected void onStop() {
        super.onStop();

        PagePosition webViewPos = new PagePosition(webView);

        // The live scroll fraction is taken now, so the saved settings reflect where reading
        // stopped.
        uiStateManager.percScrollLast = webViewPos.scrollPercent();

        // Persist the changed position sets, the bookmarks and the last reading settings.
        StateSet[] stateSets = {uiStateManager.toRead, uiStateManager.favorites,
                uiStateManager.disliked, uiStateManager.completed};
        // Changed sets are rewritten as a JSON array of position arrays in the app's files
        // directory; a write failure is logged and the set is still marked clean.
        for (int i = 0; i < 4; i++) {
            StateSet stateSet = stateSets[i];
            JsonStore store = uiStateManager.store;
            String fileName = stateSet.fileName;
            if (stateSet.dirty) {
                JSONArray array = new JSONArray();
                for (ChapterPosition position : stateSet.positions) {
                    array.put(position.toJsonArray());
                }
                try (FileWriter writer = new FileWriter(new File(store.context.getFilesDir(), fileName))) {
                    writer.write(array.toString());
                    Log.d("UIStateMgmt", fileName + " : writing :" + array.toString());
                } catch (IOException e) {
                    Log.e("UIStateMgmt", fileName + " cannot be written :" + e.getMessage());
                }
            }
            stateSet.dirty = false;
        }
        // The last bookmark goes back into the map that onCreate took it from, and it reaches the
        // file only when bookmarksChanged is set.
        if (uiStateManager.lastBookmarked != null) {
            uiStateManager.bookmarks.put("LastBookmarked", uiStateManager.lastBookmarked.toString());
        }
        if (uiStateManager.bookmarksChanged) {
            uiStateManager.store.saveJson("UIState_Bookmarks.json", new JSONObject(uiStateManager.bookmarks));
        }
        // The settings are written on every stop, under the same keys onCreate reads: chIdLast,
        // percScrlLast and fontSizeDiff.
        JSONObject lastSettings = new JSONObject();
        try {
            lastSettings.put("chIdLast", uiStateManager.currentIndex.toJsonArray());
            lastSettings.put("percScrlLast", uiStateManager.percScrollLast);
            lastSettings.put("fontSizeDiff", uiStateManager.fontSizeDiff);
            uiStateManager.store.saveJson("UIState_LastSettings.json", lastSettings);
        } catch (JSONException e) {
            Log.e("UIStateMgmt",
                    "UIState_LastSettings.json storeLastSettings failed  and message is " + e.getMessage());
        }

    }


}
