package trailer.obmenix.android.items;

/**
 * Read-only film details for a film page; each credit field is a single string, so several names
 * stay in one text value.
 */
public class FilmPageInfo
{
    private String filmTitle;
    /**
     * Name kept as spelled; the getter matches it, so renaming needs both changed together.
     */
    private String releaseData;
    private String studio;
    private String director;
    private String writen;
    private String cast;

    public FilmPageInfo(String filmTitle, String releaseData, String studio, String director, String writen, String cast)
    {
        this.filmTitle = filmTitle;
        this.releaseData = releaseData;
        this.studio = studio;
        this.director = director;
        this.writen = writen;
        this.cast = cast;
    }

    public String getFilmTitle() {
        return filmTitle;
    }

    public String getReleaseData() {
        return releaseData;
    }

    public String getStudio() {
        return studio;
    }

    public String getDirector() {
        return director;
    }

    public String getWriten() {
        return writen;
    }

    public String getCast() {
        return cast;
    }
}
