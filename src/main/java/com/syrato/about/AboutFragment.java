package com.syrato.about;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.cache.R;

/**
 * About screen: the app's name, its version and the copyright notice. Its arguments are the
 * about info that AboutInfoProvider.getAboutInfo() gives.
 */
public class AboutFragment extends Fragment {

    /**
     * Prefixed so that it cannot clash with other extras of the same intent.
     */
    private static final String KEY_COPYRIGHT_YEAR = "com.syrato.about.copyright_year";

    /**
     * Gives the about info that the about screen shows.
     */
    public interface AboutInfoProvider {
        Bundle getAboutInfo();
    }

    /**
     * A host only names the year of its copyright; the about info is built from it.
     */
    public interface AboutHost extends AboutInfoProvider {
        int getCopyrightYear();

        @Override
        default Bundle getAboutInfo() {
            // Hosts implement only getCopyrightYear. The key stays private to this class.
            return createArguments(getCopyrightYear());
        }
    }

    public static Bundle createArguments(int copyrightYear) {
        Bundle args = new Bundle();
        args.putInt(KEY_COPYRIGHT_YEAR, copyrightYear);
        return args;
    }

    /**
     * The app's label, used as the subject when the app is shared.
     */
    public static String getShareSubject(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.about_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = requireContext();

        ((TextView) view.findViewById(R.id.about_name)).setText(getShareSubject(context));

        // A package without a version name shows no version line.
        String versionName;
        try {
            // versionName may be null when the package declares none. The exception is not
            // expected for the app's own package.
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = null;
        }
        TextView version = view.findViewById(R.id.about_version);
        if (versionName != null) {
            version.setText(getString(R.string.about_version, versionName));
        } else {
            version.setVisibility(View.GONE);
        }

        // Throws when the fragment has no arguments. A missing year reads as 0.
        Bundle args = requireArguments();
        ((TextView) view.findViewById(R.id.about_copyright))
                .setText(getString(R.string.about_copyright, args.getInt(KEY_COPYRIGHT_YEAR)));
    }
}
