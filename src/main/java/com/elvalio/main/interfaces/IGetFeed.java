package com.elvalio.main.interfaces;

import com.elvalio.objects.Post;

/**
 * Callback for reloading a feed; the post passed in is the one just created.
 */
public interface IGetFeed {

    void refreshFeed(Post createdPost);

}
