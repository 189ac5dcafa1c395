/*
 * Builds a list of chapter titles for each book from the asset folders under book_1984. Each .html
 * file in a book's folder gives one title, its name without the extension, in the order
 * AssetManager.list returns them. The constructor fills the static pageCounts and the instance
 * chapterTitles together. numChapters reads the former, getTitle the latter, both indexed by book
 * and then by page.
 */
package com.fendarel.book_1984.state;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Vector;

public final class BookContents {

    private static int[] pageCounts;
    private static final String[] bookNames = new String[] {"Animal Farm", "Information"};
    private Vector<String[]> chapterTitles;

    public BookContents(Context context) {
        chapterTitles = BookContents.loadChapters(context);
    }

    public static int numBooks() {
        return bookNames.length;
    }

    public static String path(int bookIndex) {
        // For example, index 1 gives "book_1984/book1".
        return "book_1984/book" + Integer.toString(bookIndex);
    }

    private static Vector<String[]> loadChapters(Context context) {
        AssetManager assetManager = context.getAssets();
        Vector<String[]> chapterTitles;

        // pageCounts is static and is rebuilt on every construction. numChapters fails until a
        // BookContents exists.
        pageCounts = new int[bookNames.length];
        chapterTitles = new Vector<String[]>();

        for (int i = 0; i < bookNames.length; i++) {
            try {
                ArrayList<String> filesMinusHtml = new ArrayList<String>();
                String[] filesAndDirs = assetManager.list(path(i));

                for (int k = 0; k < filesAndDirs.length; k++) {
                    // log the file names found in this assets folder
                    Log.e("UIStateMgmt", filesAndDirs[k]);
                }
                for (int j = 0; j < filesAndDirs.length; j++) {
                    String file = filesAndDirs[j];
                    if(file.endsWith(".html")) {
                        // "intro.html" becomes "intro"; names without the .html ending, such as
                        // subfolders, are skipped.
                        filesMinusHtml.add(file.substring(0, file.length() - ".html".length()));
                    }
                }
                chapterTitles.add(filesMinusHtml.toArray(new String[]{}));
                
                // The count always equals the number of titles just added for this book.
                pageCounts[i] = filesMinusHtml.size(); 
            } catch (Exception e) {
                // When listing fails, this book adds no entry to chapterTitles and its pageCounts
                // slot keeps 0, so the Vector indices of later books move down by one.
                Log.e("UIStateMgmt", "files not found " + e.getMessage());
            }
        }
        return chapterTitles;
    }

    public static int numChapters(int bookIndex) {
        return pageCounts[bookIndex];
    }

    public final String getTitle(int bookIndex, int pageIndex) {
        // Throws when either index is outside the loaded lists.
        return this.chapterTitles.get(bookIndex)[pageIndex];
    }
}
