/*
 * Robolectric tests that build a Plus client by calling zza on a new f, using fixed client
 * settings, and then read the PlusSession held by the returned PlusClientImpl. The build helper
 * casts the result and returns its session field, so most assertions check that session: account
 * name, scopes, visible activities, required features and the two package names. One test passes
 * no options. The other passes a PlusOptions object and expects a plain string to fail.
 */
package com.google.android.gms.plus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.accounts.Account;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.zzf;
import com.google.android.gms.plus.internal.PlusClientImpl;
import com.google.android.gms.plus.internal.PlusSession;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlusClientBuilderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shared by both tests: one account and one scope, with null or zero for the remaining
     * arguments. The account name and scope are the values the first test expects back in the
     * session.
     */
    private final zzf settings = new zzf(new Account("player@example.com", "com.google"),
            Set.of(new Scope("https://www.googleapis.com/auth/plus.login")), null, 0, null, null, null, null);

    private PlusSession build(Object options) {
        // The cast expects zza to return a PlusClientImpl. Both callback arguments are null.
        return ((PlusClientImpl) new f().zza(context, Looper.getMainLooper(), settings, options, null, null)).session;
    }

    @Test
    public void withoutOptionsTheSessionCarriesTheAccountScopesAndCallingPackage() {
        PlusSession session = build(null);
        // The priority is checked on a fresh instance, apart from any built client.
        assertEquals(2, new f().getPriority());
        assertEquals("player@example.com", session.accountName);
        assertArrayEquals(new String[]{"https://www.googleapis.com/auth/plus.login"}, session.scopes);
        // With no options, visible activities and required features are expected as empty arrays,
        // not null.
        assertArrayEquals(new String[0], session.visibleActivities);
        assertArrayEquals(new String[0], session.requiredFeatures);
        // Both package fields are expected to equal the test application's own package.
        assertEquals("com.priraren.typeracer", session.packageNameForAuth);
        assertEquals("com.priraren.typeracer", session.callingPackageName);
    }

    @Test
    public void optionsGiveTheirVisibleActivitiesAndMustBePlusOptions() {
        Plus.PlusOptions options = new Plus.PlusOptions();
        options.visibleActivities.add("http://schema.org/AddAction");
        // The options' single set entry is expected back as a one-element array.
        assertArrayEquals(new String[]{"http://schema.org/AddAction"}, build(options).visibleActivities);
        // Any options object other than PlusOptions is expected to fail the cast rather than be
        // ignored.
        assertThrows(ClassCastException.class, () -> build("options"));
    }
}
