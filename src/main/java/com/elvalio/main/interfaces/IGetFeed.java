package com.elvalio.main.interfaces;

import com.elvalio.objects.Post;

/**
 * Callback for reloading a feed; the post passed in is the one being removed.
 */
public interface IGetFeed {

    void refreshFeed(Post toDelete);

}
