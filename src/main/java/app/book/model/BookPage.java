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
    public hbMain.TextListAdapter adapter;
    public boolean loaded = false;
    /** The page image's file name and its URL. */
    public String summary;
    public String cover;
    /** True once the page has been left (set by hbMain when another page is selected). */
    public boolean active;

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
        public String translation;
        public String audioName;
        public String audioUrl;
        public int score;
        public boolean playing;
        public boolean recording;
        public boolean graded;
        public boolean finished;
        public String recordPath;
    }
}
