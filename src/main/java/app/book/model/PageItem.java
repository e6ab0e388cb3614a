/*
 * Public-field record with no initializers, so strings start null, ints 0, and locked and playing
 * false; callers fill and read it directly.
 */
package app.book.model;

public class PageItem {

    public String id;
    public String title;
    public String content;
    public boolean locked;
    public int index;
    public String image;
    public String text;
    public int pageNumber;
    public String phonetic;
    public String audioName;
    public String altAudioName;
    public int wordType;
    public boolean playing;
}
