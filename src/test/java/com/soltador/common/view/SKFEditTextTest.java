package com.soltador.common.view;

import android.app.Activity;
import android.app.Application;
import android.view.inputmethod.EditorInfo;

import com.soltador.common.R;
import com.soltador.utilities.FontLoader;
import com.soltador.utilities.ValueFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The number field of the distance, gap and thermal growth cards: its layout attributes, the
 * value it keeps, and its listener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SKFEditTextTest {

    private Activity mActivity;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // ValueFormatter keeps its unit between tests, so it is torn down before metric is set.
        ValueFormatter.teardown();
        ValueFormatter.setUnit(mActivity, ValueFormatter.DisplayUnit.METRIC);
    }

    @After
    public void resetFormatter() {
        ValueFormatter.teardown();
    }

    @Test
    public void aFieldWithoutAFontTypeInItsLayoutGetsTheMediumFont() {
        SKFEditText field = new SKFEditText(mActivity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.mode, SKFEditText.MODE_DISTANCE).build());
        // assertSame requires the field to hold the very Typeface object FontLoader returns for
        // index 1.
        assertSame(FontLoader.getTypeface(mActivity, 1), field.getTypeface());
    }

    @Test
    public void aToleranceIsShownAndReadBackAsAnOffset() {
        SKFEditText field = new SKFEditText(mActivity);
        field.setMode(SKFEditText.MODE_TOLERANCE);
        // 0.00005 m is shown in millimetres as 0.05 and read back in metres.
        field.setValue(0.00005);
        assertEquals("0.05", field.getText().toString());
        assertEquals(0.00005, field.getValue(), 1e-9);
    }

    @Test
    public void anUnregisteredFieldTakesTextAndTellsNoOne() {
        SKFEditText field = new SKFEditText(mActivity);
        field.setMode(SKFEditText.MODE_DISTANCE);
        final List<Double> values = new ArrayList<>();
        field.registerListener(new SKFEditText.ISKFEditText() {
            public void onValueChanged(SKFEditText view, String mode, double value) { values.add(value); }
            public void onFocusChanged(SKFEditText view, boolean hasFocus) { }
        });
        // The listener is removed right after registering, so onValueChanged must not reach the
        // list.
        field.unregisterListener();
        field.setText("12");
        // DONE commits the text: "12" in millimetres becomes 0.012 m while no listener is told.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(values.isEmpty());
        assertEquals(0.012, field.getValue(), 1e-9);
    }
}
