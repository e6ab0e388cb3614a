package app.book.model;

import com.nordetor.mjgzyytbx.huiben.hbMain;

import java.util.ArrayList;

public class BookPage {

    public String id;
    public String title;
    public String content;
    /**
     * lines and adapter stay null until assigned; loaded starts false.
     */
    public ArrayList<PageLine> lines;
    /**
     * Keeps a UI adapter reference, so this model depends on that view class.
     */
    public com.nordetor.mjgzyytbx.huiben.TextListAdapter adapter;
    public boolean loaded = false;

    public static class PageLine {
        public String id;
        public String text;
        public String color;
        public String font;
        public String align;
        public boolean italic;
        public boolean bold;
        public boolean underline;
        public int indent;
        public boolean visible;
    }
}
