/*
 * Receives the end of a login attempt as a provider name and a token, which AccountLoginHelper
 * passes as null when the attempt failed.
 */
package com.elvalio.connection.helpers;

import com.elvalio.objects.Token;

public interface ILog {
    void onLogDone(String authProvider, Token token);
}
