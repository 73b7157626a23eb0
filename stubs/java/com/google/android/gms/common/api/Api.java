// Stand-in for Google Play services' Api (a client's API key; play-services-base, not served here).
package com.google.android.gms.common.api;

public final class Api<O> {
}
