// Stand-in for the client library's API client, which no registry serves under this name: the
// handle that the games sign-in helper hands out, and the callback types that f.java passes on.
package com.google.android.gms.common.api;

public class f {
    /** Connection callbacks. */
    public interface b {
    }

    /** Connection-failed listener. */
    public interface c {
    }
}
