/*
 * Jackson type token that keeps the List<Post> element type.
 */
package com.elvalio.utils;

import com.elvalio.objects.Post;

import java.util.List;

import org.codehaus.jackson.type.TypeReference;

final class PostListType extends TypeReference<List<Post>> {
}
