/*
 * Shows a feedback form whose send button is enabled only while the text field holds text, and
 * hands the typed text to the hosting activity. onViewCreated wires a TextWatcher and a click
 * listener and then clears the form. A tap on send disables the form and passes the text to
 * GiveFeedbackFragmentListener.onSendFeedback, and enableFeedback turns the form back on.
 */
package com.soltador.common.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.gc.materialdesign.views.ButtonRectangle;
import com.soltador.common.R;

public class GiveFeedbackFragment extends ToolbarDialogFragment
{
	public static final String TAG = GiveFeedbackFragment.class.getSimpleName();
	
	private EditText mFeedback;
	
	private ButtonRectangle mSendFeedback;	
	
	private TextWatcher textWatcher = new TextWatcher()
	{

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			// No action 
		}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// Any change that leaves the field empty disables the send button, and typing one
			// character enables it again.
			if (s.length() == 0) // nothing to send.
        	{
        		mSendFeedback.setEnabled(false);
        	}
			else
			{
        		mSendFeedback.setEnabled(true);
			}
		}

		public void afterTextChanged(Editable s)
		{
			// No action 
		}
		
	};

	private View.OnClickListener onClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (v.getId() == R.id.send_button)
			{
				handleSendFeedback();
			}
		}
	};


	public static GiveFeedbackFragment newInstance()
	{
		GiveFeedbackFragment fragment = new GiveFeedbackFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getArguments();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.soltador.common.fragment.ToolbarDialogFragment#getLayout()
	 */
	@Override
	protected int getLayout()
	{
		// Supplies the layout that ToolbarDialogFragment#getLayout asks for; it must contain the
		// feedback and send_button views that onViewCreated looks up.
		return R.layout.fragment_give_feedback;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.soltador.common.fragment.ToolbarDialogFragment#onViewCreated(android.view.View, android.os.Bundle)
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		// EditText for feedback.
		mFeedback = (EditText)view.findViewById(R.id.feedback);
		mFeedback.addTextChangedListener(textWatcher);

		// Button to send feedback. 
		mSendFeedback = (ButtonRectangle)view.findViewById(R.id.send_button);
		mSendFeedback.setOnClickListener(onClickListener);
		
		// Runs after the watcher and mSendFeedback are both in place, so a change event from
		// clearing the field finds a non-null button.
		resetForm();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	/*
	 * resetForm()
	 */
	public void resetForm()
	{
		mFeedback.setText("");
	}
	
	/*
	 * enableFeedback()
	 */
	public void enableFeedback(boolean enable)
	{
		mFeedback.setEnabled(enable);
		// Sets the button directly, so enable=true turns it on even when the field is empty, until
		// the next text change.
		mSendFeedback.setEnabled(enable);
	}

	private void handleSendFeedback()
	{
		// Both views are disabled before the callback so a second tap cannot send the same text
		// again; enableFeedback(true) is how they come back on.
		mFeedback.setEnabled(false);
		mSendFeedback.setEnabled(false);
		
		// The hosting activity must implement GiveFeedbackFragmentListener, or the cast throws
		// ClassCastException at send time.
		String feedback = mFeedback.getText().toString();
		((GiveFeedbackFragmentListener)getActivity()).onSendFeedback(feedback);
	}

	/*
	 *	GiveFeedbackFragmentListener - Formalize the callback.
	 */
	public interface GiveFeedbackFragmentListener
	{
		/*
		 * onSendFeedback()
		 */
		void onSendFeedback(String feedback);
	}
}
