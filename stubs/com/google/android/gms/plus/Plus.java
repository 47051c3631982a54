// Stand-in for the Plus API's options, which no registry serves.
package com.google.android.gms.plus;

import java.util.HashSet;
import java.util.Set;

public final class Plus {
    public static final class PlusOptions {
        public final Set<String> visibleActivities = new HashSet<>();
    }
}
