/*
 * Reads and writes small JSON files in the app's internal files directory. Two read helpers load a
 * whole file into a string and parse it as an array or an object; on a missing file or invalid
 * JSON they log the error and return null. readMap and readPositions wrap those results into a
 * TreeMap of strings and a TreeSet of ChapterPosition, and return an empty collection whenever the
 * read gave null. saveJson replaces the named file with the object's text.
 */
package com.fendarel.book_1984.state;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonStore {
    public Context context;

    public JsonStore(Context context) {
        this.context = context;
    }
    
    // reads a JSON array from a file in the app's private internal storage directory
    private JSONArray readArray(String fileName) {
        JSONArray result = null;
        FileInputStream inputStream;
        String input = null;
        
        try {
            // A missing file throws FileNotFoundException, an IOException, which is logged and
            // leaves result null.
            inputStream = new FileInputStream(this.context.getFilesDir() + "/" + fileName);
            byte[]  buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            // The bytes are decoded with the platform default charset.
            input = new String(buffer);
            
            Log.d("UIStateMgmt", fileName + " : reading :" + input);
            
            inputStream.close();
            // Parsing happens after the stream is closed; a JSONException leaves result null.
            result = new JSONArray(input);
        } catch (IOException ioe) {
            Log.e("UIStateMgmt", fileName + " cannot be read :" + ioe.getMessage());
        } catch (JSONException jsonex) {
            Log.e("UIStateMgmt", fileName + " contains invalid json: " + input + " and message is "
                + jsonex.getMessage());
        }
        
        return result;
    }

    public final Map<String, String> readMap(String fileName) {
        // TreeMap keeps keys in string order, which is the order readers iterate in.
        Map<String, String> result = new TreeMap<String, String>();
        JSONObject retrievedValues = readObject(fileName);

        if (retrievedValues != null) {
            try {
                Iterator<String> keys = retrievedValues.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    // A JSONException stops the loop, and the entries copied before it stay in the
                    // result.
                    result.put(key, retrievedValues.getString(key));
                }
            } catch (JSONException jsonex) {
                Log.e("UIStateMgmt", fileName + " contains json array without proper values. "
                        + " and message is " + jsonex.getMessage());
            }
        }

        return result;
    }

    public final void saveJson(String fileName, JSONObject jsonObject) {
        // try-with-resources closes the writer even when write fails; FileWriter replaces any
        // earlier contents, for example leaving exactly {"[0,2]":"0.5"}.
        try (FileWriter fout = new FileWriter(new File(this.context.getFilesDir(), fileName))) {
            Log.d("UIStateMgmt", fileName + " : writing :" + jsonObject.toString());
            fout.write(jsonObject.toString());
        } catch (IOException ioe) {
            Log.e("UIStateMgmt", fileName + " cannot be written :" + ioe.getMessage());
        }
    }

    public final SortedSet<ChapterPosition> readPositions(String fileName) {
        // TreeSet relies on compareTo, so [[1,2],[1,2],[0,5]] becomes {(0,5),(1,2)}.
        SortedSet<ChapterPosition> result = new TreeSet<ChapterPosition>();
        JSONArray retrievedValues = readArray(fileName);
        //if reading of fileName is successful
        if (retrievedValues != null) {
            try {
                for (int i = 0; i < retrievedValues.length(); i++) {
                    // Each element must itself be an array; a non-array element throws and ends
                    // the loop, keeping earlier positions, while an inner array with bad ints
                    // becomes (0,0) instead.
                    JSONArray nextJsonpos = retrievedValues.getJSONArray(i);
                    result.add(new ChapterPosition(nextJsonpos));
                }
            } catch (JSONException e) {
                Log.e("UIStateMgmt", fileName + " contains json array without int values. "
                        + " and message is " + e.getMessage());
            }
        }
        return result;
    }

    // reads a JSON object from a file in the app's private internal storage directory
    public final JSONObject readObject(String fileName) {
        JSONObject result = null;
        FileInputStream inputStream;
        String input = null;
        
        try {
            // Reads the same way as readArray, but the text is parsed as an object.
            inputStream = new FileInputStream(this.context.getFilesDir() + "/" + fileName);
            byte[]  buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            input = new String(buffer);
            Log.d("UIStateMgmt", fileName + " : reading :" + input);
            
            inputStream.close();
            result = new JSONObject(input);
        } catch (IOException ioe) {
            Log.e("UIStateMgmt", fileName + " cannot be read :" + ioe.getMessage());
        } catch (JSONException jsonex) {
            Log.e("UIStateMgmt", fileName + " contains invalid json: " + input + " and message is "
                + jsonex.getMessage());
        }
        // Null on a missing file or invalid JSON; readMap treats null as an empty map.
        return result;
    }
}
