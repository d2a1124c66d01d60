/*
 * A vertical layout for a post's header and multimedia content. It inflates title, author and date
 * text views plus a container, and applies the app theme's font to the three text views once, on
 * creation. Callers fill the content through the getters, which return the inflated views.
 */
package com.obmenix.android.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmenix.android.R;
import com.obmenix.android.ctrl.DataController;
import com.obmenix.android.model.AppTheme;

public class PostDetailView extends LinearLayout {

    private TextView mTitle;
    private TextView mAuthor;
    private TextView mPublishDate;
    private LinearLayout multimediaContent;

    public PostDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PostDetailView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // Both constructors share init. Because the layout is attached to this view, the returned
        // v is this view itself and the lookups search its children.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.view_post_detail, this, true);

        mTitle = (TextView) v.findViewById(R.id.txt_title);
        mAuthor = (TextView) v.findViewById(R.id.txt_author);
        mPublishDate = (TextView) v.findViewById(R.id.txt_date);
        multimediaContent = (LinearLayout) v.findViewById(R.id.multimedia_content);


        // The font is read once here, so a later theme change does not reach an existing view.
        AppTheme theme = DataController.getAppTheme();
        mTitle.setTypeface(theme.font);
        mAuthor.setTypeface(theme.font);
        mPublishDate.setTypeface(theme.font);
    }

    public TextView getTitleView() {
        return mTitle;
    }

    public TextView getAuthorView() {
        return mAuthor;
    }

    public TextView getPublishDateView() {
        return mPublishDate;
    }

    public LinearLayout getMultiMediaContentView() {
        return multimediaContent;
    }


}
