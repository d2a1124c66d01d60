/*
 * Holds the display data for one trailer: author, date, type, film link, description, image
 * address, video, share link and favorite value. All nine are strings taken by the constructor in
 * that order and exposed only through getters, with no setters, so a new instance is needed to
 * change any of them.
 */
package trailer.obmenix.android.items;

public class FilmInfoShowTrailer
{
    private String author;
    private String date;
    private String type;
    private String filmLink;
    private String description;
    private String imageXhdpi;
    private String video;
    private String shareLink;
    /**
     * The favorite value is stored as a string like every other field, not as a boolean.
     */
    private String favorite;

    public FilmInfoShowTrailer(String author, String date, String type, String filmLink, String description, String imageXhdpi, String video, String shareLink, String favorite)
    {
        this.author = author;
        this.date = date;
        this.type = type;
        this.filmLink = filmLink;
        this.description = description;
        this.imageXhdpi = imageXhdpi;
        this.video = video;
        this.shareLink = shareLink;
        this.favorite = favorite;
    }

    public String getFavorite() {
        return favorite;
    }

    public String getAuthor() {
        return author;
    }

    public String getDate() {
        return date;
    }

    public String getType() {
        return type;
    }

    public String getFilmLink() {
        return filmLink;
    }

    public String getDescription() {
        return description;
    }

    public String getImageXhdpi() {
        return imageXhdpi;
    }

    public String getVideo() {
        return video;
    }

    public String getShareLink() {
        return shareLink;
    }
}
