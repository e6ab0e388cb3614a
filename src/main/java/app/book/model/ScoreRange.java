/*
 * Public-field record; every int starts at 0 and label at null until assigned.
 */
package app.book.model;

public class ScoreRange {
    public int min;
    public int max;
    public int score;
    public String label;
    public int id;
    public int lockLevel;
}
