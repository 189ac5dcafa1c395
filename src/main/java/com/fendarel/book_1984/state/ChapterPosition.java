/*
 * Holds a (chapter, page) pair that serves as the element of sorted sets and, through its JSON
 * text, as a map key. Positions order by chapter, then page. equals follows compareTo, and
 * hashCode uses the JSON string, so equal positions hash alike. A position is written as the
 * two-element JSON array [chapter, page] and read back from one. The no-argument constructor gives
 * -1,-1, which isValid rejects.
 */
package com.fendarel.book_1984.state;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

public final class ChapterPosition implements Comparable {

    public int chapter;
    public int page;

    public ChapterPosition() {
        this.chapter = -1;
        this.page = -1;
    }

    public ChapterPosition(int chapter, int page) {
        this.chapter = chapter;
        this.page = page;
    }

    public ChapterPosition(ChapterPosition position) {
        this.chapter = position.chapter;
        this.page = position.page;
    }

    // to get integer array containing chapter and page no stored in a file and
    // convert it to chapter position
    ChapterPosition(JSONArray jsonValue) {
        try {
            this.chapter = jsonValue.getInt(0);
            this.page = jsonValue.getInt(1);
        } catch (JSONException e) {
            // A malformed array yields (0,0), which passes isValid, unlike the -1 default; if only
            // getInt(1) fails, the chapter already read is also reset to 0.
            this.chapter = 0;
            this.page = 0;
            Log.e("UIStateMgmt", e.getMessage());
        }
    }

    /**
     * Valid means non-null with both fields non-negative, for example (0,0) is valid and (2,-1) is
     * not; there is no upper bound.
     */
    static boolean isValid(ChapterPosition position) {
        boolean valid;

        if (position == null) {
            valid = false;
        } else {
            if (position.page < 0) {
                valid = false;
            } else {
                if (position.chapter < 0) {
                    valid = false;
                } else {
                    valid = true;
                }
            }
        }

        return valid;
    }

    public final JSONArray toJsonArray() {
        JSONArray result = new JSONArray();

        // Chapter goes first and page second, matching the indices read by the JSON constructor,
        // so (3,7) becomes [3,7].
        result.put(chapter);
        result.put(page);

        return result;
    }

    public final void set(int chapter, int page) {
        this.chapter = chapter;
        this.page = page;
    }

    @Override
    public final int compareTo(Object obj) {
        // A non-ChapterPosition argument throws ClassCastException here.
        ChapterPosition otherPosition = (ChapterPosition)obj;
        int result;

        if (chapter > otherPosition.chapter) {
            result = 1;
        } else {
            if (chapter == otherPosition.chapter) {
                // Within one chapter the sign comes from the page difference, so (2,5) against
                // (2,9) gives -4.
                result = page - otherPosition.page;
            } else {
                // A lower chapter sorts first whatever the pages are.
                result = -1;
            }
        }

        return result;
    }

    /**
     * Equal when compareTo finds the same chapter and page, as in the sorted sets.
     */
    @Override
    public final boolean equals(Object obj) {
        return obj instanceof ChapterPosition && compareTo(obj) == 0;
    }

    @Override
    public final int hashCode() {
        // toString gives text like "[3,7]", so positions that are equal share a hash code.
        return toString().hashCode();
    }

    @Override
    public final String toString() {
        return this.toJsonArray().toString();
    }
}
