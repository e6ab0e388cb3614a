/*
 * Holds process-wide mutable state as public static fields, shared by any code that uses this
 * class, with no synchronization or reset logic; values last until overwritten or the process
 * ends.
 */
package app.state;

import app.book.model.BookDetail;
import app.book.model.BookSummary;
import app.book.model.TextSpan;

import java.util.ArrayList;

public class AppState {

    public static int selectedId = -1;
    public static String userName = "0";
    public static String lastText = "";

    /**
     * Static reference fields such as this list start null, so readers must check before use.
     */
    public static ArrayList<BookSummary> summaries;
    public static int lastIndex = -1;
    public static int currentIndex = 0;

    public static ArrayList<BookDetail> bookDetails;
    public static int totalPages = 0;
    public static int noValue = -100;
    public static String lastCode = "";
    public static String lastPath = "";

    public static int rowCount = 0;
    public static int columnCount = 0;
    public static int scrollOffset = 0;
    public static ArrayList<TextSpan> pageCount;

    /** The picture book's title (its id is selectedId). */
    public static String bookTitle = "";
    public static int levelIndex = -1;
    public static int attemptTotal = 0;
    public static int correctTotal = 0;
}
