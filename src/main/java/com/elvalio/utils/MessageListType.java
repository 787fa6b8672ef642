/*
 * Jackson type token that keeps the List<Message> element type.
 */
package com.elvalio.utils;

import com.elvalio.objects.Message;

import java.util.List;

import org.codehaus.jackson.type.TypeReference;

final class MessageListType extends TypeReference<List<Message>> {
}
