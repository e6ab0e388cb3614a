/*
 * Runs the WordExercise1 screen and flow, which the next button opens for any record whose type is
 * not 1; only the text value differs.
 */
package com.nordetor.mjgzyytbx.word;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 单词运用练习：听音选图（id_wordexercise2），与选择题同一流程。
 */
public class WordExercise2 extends WordExercise1 {
	public @Override
	View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		text = "WordExercise2";
		return view;
	}
}
