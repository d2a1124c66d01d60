package com.dorvofen.comments.model.queue;

import android.content.Context;

import com.dorvofen.comments.ctrl.PhunCommentAPICalls;
import com.dorvofen.comments.ctrl.PhunCommentDataController;
import com.dorvofen.comments.model.PhunCommentAPIRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the posts the server refused for a missing or stale login, until a new login lets them
 * be sent again.
 */
public class PhunCommentQueue {

    private final Context mContext;

    private final List<PhunCommentAPIRequest.PhunCommentAPIPostRequest> mItems = new ArrayList<PhunCommentAPIRequest.PhunCommentAPIPostRequest>();

    public PhunCommentQueue(Context context) {
        mContext = context;
    }

    public void addQueueItem(PhunCommentAPIRequest.PhunCommentAPIPostRequest request) {
        // Posts are resent in the order they were added.
        mItems.add(request);
    }

    /**
     * Sends every held post again, with the auth token current at send time, and empties the
     * queue. The results go to the controller like any post's; a post refused again comes back.
     */
    public void purgeQueue() {
        // Copying and clearing before sending means a post queued again during this loop lands in
        // the fresh list: it is not resent in this pass and does not change the list being
        // iterated.
        List<PhunCommentAPIRequest.PhunCommentAPIPostRequest> items = new ArrayList<PhunCommentAPIRequest.PhunCommentAPIPostRequest>(mItems);
        mItems.clear();
        for (PhunCommentAPIRequest.PhunCommentAPIPostRequest request : items) {
            PhunCommentAPICalls.postComment(mContext, request, PhunCommentDataController.getInstance());
        }
    }
}
