/*
 * Lets the user pick one of four dictation modes for a unit (text or words, each on paper or
 * online) and then opens the matching screen. The constructor inflates the layout and shows the
 * word row only when the current book has words (bookState above 0). It shows the text row only
 * when textCount is above 0, and it routes all four buttons to onClick. onClick records the choice
 * in selectedType and dismisses the dialog. The dismiss listener then reads that choice, stores
 * the unit and its position on MainApp.currentBook, and navigates, so the choice must be set
 * before dismiss.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.navigation.NavController;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;
import com.nordetor.mjgzyytbx.tingxie.DictationUnit;

/**
 * Acts as the click listener for its own four buttons, so every choice passes through onClick
 * before the dialog closes.
 */
public class DictationTypeDialog implements View.OnClickListener {
    /**
     * Declares no methods; the dismiss handler casts the instance to
     * DictationUnit.UnitTypeListener, so any other implementation fails there with
     * ClassCastException.
     */
    public interface DictationTypeListener {}

    public final DictationTypeListener listener;
    public final View view;
    /**
     * Left non-final because the dismiss handler sets it to null, which makes the guard there let
     * navigation run at most once per instance.
     */
    public Dialog dialog;

    public int selectedType;        //0未选择，1=课文纸质听写，2=课文在线听写
                                            //3=单词纸质听写，4=单词在线听写
    public int wordType;            //单词听写的等级类型，选择单词听写时设为15
    public final CheckBox level1Box;
    public final CheckBox level2Box;
    public final CheckBox level3Box;
    public final CheckBox level4Box;

    public DictationTypeDialog(Context context, DictationTypeListener listener){
        this.listener = listener;
        selectedType = 0;                 //未选择
        wordType = 0;
        view = View.inflate(context, R.layout.dialog_dictationtype, null);
        dialog = new Dialog(context, R.style.DialogTools);

        Button btTextPaper = (Button)view.findViewById(R.id.btTextPaper);
        Button btTextOnline = (Button)view.findViewById(R.id.btTextOnline);
        Button btWordPaper = (Button)view.findViewById(R.id.btWordPaper);
        Button btWordOnline = (Button)view.findViewById(R.id.btWordOnline);

        LinearLayout llWord = (LinearLayout)view.findViewById(R.id.llWord);
        LinearLayout llText = (LinearLayout)view.findViewById(R.id.llText);

        level1Box = view.findViewById(R.id.cbLevel1);
        level2Box = view.findViewById(R.id.cbLevel2);
        level3Box = view.findViewById(R.id.cbLevel3);
        level4Box = view.findViewById(R.id.cbLevel4);

        LinearLayout llLevel1 = view.findViewById(R.id.llLevel1);
        LinearLayout llLevel2 = view.findViewById(R.id.llLevel2);
        MainApp app = MainApp.app;
        llLevel1.setVisibility(View.GONE);
        llLevel2.setVisibility(View.GONE);

        //此处需要根据当前书本是否有单词、课文来显示听写类型
        if(MainApp.currentBook.bookState > 0){
            llWord.setVisibility(View.VISIBLE);
        }else{
            llWord.setVisibility(View.GONE);
        }

        if(MainApp.currentBook.textCount > 0){
            llText.setVisibility(View.VISIBLE);
        }else{
            llText.setVisibility(View.GONE);
        }

        btTextPaper.setOnClickListener(this);
        btTextOnline.setOnClickListener(this);
        btWordPaper.setOnClickListener(this);
        btWordOnline.setOnClickListener(this);

        //对话框关闭之后按选择的听写类型跳转到对应页面
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Nulling the field here means a second dismiss finds dialog null and returns
                // without navigating again.
                if (DictationTypeDialog.this.dialog != null && DictationTypeDialog.this.dialog.getWindow() != null) {
                    DictationTypeDialog.this.dialog = null;
                    // listener is the unit row's DictationUnit.UnitTypeListener.
                    DictationUnit.UnitTypeListener callback = (DictationUnit.UnitTypeListener) listener;
                    // selectedType stays 0 when the dialog closes without a mode button, for
                    // example on back press, and then the book is left unchanged.
                    if (selectedType != 0) {
                        BookInfo book = MainApp.currentBook;
                        BookInfo.UnitInfo unit = callback.unitInfo;
                        // The unit and its index are written to the shared currentBook before
                        // navigate, so they are in place when the destination opens.
                        book.currentUnit = unit;
                        book.currentUnitIndex = callback.position;
                        NavController navController;
                        int destinationId;
                        if (selectedType == 1) {
                            navController = callback.page.activity.navController;
                            destinationId = R.id.id_dttextpaper;
                        } else if (selectedType == 2) {
                            navController = callback.page.activity.navController;
                            destinationId = R.id.id_dttextonline;
                        } else if (selectedType == 3) {
                            // Only the word modes copy wordType, 15 after either word button, into
                            // the unit; the text modes leave m_wordtype as it was.
                            unit.m_wordtype = wordType;
                            navController = callback.page.activity.navController;
                            destinationId = R.id.id_dtwordpaper;
                        } else {
                            // A value outside 1 to 4 returns without navigating, though the unit
                            // and index were already written to the book.
                            if (selectedType != 4) {
                                return;
                            }
                            unit.m_wordtype = wordType;
                            navController = callback.page.activity.navController;
                            destinationId = R.id.id_dtwordonline;
                        }
                        navController.navigate(destinationId, null, null);
                    }
                }
            }
        });
    }

    /**
     * Maps each button to a mode: text paper 1, text online 2, word paper 3, word online 4. Any
     * other id returns before dismiss, so the dialog stays open.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btTextPaper) {
            selectedType = 1;
        } else if (v.getId() == R.id.btTextOnline) {
            selectedType = 2;
        } else if (v.getId() == R.id.btWordPaper) {
            wordType = 0;
            MainApp app = MainApp.app;
            wordType = 15;

            selectedType = 3;
        } else if (v.getId() == R.id.btWordOnline){
            wordType = 0;
            MainApp app = MainApp.app;
            wordType = 15;

            selectedType = 4;
        } else {
            return;
        }

        // Dismissing fires the listener set in the constructor, which performs the navigation for
        // the stored selectedType.
        dialog.dismiss();
    }
}
