package com.renlelia.qixin.utils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

/**
 * Makes links in a text view clickable like Linkify, but a tap goes to the program's listener
 * (which opens the link inside the app) instead of an outside browser.
 */
public class JeLinkify {

    /**
     * Told which link was tapped and the whole text it is in.
     */
    public interface OnLinkClickListener {
        void onUrlClick(String url, String msgBody);
    }

    private static OnLinkClickListener sListener;

    private JeLinkify() {
    }

    public static void setListener(OnLinkClickListener listener) {
        sListener = listener;
    }

    /**
     * @param mask Linkify mask of the kinds of links to find (1 = web addresses)
     */
    public static void addLinks(final TextView textView, int mask) {
        SpannableString text = new SpannableString(textView.getText());
        if (!Linkify.addLinks(text, mask)) {
            return;
        }
        final String body = text.toString();
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            final String url = span.getURL();
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (sListener != null) {
                        sListener.onUrlClick(url, body);
                    }
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
