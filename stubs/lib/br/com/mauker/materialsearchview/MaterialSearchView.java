package br.com.mauker.materialsearchview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * Stand-in for MaterialSearchView (no registry serves it): a search bar, hidden until openSearch()
 * shows it with the cursor in its field.
 */
public class MaterialSearchView extends FrameLayout {
    private final EditText mSearchText;

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSearchText = new EditText(context);
        mSearchText.setSingleLine(true);
        addView(mSearchText);
        setVisibility(GONE);
    }

    public void openSearch() {
        setVisibility(VISIBLE);
        mSearchText.requestFocus();
    }
}
