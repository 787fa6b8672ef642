/*
 * Jackson type token that keeps the List<Comment> element type.
 */
package com.elvalio.utils;

import com.elvalio.objects.Comment;

import java.util.List;

import org.codehaus.jackson.type.TypeReference;

final class CommentListType extends TypeReference<List<Comment>> {
}
