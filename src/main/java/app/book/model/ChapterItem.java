/*
 * Public-field record; fileName and url start as "" and locked as false, while the other strings
 * start null.
 */
package app.book.model;

public class ChapterItem {

    public String id;
    public String title;
    public String path;
    public String content;
    public boolean locked = false;
    public String subtitle;
    public String fileName = "";
    public String url = "";
    public boolean playing;
}
