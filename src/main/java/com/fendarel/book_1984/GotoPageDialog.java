/*
 * Shows a dialog with a page-number field and an OK button, and reports the typed number to the
 * hosting activity. onAttach casts the activity to GotoPageListener and stores it, so the listener
 * is in place before the click handler built in onCreateView can call it. The activity receives
 * the parsed number, or -1 when the text does not parse as an int.
 */
package com.fendarel.book_1984;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fendarel.animal_farm.R;

public final class GotoPageDialog extends DialogFragment {
    /**
     * Package-visible; set only in onAttach and holds the host activity itself.
     */
    GotoPageListener listener;

    static GotoPageDialog newInstance() {
        return new GotoPageDialog();
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity activity = getActivity();

        try {
            // The cast throws when the activity lacks the interface; the exception is rethrown
            // with a message naming the activity.
            this.listener = (GotoPageListener)activity;
        } catch (ClassCastException cce) {
            throw new ClassCastException(activity.toString() + " must implement GotoPageListener");
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the layout is returned from this method and the fragment
        // framework adds it to the container.
        LinearLayout fl = (LinearLayout)inflater.inflate(R.layout.fragment_gotopage_dialog, container, false);

        // ok button: go to the entered page, or pass -1 if the input is not a number
        final EditText pageInput = (EditText)fl.findViewById(R.id.page_no);
        Button okButton = (Button)fl.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // parseInt accepts a leading sign, so "12" gives 12 and "-3" is passed on as
                    // -3, while empty text or "abc" throws and goes to the catch.
                    int newPageNo = Integer.parseInt(pageInput.getText().toString());
                    listener.onPageSelected(newPageNo);
                } catch (NumberFormatException nfe) {
                    int returnAfterFailure = -1;
                    listener.onPageSelected(returnAfterFailure);
                }
            }
        });

        return fl;
    }

    public interface GotoPageListener {
        /**
         * Receives the page number typed by the user, or -1 when parsing failed.
         */
        void onPageSelected(int newPageIndex);
    }
}
