package app.book.model;

import java.io.Serializable;

/**
 * Serializable with no serialVersionUID, so changing fields can break reading older serialized
 * copies. version, rating and status start at -1.
 */
public class ReadingRecord implements Serializable {

    public String bookId;
    public String bookName;
    public String author;
    public String cover;
    public String startTime;
    public String endTime;
    public int totalPages;
    public int currentPage;
    public int progress;
    public String title;
    public boolean synced = false;
    public String date;
    public int version = -1;
    public String extra;
    public String status = "-1";
    public int rating = -1;
    public String note;
    public boolean deleted = false;

    /** A phonetic exercise record (reply 139). */
    public int id;
    public int type;
    public String word;
    public String phonetic;
    public String source;
    public String fileName;
    public String url;
    public String audioPath;
    public int score = -1;
    public boolean recording;
    public boolean answered;

    /** A word's exercise (WordList): type 1 choice, 2 picture choice. */
    public int mType;
    public String imageNames;
    public String word2;
    public String audioFile;
    public String word4;
    public String dataA;
    public String dataB;
}
