/*
 * Builds an end-of-game popup that shows a time and a rate string under a randomly picked animated
 * title, and reports through ResultListener which button the player pressed. The constructor
 * inflates the layout and wires the buttons. show() must be called afterwards to put that view
 * into the dialog window, size it and display it. Each button handler dismisses the dialog before
 * it notifies the listener.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.mjview.GifView;

import app.media.ResourceTables;

import java.util.Random;

public class GameFinishDialog{

	public interface ResultListener{
		
		//false: back pressed
		//true: next pressed
		void onResult(boolean next);
	}
	
	public final Dialog dialog;
	public final ResultListener listener;
	
	public final View view;
	
	@SuppressLint("InflateParams")
	public GameFinishDialog(Context context, String time, String rate, int type, ResultListener l) {
		//type 1 shows the next button, type -1 uses the alternate animation set
		int[] finishBg= ResourceTables.labelIds,
				finishText= ResourceTables.imageIds;
		
		view= LayoutInflater.from(context).inflate(R.layout.dialog_gamefinish, null);
		dialog= new Dialog(context, R.style.DialogTools);
		
		((TextView)view.findViewById(R.id.tvTime)).setText(time);
		((TextView)view.findViewById(R.id.tvRate)).setText(rate);
		
		Button back=view.findViewById(R.id.btBack),
				next=view.findViewById(R.id.btNext);
		
		listener=l;
		
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				// The isShowing guard lets only the first tap through, so a second tap after
				// dismissal makes no listener call.
				if(dialog.isShowing()){
					
					dialog.dismiss();
					listener.onResult(false);
				}
			}
		});
				
		// Any type other than 1 falls into the else branch, so type 0, for example, still gets a
		// title from finishBg but loses the next button.
		if(type==1){
			
			((GifView)view.findViewById(R.id.ivTitle))
					.setMovieResource(finishBg[new Random().nextInt(finishBg.length)]);
				
			next.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if(dialog.isShowing()){
						
						dialog.dismiss();
						listener.onResult(true);
					}
				}
			});
		}
		
		else{
			
			((GifView)view.findViewById(R.id.ivTitle))
					.setMovieResource(type==-1 ? finishText[new Random().nextInt(finishText.length)] :
							finishBg[new Random().nextInt(finishBg.length)]);
			
			// Hiding the spacer along with the next button leaves back as the only way out.
			view.findViewById(R.id.spMiddle).setVisibility(View.GONE);
			next.setVisibility(View.GONE);
		}
	}
	
	public void show() {
		
		if(dialog!=null && dialog.getWindow()!=null){
			
			dialog.getWindow().setContentView(view);
			// Width is 88% of MainApp.screenWidth, truncated: 1080 gives 950.
			dialog.getWindow().setLayout((int)(MainApp.screenWidth*0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
			
			// With cancel disabled, the back key and outside taps cannot close the dialog, so it
			// closes only through a button handler.
			dialog.setCancelable(false);
			dialog.show();
		}
	}
	
}
