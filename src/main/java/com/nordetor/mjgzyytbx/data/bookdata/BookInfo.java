/*
 * Holds the state of one textbook in a reader app: counters, the loaded unit list, the selected
 * unit, and four built-in pseudo-units (word book, favorites, song search, wrong-answer book). The
 * constructor creates the four pseudo-units, each with a negative id and a distinct userType.
 * UnitInfo carries one unit's metadata, its feature flags and its content lists. clearData frees a
 * unit's video and word lists, and finalize calls it on every loaded unit and on three of the
 * pseudo-units. The static saveCurBook stores the selected book index without needing an instance.
 */
package com.nordetor.mjgzyytbx.data.bookdata;

import app.book.model.PageInfo;
import app.book.model.PageItem;
import app.book.model.ReadingRecord;
import app.book.model.BookDetail;
import app.book.model.WordEntry;
import app.book.model.WordRecord;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.nordetor.mjgzyytbx.main.Dictionary;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class BookInfo {
    public int currentBookIndex = 0;
    public String selectBookHint = "请点击选择您的课本";
    public String noBookSelectedHint = "您尚未选择课本";
    public int bookState = 0;
    public int wordRate = 0;
    public int wordCursor = 0;
    public int sectionCount = 0;
    public int textCount = 0;
    public int noteCount = 0;
    public int videoCount = 0;
    public int songCount = 0;
    public int patternCount = 0;
    public int reviewCount;
    public int exerciseState;
    public int dictionaryMode = 3;
    public String emptyText = "";
    public boolean isLoading = false;

    public ArrayList<UnitInfo> unitListCache = null;
    public ArrayList<UnitInfo> unitList;
    public UnitInfo currentUnit = null;
    /**
     * Starts at -1 while currentUnit is still null, so no valid index is implied before a unit is
     * chosen.
     */
    public int currentUnitIndex = -1;
    public int unitCount;
    public int pageCount;
    public boolean isEnabled = true;
    public boolean isVisible = true;
    public boolean isSynced = true;
    public Dictionary.WordResult dictionaryRef = null;
    public UnitInfo wordBookUnit;//单词本
    public UnitInfo favoriteUnit;//收藏夹
    public UnitInfo findSongUnit;//查找歌曲
    public UnitInfo exercisesBookUnit;//错题本
    public boolean isInitialized;
    public int lastUnitIndex;
    public int studyProgress;
    public int totalWords;
    public int exerciseCount;
    public int passRate2;
    public boolean configLoaded;
    public int gameMode;
    /**
     * The pseudo-units get _id values from -100 to -400 and userType values from 103 to 106, which
     * keeps them distinct from one another. Each fullName is copied from its Chinese name.
     */
    public BookInfo() {
        wordBookUnit=new UnitInfo();//单词本
        wordBookUnit._id=-100;
        wordBookUnit.unitname="WordBook";
        wordBookUnit.namecn="单词本";
        wordBookUnit.fullName=wordBookUnit.namecn;
        wordBookUnit.userType=103;

        favoriteUnit=new UnitInfo();//收藏夹
        favoriteUnit._id=-200;
        favoriteUnit.unitname="FavoriteSong";
        favoriteUnit.namecn="收藏夹";
        favoriteUnit.fullName=favoriteUnit.namecn;
        favoriteUnit.userType=104;

        findSongUnit=new UnitInfo();//查找歌曲
        findSongUnit._id=-300;
        findSongUnit.unitname="FindSong";
        findSongUnit.namecn="查找歌曲";
        findSongUnit.fullName=findSongUnit.namecn;
        findSongUnit.userType=105;
        // This is the only pseudo-unit given a nonzero freecount.
        findSongUnit.freecount = 1;

        exercisesBookUnit=new UnitInfo();//错题本
        exercisesBookUnit._id=-400;
        exercisesBookUnit.unitname="ExercisesBook";
        exercisesBookUnit.namecn="错题本";
        exercisesBookUnit.fullName=exercisesBookUnit.namecn;
        exercisesBookUnit.userType=106;

        isInitialized=false;
    }

    /**
     * Runs when the garbage collector reclaims this object. It empties each loaded unit's lists,
     * then empties unitList and drops the reference.
     */
    @Override
    public void finalize(){
        // The constructor never assigns unitList, so it is null until a caller fills it.
        if(unitList!=null){
            for (UnitInfo info:unitList) {
                info.clearData();
            }
            unitList.clear();
            unitList=null;
        }
        // The constructor always creates these units, so they need no null check here.
        wordBookUnit.clearData();//单词本
        favoriteUnit.clearData();//收藏夹
        findSongUnit.clearData();//查找歌曲
    }

    /**
     * commit() writes synchronously, unlike apply(), so the index is on disk before this method
     * returns. The annotation silences the lint warning about that choice.
     */
    @SuppressLint("ApplySharedPref")
    public static void saveCurBook(Context con,int index){
        // The application context is used so that the preferences file does not depend on the
        // caller's lifetime. Mode 0 is Context.MODE_PRIVATE, and the value is stored under key
        // "CurBook" in file "YSMJFiles".
        SharedPreferences preferences = con.getApplicationContext().getSharedPreferences("YSMJFiles", 0);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putInt("CurBook", index);
        ed.commit();
    }

    /**
     * Describes one unit of a book: names, a page range, integer feature flags, scores, and lists
     * of words, texts, videos, songs and exercises that stay null until filled.
     */
    public static class UnitInfo {
        public int _id = 0;
        public String unitname = "";
        public String unittitle = "";
        public String namecn = "";
        public String unittext = "";
        public String photo = "";
        public String photourl = "";
        public ArrayList<HashMap<String, Object>> m_videolist;//视频列表
        public String firstclassname = "";
        public int wordcount = 0;
        public int videocount = 0;
        public int freecount = 0;
        /**
         * Both start at -1, so an unassigned page range is distinct from one that starts at page
         * 0.
         */
        public int page_start = -1;
        public int page_end = -1;
        public int hassection = 0;
        public int is_word = 0;
        public int is_word2 = 0;
        public int is_text = 0;
        public int is_exercise = 0;
        public int is_diandu = 0;
        public int is_diandu2 = 0;//点读相关
        public int is_pz = 0;
        public int is_notes = 0;
        public int is_lesson = 0;
        public int is_video = 0;
        public int is_hb = 0;
        public int is_song = 0;
        public int is_pattern = 0;
        public int donecount = 0;
        public int readscore = 0;// 阅读分数
        public int writescore = 0;
        public int usescore = 0;//使用分数
        public ArrayList<BookDetail> m_wordlist = null;// 词汇
        public ArrayList<WordEntry> m_textlist;//课文
        public ArrayList<WordRecord> m_patternlist;
        public ArrayList<HashMap<String, Object>> m_noteslist;
        public ArrayList<HashMap<String, Object>> m_classlist;
        public ArrayList<PageInfo> m_dttextlist;
        public ArrayList<HashMap<String, Object>> m_songlist;//歌曲
        public ArrayList<PageItem> m_dtwordlist;
        public ArrayList<ReadingRecord> m_exerlist;
        public int level1word = 0;
        public int level2word = 0;
        public int level3word = 0;
        public int StudyingPage = 1;
        public int StudyingIndex = -1;
        public int m_questionCount = 0;
        public int m_wordtype;
        public int m_exerCount;
        public boolean ischecked;
        /**
         * The rates are kept as display text, starting at "0.0%", rather than as numbers.
         */
        public String wordrightrate = "0.0%";
        public int wordwrongcount = 0;
        /**
         * Starts at -1 so that no recorded score differs from a score of zero.
         */
        public int exerlastscore = -1;
        public String exerrightrate = "0.0%";
        public boolean dataupdated = false;
        public String fullName = "";
        public int userType = 0;

        public Date m_ExerStarttime;
        public int m_Exerstate;
        public int _index;

        /**
         * Only the video and word lists are released here. Each is cleared and then trimmed so its
         * backing array shrinks before the reference is dropped. Calling this twice, or on a unit
         * whose lists are still null, does nothing more.
         */
        public void clearData() {
            if (m_videolist != null) {
                m_videolist.clear();
                m_videolist.trimToSize();
            }
            m_videolist = null;
            if (m_wordlist != null) {
                m_wordlist.clear();
                m_wordlist.trimToSize();
            }
            m_wordlist = null;
        }
    }
}
