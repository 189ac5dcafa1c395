/*
 * Drives MainActivity through Robolectric as a user would, checking the page that loads, its
 * scroll, the font size, the drawer items and the JSON files saved in the app's files directory. A
 * test first writes any saved state with save, then calls start, which builds a fresh activity
 * that reads those files. pages then sets the content height through ShadowRenderedWebView, and
 * idle runs the main looper so that posted scrolls and dialogs take effect. Heights are counted in
 * view heights, so after pages(4) a saved fraction of 0.5 lands at 0.5 * 4 * height = 2 * height.
 */
package com.fendarel.book_1984;

import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.fendarel.animal_farm.R;
import com.fendarel.book_1984.webview.ShadowRenderedWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Asset URL prefix; chapters appear under it as book0/... and book1/..., the first number of a
     * position picking the folder.
     */
    private static final String BOOK = "file:///android_asset/book_1984/";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    /**
     * View height after setup, read once in start; it is the size of one page in every scroll
     * assertion.
     */
    private int height;

    /**
     * Can be called twice in one test to stand for a relaunch: each call builds a new activity and
     * replaces these fields, while files saved before stay.
     */
    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        height = webView.getHeight();
    }

    /**
     * Every saved state lives in the application's files directory, so a test that writes nothing
     * starts with no saved state.
     */
    private static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    private static void save(String name, String json) throws IOException {
        Files.write(file(name).toPath(), json.getBytes());
    }

    private static JSONObject load(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file(name).toPath())));
    }

    /**
     * Advances the main looper's clock by millis and runs whatever falls due; idle(0) runs only
     * the tasks already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Content of the given number of view heights in the page now shown. */
    private void pages(float count) {
        ((ShadowRenderedWebView) Shadow.extract(webView)).setContentHeight((int) (count * height));
    }

    /**
     * Clicks the item as if from the options menu, then runs due tasks so that dialogs and posted
     * work exist before the assertions.
     */
    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle(0);
    }

    /**
     * Drawer index: 0 to 2 are Chapter 1 to 3, positions [0,0] to [0,2]; 3 is About, [1,0]; 4 is
     * Contact, [1,1].
     */
    private MenuItem chapter(int index) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().getItem(index);
    }

    /** Taps the chapter's item in the drawer. */
    private void choose(int index) {
        ((MenuBuilder) ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu()).performItemAction(chapter(index), 0);
    }

    /**
     * This is the last URL passed to loadUrl, which includes the javascript: URLs that recolour
     * text, so it is not always the page.
     */
    private String url() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private int fontSize() {
        return webView.getSettings().getDefaultFontSize();
    }

    /**
     * Icons are compared by the resource id their drawable was created from.
     */
    private static int icon(MenuItem item) {
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    /**
     * The cast throws ClassCastException if the title is a plain String, so this suits only items
     * whose titles are spanned.
     */
    private static boolean styled(MenuItem item, Class<?> style) {
        Spanned title = (Spanned) item.getTitle();
        return title.getSpans(0, title.length(), style).length > 0;
    }

    /** Runs the frames of the drawer's slide, and tells whether it is open at the end. */
    private boolean drawerOpen() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Forty frames of 16 ms, about 640 ms of looper time, let the slide finish; nothing draws
        // here, so computeScroll steps the animation by hand.
        for (int frame = 0; frame < 40; frame++) {
            drawer.computeScroll();
            idle(16);
        }
        return drawer.isDrawerOpen(Gravity.START);
    }

    /** Opens the overflow menu, as a user does, and tells whether the clear item is in it. */
    private boolean clearItemShown() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Hiding first makes each call open the overflow anew, as a user's tap would.
        toolbar.hideOverflowMenu();
        toolbar.showOverflowMenu();
        idle(0);
        return toolbar.getMenu().findItem(R.id.action_bookmark_position_clear).isVisible();
    }

    /**
     * Three touch events over 40 ms from (160,200), through the midpoint, to (160+dx, 200+dy); a
     * negative dx is a leftward swipe, which the tests expect to turn forward.
     */
    private void fling(float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        webView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 200, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 160 + dx / 2, 200 + dy / 2, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 160 + dx, 200 + dy, 0));
    }

    private Fragment dialog(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * button is the child index in the dialog's root view group; the assertNull after the click
     * checks that a pick dismisses the dialog.
     */
    private void pickColour(int menuId, int button) {
        menu(menuId);
        ((ViewGroup) dialog("color_selection_dialog").getView()).getChildAt(button).performClick();
        idle(0);
        assertNull(dialog("color_selection_dialog"));
    }

    /**
     * The text goes into the page field unparsed, so tests can pass pages that are out of range or
     * not numbers; idle(200) lets the resulting scroll run.
     */
    private void goToPage(String text) {
        menu(R.id.action_goto_page);
        View view = dialog("gotopage_dialog").getView();
        ((EditText) view.findViewById(R.id.page_no)).setText(text);
        view.findViewById(R.id.ok_button).performClick();
        idle(200);
        assertNull(dialog("gotopage_dialog"));
    }

    /**
     * The fixture puts chapters in different mixes of lists: [0,0] is to-read and completed; [0,1]
     * is current, bookmarked and a favourite; [0,2] is to-read and bookmarked; [1,0] is only a
     * favourite; and [1,1] is in none. The span and icon checks cover each mix.
     */
    @Test
    public void startRestoresTheSavedStateAndBuildsTheDrawer() throws Exception {
        save("UIState_LastSettings.json", "{\"chIdLast\":[0,1],\"percScrlLast\":0.5,\"fontSizeDiff\":2}");
        save("UIState_Bookmarks.json", "{\"[0,1]\":\"0.5\",\"[0,2]\":\"0.25\",\"LastBookmarked\":\"[0,1]\"}");
        save("UIState_fav.json", "[[1,0],[0,1]]");
        save("UIState_toRead.json", "[[0,0],[0,2]]");
        save("UIState_completed.json", "[[0,0]]");
        start();
        // The restored scroll is posted, so the content height has to be set before the looper
        // runs it; fontSizeDiff 2 adds to the default size of 16.
        pages(4);
        idle(500);

        assertEquals(BOOK + "book0/Chapter 2.html", url());
        assertEquals(2 * height, webView.getScrollY());
        assertEquals(16 + 2, fontSize());
        assertTrue(drawerOpen());
        String[] titles = {"Chapter 1", "Chapter 2", "Chapter 3", "About", "Contact"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], chapter(i).getTitle().toString());
        }
        assertTrue(styled(chapter(0), StyleSpan.class));
        assertFalse(styled(chapter(0), ForegroundColorSpan.class));
        assertTrue(styled(chapter(1), BackgroundColorSpan.class));
        assertTrue(styled(chapter(2), ForegroundColorSpan.class));
        assertEquals(R.drawable.ic_bookmark_red_star_24dp, icon(chapter(1)));
        assertEquals(R.drawable.ic_bookmark_inactive_24dp, icon(chapter(2)));
        assertEquals(R.drawable.ic_star_border_black_24dp, icon(chapter(3)));
        assertNull(chapter(4).getIcon());
        TextView header = activity.findViewById(R.id.downloadInformation);
        assertTrue(header.getText().toString().startsWith("This app is available at:"));
        // The header text carries three links.
        assertEquals(3, ((Spanned) header.getText()).getSpans(0, header.length(), URLSpan.class).length);
    }

    @Test
    public void startWithNoSavedStateOpensTheFirstChapter() {
        // With no saved files the font size is 16 + 5, so the default diff is 5.
        start();
        assertEquals(BOOK + "book0/Chapter 1.html", url());
        assertEquals(16 + 5, fontSize());
    }

    @Test
    public void startFallsBackOnBadOrMissingPositions() throws Exception {
        // A malformed position still lets the font size load.
        save("UIState_LastSettings.json", "{\"chIdLast\":[\"x\",1],\"percScrlLast\":0,\"fontSizeDiff\":4}");
        start();
        assertEquals(BOOK + "book0/Chapter 1.html", url());
        assertEquals(16 + 4, fontSize());
        // Chapter ids above 1000 stand for the book's first chapter.
        save("UIState_LastSettings.json", "{\"chIdLast\":[1,1001],\"percScrlLast\":0,\"fontSizeDiff\":4}");
        start();
        assertEquals(BOOK + "book1/About.html", url());
        // No chapter: the last bookmark, else the first completed one.
        save("UIState_LastSettings.json", "{\"chIdLast\":[-1,-1],\"percScrlLast\":0,\"fontSizeDiff\":4}");
        // With [1,1] and [0,2] completed, Chapter 3 ([0,2]) opens, so the listed order alone does
        // not decide the choice.
        save("UIState_completed.json", "[[1,1],[0,2]]");
        start();
        assertEquals(BOOK + "book0/Chapter 3.html", url());
        // The completed file is still present, so this shows that the last bookmark, [1,0], wins
        // over it.
        save("UIState_Bookmarks.json", "{\"[1,0]\":\"0\",\"LastBookmarked\":\"[1,0]\"}");
        start();
        assertEquals(BOOK + "book1/About.html", url());
    }

    /**
     * The bookmark at [1,1] does not set the start chapter, so chapter 0 carries the highlight;
     * choosing index 4 moves the highlight to Contact and restores 0.5 of four pages, which is 2 *
     * height.
     */
    @Test
    public void choosingAChapterLoadsItClosesTheDrawerAndRestoresItsBookmark() throws Exception {
        save("UIState_Bookmarks.json", "{\"[1,1]\":\"0.5\"}");
        start();
        assertTrue(styled(chapter(0), BackgroundColorSpan.class));
        choose(4);
        pages(4);
        idle(500);

        assertEquals(BOOK + "book1/Contact.html", url());
        assertFalse(drawerOpen());
        assertFalse(styled(chapter(0), BackgroundColorSpan.class));
        assertTrue(styled(chapter(4), BackgroundColorSpan.class));
        assertEquals(2 * height, webView.getScrollY());
    }

    /**
     * Scrolled one page into four, the fraction saved is height / (4 * height) = 0.25; pause and
     * stop make the activity write its files, which load then reads back.
     */
    @Test
    public void bookmarkKeepsTheFractionAndShowsTheClearItem() throws Exception {
        start();
        pages(4);
        webView.scrollTo(0, height);
        assertFalse(clearItemShown());
        menu(R.id.action_bookmark_position_add);

        assertEquals("Bookmarked", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_bookmark_red_24dp, icon(chapter(0)));
        assertTrue(clearItemShown());
        controller.pause().stop();
        JSONObject bookmarks = load("UIState_Bookmarks.json");
        assertEquals("0.25", bookmarks.getString("[0,0]"));
        assertEquals("[0,0]", bookmarks.getString("LastBookmarked"));
    }

    /**
     * Clearing the only bookmark also removes LastBookmarked, so the saved object is left with no
     * keys.
     */
    @Test
    public void clearingTheBookmarkRemovesItAndHidesTheClearItem() throws Exception {
        save("UIState_Bookmarks.json", "{\"[0,0]\":\"0.25\",\"LastBookmarked\":\"[0,0]\"}");
        start();
        assertTrue(clearItemShown());
        menu(R.id.action_bookmark_position_clear);

        assertEquals("Bookmark cleared", ShadowToast.getTextOfLatestToast());
        assertFalse(clearItemShown());
        controller.pause().stop();
        assertEquals(0, load("UIState_Bookmarks.json").length());
    }

    /**
     * The default of 21 goes up by 2 to 23, then back down to 21; each change reloads the page,
     * which gives two reloads, and the scroll is expected to stay at one page.
     */
    @Test
    public void fontSizeMovesByTwoAndReloadsInPlace() {
        start();
        pages(4);
        webView.scrollTo(0, height);
        menu(R.id.action_font_size_up);
        assertEquals(16 + 7, fontSize());
        menu(R.id.action_font_size_down);
        assertEquals(16 + 5, fontSize());
        assertEquals(2, shadowOf(webView).getReloadInvocations());
        assertEquals(height, webView.getScrollY());
    }

    /**
     * Button 4 of the page colour dialog is expected to give black.
     */
    @Test
    public void pageColourDialogRecoloursThePage() {
        start();
        pickColour(R.id.action_change_background_color, 4);
        assertEquals(Color.BLACK, shadowOf(webView).getBackgroundColor());
    }

    /**
     * Text colour is applied by loading a javascript: URL that carries the colour, so url() shows
     * the script rather than the page.
     */
    @Test
    public void fontColourDialogRecoloursTheText() {
        start();
        pickColour(R.id.action_change_font_color, 7);
        assertTrue(url().startsWith("javascript:"));
        assertTrue(url().contains("\"#B71C1C\""));
    }

    /**
     * Night mode sets a black background with #FFFFFF text; a second use goes back to a white
     * background with #000000 text.
     */
    @Test
    public void nightModeSwitchesToWhiteOnBlackAndBack() {
        start();
        menu(R.id.action_night_mode);
        assertEquals(Color.BLACK, shadowOf(webView).getBackgroundColor());
        assertTrue(url().contains("\"#FFFFFF\""));
        menu(R.id.action_night_mode);
        assertEquals(Color.WHITE, shadowOf(webView).getBackgroundColor());
        assertTrue(url().contains("\"#000000\""));
    }

    /**
     * With five pages, page 3 scrolls to (3 - 1) * height, page 0 to the top, page 99 to the start
     * of the last page at 4 * height, and text that is not a number leaves the scroll where it
     * was.
     */
    @Test
    public void goToPageScrollsWithinTheChapter() {
        start();
        pages(5);
        goToPage("3");
        assertEquals(2 * height, webView.getScrollY());
        goToPage("0");
        assertEquals(0, webView.getScrollY());
        goToPage("99");
        assertEquals(4 * height, webView.getScrollY());
        goToPage("three");
        assertEquals(4 * height, webView.getScrollY());
    }

    /**
     * With content of 1.5 pages the limit is the content height, not the content height less one
     * view: the first left swipe goes from 0 to h, the next to min(2h, 1.5h) = 1.5h, a vertical
     * swipe changes nothing, and right swipes go back to 0.5h and then max(-0.5h, 0) = 0.
     */
    @Test
    public void swipesTurnOnePageWithinTheContent() {
        start();
        pages(1.5f);
        fling(-200, 0);
        assertEquals(height, webView.getScrollY());
        fling(-200, 0);
        assertEquals(height * 3 / 2, webView.getScrollY());
        fling(0, -200);
        assertEquals(height * 3 / 2, webView.getScrollY());
        fling(200, 0);
        assertEquals(height / 2, webView.getScrollY());
        fling(200, 0);
        assertEquals(0, webView.getScrollY());
    }

    /**
     * At a scroll of one page in four the label reads 2/4. The wait is real time, because idle(0)
     * does not move the looper clock, so the test expects the hide to be timed by the wall clock.
     */
    @Test
    public void touchShowsThePageNumberUntilThreeSecondsAfter() throws Exception {
        start();
        pages(4);
        View appBar = activity.findViewById(R.id.app_bar_layout);
        TextView pageNumber = activity.findViewById(R.id.page_number);
        webView.scrollTo(0, height);
        assertEquals("2/4", pageNumber.getText().toString());
        fling(0, 0);
        assertEquals(View.VISIBLE, appBar.getVisibility());
        assertEquals(View.VISIBLE, pageNumber.getVisibility());
        Thread.sleep(3500);
        idle(0);
        assertEquals(View.INVISIBLE, appBar.getVisibility());
        assertEquals(View.INVISIBLE, pageNumber.getVisibility());
    }

    /**
     * Contact at 2 of 4 pages saves percScrlLast 0.5, and one step up saves a size of 16 + 7.
     * destroy follows stop, and the second start builds a new activity from those files alone.
     */
    @Test
    public void stopSavesTheStateThatTheNextStartRestores() throws Exception {
        start();
        choose(4);
        pages(4);
        webView.scrollTo(0, 2 * height);
        menu(R.id.action_font_size_up);
        menu(R.id.action_bookmark_position_add);
        controller.pause().stop().destroy();
        JSONObject settings = load("UIState_LastSettings.json");
        assertEquals("[1,1]", settings.getJSONArray("chIdLast").toString());
        assertEquals(0.5, settings.getDouble("percScrlLast"), 0.001);

        start();
        pages(4);
        idle(500);
        assertEquals(BOOK + "book1/Contact.html", url());
        assertEquals(2 * height, webView.getScrollY());
        assertEquals(16 + 7, fontSize());
        assertEquals(R.drawable.ic_bookmark_red_24dp, icon(chapter(4)));
    }

    /**
     * onPageFinished is called by hand, since no page really loads here; before any colour change
     * it loads nothing new. After night mode, the link stays in the same view, and finishing that
     * page reapplies the white text through a javascript: URL.
     */
    @Test
    public void pageLoadReappliesTheFontColourAndLinksStayInTheView() {
        start();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, url());
        assertEquals(BOOK + "book0/Chapter 1.html", url());
        menu(R.id.action_night_mode);
        String link = BOOK + "book0/Chapter 2.html";
        assertTrue(client.shouldOverrideUrlLoading(webView, link));
        assertEquals(link, url());
        client.onPageFinished(webView, link);
        assertTrue(url().startsWith("javascript:"));
        assertTrue(url().contains("\"#FFFFFF\""));
    }

    /**
     * The drawer is open at start, so the first back only closes it and the second finishes the
     * activity.
     */
    @Test
    public void backClosesTheOpenDrawerFirst() {
        start();
        activity.onBackPressed();
        assertFalse(drawerOpen());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
