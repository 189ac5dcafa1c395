/*
 * Shows a grid of color buttons as a dialog fragment and reports the tapped button's background
 * color, as a "#RRGGBB" string, to the host activity with the dialog type it was created with.
 * newInstance stores the type's number in the arguments, onCreate reads it into dialogType, and
 * onAttach binds the activity as listener, so each click handler has both.
 */
package com.fendarel.book_1984;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;

import com.fendarel.animal_farm.R;

public final class ColorSelectionDialog extends DialogFragment {

    /**
     * Holds ColorType.value (10 or 20), read from the arguments in onCreate and passed back with
     * every selection.
     */
    int dialogType;

    public interface ColorSelectionListener {
        void onColorSelected(int dialogType, String color);
    }


    public enum ColorType {
        kFontColorDialog(10),
        kPageColorDialog(20);

        final int value;
        ColorType(int value) {
            this.value = value;
        }
    }

    static ColorSelectionDialog newInstance(ColorType dialogType) {
        ColorSelectionDialog f = new ColorSelectionDialog();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        // The number, not the enum, travels in the bundle under "num"; the listener compares it
        // with ColorType values.
        args.putInt("num", dialogType.value);
        f.setArguments(args);

        return f;
    }

    ColorSelectionListener listener;


    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_dialog, container, false);

        GridLayout grid = (GridLayout)root;

        // Every child of the inflated root is cast to Button, so the layout root must be a
        // GridLayout holding only buttons.
        for(int buttonId=0; buttonId < grid.getChildCount(); buttonId++) {
            Button button = (Button)grid.getChildAt(buttonId);
            button.setOnClickListener(new View.OnClickListener() {
                                          public final void onClick(View v) {
                                              // Masking with 0xFFFFFF drops the alpha byte, so an
                                              // opaque red 0xFFFF0000 becomes "#FF0000"; each
                                              // background must be a ColorDrawable or the cast
                                              // fails.
                                              String colorString =
                                                      String.format("#%06X", (0xFFFFFF & ((ColorDrawable)v.getBackground()).getColor()));

                                              listener.onColorSelected(dialogType, colorString);
                                          }
                                      }
            );

        }

        return root;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);

        FragmentActivity activity = getActivity();

        // A host without ColorSelectionListener fails here, naming the activity, instead of at the
        // first click.
        try {
            listener = (ColorSelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ColorSelectionListener");
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dialogType = getArguments().getInt("num");
    }
}
