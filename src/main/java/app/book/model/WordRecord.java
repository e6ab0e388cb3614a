/*
 * Public-field word record with no initializers, so every String, including level and status,
 * starts null, and id, count and stoneNum start at 0.
 */
package app.book.model;

public class WordRecord {

    public int id;
    public String word;
    public String meaning;
    public String date;
    public int count;
    public String phonetic;
    public String example;
    public String source;
    public String translation;
    public String tags;
    public String note;
    public String level;
    public String status;
    public String audioUrl, videoUrl, imageUrl;
    public int stoneNum;
    public String remWord, remSentence, position, remAudioUrl, remVideoUrl;
    public String audioName, imageName, videoName;
}
