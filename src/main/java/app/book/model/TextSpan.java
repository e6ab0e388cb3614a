/*
 * Public-field record with no initializers; each field is set on its own, and the class derives
 * none of them from the others.
 */
package app.book.model;

public class TextSpan {

    public String text;
    public String color;
    public String style;
    public int start;
    public int end;
    public int length;
    public String title;
    public String rate;
    public String time;
    public int progress;
    public int kind;
    public int position;
}
