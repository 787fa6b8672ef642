/*
 * Jackson type token that keeps the List<Notification> element type.
 */
package com.elvalio.utils;

import com.elvalio.objects.Notification;

import java.util.List;

import org.codehaus.jackson.type.TypeReference;

final class NotificationListType extends TypeReference<List<Notification>> {
}
