/*
 * Holds one entry of the featured film list: title, short description, image address, link and
 * type, set once by the constructor and only read through getters. SubDataBase keeps these in its
 * list and serializes them with Gson, which reads the private fields.
 */
package trailer.obmenix.android.items;

public class FilmInfoForFeatured
{
    private String title;
    private String shortDescription;
    private String imageXhdpi;
    private String link;
    private String type;

    public FilmInfoForFeatured(String title, String shortDescription, String imageXhdpi, String link, String type)
    {
        this.title = title;
        this.shortDescription = shortDescription;
        this.imageXhdpi = imageXhdpi;
        this.link = link;
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getImageXhdpi() {
        return imageXhdpi;
    }

    public String getLink() {
        return link;
    }
}
