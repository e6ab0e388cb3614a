package app.book.model;

import java.util.ArrayList;

public class BookDetail {

    /**
     * Strings default to "" rather than null, but chapters and records stay null until assigned,
     * so check them before iterating.
     */
    public String id;
    public String title;
    public String cover;
    public String author;
    public int wordCount = 0;
    public int chapterCount = 0;
    public int score = 0;
    public int level = 0;
    public int rank = 0;
    /**
     * progress, status, position, lastIndex and the sort fields start at -1, while counts and
     * scores start at 0.
     */
    public int progress = -1;
    public int status = -1;
    public int position = -1;
    public int lastIndex = -1;
    public String summary = "";
    public String publisher = "";
    public String isbn = "";
    public String language = "";
    public String category = "";
    public String tags = "";
    public String subtitle = "";
    public String translator = "";
    public String edition = "";
    public String series = "";
    public String genre = "";
    public String pubDate = "";
    public String printDate = "";
    public String url = "";
    public String shareUrl = "";
    public String thumb = "";
    public String preview = "";
    public String ext = "";
    public String memo = "";
    public String format = "";
    public String size = "";
    public String md5 = "";
    public String hash = "";
    public ArrayList<ChapterItem> chapters;
    public ArrayList<ReadingRecord> records;
    public String code = "";
    public String hint = "";
    public String label = "";
    public String flag = "";
    public String remark = "";
    public int sortKey = -1;
    public int sortOrder = -1;
    public int index = -1;

    /** A phonetic symbol (reply 137, element 0) or one of its example items (elements 1..n). */
    public int bookId = 0;
    public String word = "";
    public String phonetic = "";
    public String audioFile = "";
    public String audioUrl = "";
    public String slowAudioFile = "";
    public String slowAudioUrl = "";
    public String exampleAudio = "";
    public String exampleUrl = "";
    public String tail = "";
    public String translation = "";
    public String example = "";
}
