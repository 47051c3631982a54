// Stand-in for the Plus API's common extras, which no registry serves.
package com.google.android.gms.plus.internal;

public class PlusCommonExtras {
}
