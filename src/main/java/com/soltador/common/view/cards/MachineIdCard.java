/*
 * Card fragment for entering a machine id, picking an existing machine from a dropdown and
 * attaching a QR code. Both typing and automatic saves from AutoResettingEditText run
 * resolveMachineIdHint. That method compares the text with the loaded machine and with the ids the
 * cursor adapter knows, then sets the hint and mCanSave. Only on an automatic save does it report
 * the id and the save flag to the listener. The adapter's cursor arrives through swapCursor, and
 * its row count drives the dropdown icon colour and whether the popup opens. setMachineId and
 * setQrCode feed loaded values in and need the view to exist.
 */
package com.soltador.common.view.cards;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.ListPopupWindow;

import com.soltador.common.R;
import com.soltador.common.adapter.SimpleMachineCursorAdapter;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.common.helper.SimpleTextWatcher;
import com.soltador.common.view.AutoResettingEditText;
import com.soltador.utilities.Log;

public class MachineIdCard extends FontHandlingFragment {

    public static final String TAG = MachineIdCard.class.getSimpleName();

    private AutoResettingEditText mMachineId;
    private TextView mMachineIdHint;
    private SimpleMachineCursorAdapter mMachineAdapter;
    private TextView mQrCodeSelector;
    private TextView mQrCodeTitle;
    private View mQrCodeRow;
    private ListPopupWindow mMachinesPopup;
    private OnMachineIdCardChangedInterface mOnMachineIdCardChangedInterface;
    /**
     * Id and uuid from the last setMachineId. A non-empty uuid is what marks a loaded machine in
     * resolveMachineIdHint.
     */
    private String loadedMachineId;
    private String loadedMachineUuid;
    /**
     * Starts true and is changed only by enableSave and disableSave; canSave() reads it.
     */
    private boolean mCanSave = true;

    public interface OnMachineIdCardChangedInterface {
    	void onCardClicked(MachineIdCard card);
    	void onMachineIdChanged(String machineId, boolean canSave);
        void onSelectedMachine(String machineUuid);
        void onQrCodeClicked(String qrCode);
    }

    public MachineIdCard() {}

    public void setListener(OnMachineIdCardChangedInterface listener) {
        mOnMachineIdCardChangedInterface = listener;
    }

    public static MachineIdCard newInstance() {
        Bundle args = new Bundle();
        MachineIdCard fragment = new MachineIdCard();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.machine_id_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mOnMachineIdCardChangedInterface != null) {
					mOnMachineIdCardChangedInterface.onCardClicked(MachineIdCard.this);
				}
			}
		});

        View title = view.findViewById(R.id.machine_id_title);
        setFont(title, FontHelper.FontStyle.BOLD);

        View text = view.findViewById(R.id.title);
        setFont(text, FontHelper.FontStyle.MEDIUM);

        mMachineId = (AutoResettingEditText) view.findViewById(R.id.machine_id_text);
        mMachineId = (AutoResettingEditText) setFont(mMachineId, FontHelper.FontStyle.BOLD);
        // Stops the keyboard from switching to a fullscreen editor, so the card stays visible
        // while typing.
        mMachineId.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);

        Drawable icon = AppCompatResources.getDrawable(getContext(), R.drawable.ic_expand_more_white_24px);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Sets a start icon on API 17 and later, but showDropDown further down replaces the
            // compound drawables with only an end icon.
            mMachineId.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
        }

        mMachineId.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Typing passes false, so the hint and mCanSave update but the listener is not
                // called.
                resolveMachineIdHint(false);
                // The QR row is coloured as enabled only while the trimmed id has text; for
                // example, "   " counts as empty.
                if(!TextUtils.isEmpty(mMachineId.getText().toString().trim())) {
                    enableQrCode();
                } else {
                    disableQrCode();
                }
                resolveMachineIdHint(false);
            }
        });

        mMachineId.setAutomaticSaveListener(new AutoResettingEditText.AutomaticSaveListener() {
            @Override
            public void onPerformSave(String text) {
                // Passing true here is the only path that makes enableSave or disableSave call
                // onMachineIdChanged.
                resolveMachineIdHint(true);
                if(!TextUtils.isEmpty(mMachineId.getText().toString().trim())) {
                    enableQrCode();
                } else {
                    disableQrCode();
                }
            }
        });

        mMachineIdHint = (TextView) view.findViewById(R.id.hint);
        mMachineIdHint = (TextView) setFont(mMachineIdHint, FontHelper.FontStyle.LIGHT);

        // The adapter maps the cursor's "machineid" column into each dropdown item's title view.
        // It starts with a null cursor until swapCursor provides one.
        String[] from = new String[]{"machineid"};
        int[] to = new int[]{R.id.title};

        mMachineAdapter = new SimpleMachineCursorAdapter(getActivity(), R.layout.machine_dropdown_item, null, from, to, 0);
        showDropDown();

        mMachineAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // Index 2 of getCompoundDrawables is the right-hand icon set by showDropDown. It
                // turns grey when the adapter has no rows and blue when it has some, and the step
                // is skipped after hideDropDown removes the icon.
                if (mMachineAdapter.getCount() <= 0) {
                    if (mMachineId.getCompoundDrawables()[2] != null) {
                        mMachineId.getCompoundDrawables()[2].setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.light_grey), PorterDuff.Mode.SRC_IN));
                    }
                } else {
                    if (mMachineId.getCompoundDrawables()[2] != null) {
                        mMachineId.getCompoundDrawables()[2].setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.skf_blue), PorterDuff.Mode.SRC_IN));
                    }
                }
            }
        });

        mMachinesPopup = new ListPopupWindow(getActivity());
        mMachinesPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) mMachineAdapter.getItem(position);
                // Reads the uuid from the "machineUuid" column of the tapped row; the edit text
                // itself is not changed here.
                int machineUuidIndex = cursor.getColumnIndex("machineUuid");
                if (mOnMachineIdCardChangedInterface != null) {
                    mOnMachineIdCardChangedInterface.onSelectedMachine(cursor.getString(machineUuidIndex));
                }
                mMachinesPopup.dismiss();
            }
        });
        mMachinesPopup.setAdapter(mMachineAdapter);
        mMachinesPopup.setAnchorView(mMachineId);
        // A modal popup keeps touch focus while shown, so a tap outside it dismisses it.
        mMachinesPopup.setModal(true);

        mQrCodeRow = view.findViewById(R.id.qr_code_row);
        mQrCodeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMachineId.hasFocus()) {
                    mMachineId.clearFocus();
                }
                // Nothing is reported while the id is blank. Otherwise the code stored by
                // setQrCode, or null when none is attached, goes to onQrCodeClicked.
                if(!TextUtils.isEmpty(mMachineId.getText().toString().trim())) {
                    String machineQr = null;
                    if(mQrCodeSelector.getTag() != null) {
                        machineQr = mQrCodeSelector.getTag().toString();
                    }
                    if (mOnMachineIdCardChangedInterface != null) {
                        mOnMachineIdCardChangedInterface.onQrCodeClicked(machineQr);
                    }
                }
            }
        });

        mQrCodeTitle = (TextView)view.findViewById(R.id.qr_code_title);
        mQrCodeTitle = (TextView)setFont(mQrCodeTitle, FontHelper.FontStyle.BOLD);

        mQrCodeSelector = (TextView)view.findViewById(R.id.qr_code_select);
        mQrCodeSelector = (TextView)setFont(mQrCodeSelector, FontHelper.FontStyle.BOLD);
    }

    public String getMachineId() {
        return mMachineId.getText().toString().trim();
    }

    public String getEditTextId() {
    	// Returns the full resource name of the edit text's id, in the package:type/entry form.
    	return mMachineId.getResources().getResourceName(mMachineId.getId());
    }

    public boolean canSave() {
    	return mCanSave;
    }

    public void swapCursor(Cursor c) {
        mMachineAdapter.swapCursor(c);
    }

    public void setMachineId(String id, String uuid) {
        Log.d(TAG, "setMachineId(" + id + ", " + uuid + ")");
        loadedMachineId = id;
        loadedMachineUuid = uuid;
        // setText fires the text watcher, which resolves the hint against these ids, so they must
        // be stored before the text is set for the loaded-machine branch to apply.
        mMachineId.setText(id);
    }

    public String getMachineUuid() {
        return loadedMachineUuid;
    }

    public void showDropDown() {
        Drawable icon = AppCompatResources.getDrawable(getContext(), R.drawable.ic_expand_more_white_24px);
        icon.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.light_grey), PorterDuff.Mode.SRC_IN));
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        this.mMachineId.setCompoundDrawables(null, null, icon, null);
        this.mMachineId.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a finger lift, and only while the adapter has at least one machine, can
                // open the popup. Returning true consumes that touch; returning false lets the
                // edit text handle it normally.
                if(event.getAction() == MotionEvent.ACTION_UP && mMachineAdapter.getCount() > 0) {
                    Drawable drawable = MachineIdCard.this.mMachineId.getCompoundDrawables()[2];
                    int iconWidth = drawable.getBounds().width();

                    // Opens the popup when the view's left plus the touch x reaches its right
                    // minus the icon width. For example, with left 0, right 300 and a 24-wide
                    // icon, any x of 276 or more opens it.
                    if (mMachineId.getLeft() + event.getX() >= (mMachineId.getRight() - iconWidth)) {
                        mMachinesPopup.show();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public void hideDropDown() {
        // Removes the icon and the touch handler together, so the handler's drawable lookup never
        // runs without an icon.
        this.mMachineId.setCompoundDrawables(null, null, null, null);
        this.mMachineId.setOnTouchListener(null);
    }

    private void resolveMachineIdHint(boolean isFocusLost) {
        Log.d(TAG, "resolveMachineIdHint(" + isFocusLost + ")");
        // The user is typing or came back to a screen
        String currentId = mMachineId.getText().toString().trim();
        // Branches in order: a loaded uuid, then empty text, then an id the adapter reports
        // present, else a new id. For example, with "M1" loaded, typing "M2" that is present gives
        // the red exists hint and disables save. Typing "M1" back gives the loaded hint and
        // enables save again.
        if(!TextUtils.isEmpty(loadedMachineUuid) ) {
        	// There is a loaded machine id
            if(TextUtils.equals(loadedMachineId, currentId)) {
            	// The entered id is the loaded id
            	mMachineIdHint.setText(getString(R.string.MachineIDHintLoadedKey));
                mMachineIdHint.setTextColor(getResources().getColor(R.color.list_text));
                enableSave(isFocusLost);
            } else if (mMachineAdapter.isItemPresent(currentId)) {
            	// The id exists in the project database
            	mMachineIdHint.setText(getString(R.string.MachineIDHintExistsKey));
            	mMachineIdHint.setTextColor(getResources().getColor(R.color.red));
                disableSave(isFocusLost);
            } else {
            	// The id is NOT the loaded, but it does not exist
            	mMachineIdHint.setText(getString(R.string.MachineIDHintLoadedKey));
                mMachineIdHint.setTextColor(getResources().getColor(R.color.list_text));
                enableSave(isFocusLost);
            }
        } else if (TextUtils.isEmpty(currentId)){
        	// There is no loaded id and the user have removed all text from the box
        	mMachineIdHint.setText(getString(R.string.MachineIDHintSearchKey));
            // Empty text with no loaded machine leaves mCanSave and the listener untouched.
            mMachineIdHint.setTextColor(getResources().getColor(R.color.list_text));
        } else if (mMachineAdapter.isItemPresent(currentId)) {
	        // There is no loaded id, but the id exists in the project database
	    	mMachineIdHint.setText(getString(R.string.MachineIDHintExistsKey));
	        mMachineIdHint.setTextColor(getResources().getColor(R.color.red));
            disableSave(isFocusLost);
	    } else {
        	// There is no loaded id, and this is a new machine
        	mMachineIdHint.setText(getString(R.string.MachineIDHintCreatedKey));
            mMachineIdHint.setTextColor(getResources().getColor(R.color.list_text));
            enableSave(isFocusLost);
        }
    }

    private void disableSave(boolean notify) {
        Log.d(TAG, "disableSave(" + notify + ")");
        if(mCanSave == true) {
            mCanSave = false;
        }
        // With notify true, the listener gets the trimmed text and the flag on every call, whether
        // or not the flag just changed.
        if(notify && mOnMachineIdCardChangedInterface != null) {
            String machineId = mMachineId.getText().toString().trim();
            mOnMachineIdCardChangedInterface.onMachineIdChanged(machineId, mCanSave);
        }
    }

    private void enableSave(boolean notify) {
        Log.d(TAG, "enableSave(" + notify + ")");
        if(mCanSave == false) {
            mCanSave = true;
        }
        if(notify && mOnMachineIdCardChangedInterface != null) {
            String machineId = mMachineId.getText().toString().trim();
            mOnMachineIdCardChangedInterface.onMachineIdChanged(machineId, mCanSave);
        }
    }

    public void setQrCode(String qrCode) {
        if(!TextUtils.isEmpty(qrCode)) {
            mQrCodeSelector.setText(R.string.RemoveQRCodeKey);
            // The code is kept in the selector's tag, and the QR row click passes it on. An empty
            // or null code resets the label to the add text and clears the tag.
            mQrCodeSelector.setTag(qrCode);
        } else {
            mQrCodeSelector.setText(R.string.AddQRCodeKey);
            mQrCodeSelector.setTag(null);
        }
    }
    
    private void enableQrCode() {
    	mQrCodeTitle.setTextColor(getResources().getColor(R.color.black));
    	mQrCodeSelector.setTextColor(getResources().getColor(R.color.skf_blue));
    }
    
    /**
     * Greys out the title and selector while no id is entered. The row stays clickable, but its
     * handler ignores clicks while the id is blank.
     */
    private void disableQrCode() {
    	mQrCodeTitle.setTextColor(getResources().getColor(R.color.lighter_grey));
    	mQrCodeSelector.setTextColor(getResources().getColor(R.color.lighter_grey));
    }
    
    public int getNumberOfMachinesInLibrary() {
    	// This is the same count that gates the dropdown popup and sets its icon colour.
    	return mMachineAdapter.getCount();
    }
}
