package com.syrato.diary.page;

import androidx.fragment.app.Fragment;

/**
 * Base of the content editors that ContentActivity hosts.
 */
public abstract class ContentFragment extends Fragment {

    /**
     * The edited content in its stored form; ContentActivity returns it as the item's data.
     */
    public abstract String getStyledText();
}
