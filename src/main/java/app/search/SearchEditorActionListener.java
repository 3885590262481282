package app.search;

import android.view.KeyEvent;
import android.widget.TextView;

import com.selvivan.glide.fragments.booking.BookingSearchFragment;
import com.selvivan.glide.views.ClearableAutoCompleteTextView;

public final class SearchEditorActionListener implements TextView.OnEditorActionListener {

    private final ClearableAutoCompleteTextView searchView;

    public SearchEditorActionListener(final ClearableAutoCompleteTextView searchView) {
        this.searchView = searchView;
    }

    /**
     * Returning false leaves the action unconsumed, so the view's default editor handling still
     * runs after the fragment's handler.
     */
    @Override
    public final boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {
        BookingSearchFragment.onEditorActionListener(searchView).onEditorAction(view, actionId, event);
        return false;
    }
}
