/*
 * Public-field record with no initializers, so id starts at 0 and every String starts null;
 * callers set and read the fields directly.
 */
package app.book.model;

public class BookSummary {

    public int id;
    public String title;
    public String cover;
    public String author;
    public String category;
    public String language;
    public String publisher;
    public String description;
    public String meaning;
    public String subText;
    public String phonetic;
    public String audioUrl;
    public String example;
    public String pinyin;
    public String audioName;
    public String imageName;
}
