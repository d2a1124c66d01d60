/*
 * Carries the header details of a film page: title, release date, studio, director, writer and
 * cast, all strings. The constructor takes them in that order and each getter returns its value
 * unchanged; cast is one string rather than a list of names.
 */
package trailer.obmenix.android.items;

public class FilmPageInfo
{
    private String filmTitle;
    private String releaseDate;
    private String studio;
    private String director;
    private String writer;
    private String cast;

    public FilmPageInfo(String filmTitle, String releaseDate, String studio, String director, String writer, String cast)
    {
        this.filmTitle = filmTitle;
        this.releaseDate = releaseDate;
        this.studio = studio;
        this.director = director;
        this.writer = writer;
        this.cast = cast;
    }

    public String getFilmTitle() {
        return filmTitle;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public String getStudio() {
        return studio;
    }

    public String getDirector() {
        return director;
    }

    public String getWriter() {
        return writer;
    }

    public String getCast() {
        return cast;
    }
}
