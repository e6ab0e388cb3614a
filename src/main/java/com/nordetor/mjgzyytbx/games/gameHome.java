/*
 * Shows the two word-game entries and attaches their click listeners only once the current book's
 * game parameters are known. When MainApp.currentBook.configLoaded is false, onViewCreated sends a
 * signed request with function id 121. onAudioChunk then copies the first reply row into
 * currentBook fields before setting the flag and the listeners. The flag lives on the shared
 * currentBook, so later views of this fragment skip the request and set the listeners at once.
 */
package com.nordetor.mjgzyytbx.games;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;

import java.util.HashMap;

import org.json.JSONArray;

import app.phonetic.fragment.PhoneticFragment;
import app.core.ui.click.OneModeClickListener;
import app.core.ui.click.ZeroModeClickListener;
import app.media.ApiRequestTask;

public class gameHome extends PhoneticFragment {

    public LinearLayout linkLinkLayout;
    public LinearLayout crossWordLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "GameHome";
        return inflater.inflate(R.layout.fragment_gamehome, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles(MainApp.currentBook.selectBookHint, "单词游戏");
        linkLinkLayout = rootView.findViewById(R.id.llLinkLink);
        crossWordLayout = rootView.findViewById(R.id.llCrossWord);
        ImageView ivLink = rootView.findViewById(R.id.ivLinkLink);
        ImageView ivWord = rootView.findViewById(R.id.ivCrossword);

        if (!MainApp.currentBook.configLoaded) {
            // Game parameters are not loaded yet; the click listeners are set once they arrive
            ApiRequestTask gameParaTask = new ApiRequestTask(activity);
            // The same id 121 is what onAudioChunk checks to pick out this reply.
            String Func1 = String.valueOf(121);
            HashMap<String, String> gameParaParams = new HashMap<>();
            gameParaParams.put("funcid", Func1);
            gameParaTask.addSignedParams(gameParaParams);
            gameParaTask.requestType = 1;
            gameParaTask.url = "https://api.service.example/v3/game/gamepara";
            gameParaTask.executeOnExecutor(ApiRequestTask.cachedExecutor);
        }
        else {
            // Zero-mode goes to the link entry and one-mode to the crossword entry, the same
            // pairing used after the reply.
            linkLinkLayout.setOnClickListener(new ZeroModeClickListener(this));
            crossWordLayout.setOnClickListener(new OneModeClickListener(this));
        }
        ivLink.setImageResource(R.drawable.pic_link);
        ivWord.setImageResource(R.drawable.pic_cross);
    }

    @Override
    public void onAudioChunk(int requestFuncID, String hexIDStr, JSONArray msg, String dataExtra, byte[] data) {
        if(requestFuncID == 121){
            // An empty or null reply leaves configLoaded false and both entries without click
            // listeners.
            if(msg != null && msg.length()>0) {
                // The first row holds six values in this order: totalWords, passRate2, exerciseCount,
                // reviewCount, lastUnitIndex, pageCount. Missing positions fall back to 60, 95, 120, 95,
                // 70 and 98.
                JSONArray jsonArray = msg.optJSONArray(0);
                MainApp.currentBook.totalWords = jsonArray.optInt(0, 60);
                MainApp.currentBook.passRate2 = jsonArray.optInt(1, 95);
                MainApp.currentBook.exerciseCount = jsonArray.optInt(2, 120);
                MainApp.currentBook.reviewCount = jsonArray.optInt(3, 95);
                MainApp.currentBook.lastUnitIndex = jsonArray.optInt(4, 70);
                MainApp.currentBook.pageCount = jsonArray.optInt(5, 98);
                // Set only after all six fields are written, so a later onViewCreated that sees
                // true finds them filled.
                MainApp.currentBook.configLoaded = true;

                // The listeners are attached here because the else branch of onViewCreated did not
                // run for this view.
                linkLinkLayout.setOnClickListener(new ZeroModeClickListener(this));
                crossWordLayout.setOnClickListener(new OneModeClickListener(this));
            }
        }
    }

}
