package com.dorvofen.praisecrosspromotions.info;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dorvofen.praisecore.cache.ImageLoader;
import com.dorvofen.praisecore.common.WebViewActivity;
import com.dorvofen.praisecrosspromotions.PRAISECrossPromotionsResources;
import com.dorvofen.praisecrosspromotions.listeners.PRAISECrossPromoInfoListener;

public class PRAISECrossPromoLegalFragment extends DialogFragment {
    
    public static final String TAG = "PRAISECrossPromoLegalFragment";
    
    /**
     * These keys are used both for the argument Bundle and for the saved-state Bundle, so both
     * branches in onCreate read the same names.
     */
    private static final String ARGS_LEGAL_TERMSOFUSE = "ARGS_LEGAL_TERMSOFUSE";
    private static final String ARGS_LEGAL_PRIVACYPOLICY = "ARGS_LEGAL_PRIVACYPOLICY";
    private static final String ARGS_LEGAL_COPYRIGHT = "ARGS_LEGAL_COPYRIGHT";
    private static final String ARGS_LEGAL_WEBVIEW_ACTIVE = "ARGS_LEGAL_WEBVIEW_ACTIVE";
    
    private String mLegalTermsOfUseUrl;
    private String mLegalPrivacyPolicy;
    private String mLegalCopyRight;
    
    /**
     * When false, links open through an ACTION_VIEW intent; when true, they open in
     * WebViewActivity.
     */
    private boolean mLegalWebViewActive;
    
    /**
     * Created once in onCreate from the host activity; onDestroy clears the cache through
     * ImageLoader's static cleanupCache rather than through this instance.
     */
    private ImageLoader mLoader = null;
    
    /**
     * Picks which of the three listeners onClick builds.
     */
    private enum OnClicked {
        Click_LegalTermsOfUse,
        Click_LegalPrivacyPolicy,
        Click_LegalCopyright;
    };
    
    /**
     * Passing null for a URL hides that link's button, because showLegalViews only adds items for
     * non-null fields.
     */
    public static PRAISECrossPromoLegalFragment getInstance(String termsOfUseUrl,
                                                    String privacyPolicyUrl,
                                                    String copyRightUrl,
                                                    boolean webViewActive) {
        PRAISECrossPromoLegalFragment fragment = new PRAISECrossPromoLegalFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_LEGAL_TERMSOFUSE, termsOfUseUrl);
        args.putString(ARGS_LEGAL_PRIVACYPOLICY, privacyPolicyUrl);
        args.putString(ARGS_LEGAL_COPYRIGHT, copyRightUrl);
        args.putBoolean(ARGS_LEGAL_WEBVIEW_ACTIVE, webViewActive);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // On first creation the values come from the arguments, so the fragment must carry them
        // (as getInstance sets them), since getArguments() is dereferenced without a check; after
        // recreation they come from the state saved in onSaveInstanceState.
        if (savedInstanceState == null) {
            mLegalTermsOfUseUrl = getArguments().getString(ARGS_LEGAL_TERMSOFUSE);
            mLegalPrivacyPolicy = getArguments().getString(ARGS_LEGAL_PRIVACYPOLICY);
            mLegalCopyRight = getArguments().getString(ARGS_LEGAL_COPYRIGHT);
            // A missing flag defaults to false, which means the external browser path.
            mLegalWebViewActive = getArguments().getBoolean(ARGS_LEGAL_WEBVIEW_ACTIVE, false);
        } else {
            mLegalTermsOfUseUrl= savedInstanceState.getString(ARGS_LEGAL_TERMSOFUSE);
            mLegalPrivacyPolicy= savedInstanceState.getString(ARGS_LEGAL_PRIVACYPOLICY);
            mLegalCopyRight= savedInstanceState.getString(ARGS_LEGAL_COPYRIGHT);
            mLegalWebViewActive= savedInstanceState.getBoolean(ARGS_LEGAL_WEBVIEW_ACTIVE, false);
        }
        
        if (mLoader == null) {
            mLoader = new ImageLoader(getActivity());
        }
        
        // Runs in onCreate because the dialog style has to be set before the dialog is built.
        setStyle(DialogFragment.STYLE_NO_FRAME, PRAISECrossPromotionsResources.style.DetailsDialogFragment);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(PRAISECrossPromotionsResources.layout.phunpromo__info_sub, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayout layoutItems = (LinearLayout) view.findViewById(PRAISECrossPromotionsResources.id.phunpromo__infoSubLayout);
        // Items are appended each time the view is created, starting from the freshly inflated
        // layout.
        showLegalViews(layoutItems);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the same four values under the same keys that onCreate reads back.
        outState.putString(ARGS_LEGAL_TERMSOFUSE, mLegalTermsOfUseUrl);
        outState.putString(ARGS_LEGAL_PRIVACYPOLICY, mLegalPrivacyPolicy);
        outState.putString(ARGS_LEGAL_COPYRIGHT, mLegalCopyRight);
        outState.putBoolean(ARGS_LEGAL_WEBVIEW_ACTIVE, mLegalWebViewActive);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static call clears ImageLoader's shared cache, not just the cache of mLoader.
        ImageLoader.cleanupCache();
    }
    
    /**
     * Makes the item visible, then puts the label and the listener on its inner button rather than
     * on the item view itself.
     */
    private void setInfoItem(View item, String text, View.OnClickListener listener) {
        item.setVisibility(View.VISIBLE);
        Button btn = (Button)item.findViewById(PRAISECrossPromotionsResources.id.phunpromo__infoItemButton);
        btn.setText(text);
        btn.setOnClickListener(listener);
    }
    
    private void showLegalViews(LinearLayout layoutItems) {
        
        // The shared info_sub layout also holds a logo, a description and a divider; these are
        // hidden so that only the legal buttons show.
        View logoLayout = layoutItems.findViewById(PRAISECrossPromotionsResources.id.phunpromo__infoSubLayoutLogo);
        logoLayout.setVisibility(View.GONE);
        View descTxt = layoutItems.findViewById(PRAISECrossPromotionsResources.id.phunpromo__infoSubTextDescription);
        descTxt.setVisibility(View.GONE);
        View divider = layoutItems.findViewById(PRAISECrossPromotionsResources.id.phunpromo__infoSubDivider);
        divider.setVisibility(View.GONE);

        if (mLegalTermsOfUseUrl != null) {
            View item = LayoutInflater.from(getActivity()).inflate(PRAISECrossPromotionsResources.layout.phunpromo__info_item, null);
            setInfoItem(item, getString(PRAISECrossPromotionsResources.string.phunpromo__info_legal_term_of_use), onClick(OnClicked.Click_LegalTermsOfUse));
            layoutItems.addView(item);
            
            // Add divider view for next item
            addDivider(layoutItems);
        }
        
        if (mLegalPrivacyPolicy != null) {
            View item = LayoutInflater.from(getActivity()).inflate(PRAISECrossPromotionsResources.layout.phunpromo__info_item, null);
            setInfoItem(item, getString(PRAISECrossPromotionsResources.string.phunpromo__info_legal_privacy_policy), onClick(OnClicked.Click_LegalPrivacyPolicy));
            layoutItems.addView(item);
            
            // Add divider view for next item
            addDivider(layoutItems);
        }
        
        if (mLegalCopyRight != null) {
            View item = LayoutInflater.from(getActivity()).inflate(PRAISECrossPromotionsResources.layout.phunpromo__info_item, null);
            setInfoItem(item, getString(PRAISECrossPromotionsResources.string.phunpromo__info_legal_copy_right), onClick(OnClicked.Click_LegalCopyright));
            layoutItems.addView(item);
        }
    }
    
    /**
     * Each call inflates a new divider view and appends it at the current end of the list.
     */
    private void addDivider(LinearLayout layoutItems) {
        View item = LayoutInflater.from(getActivity()).inflate(PRAISECrossPromotionsResources.layout.phunpromo__divider, null);
        layoutItems.addView(item);
    }

    //
    // Listeners for buttons clicked
    //
    
    private View.OnClickListener onClick(OnClicked clickType) {
        
        // Every enum constant has a case, so for the three values the result is non-null.
        View.OnClickListener clicked = null;
        
        switch (clickType) {
        
        case Click_LegalTermsOfUse: // Show terms of use url(webview or web browser)
            clicked = new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // The host activity is told about the tap first. If it does not implement
                    // PRAISECrossPromoInfoListener, the ClassCastException is swallowed and the
                    // link still opens.
                    try {
                        ((PRAISECrossPromoInfoListener)getActivity()).onPRAISECrossPromoLegalTermsOfUse();
                    } catch (ClassCastException e) {
                        
                    }
                    
                    // The flag is read at click time, so it reflects the restored value after
                    // recreation. The URL string is parsed into a Uri and handed to whichever app
                    // handles ACTION_VIEW.
                    if (mLegalWebViewActive == false) {
                        Uri uri = Uri.parse(mLegalTermsOfUseUrl);
                        Intent intent = new Intent (Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getActivity(), WebViewActivity.class);
                        // WebViewActivity receives the URL under the "args_url" extra; the same
                        // key is used in all three branches.
                        intent.putExtra("args_url", mLegalTermsOfUseUrl);
                        startActivity(intent);
                    }
                }
            };
            break;
            
        case Click_LegalPrivacyPolicy: // Show privacy policy url(web view or web browser)
            clicked = new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // As with terms of use, the notification is optional and never stops the link
                    // from opening.
                    try {
                        ((PRAISECrossPromoInfoListener)getActivity()).onPRAISECrossPromoLegalPrivacyPolicy();
                    } catch (ClassCastException e) {
                        
                    }
                    
                    // Same browser-or-web-view choice as above, applied to the privacy policy URL.
                    if (mLegalWebViewActive == false) {
                        Uri uri = Uri.parse(mLegalPrivacyPolicy);
                        Intent intent = new Intent (Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getActivity(), WebViewActivity.class);
                        intent.putExtra("args_url", mLegalPrivacyPolicy);
                        startActivity(intent);
                    }
                }
            };
            break;
            
        case Click_LegalCopyright:
            clicked = new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    try {
                        ((PRAISECrossPromoInfoListener)getActivity()).onPRAISECrossPromoLegalCopyright();
                    } catch (ClassCastException e) {
                        
                    }
                    
                    if (mLegalWebViewActive == false) {
                        Uri uri = Uri.parse(mLegalCopyRight);
                        Intent intent = new Intent (Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getActivity(), WebViewActivity.class);
                        intent.putExtra("args_url", mLegalCopyRight);
                        startActivity(intent);
                    }
                }
            };
            break;
        }
        
        // One new listener instance is returned per call, so each item gets its own listener.
        return clicked;
    }
}
