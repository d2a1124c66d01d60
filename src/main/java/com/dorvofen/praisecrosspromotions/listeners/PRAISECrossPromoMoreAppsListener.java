package com.dorvofen.praisecrosspromotions.listeners;

import com.dorvofen.praisecrosspromotions.moreapps.MoreApp;

import java.util.ArrayList;

/**
 * Callbacks for the more-apps screens, implemented by the host activity. The index is the app's
 * position in the list shown to the user.
 */
public interface PRAISECrossPromoMoreAppsListener {
    
    // For MoreApps Item
    public void onPRAISECrossPromoMoreAppsItem(int index, MoreApp app);
    
    // For MoreApp Share
    public void onPRAISECrossPromoMoreAppShare();
    
    // For MoreApp ToMarket
    public void onPRAISECrossPromoMoreAppToMarket();

    // For MoreApp View Screenshots
    public void onPRAISECrossPromoMoreAppViewScreenshots(int index, ArrayList<String> url);
}
