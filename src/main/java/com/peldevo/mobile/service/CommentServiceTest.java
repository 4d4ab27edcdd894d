/*
 * Instrumentation tests that call CommentService against the live server with fixed section and
 * item ids; one asserts a non-empty comment list.
 */
package com.peldevo.mobile.service;

import android.test.AndroidTestCase;

import com.peldevo.mobile.XGException;
import com.peldevo.mobile.model.Comment;
import com.peldevo.mobile.model.Item;

import java.util.ArrayList;

public class CommentServiceTest extends AndroidTestCase {
    
    public void testGetCommentList() throws XGException {
        Item item = new Item();
        item.setSectionId("1040919");
        item.setItemId("5994860");
        ArrayList<Comment> commentList = CommentService.getCommentList(item, getContext());
        assertTrue(commentList.size() > 0);
    }

    public void testSubmitComment() throws XGException {
        Item item = new Item();
        item.setSectionId("1040919");
        item.setItemId("5994860");
        // The result is not asserted, so this test fails only if an exception is thrown.
        CommentService.submitComment(item, "test1", getContext());
    }

}
