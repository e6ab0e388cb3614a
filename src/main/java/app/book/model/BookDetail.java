/*
 * A single mutable record with public fields and no methods, shared by several kinds of rows: a
 * book, a phonetic symbol with its examples, a word study record and word book rows. Callers fill
 * and read the fields directly, and nothing here checks or guards them. Most String fields start
 * as "" and most ints at 0 or -1, so readers can compare them without null checks. The exceptions
 * are id, title, cover, author, chapters and records, which stay null until assigned.
 */
package app.book.model;

import java.util.ArrayList;

public class BookDetail {

    /**
     * These four strings have no initializer, so unlike the later strings they are null until set.
     */
    public String id;
    public String title;
    public String cover;
    public String author;
    /**
     * Counters start at 0, the natural value for an empty book.
     */
    public int wordCount = 0;
    public int chapterCount = 0;
    public int score = 0;
    public int level = 0;
    public int rank = 0;
    /**
     * These start at -1 rather than 0, which keeps a never-set value distinct from a real 0.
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
    /**
     * Both lists are left null, so code that iterates them must check for null or assign a list
     * first.
     */
    public ArrayList<ChapterItem> chapters;
    public ArrayList<ReadingRecord> records;
    public String code = "";
    public String hint = "";
    public String label = "";
    public String flag = "";
    public String remark = "";
    /**
     * Like progress and position, these sort and index fields use -1 as their unset value.
     */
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

    /** The word record of word study (WordList, word book) and the screens reading it. */
    public int wordId = 0;
    public String meaning = "";
    public String usage = "";
    public String usageCn = "";
    public String imageName = "";
    public String audioName = "";
    public String audioFileAlt = "";
    public String audioFileB = "";
    public String audioFileC = "";
    public String imageFile = "";
    public String imageUrl = "";
    public String origin = "";
    /** Example sentences: texts split by "|", audio names by "##" (two groups). */
    public String audioFiles = "";
    public String audioTexts = "";
    public String exampleTexts = "";
    public String exampleAudiosCn = "";
    /**
     * Progress (-1 = not done): read score x10 and stars, write score x10 and stars, and for the
     * word's two exercises their stars (readPos, listenPos) and scores x10 (writePos, spellPos).
     */
    public int studyCount = -1;
    /**
     * With scores held times ten, a stored writePos of 85 stands for 8.5.
     */
    public int star1Count = -1;
    public int listenCount = -1;
    public int star2Count = -1;
    public int readPos = -1;
    public int writePos = -1;
    public int listenPos = -1;
    public int spellPos = -1;
    public String pronunciation = "";
    public String pronunciationUs = "";
    public String pronunciationUk = "";
    public String pinyin = "";
    public String pinyinTone = "";
    public String extraA = "";
    public String extraB = "";
    /** The exercise being shown, in records. */
    public int exerciseIndex = 0;
    /** Sections of the word card. */
    public String videoName = "";
    public String videoUrl = "";
    public String antonym = "";
    public String synonym = "";
    /**
     * similarId and groupId start at -1, unlike wordId and bookId, which start at 0.
     */
    public int similarId = -1;
    public String collocation = "";
    public String spelling = "";
    public String forms = "";
    public String note = "";
    public String differ = "";
    public String wordGroup = "";
    public int groupId = -1;
    public String derived = "";
    public String wordFun = "";
    public String wordRoot1 = "";
    public String wordRoot2 = "";
    public String wordRoot3 = "";
    /** Word book rows. */
    public String unitName = "";
    public String bookImageName = "";
    public String partOfSpeech = "";
    public String examLevel = "";
    public String relatedWordsCn = "";
    public String relatedAudioNames = "";
    public String exampleSentence = "";
    public String exampleSentenceCn = "";
    public String extraAudioNames = "";
    public String relatedWords = "";
    public String wordDetail = "";
    public String wordCountText = "";
    /**
     * These start at 0 rather than -1, so 0 here is both the unset value and a real count.
     */
    public int timesStudied = 0;
    public int studyItem = 0;
    public String beginTime = "";
    public String endTime = "";
    public String userId = "";
    public String state = "";
    public String changeTag = "";
    public String extraMediaName = "";
    public String cnAudioName = "";
    public String cnAudioUrl = "";
}
