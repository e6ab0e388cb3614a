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

    /** A word's exercise (WordList): type 1 choice, 2 picture choice; its file name is fileName. */
    public String imageNames;
    public String word2;
    public String word4;
    public String dataA;
    public String dataB;

    /**
     * The exercise record (one row of 127, 128 or 133; its position in the reply in brackets): id
     * [0] (sent as exerid), type [1], fileName [6] (image or audio file name), score [11] (level
     * 0..5, -1 = unanswered), status [13] (the user's answer, "-1" until answered), title (the
     * label in the menus), answered (sent with 130), and:
     */
    public String questionText; // [2]
    public String optionsText;  // [3] options or image names, CRLF
    public String correctAnswer; // [5]
    public String idx;          // [8] (type 9: the tip; type 15: the questions)
    public String submitTs;     // [9] (types 15, 16: the analyses)
    public String modifyTs;     // [10]
    public int timeSpent;       // [12] (sent as score100)
    public int position;        // position in the list (sent as exerindex)
    public String tips;         // type 4's tip (no reply field known to carry it)
}
