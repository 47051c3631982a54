// Stand-in for the client library's client settings, which no registry serves under this name:
// the account and the scopes that a client is built for.
package com.google.android.gms.common.internal;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

public class f {
    private final Account account;
    private final Set<Scope> scopes;

    public f(Account account, Set<Scope> scopes) {
        this.account = account;
        this.scopes = scopes;
    }

    public Account b() {
        return account;
    }

    public Set<Scope> e() {
        return scopes;
    }
}
