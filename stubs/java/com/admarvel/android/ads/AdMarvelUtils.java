/*
 * Stand-in for AdMarvel's com.admarvel.android.ads.AdMarvelUtils (a vendor SDK no registry
 * serves): only its ErrorReason, which AdMarvelView hands to the listener when no banner comes.
 */
package com.admarvel.android.ads;

public class AdMarvelUtils {

    public enum ErrorReason {
        /** The request was complete, but there is no ad to serve. */
        NO_AD_FOUND(204),
        /** The request lacked the partner id or the site id. */
        SITE_OR_PARTNER_ID_MISSING(400);

        final int code;

        ErrorReason(int code) {
            this.code = code;
        }
    }
}
