// Stand-in for Google Sign-In's GoogleSignIn: there is no Google account service here, so the start or
// a test signs an account in with signIn(); the last signed-in account is kept in the app's preferences
// (as Play services keeps it) and is null when none signed in.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class GoogleSignIn {

    private static final String PREFS = "com.google.android.gms.signin";

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String email = prefs.getString("email", null);
        if (email == null) {
            return null;
        }
        Set<Scope> scopes = new HashSet<>();
        for (String uri : prefs.getStringSet("scopes", Collections.<String>emptySet())) {
            scopes.add(new Scope(uri));
        }
        return new GoogleSignInAccount(email, scopes);
    }

    /**
     * Stand-in only: signs the account in, granting the scopes given.
     */
    public static void signIn(Context context, String email, Scope... grantedScopes) {
        Set<String> uris = new HashSet<>();
        for (Scope scope : grantedScopes) {
            uris.add(scope.getScopeUri());
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("email", email)
                .putStringSet("scopes", uris)
                .apply();
    }
}
