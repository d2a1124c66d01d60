/*
 * Makes the first occurrence of a substring in a TextView clickable and reports that substring to
 * a listener when tapped. clickify puts the span on the view's own spannable text, or on a
 * spannable copy that it sets back on the view.
 */
package com.dorvofen.praisecore.common.utilities;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

public class ClickSpan extends ClickableSpan {
	 
	 public interface OnClickListener {
	  void onClick(String text);
	 }
	 private OnClickListener listener;
	 public String text;
	 public ClickSpan (OnClickListener listener) {
	  this.listener = listener;
	 }
	 
	 @Override
	 public void onClick(View widget) {
	  // Passes the stored substring rather than the view; with a null listener a tap does nothing.
	  if (listener != null) listener.onClick(text);
	 }
	 
	 public static void clickify(TextView view, final String clickableText, final OnClickListener listener) {
	    CharSequence text = view.getText();
	    String string = text.toString();
	    ClickSpan span = new ClickSpan(listener);
	    span.text = clickableText;
	 
	    // Only the first match is marked, e.g. "terms" in "read terms and terms" spans 5 to 10.
	    int start = string.indexOf(clickableText);
	    int end = start + clickableText.length();
	    if (start == -1) return;
	    
	    if (text instanceof Spannable) {
	     ((Spannable)text).setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    } else {
	     SpannableString s = SpannableString.valueOf(text);
	     s.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	     view.setText(s);
	    }
	 
	    MovementMethod m = view.getMovementMethod();
	    // Without LinkMovementMethod the TextView does not route taps to clickable spans.
	    if ((m == null) || !(m instanceof LinkMovementMethod)) {
	     view.setMovementMethod(LinkMovementMethod.getInstance());
	    }
	 }
}
