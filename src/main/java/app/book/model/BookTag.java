/*
 * Public-field record for a tag; strings stay null and selected stays false until set.
 */
package app.book.model;

public class BookTag {
    public String id;
    public String label;
    public String color;
    public boolean selected;
    public String fileName;
    public String proxyUrl;
}
