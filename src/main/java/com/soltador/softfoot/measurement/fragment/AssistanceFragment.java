/*
 * Shows a fixed help table for the assistance screen: an instructions text plus a header row and
 * four rows, each with type, cause and correction columns. onCreateView inflates the layout and
 * gives each text view a font from FontLoader, with style 0 for the three headers and style 1 for
 * the instructions and every row cell. The fragment keeps no state and reads no arguments, so it
 * can be recreated freely and found again by its TAG.
 */
package com.soltador.softfoot.measurement.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltador.softfoot.R;
import com.soltador.utilities.FontLoader;
import com.soltador.utilities.Log;

public class AssistanceFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = AssistanceFragment.class.getSimpleName();

    /**
     * No arguments bundle is set, because the fragment reads none.
     */
    public static AssistanceFragment newInstance() {
        return new AssistanceFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_assistance, container, false);
        getTextViewAndSetTypeFace(view, R.id.instructions, 1);
        getTextViewAndSetTypeFace(view, R.id.header_type, 0);
        getTextViewAndSetTypeFace(view, R.id.header_cause, 0);
        getTextViewAndSetTypeFace(view, R.id.header_correction, 0);
        getTextViewAndSetTypeFace(view, R.id.row_one_type, 1);
        getTextViewAndSetTypeFace(view, R.id.row_one_cause, 1);
        getTextViewAndSetTypeFace(view, R.id.row_one_correction, 1);
        getTextViewAndSetTypeFace(view, R.id.row_two_type, 1);
        getTextViewAndSetTypeFace(view, R.id.row_two_cause, 1);
        getTextViewAndSetTypeFace(view, R.id.row_two_correction, 1);
        getTextViewAndSetTypeFace(view, R.id.row_three_type, 1);
        getTextViewAndSetTypeFace(view, R.id.row_three_cause, 1);
        getTextViewAndSetTypeFace(view, R.id.row_three_correction, 1);
        getTextViewAndSetTypeFace(view, R.id.row_four_type, 1);
        getTextViewAndSetTypeFace(view, R.id.row_four_cause, 1);
        getTextViewAndSetTypeFace(view, R.id.row_four_correction, 1);
        return view;
    }

    /**
     * A view id missing from the layout returns null and is skipped, so a layout without one of
     * these ids is tolerated rather than throwing. The returned view is not used by onCreateView.
     */
    private TextView getTextViewAndSetTypeFace(View view, int resourceId, int boldStyle) {
        TextView textView = (TextView) view.findViewById(resourceId);
        if (textView == null) {
            return null;
        }
        // getActivity supplies the context for loading the font, which is non-null here because
        // onCreateView runs while the fragment is attached.
        textView.setTypeface(FontLoader.getTypeface(getActivity(), boldStyle));
        return textView;
    }

    @Override
    public void onClick(View v) {

    }
}
