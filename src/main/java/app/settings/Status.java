/*
 * Plain mutable record of a status entry's flags and text, with no behavior.
 */
package app.settings;

public class Status {
    public String code;
    public boolean done = false;
    public boolean failed = false;
    public String message;
    public String symbol;
    public String example;
    public boolean correct;
    public boolean selected;
}
