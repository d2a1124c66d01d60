package com.dorvofen.praisecrosspromotions.moreapps;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Data for one promoted app, passed between fragments as a Parcelable. The constructors always
 * leave the screenshot list non-null, but setScreenShotUrls can still replace it with null.
 */
public class MoreApp implements Parcelable {


    /**
     * Rebuilds a MoreApp by reading fields in exactly the order writeToParcel writes them. Adding,
     * removing or reordering a field on one side without the other shifts every later read.
     */
    public static Parcelable.Creator<MoreApp> CREATOR = new Parcelable.Creator<MoreApp>() {

        @Override
        public MoreApp createFromParcel(Parcel source) {
            MoreApp copy = new MoreApp();

            copy.order = source.readInt();
            copy.name = source.readString();
            copy.company = source.readString();
            copy.price = source.readString();
            copy.description = source.readString();
            copy.thumbnailUrl = source.readString();
            // readStringList appends into the existing list, so this relies on the no-arg
            // constructor having created an empty one.
            source.readStringList(copy.screenshotUrls);
            copy.appPackage = source.readString();
            copy.lastSynced = source.readString();
            copy.callUrl = source.readString();

            return copy;
        }

        @Override
        public MoreApp[] newArray(int size) {
            return new MoreApp[size];
        }
    };
    
    /**
     * -1 is the order until setOrder is called.
     */
    private int order = -1;
    private String name;
    private String company;
    private String price;
    private String description;
    private String thumbnailUrl;
    private ArrayList<String> screenshotUrls;
    private String appPackage;
    private String lastSynced;
    private String callUrl;

    public MoreApp() {
        // initialize the array 
        screenshotUrls = new ArrayList<String>();
    }
    
    
    /**
     * Copy constructor. The screenshot list is copied into a new list so the two objects never
     * share it, and a null source list becomes an empty one.
     */
    public MoreApp(MoreApp copy) {
    	order = copy.order;
    	name = copy.name;
    	company = copy.company;
    	price = copy.price;
    	description = copy.description;
    	thumbnailUrl = copy.thumbnailUrl;
    	if(copy.screenshotUrls != null) {
    		screenshotUrls = new ArrayList<String>(copy.screenshotUrls);
    	}
    	else {
    		screenshotUrls = new ArrayList<String>();
    	}
    	appPackage = copy.appPackage;
    	lastSynced = copy.lastSynced;
    	callUrl = copy.callUrl;
    }

    /**
     * Throws if the list was set to null through setScreenShotUrls.
     */
    public void addScreenshot(String url) {
        this.screenshotUrls.add(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(order);
        dest.writeString(name);
        dest.writeString(company);
        dest.writeString(price);
        dest.writeString(description);
        dest.writeString(thumbnailUrl);
        // always written so that createFromParcel reads the fields back in the same order
        dest.writeStringList(screenshotUrls);
        dest.writeString(appPackage);
        dest.writeString(lastSynced);
        dest.writeString(callUrl);
    }

    /**
     * Sets the position of the app relative to the others.
     * 
     * @param order position of the app relative to the others.
     */
    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Returns the position of the app relative to the others.
     * 
     * @return the position of the app relative to the others.
     */
    public int getOrder() {
        return order;
    }

    /**
     * Sets the app name.
     * 
     * @param appName The app name.
     */
    public void setAppName(String appName) {
        this.name = appName;
    }

    /**
     * Returns the app name.
     * 
     * @return the app name.
     */
    public String getAppName() {
        return name;
    }

    /**
     * Sets the company name.
     * 
     * @param company The company name.
     */
    public void setCompany(String company) {
        this.company = company;
    }
    /**
     * Returns the company name.
     * 
     * @return the company.
     */
    public String getCompany() {
        return company;
    }
    /**
     * Sets the prices of the app.
     * 
     * @param price The prices of the app.
     */
    public void setPrice(String price) {
        this.price = price;
    }
    /**
     * Returns the price of the app.
     * 
     * @return the price of the app.
     */
    public String getPrice() {
        return price;
    }
    /**
     * Sets the description of the app.
     * 
     * @param description The description of the app.
     */
    public void setDescription(String description) {
        this.description = description;
    }
    /**
     * Returns the description of the app.
     * 
     * @return the description of the app.
     */
    public String getDescription() {
        return description;
    }
    /**
     * Sets the URL for the thumbnail.
     * 
     * @param iconUrl The URL for the thumbnail.
     */
    public void setIconUrl(String iconUrl) {
        this.thumbnailUrl = iconUrl;
    }

    /**
     * The URL for the thumbnail.
     * 
     * @return The URL for the thumbnail.
     */
    public String getIconUrl() {
        return thumbnailUrl;
    }

    /**
     * Sets the list of urls of screenshots of the app.
     * 
     * @param screenShotURLs A list containing the URLs for the screenshots.
     */
    public void setScreenShotUrls(ArrayList<String> screenShotURLs) {
        // Stores the given list itself, not a copy, so later changes by the caller show up here.
        this.screenshotUrls = screenShotURLs;
    }
    /**
     * Returns a list of strings containing the urls of the screenshots of the
     * app.
     * 
     * @return A list of string urls.
     */
    public ArrayList<String> getScreenShotUrls() {
        // Returns the live list; changes made through it change this object.
        return screenshotUrls;
    }
    /**
     * Sets the package name of the app.
     * 
     * @param appPackage The package name of the app.
     */
    public void setAppPackage(String appPackage) {
        this.appPackage = appPackage;
    }
    /**
     * Returns the package name of the app.
     * 
     * @return The package name of the app.
     */
    public String getAppPackage() {
        return appPackage;
    }
    /**
     * Sets the time the app was last synced.
     * 
     * @param lastSynced The time when the app was last synced.
     */
    public void setLastSynced(String lastSynced) {
        this.lastSynced = lastSynced;
    }
    /**
     * Returns the time when the app was last synced.
     * 
     * @return The time when the app was last synced.
     */
    public String getLastSynced() {
        return lastSynced;
    }
    /**
     * Sets the market url.
     * 
     * @param callback The market URL
     */
    public void setMarketUrl(String callback) {
        this.callUrl = callback;
    }
    /**
     * Returns the market URL.
     * 
     * @return The market URL.
     */
    public String getMarketUrl() {
        return callUrl;
    }
}
