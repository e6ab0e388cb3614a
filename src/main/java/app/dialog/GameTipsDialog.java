/*
 * Builds a tips popup with up to three words and three hints under an animated title picked at
 * random from ResourceTables.labelIds. Each text is written to its view, or that view is hidden
 * when the text is empty. The single button only dismisses the dialog. TipsCallback declares no
 * methods, so the stored callback is only checked for null.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.mjview.GifView;

import app.media.ResourceTables;

import java.util.Objects;
import java.util.Random;

public class GameTipsDialog{

	public interface TipsCallback{

	}

	public final Dialog dialog;
	public final TipsCallback listener;

	public final View view;

	@SuppressLint("InflateParams")
	public GameTipsDialog(Context context, String word1, String word2, String word3,
						  String hint1, String hint2, String hint3, TipsCallback l) {

		view= LayoutInflater.from(context).inflate(R.layout.dialog_gametips, null);
		dialog= new Dialog(context, R.style.DialogTools);

		// An empty string hides the row instead of leaving a blank line, and a null argument
		// throws NullPointerException from equals.
		if(word1.equals(""))view.findViewById(R.id.tvwWord1).setVisibility(View.GONE);
		else ((TextView)view.findViewById(R.id.tvwWord1)).setText(word1);

		if(word2.equals(""))view.findViewById(R.id.tvwWord2).setVisibility(View.GONE);
		else ((TextView)view.findViewById(R.id.tvwWord2)).setText(word2);

		if(word3.equals(""))view.findViewById(R.id.tvwWord3).setVisibility(View.GONE);
		else ((TextView)view.findViewById(R.id.tvwWord3)).setText(word3);

		if(hint1.equals(""))view.findViewById(R.id.tvhWord1).setVisibility(View.GONE);
		else ((TextView)view.findViewById(R.id.tvhWord1)).setText(hint1);

		if(hint2.equals(""))view.findViewById(R.id.tvhWord2).setVisibility(View.GONE);
		else ((TextView)view.findViewById(R.id.tvhWord2)).setText(hint2);

		if(hint3.equals(""))view.findViewById(R.id.tvhWord3).setVisibility(View.GONE);
		else ((TextView)view.findViewById(R.id.tvhWord3)).setText(hint3);

		((GifView)view.findViewById(R.id.ivTitle))
				.setMovieResource(ResourceTables.labelIds[new Random().nextInt(ResourceTables.labelIds.length)]);

		Button call=view.findViewById(R.id.btBack);

		listener=l;

		call.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if(dialog.isShowing()){

					dialog.dismiss();
					// This runs after dismiss, so a null callback still closes the dialog and then
					// throws NullPointerException from the click handler.
					Objects.requireNonNull(listener);

				}
			}

		});

	}

}
