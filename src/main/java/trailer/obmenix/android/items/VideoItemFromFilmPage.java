/*
 * Describes one video listed on a film page with its title, date, image address and link, all
 * strings fixed by the constructor in that order and read back only through the four getters.
 */
package trailer.obmenix.android.items;

public class VideoItemFromFilmPage
{
    private String titleVideo;
    private String dateVideo;
    private String imageXhdpiVideo;
    private String linkVideo;

    public VideoItemFromFilmPage(String titleVideo, String dateVideo, String imageXhdpiVideo, String linkVideo)
    {
        this.titleVideo = titleVideo;
        this.dateVideo = dateVideo;
        this.imageXhdpiVideo = imageXhdpiVideo;
        this.linkVideo = linkVideo;
    }

    public String getTitleVideo() {
        return titleVideo;
    }

    public String getDateVideo() {
        return dateVideo;
    }

    public String getImageXhdpiVideo() {
        return imageXhdpiVideo;
    }

    public String getLinkVideo() {
        return linkVideo;
    }
}
