package com.syrato.diary.page;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Spanned;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.cache.check.Preconditions;

import com.syrato.dialogs.MessageBox;

/**
 * Text view of a text item. When its styled text fails to measure or lay out, it shows the text
 * without styles instead, keeps the failure, and asks the user through MeasureErrorDialog whether
 * to report it; the host passes the answer to reportCrash.
 */
public class ContentItemTextView extends AppCompatTextView {

    /**
     * One tag for all these views, so at most one dialog is open whichever view failed.
     */
    private static final String DIALOG_TAG = "CrashDebugTextView_MeasureErrorDialog";

    /**
     * The failure waiting for the user's answer, and a description of the spans that caused it.
     */
    private static Throwable pendingCrash;
    /**
     * Both are static, so they outlive the view and its activity until reportCrash. A later
     * failure in any view replaces one still waiting for an answer.
     */
    private static String pendingCrashInfo;

    /**
     * A class of its own, so that the fragment factory can tell this dialog apart from other
     * message boxes.
     */
    public static class MeasureErrorDialog extends MessageBox {
    }

    public ContentItemTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reports the kept failure when the user accepted (BUTTON_POSITIVE); it is dropped either way.
     */
    public static void reportCrash(Context host, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE && pendingCrash != null) {
            Preconditions.logException(pendingCrash, "ContentItemTextView host=", host.getClass().getName(), " ", pendingCrashInfo);
        }
        pendingCrash = null;
        pendingCrashInfo = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (RuntimeException e) {
            recover(e);
            // The second pass runs on plain text. If it throws too, the exception goes on to the
            // caller.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        try {
            super.onLayout(changed, left, top, right, bottom);
        } catch (RuntimeException e) {
            recover(e);
            super.onLayout(changed, left, top, right, bottom);
        }
    }

    private void recover(RuntimeException e) {
        CharSequence text = getText();
        pendingCrash = e;
        // The spans are described before setText, which drops them.
        pendingCrashInfo = describeSpans(text);
        // toString keeps the characters and drops every span, so this text can only be the plain
        // form.
        setText(text.toString());
        showDialog();
    }

    /**
     * The dialog is built by the activity's fragment factory, which gives it its texts. It is not
     * shown twice, nor after the activity saved its state.
     */
    private void showDialog() {
        // For another context no dialog is shown. The failure stays kept until reportCrash is
        // called.
        if (!(getContext() instanceof FragmentActivity)) {
            return;
        }
        FragmentActivity activity = (FragmentActivity) getContext();
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // show commits a transaction, which throws once the state is saved. The tag check keeps
        // repeated failures from stacking dialogs.
        if (fragmentManager.isStateSaved() || fragmentManager.findFragmentByTag(DIALOG_TAG) != null) {
            return;
        }
        DialogFragment dialog = (DialogFragment) fragmentManager.getFragmentFactory()
                .instantiate(activity.getClassLoader(), MeasureErrorDialog.class.getName());
        dialog.show(fragmentManager, DIALOG_TAG);
    }

    private static String describeSpans(CharSequence text) {
        // For example, "hello" with one bold span over "hel" gives "l=5
        // s=[{android.text.style.StyleSpan,0,3,33}]".
        StringBuilder sb = new StringBuilder("l=").append(text.length()).append(" s=[");
        if (text instanceof Spanned) {
            Spanned spanned = (Spanned) text;
            for (Object o : spanned.getSpans(0, spanned.length(), Object.class)) {
                sb.append('{').append(o.getClass().getName()).append(',').append(spanned.getSpanStart(o))
                        .append(',').append(spanned.getSpanEnd(o)).append(',').append(spanned.getSpanFlags(o)).append('}');
            }
        }
        return sb.append(']').toString();
    }
}
