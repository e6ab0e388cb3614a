/*
 * A word's data as a mutable public-field record with no methods. id, word, meaning, example,
 * root, phonetic and audio have no initializers and start null. The other strings start as "", so
 * they can be read or compared without null checks. enabled starts true, marked starts false, and
 * index starts at -1 while the other counters start at 0.
 */
package app.book.model;

public class WordEntry {

    public int id;
    public String word;
    public String meaning;
    public String example;
    public String root;
    public String phonetic;
    public String audio;
    public boolean enabled = true;
    public int level = 0;
    public boolean marked = false;
    public int index = -1;
    public String pos = "";
    public String tags = "";
    public int count = 0;
    public int rank = 0;
    public String source = "";
    public String synonyms = "";
    public String antonyms = "";
    public String note = "";
    public String region = "";
    public double rating = 0.0;
    public double weight = 0.0;
    public double frequency = 0.0;
    public double difficulty = 0.0;
    public String category = "";
    public String group = "";
    public String pronunciation = "";
    public int sortIndex = 0;
    public String spelling = "";
    public String image = "";
    public String video = "";
    public String link = "";
    public String shareText = "";
    public String icon = "";
    public String color = "";
    public String extra = "";
    public int hits = 0;
    public String desc = "";
    public String tagLine = "";
    public String code = "";
    public String hint = "";
    public String label = "";
    public int flags = 0;
    public String remark = "";
    public String memo = "";
    public String ref = "";
    public String alias = "";
    public String path = "";
    public int version = 0;
    /**
     * A text sentence's segment of its audio file, in seconds; an end of 0 plays to the end of the file.
     */
    public double startTime = 0.0;
    /**
     * With startTime 12.5 and endTime 0, playback runs from 12.5 s to the file's end; with endTime
     * 15.0 it covers 2.5 s.
     */
    public double endTime = 0.0;
}
