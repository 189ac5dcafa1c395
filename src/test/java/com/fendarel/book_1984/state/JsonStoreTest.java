/*
 * Writes damaged JSON files into the app's files directory and checks that JsonStore keeps what it
 * can read, giving empty results for text that is not JSON and for missing files instead of
 * throwing.
 */
package com.fendarel.book_1984.state;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JsonStoreTest {
    @Test
    public void damagedFilesKeepWhatCanBeRead() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JsonStore store = new JsonStore(context);
        // The entry [0,1] after the bare 7 is lost, and the result [[0,0], [1,0]] shows the
        // positions coming back in an order other than the file's.
        Files.write(new File(context.getFilesDir(), "positions.json").toPath(), "[[1,0],[\"x\",2],7,[0,1]]".getBytes());
        Files.write(new File(context.getFilesDir(), "map.json").toPath(), "not json".getBytes());

        // A bad number becomes [0,0]; an element that is no array ends the read.
        assertEquals("[[0,0], [1,0]]", store.readPositions("positions.json").toString());
        assertTrue(store.readMap("map.json").isEmpty());
        assertTrue(store.readPositions("missing.json").isEmpty());
    }
}
