/*
 * Public-field record with no defaults: strings start null, numbers 0 and flags false until a
 * caller sets them.
 */
package app.book.model;

public class PageInfo {

    public String id;
    public String title;
    public String content;
    public boolean purchased;
    public double price;
    public double discount;
    public int count;
    public String fileName;
    public boolean playing;
}
