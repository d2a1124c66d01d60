package com.dorvofen.praisecrosspromotions.listeners;

/**
 * Optional callbacks from the cross-promotion info screens. A host activity implements this to be
 * told of user actions; fragments cast getActivity() to it and skip the call when the cast fails.
 */
public interface PRAISECrossPromoInfoListener {
    
    // For Update
    public void onPRAISECrossPromoInfoUpdate(String message, String updateUrl);
    
    // For Rate This App
    public void onPRAISECrossPromoInfoRateThisApp();
    
    // For Share This App
    public void onPRAISECrossPromoInfoShareThisApp();
    
    // For Send Feedback
    public void onPRAISECrossPromoInfoSendFeedback();
    
    // For About Developers
    public void onPRAISECrossPromoInfoAboutDeveloper();

    // For About Developers
    public void onPRAISECrossPromoAboutDeveloperFacebook();

    // For About Developers
    public void onPRAISECrossPromoAboutDeveloperTwitter();

    // For About Developers
    public void onPRAISECrossPromoAboutDeveloperWebsite();
    
    // For About Company
    public void onPRAISECrossPromoInfoAboutCompany();

    // For About Company
    public void onPRAISECrossPromoAboutCompanyFacebook();

    // For About Company
    public void onPRAISECrossPromoAboutCompanyTwitter();

    // For About Company
    public void onPRAISECrossPromoAboutCompanyWebsite();
    
    // For Legal
    public void onPRAISECrossPromoInfoLegal();
    
    // For Legal Terms Of Use
    public void onPRAISECrossPromoLegalTermsOfUse();
    
    // For Legal Privacy Policy
    public void onPRAISECrossPromoLegalPrivacyPolicy();
    
    // For Legal Copyright
    public void onPRAISECrossPromoLegalCopyright();
    
}
