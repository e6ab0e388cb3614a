package app.book.model;

public class BookSummary {

    /**
     * id is an int here, unlike the String ids in sibling models.
     */
    public int id;
    public String title;
    public String cover;
    public String author;
    public String category;
    public String language;
    public String publisher;
    public String description;
}
