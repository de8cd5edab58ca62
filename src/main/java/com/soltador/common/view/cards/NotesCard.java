package com.soltador.common.view.cards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;

/**
 * Card fragment with a free text field for the report's notes. A change is reported to the
 * listener when the field loses focus; getNotes always returns the text as it stands.
 */
public class NotesCard extends FontHandlingFragment {

    public static final String TAG = NotesCard.class.getSimpleName();

    public interface OnNotesCardChangedListener {
        void onNotesChanged(String notes);

        void onCardClicked(NotesCard notesCard);
    }

    private OnNotesCardChangedListener mOnNotesCardChangedListener;

    private EditText mNotesInput;

    /**
     * The notes last set or reported. Null until either happens, and compared as an empty string.
     */
    private String mCurrentNotes;

    public void setListener(OnNotesCardChangedListener listener) {
        mOnNotesCardChangedListener = listener;
    }

    public static NotesCard newInstance() {
        NotesCard fragment = new NotesCard();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.notes_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnNotesCardChangedListener != null) {
                    mOnNotesCardChangedListener.onCardClicked(NotesCard.this);
                }
            }
        });
        setFont(view.findViewById(R.id.title), FontHelper.FontStyle.BOLD);

        mNotesInput = (EditText) setFont(view.findViewById(R.id.notes_input), FontHelper.FontStyle.MEDIUM);
        mNotesInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Leading and trailing spaces are dropped, so edits that only add whitespace
                    // are not reported.
                    String notes = mNotesInput.getText().toString().trim();
                    // Clearing notes that were never set is not reported, since null counts as
                    // empty.
                    if (!notes.equals(mCurrentNotes == null ? "" : mCurrentNotes)) {
                        mCurrentNotes = notes;
                        if (mOnNotesCardChangedListener != null) {
                            mOnNotesCardChangedListener.onNotesChanged(notes);
                        }
                    }
                }
            }
        });
    }

    /**
     * Shows the given notes; the field is left alone when it already holds them.
     */
    public void setNotes(String notes) {
        // Stored as given, so the next focus loss compares against these notes.
        mCurrentNotes = notes;
        String shown = notes == null ? "" : notes;
        // Comparing trimmed text avoids resetting the field, and its cursor, when the same notes
        // are set again.
        if (!mNotesInput.getText().toString().trim().equals(shown)) {
            mNotesInput.setText(shown);
        }
    }

    public String getNotes() {
        // Untrimmed, unlike the value sent to onNotesChanged. Needs the view from onViewCreated.
        return mNotesInput.getText().toString();
    }
}
