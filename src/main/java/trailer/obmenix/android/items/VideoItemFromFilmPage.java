package trailer.obmenix.android.items;

/**
 * One video entry listed on a film page; all fields are raw strings stored unchanged and may be
 * null.
 */
public class VideoItemFromFilmPage
{
    private String titleVideo;
    private String dataVideo;
    private String imageXhdpiVideo;
    private String linkVideo;

    public VideoItemFromFilmPage(String titleVideo, String dataVideo, String imageXhdpiVideo, String linkVideo)
    {
        this.titleVideo = titleVideo;
        this.dataVideo = dataVideo;
        this.imageXhdpiVideo = imageXhdpiVideo;
        this.linkVideo = linkVideo;
    }

    public String getTitleVideo() {
        return titleVideo;
    }

    public String getDataVideo() {
        return dataVideo;
    }

    public String getImageXhdpiVideo() {
        return imageXhdpiVideo;
    }

    public String getLinkVideo() {
        return linkVideo;
    }
}
