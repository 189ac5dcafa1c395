package com.fendarel.book_1984.state;

import java.util.SortedSet;

public final class StateSet {
    // set of stored chapter positions that need to be put in particular section by user.
    
    public String fileName;
    public SortedSet<ChapterPosition> positions;
    public boolean dirty;

    StateSet(String fileName) {
        this.dirty = false;
        this.fileName = fileName;
    }

    /**
     * positions must be set first. A SortedSet matches by compareTo, so equal chapter and page
     * count as contained.
     */
    public final boolean contains(ChapterPosition key) {
        return this.positions.contains(key);
    }
}
