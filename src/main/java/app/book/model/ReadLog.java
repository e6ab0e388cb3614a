/*
 * Public-field record; id starts at 0 and every String null until set.
 */
package app.book.model;

public class ReadLog {
    public int id;
    public String time;
    public String word;
    public String result;
    public String title;
    public String imageName;
    public String imageUrl;
}
