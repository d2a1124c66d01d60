/*
 * Re-exposes the module's Android resource identifiers through one final class, grouped by
 * resource type into nested classes that follow the layout of the generated R class. Each field is
 * a static final int set from the R field of the same type and name, so a caller reading a field
 * here gets the same identifier R holds. The class has no methods and no mutable state, and each
 * field only copies one value, so the order in which fields are read does not matter.
 */
package com.dorvofen.praisecrosspromotions;

/**
 * Declared final and holding only static nested classes, so it is never subclassed and has no
 * instance data; callers reach every value through a type group such as drawable or string.
 */
public final class PRAISECrossPromotionsResources {
	/**
	 * Kept as an empty group, so no attribute identifiers can be read from here; a new entry would
	 * follow the same pattern of copying the matching R.attr field.
	 */
	public static final class attr {
	}

    
	/**
	 * Drawable identifiers, fifteen fields, each copied from R.drawable under exactly the same
	 * name. If a drawable resource is renamed or deleted, the right-hand side no longer names an
	 * existing R field and this class stops compiling until the field is changed too.
	 */
	public static final class drawable {

        /**
         * The right-hand side must be an R.drawable field; pointing a drawable field at another R
         * group would still compile because all identifiers are plain ints, so the group must be
         * checked by eye.
         */
        public static final int phunpromo__app_icon_placeholder = R.drawable.phunpromo__app_icon_placeholder;

        public static final int phunpromo__app_icon_placeholder_list = R.drawable.phunpromo__app_icon_placeholder_list;

        public static final int phunpromo__arrow = R.drawable.phunpromo__arrow;

        public static final int phunpromo__bar_blue = R.drawable.phunpromo__bar_blue;

        public static final int phunpromo__bg = R.drawable.phunpromo__bg;

        public static final int phunpromo__bg_var = R.drawable.phunpromo__bg_var;

        public static final int phunpromo__button_item = R.drawable.phunpromo__button_item;

        public static final int phunpromo__button_small = R.drawable.phunpromo__button_small;

        public static final int phunpromo__info_header_bg = R.drawable.phunpromo__info_header_bg;

        public static final int phunpromo__item_bg = R.drawable.phunpromo__item_bg;

        public static final int phunpromo__item_divider = R.drawable.phunpromo__item_divider;

        public static final int phunpromo__small_btn = R.drawable.phunpromo__small_btn;

        public static final int phunpromo__small_btn_down = R.drawable.phunpromo__small_btn_down;

        public static final int phunpromo__tab = R.drawable.phunpromo__tab;

        public static final int phunpromo__thumbnail_placeholder = R.drawable.phunpromo__thumbnail_placeholder;
    }


	/**
	 * Layout identifiers, fourteen fields, copied one for one from R.layout with unchanged names.
	 */
	public static final class layout {

        public static final int phunpromo__divider = R.layout.phunpromo__divider;

        public static final int phunpromo__home = R.layout.phunpromo__home;

        public static final int phunpromo__info = R.layout.phunpromo__info;

        public static final int phunpromo__info_header = R.layout.phunpromo__info_header;

        public static final int phunpromo__info_item = R.layout.phunpromo__info_item;

        public static final int phunpromo__info_sub = R.layout.phunpromo__info_sub;

        public static final int phunpromo__moreapp = R.layout.phunpromo__moreapp;

        public static final int phunpromo__moreapp_gallery_item = R.layout.phunpromo__moreapp_gallery_item;

        public static final int phunpromo__moreapps = R.layout.phunpromo__moreapps;

        public static final int phunpromo__moreapps_item = R.layout.phunpromo__moreapps_item;

        public static final int phunpromo__screenshots = R.layout.phunpromo__screenshots;

        /**
         * From here the names use a single underscore after the prefix rather than the double
         * underscore above; the field name and the R.layout name must match character for
         * character, so both spellings are kept as written.
         */
        public static final int phunpromo_preference_item = R.layout.phunpromo_preference_item;
        
        public static final int phunpromo_preference_login = R.layout.phunpromo_preference_login;

        public static final int phunpromo_preference_test = R.layout.phunpromo_preference_test;
    }

     
	/**
	 * Animation identifiers, five fields, copied from R.anim.
	 */
	public static final class anim {

        public static final int phunpromo__decelerate_quint = R.anim.phunpromo__decelerate_quint;

        public static final int phunpromo__fragment_slide_left_enter = R.anim.phunpromo__fragment_slide_left_enter;

        public static final int phunpromo__fragment_slide_left_exit = R.anim.phunpromo__fragment_slide_left_exit;

        public static final int phunpromo__fragment_slide_right_enter = R.anim.phunpromo__fragment_slide_right_enter;

        public static final int phunpromo__fragment_slide_right_exit = R.anim.phunpromo__fragment_slide_right_exit;
    }

        
	/**
	 * Identifiers of XML resources, copied from R.xml; two fields.
	 */
	public static final class xml {

        public static final int phunpromo_preference_header = R.xml.phunpromo_preference_header;
        /**
         * Sits directly under the previous field without a blank line; spacing has no effect, and
         * this field copies its own separate R.xml entry.
         */
        public static final int phunpromo_preference_header_legacy = R.xml.phunpromo_preference_header_legacy;
    }

        
	/**
	 * View identifiers copied from R.id. Most carry the shared prefix, but button1, button2 and
	 * textView1 have none, so they copy the R.id entries with exactly those bare names.
	 */
	public static final class id {

        public static final int button1 = R.id.button1;

        public static final int button2 = R.id.button2;

        public static final int phunpromo__errorButton = R.id.phunpromo__errorButton;

        public static final int phunpromo__errorLayout = R.id.phunpromo__errorLayout;

        public static final int phunpromo__errorText = R.id.phunpromo__errorText;

        public static final int phunpromo__fragment = R.id.phunpromo__fragment;

        public static final int phunpromo__infoButtonUpdate = R.id.phunpromo__infoButtonUpdate;

        public static final int phunpromo__infoImageAppIconHolder = R.id.phunpromo__infoImageAppIconHolder;

        public static final int phunpromo__infoItemButton = R.id.phunpromo__infoItemButton;

        public static final int phunpromo__infoLayout = R.id.phunpromo__infoLayout;

        public static final int phunpromo__infoLayoutAppTextContainer = R.id.phunpromo__infoLayoutAppTextContainer;

        public static final int phunpromo__infoLayoutHeader = R.id.phunpromo__infoLayoutHeader;

        public static final int phunpromo__infoSubDivider = R.id.phunpromo__infoSubDivider;

        public static final int phunpromo__infoSubImageLogo = R.id.phunpromo__infoSubImageLogo;

        public static final int phunpromo__infoSubLayout = R.id.phunpromo__infoSubLayout;

        public static final int phunpromo__infoSubLayoutLogo = R.id.phunpromo__infoSubLayoutLogo;

        public static final int phunpromo__infoSubTextDescription = R.id.phunpromo__infoSubTextDescription;

        public static final int phunpromo__infoTextAppTitle = R.id.phunpromo__infoTextAppTitle;

        public static final int phunpromo__infoTextAppVersion = R.id.phunpromo__infoTextAppVersion;

        public static final int phunpromo__moreappsItemBotton = R.id.phunpromo__moreappsItemBotton;

        public static final int phunpromo__moreappsItemDescription = R.id.phunpromo__moreappsItemDescription;

        public static final int phunpromo__moreappsItemGallery = R.id.phunpromo__moreappsItemGallery;

        public static final int phunpromo__moreappsItemIcon = R.id.phunpromo__moreappsItemIcon;

        public static final int phunpromo__moreappsItemTitle = R.id.phunpromo__moreappsItemTitle;

        public static final int phunpromo__moreappsList = R.id.phunpromo__moreappsList;

        public static final int phunpromo__progress = R.id.phunpromo__progress;

        public static final int phunpromo__screenshotsPageIndicator = R.id.phunpromo__screenshotsPageIndicator;

        public static final int phunpromo__screenshotsViewPager = R.id.phunpromo__screenshotsViewPager;

        /**
         * Uses a single underscore after the prefix, unlike the double-underscore id names around
         * it; the name must stay as it is to match its R.id entry.
         */
        public static final int phunpromo_moreappItem = R.id.phunpromo_moreappItem;

        public static final int phunpromo_moreappsItemArrow = R.id.phunpromo_moreappsItemArrow;

        public static final int textView1 = R.id.textView1;
    }


    /**
     * String identifiers copied from R.string. Two prefixes occur, crosspromo_ and phunpromo__,
     * and several suffixes such as share_subject appear under both; each field copies its own R
     * field, so the two of a pair refer to different string resources.
     */
    public static final class string {

        public static final int crosspromo_about = R.string.crosspromo_about;

        public static final int crosspromo_about_description = R.string.crosspromo_about_description;

        public static final int crosspromo_about_err_facebook = R.string.crosspromo_about_err_facebook;

        public static final int crosspromo_about_err_twitter = R.string.crosspromo_about_err_twitter;

        public static final int crosspromo_about_err_website = R.string.crosspromo_about_err_website;

        public static final int crosspromo_about_facebook = R.string.crosspromo_about_facebook;

        public static final int crosspromo_about_facebookurl = R.string.crosspromo_about_facebookurl;

        public static final int crosspromo_about_twitter = R.string.crosspromo_about_twitter;

        public static final int crosspromo_about_twitterurl = R.string.crosspromo_about_twitterurl;

        public static final int crosspromo_about_website = R.string.crosspromo_about_website;

        public static final int crosspromo_info_about_company = R.string.crosspromo_info_about_company;

        public static final int crosspromo_info_about_dorvofen = R.string.crosspromo_info_about_dorvofen;

        public static final int crosspromo_info_divider = R.string.crosspromo_info_divider;

        public static final int crosspromo_info_free = R.string.crosspromo_info_free;

        public static final int crosspromo_info_legal = R.string.crosspromo_info_legal;

        public static final int crosspromo_info_price = R.string.crosspromo_info_price;

        public static final int crosspromo_info_rate_this_app = R.string.crosspromo_info_rate_this_app;

        public static final int crosspromo_info_send_feedback = R.string.crosspromo_info_send_feedback;

        public static final int crosspromo_info_share = R.string.crosspromo_info_share;

        public static final int crosspromo_info_title = R.string.crosspromo_info_title;

        public static final int crosspromo_info_update = R.string.crosspromo_info_update;

        /**
         * These three names keep uppercase suffixes; Java names are case-sensitive, so they must
         * stay uppercase to match their R.string entries.
         */
        public static final int crosspromo_legal_COPYRIGHT_URL = R.string.crosspromo_legal_COPYRIGHT_URL;

        public static final int crosspromo_legal_PRIVACY_POLICY_URL = R.string.crosspromo_legal_PRIVACY_POLICY_URL;

        public static final int crosspromo_legal_TERMS_OF_USE_URL = R.string.crosspromo_legal_TERMS_OF_USE_URL;

        public static final int crosspromo_legal_copy_right = R.string.crosspromo_legal_copy_right;

        public static final int crosspromo_legal_privacy_policy = R.string.crosspromo_legal_privacy_policy;

        public static final int crosspromo_legal_term_of_use = R.string.crosspromo_legal_term_of_use;

        public static final int crosspromo_menu_about = R.string.crosspromo_menu_about;

        public static final int crosspromo_menu_info = R.string.crosspromo_menu_info;

        public static final int crosspromo_menu_more_apps = R.string.crosspromo_menu_more_apps;

        public static final int crosspromo_menu_settings = R.string.crosspromo_menu_settings;

        public static final int crosspromo_more_app_share_moreapp = R.string.crosspromo_more_app_share_moreapp;

        public static final int crosspromo_server_crosspromotionserver = R.string.crosspromo_server_crosspromotionserver;

        public static final int crosspromo_server_noservice = R.string.crosspromo_server_noservice;

        public static final int crosspromo_server_services = R.string.crosspromo_server_services;

        public static final int crosspromo_setting_category = R.string.crosspromo_setting_category;

        public static final int crosspromo_share_body1 = R.string.crosspromo_share_body1;

        public static final int crosspromo_share_body2 = R.string.crosspromo_share_body2;

        public static final int crosspromo_share_email_send_mail = R.string.crosspromo_share_email_send_mail;

        public static final int crosspromo_share_subject = R.string.crosspromo_share_subject;

        /**
         * The phunpromo__ string group begins here; each field is independent of its neighbours,
         * so adding or moving one changes no other value.
         */
        public static final int phunpromo__error_callback_not_implemented = R.string.phunpromo__error_callback_not_implemented;

        public static final int phunpromo__error_text = R.string.phunpromo__error_text;

        public static final int phunpromo__error_text_connection = R.string.phunpromo__error_text_connection;

        public static final int phunpromo__error_text_empty = R.string.phunpromo__error_text_empty;

        public static final int phunpromo__error_text_missing_market = R.string.phunpromo__error_text_missing_market;

        public static final int phunpromo__error_text_reload = R.string.phunpromo__error_text_reload;

        public static final int phunpromo__img_content_descp = R.string.phunpromo__img_content_descp;

        public static final int phunpromo__info_about = R.string.phunpromo__info_about;

        public static final int phunpromo__info_about_customer_btn = R.string.phunpromo__info_about_customer_btn;

        public static final int phunpromo__info_about_developer_btn = R.string.phunpromo__info_about_developer_btn;

        public static final int phunpromo__info_app_name = R.string.phunpromo__info_app_name;

        public static final int phunpromo__info_app_version = R.string.phunpromo__info_app_version;

        public static final int phunpromo__info_facebook_btn = R.string.phunpromo__info_facebook_btn;

        public static final int phunpromo__info_image_place_holder = R.string.phunpromo__info_image_place_holder;

        public static final int phunpromo__info_legal_btn = R.string.phunpromo__info_legal_btn;

        public static final int phunpromo__info_legal_copy_right = R.string.phunpromo__info_legal_copy_right;

        public static final int phunpromo__info_legal_privacy_policy = R.string.phunpromo__info_legal_privacy_policy;

        public static final int phunpromo__info_legal_term_of_use = R.string.phunpromo__info_legal_term_of_use;

        public static final int phunpromo__info_rate_this_app_btn = R.string.phunpromo__info_rate_this_app_btn;

        public static final int phunpromo__info_send_feedback_btn = R.string.phunpromo__info_send_feedback_btn;

        public static final int phunpromo__info_send_mail = R.string.phunpromo__info_send_mail;

        public static final int phunpromo__info_share_this_app_btn = R.string.phunpromo__info_share_this_app_btn;

        public static final int phunpromo__info_twitter_btn = R.string.phunpromo__info_twitter_btn;

        public static final int phunpromo__info_update_btn = R.string.phunpromo__info_update_btn;

        public static final int phunpromo__info_website_btn = R.string.phunpromo__info_website_btn;

        public static final int phunpromo__moreapps_details_text_header = R.string.phunpromo__moreapps_details_text_header;

        public static final int phunpromo__moreapps_free = R.string.phunpromo__moreapps_free;

        public static final int phunpromo__settings_login = R.string.phunpromo__settings_login;

        public static final int phunpromo__share_body1 = R.string.phunpromo__share_body1;

        public static final int phunpromo__share_body2 = R.string.phunpromo__share_body2;

        public static final int phunpromo__share_email_send_mail = R.string.phunpromo__share_email_send_mail;

        public static final int phunpromo__share_subject = R.string.phunpromo__share_subject;

        public static final int phunpromo__text_place_holder = R.string.phunpromo__text_place_holder;

        public static final int phunpromo__text_place_holder_price = R.string.phunpromo__text_place_holder_price;

        public static final int phunpromo__url_facebook = R.string.phunpromo__url_facebook;

        public static final int phunpromo__url_twitter = R.string.phunpromo__url_twitter;
    }

       
	/**
	 * Style identifiers copied from R.style; one field.
	 */
	public static final class style {

        /**
         * The field name begins with an uppercase letter because it copies the R.style name as
         * written rather than following the lowercase pattern of the other groups.
         */
        public static final int DetailsDialogFragment = R.style.DetailsDialogFragment;
    }
}
