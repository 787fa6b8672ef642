package com.elvalio.utils;

import com.elvalio.objects.User;

import java.util.List;

import org.codehaus.jackson.type.TypeReference;

/**
 * Carries the generic List<User> type to Jackson, which would otherwise lose it to erasure.
 */
final class UserListType extends TypeReference<List<User>> {
}
