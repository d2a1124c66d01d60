/*
 * Stand-in for AdColony's com.jirbo.adcolony.AdColonyAdListener (a vendor SDK no registry serves):
 * the two callbacks of an ad attempt.
 */
package com.jirbo.adcolony;

public interface AdColonyAdListener {
    void onAdColonyAdStarted(AdColonyAd ad);

    void onAdColonyAdAttemptFinished(AdColonyAd ad);
}
