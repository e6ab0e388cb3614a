/*
 * Builds the end-of-game popup by filling in the time and rate strings, showing a random animated
 * title image and setting up the buttons according to msg. It only creates the view and the
 * dialog, so the caller uses the public fields to put the view into the dialog and show it. The
 * back button reports onPlayFinished(false), and only when msg is 1 does the next button stay
 * visible and report onPlayFinished(true).
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Space;
import android.widget.TextView;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.mjview.GifView;

import app.media.ResourceTables;
import app.ui.listener.WordListListener;

import java.util.Random;

public class GameFinishDialog2 {
    public final View view;
    public final Dialog dialog;
    public final Callback callback;

    public interface Callback {
        void onPlayFinished(boolean playAgain);
    }

    @SuppressLint("InflateParams")
    public GameFinishDialog2(Context context, String time, String rate, int msg, Callback callback){
        int[] lableDrawableIds = ResourceTables.labelIds;
        view = LayoutInflater.from(context).inflate(R.layout.dialog_gamefinish, null);
        dialog = new Dialog(context, R.style.DialogTools);

        TextView tvTime = view.findViewById(R.id.tvTime);
        tvTime.setText(time);
        TextView tvRate = view.findViewById(R.id.tvRate);
        tvRate.setText(rate);

        Button btBack = view.findViewById(R.id.btBack);
        Button btNext = view.findViewById(R.id.btNext);
        btNext.setText("我还要玩");

        this.callback = callback;
        // The isShowing check turns a tap after dismissal into a no-op, so the callback fires at
        // most once per showing. The callback must be a WordListListener, because it is cast
        // before the call.
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    ((WordListListener)GameFinishDialog2.this.callback).onPlayFinished(false);
                }
            }
        });
        // For msg -1 the image comes from imageIds, and hiding the spacer and the next button
        // leaves back as the only button.
        if(msg == -1){
            GifView ivTitle = view.findViewById(R.id.ivTitle);
            Random random = new Random();
            // nextInt(length) picks an index from 0 to length-1, for example 0 to 3 for four
            // entries, and it throws if the array is empty.
            ivTitle.setMovieResource(ResourceTables.imageIds[random.nextInt(ResourceTables.imageIds .length)]);

            Space spMiddle = view.findViewById(R.id.spMiddle);
            spMiddle.setVisibility(View.GONE);

            btNext.setVisibility(View.GONE);
        }else if (msg == 1) {
            GifView ivTitle = view.findViewById(R.id.ivTitle);
            Random random = new Random();
            ivTitle.setMovieResource(lableDrawableIds[random.nextInt(lableDrawableIds.length)]);

            // Only this branch gives the next button a listener, because the other branches hide
            // it.
            btNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                        ((WordListListener)GameFinishDialog2.this.callback).onPlayFinished(true);
                    }
                }
            });
        } else {
            // Any other msg, such as 0, gets a label image but the same single-button layout as
            // -1.
            GifView ivTitle = view.findViewById(R.id.ivTitle);
            Random random = new Random();
            ivTitle.setMovieResource(lableDrawableIds[random.nextInt(lableDrawableIds.length)]);

            Space spMiddle = view.findViewById(R.id.spMiddle);
            spMiddle.setVisibility(View.GONE);

            btNext.setVisibility(View.GONE);
        }
    }   
}
