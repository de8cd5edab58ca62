/*
 * Hosts card fragments inside a scrolling dialog, where each card is a child fragment tagged with
 * its class's simple name. onCreate calls the subclass's addCards, which passes instances to
 * addCardFragments, and getCard later finds them by that same tag. Cards are added once per tag,
 * and their user visible hint is set on each start. On detach, the child fragment manager field in
 * Fragment is cleared through reflection.
 */
package com.soltador.common.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.soltador.common.R;
import com.soltador.utilities.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * This Fragment implements a ScrollView that
 * arranges multiple card fragments on the screen.
 */
public abstract class DialogCardFragment<T> extends ToolbarDialogFragment {
    public static final String TAG = DialogCardFragment.class.getSimpleName();

    /**
     * Main layout ScrollView
     */
    private ScrollView mScrollView;
    private FragmentManager mChildFragmentManager;
    /**
     * Tags of the cards this instance added itself; cards found already present by
     * addCardFragments are not recorded here.
     */
    private List<String> fragmentTags = new ArrayList<String>();

    /**
     * Returns the card with the given class type.
     *
     * @param clazz the Card class
     * @return if the class cannot be found, null is returned
     */
    protected <T> T getCard(final Class<? extends Fragment> clazz) {
        // Works only with the simple-name tags used by addCardFragments; the result is cast to
        // whatever type the caller assigns it to.
        return (T) mChildFragmentManager.findFragmentByTag(clazz.getSimpleName());
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_for_cards;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate()");
        // Cached before addCards runs, because addCardFragments and getCard use this field.
        mChildFragmentManager = getChildFragmentManager();
        try {
            // Any exception from a subclass's addCards is only logged, which leaves the dialog
            // with whichever cards were committed.
            addCards();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        for (int i = 0; i < fragmentTags.size(); i++) {
            Fragment fragment = mChildFragmentManager.findFragmentByTag(fragmentTags.get(i));
            // Only tags recorded in fragmentTags are visited.
            fragment.setUserVisibleHint(true);
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Log.v(TAG, "onCreateDialog()");
        // setStyle has to run before the superclass creates the dialog, or the theme is not
        // applied.
        setStyle(0, R.style.AppTheme_Dialog);
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.v(TAG, "onViewCreated()");
        mScrollView = (ScrollView) view.findViewById(R.id.scroll_view);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.e(TAG, "onDetach()");
        // Clear the fragment's child fragment manager via reflection.
        try {
            // Throws a RuntimeException if the field is missing or cannot be written, so detach
            // then fails.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    protected void addCardFragments(Fragment... cards) {
        String name;
        final FragmentTransaction transaction = mChildFragmentManager.beginTransaction();
        for (int i = 0; i < cards.length; i++) {
            name = cards[i].getClass().getSimpleName();
            // A card whose tag is already in the manager is skipped, so calling this twice with
            // the same classes adds each card only once.
            if (mChildFragmentManager.findFragmentByTag(name) == null) {
                fragmentTags.add(name);
                transaction.add(R.id.card_container, cards[i], name);
            }
        }
        try {
            transaction.commit();
            // Executing at once lets getCard find the new cards right after this call; an
            // IllegalStateException from commit is only logged.
            mChildFragmentManager.executePendingTransactions();
        } catch (IllegalStateException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    protected void scrollToTop() {
        // The scroll view only exists after onViewCreated, so earlier calls do nothing.
        if (mScrollView != null) {
            mScrollView.scrollTo(0, 0);
        }
    }

    protected abstract void addCards();

    protected abstract void updateCards(T object);

}
