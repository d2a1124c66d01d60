/*
 * Hosts one of three cross-promotion screens (info, settings or more apps) in a single fragment
 * container, picked by an integer code from the launching intent or from saved state. onCreate
 * adds that screen once under the main tag. The screens' listener callbacks then swap detail
 * fragments (screenshots, app detail, about, legal) into the same container on the back stack, and
 * pass most user actions to logCrossPromoView or logCrossPromoSocial. mFragType is the state the
 * lifecycle methods share: onCreate sets it, onSaveInstanceState writes its code back out, and
 * onStart reads it to choose the logged title.
 */
package com.obmenix.android.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.view.MenuItem;
import com.dorvofen.comments.ctrl.PhunCommentDataController;
import com.dorvofen.praisecrosspromotions.info.PRAISECrossPromoAboutFragment;
import com.dorvofen.praisecrosspromotions.info.PRAISECrossPromoInfoFragment;
import com.dorvofen.praisecrosspromotions.info.PRAISECrossPromoLegalFragment;
import com.dorvofen.praisecrosspromotions.listeners.PRAISECrossPromoInfoListener;
import com.dorvofen.praisecrosspromotions.listeners.PRAISECrossPromoMoreAppsListener;
import com.dorvofen.praisecrosspromotions.moreapps.MoreApp;
import com.dorvofen.praisecrosspromotions.moreapps.PRAISECrossPromoMoreAppFragment;
import com.dorvofen.praisecrosspromotions.moreapps.PRAISECrossPromoMoreAppScreensFragment;
import com.dorvofen.praisecrosspromotions.moreapps.PRAISECrossPromoMoreAppsFragment;
import com.dorvofen.praisepocketshare.PocketShareSession;
import com.dorvofen.praisepocketshare.PocketShareSession.PraisePocketShareNetwork;
import com.sessionm.api.SessionM;
import com.obmenix.android.R;
import com.obmenix.android.ctrl.DataController;
import com.obmenix.android.utility.Utility;
import com.obmenix.android.view.fragment.SettingsFragment;

import java.util.ArrayList;

public class CrossPromoActivity extends BaseDemandMediaActivity implements PRAISECrossPromoInfoListener, PRAISECrossPromoMoreAppsListener,
   SettingsFragment.NetworkLoginCallback {
   
   /**
    * Tags passed to findFragmentByTag, so that a fragment the manager still holds, for example
    * after rotation, is reused instead of a second copy being added.
    */
   private interface FragmentKeys {
      String MAIN = "base_fragment_cross_promo_key";
      String MORE_APP_SCREEN_SHOT = "MORE_APP_SCREEN_SHOT";
      String MORE_APP_DETAIL = "MORE_APP_DETAIL";
      String ABOUT_COMPANY = "ABOUT_COMPANY";
      String ABOUT_DEVELOPER = "ABOUT_DEVELOPER";
      String LEGAL = "LEGAL";
   }

   private interface PocketShareKeys {
      // Social View network keys
      String INFO = "Info";
      String ABOUT = "About";
      String LEGAL = "Legal";
      String DEMAND_MEDIA = "Sample Publisher";
      String WEBSITE = "Website";
      String VIEW = "View Social";
      String SETTINGS = "Settings";
      String MORE = "More Apps";
      String FEEDBACK = "Sent Feedback";
      String SHARE = "Shared App";
      String RATE = "Rated App";
   }

   /**
    * The same key is read from the intent extras and from the saved bundle, so a caller starting
    * this activity must put the int code of a CrossPromoTypes value under it.
    */
   public interface BundleKeys {
      String CROSS_PROMO_TYPE_KEY = "CROSS_PROMO_TYPE_KEY";
   }

   /**
    * Each constant carries the int code that travels through intents and bundles, since a Bundle
    * stores the screen type as a plain int here.
    */
   public enum CrossPromoTypes {
      INFO(0),
      SETTINGS(1),
      MORE_APPS(2);

      private final int mType;

      private CrossPromoTypes(int type) {
         mType = type;
      }

      public int getType() {
         return mType;
      }

      /**
       * Maps a code back to a constant; default falls through to case 0, so any unknown code, such
       * as 7 or -1, yields INFO instead of throwing or returning null.
       */
      public static CrossPromoTypes getType(int type) {
         CrossPromoTypes types;
         switch (type) {
         default:
         case 0:
            types = INFO;
            break;
         case 1:
            types = SETTINGS;
            break;
         case 2:
            types = MORE_APPS;
            break;
         }
         return types;
      }
   }

   /**
    * Set in onCreate before onStart or onSaveInstanceState read it, and never null afterwards
    * because getType always returns a constant.
    */
   private CrossPromoTypes mFragType;

   /**
    * These hold the detail fragment most recently shown by each callback and are refreshed from
    * the fragment manager on every call.
    */
   PRAISECrossPromoMoreAppScreensFragment mMoreAppScreenShot;
   PRAISECrossPromoMoreAppFragment mMoreAppDetail;
   PRAISECrossPromoAboutFragment mFragAboutCompany;
   PRAISECrossPromoAboutFragment mFragAboutDeveloper;
   PRAISECrossPromoLegalFragment mFragLegal;
   
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.phunpromo__home);

      int type;
      // On a first launch the intent is read with default 0, which is INFO; after recreation the
      // saved bundle wins, holding the code that onSaveInstanceState stored, e.g. 2 for MORE_APPS.
      if (savedInstanceState == null) {
         type = getIntent().getIntExtra(BundleKeys.CROSS_PROMO_TYPE_KEY, 0);
      } else {
         type = savedInstanceState.getInt(BundleKeys.CROSS_PROMO_TYPE_KEY);
      }

      mFragType = CrossPromoTypes.getType(type);

      FragmentManager fm = getSupportFragmentManager();
      // After recreation the manager restores its fragments itself, so the main screen is only
      // added when no fragment carries the main tag; adding it on every create would stack
      // duplicates.
      Fragment frag = fm.findFragmentByTag(FragmentKeys.MAIN);
      if (frag == null) {
         // Create new fragment to display.
         switch (mFragType) {
         case INFO:
            frag = PRAISECrossPromoInfoFragment.getInstance(true);
            break;
         case SETTINGS:
            frag = SettingsFragment.getInstance();
            break;
         case MORE_APPS:
            // The "more_apps" action goes to SessionM only when Utility.usingSessionM() is true,
            // and only when the fragment is newly created, so a restored activity does not log it
            // again.
            if (Utility.usingSessionM()) {
               SessionM.getInstance().logAction("more_apps");
            }
            frag = PRAISECrossPromoMoreAppsFragment.getInstance();
            break;
         }

         // Display fragment.
         fm.beginTransaction().add(R.id.phunpromo__fragment, frag, FragmentKeys.MAIN).commit();
      }

      // The Up arrow is delivered to onOptionsItemSelected as android.R.id.home, which finishes
      // the activity.
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      setSupportProgressBarIndeterminateVisibility(false);
   }

   @Override
   protected void onSaveInstanceState(Bundle out) {
      super.onSaveInstanceState(out);
      // Stores the numeric code, not the enum, so onCreate can rebuild the same screen through
      // CrossPromoTypes.getType.
      out.putInt(BundleKeys.CROSS_PROMO_TYPE_KEY, mFragType.getType());
   }

   @Override
   public void onStart() {
      super.onStart();

      // The switch covers all three enum constants, so title is always set before it is logged,
      // e.g. MORE_APPS gives "More Apps".
      String title = null;
      switch (mFragType) {
      case INFO:
         title = "Info";
         break;
      case SETTINGS:
         title = "Settings";
         break;
      case MORE_APPS:
         title = "More Apps";
         break;
      }
      logCrossPromoView(title);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Activity results are forwarded to the comment data controller's Facebook handler, which
      // receives every request code.
      PhunCommentDataController.getInstance().updateFacebook(requestCode, resultCode, data);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      switch (item.getItemId()) {
      // Up ends the whole activity; it does not pop the fragment back stack the detail callbacks
      // build.
      case android.R.id.home:
         finish();
         handled = true;
         break;
      default:
         handled = super.onOptionsItemSelected(item);
      }
      return handled;
   }

   /**
    * The app name comes from the shared config in DataController and serves as a logging label and
    * inside the about-company title.
    */
   private static String getAppName () {
      return DataController.getConfigData().appName;
   }

   @Override
   public void onNetworkLogin(PraisePocketShareNetwork network) {
      // Settings reports network login and logout here; both are logged as social events with the
      // network that changed.
      logCrossPromoSocial("Logged In", "Logged In", network);
   }

   @Override
   public void onNetworkLogout(PraisePocketShareNetwork network) {
      logCrossPromoSocial("Logged Out", "Logged Out", network);
   }

   // PRAISECrossPromoMoreAppsListener
   @Override
   public void onPRAISECrossPromoMoreAppShare() {
      logCrossPromoView("Shared App", "More Apps", null);
   }

   @Override
   public void onPRAISECrossPromoMoreAppToMarket() {
   }


   @Override
   public void onPRAISECrossPromoMoreAppViewScreenshots(int position, ArrayList<String> screenShotURLs) {
      FragmentManager fm = getSupportFragmentManager();
      // An existing screenshot fragment with this tag is reused as it is, so the position and URLs
      // passed to this call are only used when none is found.
      mMoreAppScreenShot = (PRAISECrossPromoMoreAppScreensFragment)fm.findFragmentByTag(FragmentKeys.MORE_APP_SCREEN_SHOT);
      if (mMoreAppScreenShot == null) {
         mMoreAppScreenShot = PRAISECrossPromoMoreAppScreensFragment.getInstance(screenShotURLs, position);
      }
      // replace plus addToBackStack(null) lets Back restore the previous fragment in the container
      // instead of leaving the activity.
      fm.beginTransaction().replace(R.id.phunpromo__fragment, mMoreAppScreenShot, FragmentKeys.MORE_APP_SCREEN_SHOT).addToBackStack(null).commit();
   }
   
   @Override
   public void onPRAISECrossPromoMoreAppsItem(int itemPos, MoreApp item) {
      FragmentManager fm = getSupportFragmentManager();
      // Same look-up-or-create step as for screenshots; the item argument only reaches a newly
      // created detail fragment.
      mMoreAppDetail = (PRAISECrossPromoMoreAppFragment)fm.findFragmentByTag(FragmentKeys.MORE_APP_DETAIL);
      if (mMoreAppDetail == null) {
         mMoreAppDetail = PRAISECrossPromoMoreAppFragment.getInstance(item);
      }
      fm.beginTransaction().replace(R.id.phunpromo__fragment, mMoreAppDetail, FragmentKeys.MORE_APP_DETAIL).addToBackStack(null).commit();
   }
   
   @Override
   public void onPRAISECrossPromoAboutCompanyFacebook() {
      // Company social taps are labelled with the configured app name, while the developer
      // callbacks below use the fixed publisher label.
      logCrossPromoSocial(getAppName(), "View Social", PraisePocketShareNetwork.PRAISE_FACEBOOK);
   }

   @Override
   public void onPRAISECrossPromoAboutCompanyTwitter() {
      logCrossPromoSocial(getAppName(), "View Social", PraisePocketShareNetwork.PRAISE_TWITTER);
   }

   @Override
   public void onPRAISECrossPromoAboutCompanyWebsite() {
      // The website tap goes through logCrossPromoView with "Website" as its third value, because
      // it has no network value for logCrossPromoSocial.
      logCrossPromoView(getAppName(), "View Social", "Website");
   }

   @Override
   public void onPRAISECrossPromoAboutDeveloperFacebook() {
      logCrossPromoSocial("Sample Publisher", "View Social", PraisePocketShareNetwork.PRAISE_FACEBOOK);
   }

   @Override
   public void onPRAISECrossPromoAboutDeveloperTwitter() {
      logCrossPromoSocial("Sample Publisher", "View Social", PraisePocketShareNetwork.PRAISE_TWITTER);
   }

   @Override
   public void onPRAISECrossPromoAboutDeveloperWebsite() {
      logCrossPromoView("Sample Publisher", "View Social", "Website");
   }

   @Override
   public void onPRAISECrossPromoInfoAboutCompany() {
      PRAISECrossPromoAboutFragment.ShowAbout type = PRAISECrossPromoAboutFragment.ShowAbout.about_company;
      
      FragmentManager fm = getSupportFragmentManager();
      // The about fragment is looked up under its own tag, so the company and developer pages are
      // kept apart even though both are PRAISECrossPromoAboutFragment instances.
      mFragAboutCompany = (PRAISECrossPromoAboutFragment)fm.findFragmentByTag(FragmentKeys.ABOUT_COMPANY);
      if (mFragAboutCompany == null) {
         mFragAboutCompany = PRAISECrossPromoAboutFragment.getInstance(type, false);
      }
      fm.beginTransaction().replace(R.id.phunpromo__fragment, mFragAboutCompany, FragmentKeys.ABOUT_COMPANY).addToBackStack(null).commit();

      // With an app name of "Foo" this produces the title "About <Foo>".
      String title = String.format("About <%s>", getAppName());
      logCrossPromoView(title, "Info", "About");
   }

   @Override
   public void onPRAISECrossPromoInfoAboutDeveloper() {
      PRAISECrossPromoAboutFragment.ShowAbout type = PRAISECrossPromoAboutFragment.ShowAbout.about_developer;
      
      FragmentManager fm = getSupportFragmentManager();
      mFragAboutDeveloper = (PRAISECrossPromoAboutFragment)fm.findFragmentByTag(FragmentKeys.ABOUT_DEVELOPER);
      if (mFragAboutDeveloper == null) {
         mFragAboutDeveloper = PRAISECrossPromoAboutFragment.getInstance(type, false);
      }
      fm.beginTransaction().replace(R.id.phunpromo__fragment, mFragAboutDeveloper, FragmentKeys.ABOUT_DEVELOPER).addToBackStack(null).commit();
      
      logCrossPromoView("Sample Publisher", "Info", "About");
   }

   @Override
   public void onPRAISECrossPromoInfoLegal() {
      FragmentManager fm = getSupportFragmentManager();
      // As with the about pages, a legal fragment still held by the manager is reused rather than
      // built again.
      mFragLegal = (PRAISECrossPromoLegalFragment)fm.findFragmentByTag(FragmentKeys.LEGAL);
      if (mFragLegal == null) {
         mFragLegal = PRAISECrossPromoLegalFragment.getInstance("http://www.publisher.example/legal/mobiletos_5613.pdf",
            "http://www.publisher.example/legal/mobileprivpol_5613.pdf",
            null,
            false);
      }

      fm.beginTransaction().replace(R.id.phunpromo__fragment, mFragLegal, FragmentKeys.LEGAL).addToBackStack(null).commit();

      String title = String.format("Legal", getAppName());
      logCrossPromoView(title, "Info", "Legal");
   }

   @Override
   public void onPRAISECrossPromoInfoRateThisApp() {
      // The SessionM action is logged only when that service is enabled, but the view below is
      // logged in either case.
      if (Utility.usingSessionM()) {
         SessionM.getInstance().logAction("rate_app");
      }

      logCrossPromoView("Rated App");
   }

   @Override
   public void onPRAISECrossPromoInfoSendFeedback() {
      logCrossPromoView("Sent Feedback");
   }

   @Override
   public void onPRAISECrossPromoInfoShareThisApp() {
      // The share action follows the same SessionM check, then logs a social event with a null
      // network because no specific network is involved.
      if (Utility.usingSessionM()) {
         SessionM.getInstance().logAction("share_app");
      }

      logCrossPromoSocial("Shared App", "Info", null);
   }

   @Override
   public void onPRAISECrossPromoInfoUpdate(String updateURL, String premiumSKU) {
   }

   @Override
   public void onPRAISECrossPromoLegalCopyright() {
   }

   @Override
   public void onPRAISECrossPromoLegalPrivacyPolicy() {
   }

   @Override
   public void onPRAISECrossPromoLegalTermsOfUse() {
   }
}
