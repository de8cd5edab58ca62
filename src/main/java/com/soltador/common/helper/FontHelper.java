/*
 * Applies one of three FontLoader typefaces to a view according to a FontStyle, reaching into the
 * inner text view of ButtonFlat and ButtonRectangle, and returns the same view so calls can be
 * chained.
 */
package com.soltador.common.helper;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonFlat;
import com.gc.materialdesign.views.ButtonRectangle;
import com.soltador.utilities.FontLoader;
import com.soltador.utilities.Log;

public class FontHelper
{
    private static final String TAG = FontHelper.class.getSimpleName();

    /**
     * The styles map to FontLoader indexes as follows: BOLD 0, MEDIUM 1, LIGHT 2.
     */
    public enum FontStyle
    {
        LIGHT,
        MEDIUM,
        BOLD
    }

    /**
     * Views of any other type are returned unchanged, as is a null view, since instanceof is false
     * for null. A null style makes the switch throw NullPointerException, which is caught and
     * logged.
     */
    public static View setFont(Context context, View view, final FontStyle style)
    {
        try
        {
            switch(style)
            {
                case BOLD:
                {
                    // The checks run in order and only the first matching branch sets the
                    // typeface.
                    if(view instanceof TextView)
                    {
                        ((TextView)view).setTypeface(FontLoader.getTypeface(context, 0));
                    }
                    else if(view instanceof EditText)
                    {
                        ((EditText)view).setTypeface(FontLoader.getTypeface(context, 0));
                    }
                    else if(view instanceof ButtonFlat)
                    {
                        ((ButtonFlat)view).getTextView().setTypeface(FontLoader.getTypeface(context, 0));
                    }
                    else if(view instanceof ButtonRectangle)
                    {
                        ((ButtonRectangle)view).getTextView().setTypeface(FontLoader.getTypeface(context, 0));
                    }

                    break;
                }
                case LIGHT:
                {
                    if(view instanceof TextView)
                    {
                        ((TextView)view).setTypeface(FontLoader.getTypeface(context, 2));
                    }
                    else if(view instanceof EditText)
                    {
                        ((EditText)view).setTypeface(FontLoader.getTypeface(context, 2));
                    }
                    else if(view instanceof ButtonFlat)
                    {
                        ((ButtonFlat)view).getTextView().setTypeface(FontLoader.getTypeface(context, 2));
                    }
                    else if(view instanceof ButtonRectangle)
                    {
                        ((ButtonRectangle)view).getTextView().setTypeface(FontLoader.getTypeface(context, 2));
                    }

                    break;
                }
                case MEDIUM:
                {
                    if(view instanceof TextView)
                    {
                        ((TextView)view).setTypeface(FontLoader.getTypeface(context, 1));
                    }
                    else if(view instanceof EditText)
                    {
                        ((EditText)view).setTypeface(FontLoader.getTypeface(context, 1));
                    }

                    else if(view instanceof ButtonFlat)
                    {
                        ((ButtonFlat)view).getTextView().setTypeface(FontLoader.getTypeface(context, 1));
                    }
                    else if(view instanceof ButtonRectangle)
                    {
                        ((ButtonRectangle)view).getTextView().setTypeface(FontLoader.getTypeface(context, 1));
                    }

                    break;
                }
            }
        }
        catch (NullPointerException e)
        {
            // A null getTextView() result on a button also ends up here; the view is still
            // returned.
            Log.e(TAG, "Failed to find view in layout when setting font style", e);
        }

        return view;
    }
}
