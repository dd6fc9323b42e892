/* Stand-in for an old AdMob request: it asks for nothing. */
package com.google.ads;

public class AdRequest {
}
