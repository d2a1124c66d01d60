/*
 * Stand-in for AdColony's com.jirbo.adcolony.AdColonyAd (a vendor SDK no registry serves): one ad
 * attempt in a zone, as handed to the listener; the code only prints it.
 */
package com.jirbo.adcolony;

public abstract class AdColonyAd {
    final String mZoneId;

    AdColonyAd(String zoneId) {
        mZoneId = zoneId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[zone " + mZoneId + ", no ad shown]";
    }
}
