package com.nordetor.mjgzyytbx.pattern;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;
import com.nordetor.mjgzyytbx.notes.notesUnit;

/**
 * The units that have sentence patterns (home grid 重点句型): the notes unit page on is_pattern.
 * Locked units (userType <= 0) open the buy prompt; a tap on an open unit goes to its pattern list.
 */
public class patternUnit extends notesUnit {

    @Override
    public int unitFlag(BookInfo.UnitInfo unitInfo) {
        return unitInfo.is_pattern;
    }

    @Override
    public int listDestination() {
        return R.id.id_patternlist;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        text = "PatternUnit";
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(null, "重点句型");
    }
}
