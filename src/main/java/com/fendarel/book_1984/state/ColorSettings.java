package com.fendarel.book_1984.state;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.MenuItem;

import com.fendarel.animal_farm.R;

import java.util.Map;
import java.util.Vector;

public final class ColorSettings {

    public MenuItem[] bookMenuItems;
    public ChapterPosition currentIndex;
    public int fontSizeDiff;

    public float percScrollLast;
    public String pageColor;

    public final BookContents bookContents;

    // menu items of each chapter, indexed by chapter and page
    public Vector<MenuItem[]> chapterMenus;
    // positions the user has marked, each set stored in its own file
    public StateSet toRead;
    public StateSet favorites;
    public StateSet disliked;
    public StateSet completed;

    public Map<String, String> bookmarks;

    public boolean bookmarksChanged;
    public ChapterPosition lastBookmarked;
    public String fontColor;

    public Context context;
    public JsonStore store;
    

    public ColorSettings(Context context) {
        super();
        this.currentIndex = new ChapterPosition();
        this.bookContents = new BookContents(context);

        this.chapterMenus = null;
        this.toRead = new StateSet("UIState_toRead.json");
        this.favorites = new StateSet("UIState_fav.json");
        this.disliked = new StateSet("UIState_disliked.json");
        this.completed = new StateSet("UIState_completed.json");
        // bookmarks and chapterMenus stay null here and must be assigned before any
        // title, icon or progress method runs.
        this.bookmarks = null;

        this.bookmarksChanged = false;

        this.lastBookmarked = null;
        this.context = context;
        this.store = new JsonStore(context); 
    }

    public final void updateTitle(ChapterPosition position) {
        if (!ChapterPosition.isValid(position)) {
            return;
        }
        SpannableString sString = new SpannableString(Defaults.titlePrefix + this.bookContents.getTitle(position.chapter, position.page));
        CharacterStyle tempStyle;
        
        // Completed wins over toRead, so a page in both shows only in bold (style 1). The current
        // page also gets a yellow background on top.
        if (this.completed.contains(position)) {
            tempStyle = new StyleSpan(1);
            sString.setSpan(tempStyle, 0, sString.length(), 0);
        } else if (this.toRead.contains(position)) {
            tempStyle = new ForegroundColorSpan(Color.parseColor("#FF6F00"));
            sString.setSpan(tempStyle, 0, sString.length(), 0);
        }
        if (position.equals(this.currentIndex)) {
            tempStyle = new BackgroundColorSpan(Color.parseColor("#FFFF00"));
            sString.setSpan(tempStyle, 0, sString.length(), 0);
        }
        this.chapterMenus.get(position.chapter)[position.page].setTitle(sString);
    }

    // validate position and update menu icon by position
    public final void setMenuItem(ChapterPosition position, MenuItem item) {

        if (!ChapterPosition.isValid(position)) {
            return;
        }
        // Icon precedence is bookmark (red), then saved progress (gray), then plain star or down
        // arrow. Within each, favorites win over disliked. A position matching none keeps its
        // current icon.
        if ((this.lastBookmarked != null) && (this.lastBookmarked.equals(position))) {
            if (this.favorites.contains(position)) {
                item.setIcon(R.drawable.ic_bookmark_red_star_24dp);
            } else if (this.disliked.contains(position)) {
                item.setIcon(R.drawable.ic_bookmark_red_downarrow_24dp);
            } else {
                item.setIcon(R.drawable.ic_bookmark_red_24dp);
            }
        } else if (this.bookmarks.containsKey(position.toString())) {
            if (this.favorites.contains(position)) {
                item.setIcon(R.drawable.ic_bookmark_gray_star_24dp);
            } else if (this.disliked.contains(position)) {
                item.setIcon(R.drawable.ic_bookmark_gray_downarrow_24dp);
            } else {
                item.setIcon(R.drawable.ic_bookmark_inactive_24dp);
            }
        } else if (this.favorites.contains(position)) {
            item.setIcon(R.drawable.ic_star_border_black_24dp);
        }
        else if (this.disliked.contains(position)) {
            item.setIcon(R.drawable.ic_arrow_downward_black_24dp);
        }
    }

    // for assigning and storing title temporarily 
    public final void setPageColor(String value) {
        // != compares references, so an equal string held in a different object still replaces
        // pageColor.
        if (this.fontColor != value) {
            this.pageColor = value;
        }
    }

    // if bookmarks has current position or not
    public final boolean hasProgress() {
        // The key is the position's JSON text, e.g. "[2,5]".
        return this.bookmarks.containsKey(this.currentIndex.toString());
    }

    // sets the current page and refreshes the titles of the previous and the new position
    public final void setCurrentIndex(int bookIndex, int pageIndex) {
        if (bookIndex < 0 || pageIndex < 0) return;
        Log.e("UIStateMgmt", "setCurrentPage is:" + bookIndex + "," + pageIndex);
        // Any page above 1000 is taken as page 0 before the position is stored.
        if (pageIndex > 1000) {
            pageIndex = 0;
        }
        // The copy is taken before currentIndex changes, so the old page can be restyled
        // without the current-page highlight.
        ChapterPosition chapterPosition = new ChapterPosition(this.currentIndex);
        
    //  current chapter with current page no
        if (this.currentIndex.chapter != bookIndex || this.currentIndex.page != pageIndex) {
            // Progress is only reloaded when the position actually changes. Selecting the same
            // page again keeps the current value.
            this.currentIndex.set(bookIndex, pageIndex);
    //      if current position has progress stored as chapter :page number, then get value into progress otherwise
    //      go to else part
            if (this.hasProgress()) {
                // Stored progress is text such as "0.35", read as 0.35f. A non-numeric value makes
                // Float.valueOf throw.
                String progString = this.bookmarks.get(this.currentIndex.toString());
                float progress = 0.0f;
                if (progString != null) {
                    progress = Float.valueOf(progString);
                }
                this.percScrollLast = progress;
            } else {
                this.percScrollLast = 0.0f;
            }   
        }
        // On the first call the copy is (-1,-1), so nothing is restyled for it.
        if (ChapterPosition.isValid(chapterPosition)) {
            // if previous pos was valid
            updateTitle(chapterPosition);
        }
        updateTitle(currentIndex);
    }

    // update the icon of the menu item at the given position
    public final void updateMenuItem(ChapterPosition position) {
        if (!ChapterPosition.isValid(position)) {
            return;
        }
        int bookIndex, pageIndex;

        bookIndex = position.chapter;
        pageIndex = position.page;

        // Looks up the item by chapter, then page. Both must lie within chapterMenus.
        this.setMenuItem(position, (this.chapterMenus.get(bookIndex))[pageIndex]);
    }
}
