/*
 * Mutable wrapper that pairs a Post, null until set, with a visible flag that starts false. It has
 * plain getters and setters only.
 */
package com.elvalio.events;

import com.elvalio.objects.Post;

public class PostHolder {

    private boolean visible = false;
    private Post post = null;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
    public boolean isVisible() {
        return visible;
    }

    public Post getPost() {
        return post;
    }
    public void setPost(Post post) {
        this.post = post;
    }
}
