/*
 * Shows one study note from the current unit as HTML in a web view and wires the controls that
 * move between notes or units. onViewCreated finds the views, creates the book's local Notes
 * folder and calls showNote. showNote reads the note at the unit's StudyingIndex, points image
 * links at local files when they exist and starts a background download when they do not, loads
 * the HTML and records the studied item in shared preferences. When the unit has more than one
 * note, the previous, next and menu controls change StudyingIndex and redraw in place. Otherwise
 * they change MainApp.currentBook.currentUnitIndex and currentUnit and open the notes list, and
 * they refuse units whose userType is zero or less.
 */
package com.nordetor.mjgzyytbx.notes;

import app.startup.dialog.BeforeMainDialog;
import app.phonetic.fragment.PhoneticFragment;
import app.media.ApiRequestTask;
import app.media.BitmapLoadTask;
import app.util.AppUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;
import com.nordetor.mjgzyytbx.mjview.MyWebView;

import java.io.File;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class notesMain extends PhoneticFragment {
    public MyWebView webView;
    public String notesPath;
    /**
     * Captured once, when the fragment instance is created. Later changes to
     * MainApp.currentBook.currentUnit do not update it, so the paths that switch units navigate to
     * the notes list instead of calling showNote again.
     */
    public final BookInfo.UnitInfo unitInfo=MainApp.currentBook.currentUnit;
    public TextView titleView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Sets the inherited text field before the layout is inflated.
        text="NotesMain";
        // Inflate the layout for this fragment
        View view= inflater.inflate(R.layout.fragment_notesmain, container, false);
         return  view;
    }
    /**
     * Renders the note at unitInfo.StudyingIndex and rebinds every navigation listener on each
     * call. The buttons and the menu call it again after changing the index. It assumes
     * StudyingIndex is a valid position in m_noteslist.
     */
    public void  showNote(){
        final HashMap<String, Object>unit=unitInfo.m_noteslist.get(unitInfo.StudyingIndex);
        String title = (String) unit.get("NoteTitle");
        String data = (String) unit.get("NoteData");
        activity.setTitles(unitInfo.unitname,title);
        // With no note body, only the activity titles are updated. The title view, the web view
        // and the button listeners are left as they were.
        if(data==null)
          return;
        if (data.contains("<img")) {
            // After splitting on "<img", every piece except the first begins inside an image tag,
            // so the counter skips piece zero.
            String[] spl = data.split("<img");
            int i = 0;
            for (String s : spl) {
                if (i++ > 0) {
                    // The tag is cut at its first "/>". A piece with no "/>", or with "/>" at
                    // index 0, is skipped.
                    final int n = s.indexOf("/>");
                    if (n > 0) {
                        s = s.substring(0, n);
                        Pattern p = Pattern.compile("(?<=\").*?(?=\")");// 匹配的模式
                        Matcher m = p.matcher(s);
                        if (m.find()) {
                            String url = m.group();
                            String fileName = url.substring(url.lastIndexOf('/') + 1);
                            final int q = fileName.indexOf('?');
                            if (q >= 0)
                                fileName =fileName.substring(0, q);
                            fileName=AppUtils.appendTwoStrings(new StringBuilder(),notesPath,fileName);
                           File file=new File(fileName);
                           //本地已有图片则直接引用，否则下载
                           if(file.exists()&&file.isFile()&&file.length()>0) {
                               data=data.replace(url,"file:///"+fileName);
                           }
                           else {
                               // When no usable local file exists, the HTML keeps the remote URL
                               // for this display. The task gets the URL and the local path on the
                               // shared cached executor, and its callback does nothing with the
                               // bitmap.
                               new BitmapLoadTask(new BitmapLoadTask.BitmapCallback() {
                                   @Override
                                   public void onBitmapLoaded(Bitmap bitmap) {
                                   }
                               }, true).executeOnExecutor(ApiRequestTask.cachedExecutor, url, fileName);

                           }
                        }
                    }
                }
            }
        }

        titleView.setText(Html.fromHtml(title));
        // Runs after the local replacements. It adds an inline style to every img tag so images
        // scale down to the web view width and keep their aspect ratio.
        data=data.replace("<img","<img style=\"max-width:100%;height:auto\"");
        webView.loadData(data, "text/html; charset=utf-8","UTF-8");
        //添加一例缓存
        SharedPreferences.Editor editor0 = AppUtils.getPreferencesEditor(activity,"", Context.MODE_PRIVATE);
        editor0.putString(AppUtils.startBuilder("ItemStudied").append(activity.mode).toString(),"您学习了笔记“"+title+"");
        editor0.apply();

        //for show menu
        if(unitInfo.m_noteslist.size()>1){
            rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back is ignored while the inherited popupWindow field is non-null.
                    if(popupWindow!=null)
                        return;
                    activity.navigateBackTopLevel();
                    //切换页面
                    activity.navController.navigate(R.id.id_noteslist, null, null);
                }
            });
            final Button btNext=rootView.findViewById(R.id.btNext);
            final Button btPre=rootView.findViewById(R.id.btPre);
            if(unitInfo.StudyingIndex==0){
                btPre.setText("");
            }
            else
                btPre.setText("");
            btPre.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.navigateBackTopLevel();
                    // On the first note, or with no list, Previous goes to the notes list.
                    // Otherwise it decrements the index and redraws. For example, index 2 becomes
                    // 1 and the second note is shown.
                    if(unitInfo.m_noteslist==null||unitInfo.StudyingIndex<1){
                        activity.navController.navigate(R.id.id_noteslist, null, null);
                    }
                    else {
                        activity.navigateBackTopLevel();
                        unitInfo.StudyingIndex--;
                        showNote();

                    }
                }
            });

            if(unitInfo.StudyingIndex==unitInfo.m_noteslist.size()-1)
                btNext.setText("");
            else
                btNext.setText("");
            btNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.navigateBackTopLevel();
                    // On the last note Next goes to the notes list. With 4 notes and index 3, for
                    // example, the test 3 >= 3 holds.
                    if(unitInfo.m_noteslist==null||unitInfo.StudyingIndex>=unitInfo.m_noteslist.size()-1){

                        activity.navController.navigate(R.id.id_noteslist, null, null);

                    }
                    else {
                        activity.navigateBackTopLevel();
                        unitInfo.StudyingIndex++;
                        showNote();

                    }
                }
            });
            final View vMenu=rootView.findViewById(R.id.ivMenu);
            vMenu.setOnClickListener(new NoteMenuListener());

        }
        else {
            rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(popupWindow!=null)
                        return;
                    activity.navigateBackTopLevel();
                    //切换页面
                    activity.navController.navigate(R.id.id_notesunit, null, null);
                }
            });

            final Button btNext=rootView.findViewById(R.id.btNext);
            final Button btPre=rootView.findViewById(R.id.btPre);
            if(MainApp.currentBook.currentUnitIndex==0){
                btPre.setText("");
            }
            else
                btPre.setText("上一单元笔记");
            btPre.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.navigateBackTopLevel();
                    if(MainApp.currentBook.unitListCache==null||MainApp.currentBook.currentUnitIndex<1){
                        activity.navController.navigate(R.id.id_notesunit, null, null);
                    }
                    else {
                        // The pre-decrement moves the shared unit index before the target unit is
                        // checked.
                        final BookInfo.UnitInfo unitInfo=MainApp.currentBook.unitListCache.get(--MainApp.currentBook.currentUnitIndex);
                        // A unit whose userType is zero or less is refused. The index is moved
                        // back, so for example 1 returns to 2, and a BeforeMainDialog is shown
                        // instead of navigating.
                        if(unitInfo.userType<=0)
                        {
                            MainApp.currentBook.currentUnitIndex++;
                            new BeforeMainDialog(activity).show();
                            return;
                        }
                        // The chosen unit becomes the book's current unit before the notes list is
                        // opened for it.
                        MainApp.currentBook.currentUnit=unitInfo;
                        activity.navController.navigate(R.id.id_noteslist, null, null);

                    }
                }
            });

            // The next-unit label depends on whether the current unit is the last entry in
            // unitListCache.
            if(MainApp.currentBook.currentUnitIndex==MainApp.currentBook.unitListCache.size()-1)
                btNext.setText("");
            else
                btNext.setText("下一单元笔记");
            btNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.navigateBackTopLevel();
                    if(MainApp.currentBook.unitListCache==null||MainApp.currentBook.currentUnitIndex>=MainApp.currentBook.unitListCache.size()-1){

                        activity.navController.navigate(R.id.id_notesunit, null, null);

                    }
                    else {
                        // Mirrors the previous-unit path with a pre-increment. The increment is
                        // undone when the unit is refused.
                        final BookInfo.UnitInfo unitInfo=MainApp.currentBook.unitListCache.get(++MainApp.currentBook.currentUnitIndex);
                        if(unitInfo.userType<=0)
                        {
                            MainApp.currentBook.currentUnitIndex--;
                            new BeforeMainDialog(activity).show();
                            return;
                        }

                        MainApp.currentBook.currentUnit=unitInfo;

                        activity.navController.navigate(R.id.id_noteslist, null, null);

                    }
                }
            });
            final View vMenu=rootView.findViewById(R.id.ivMenu);
            vMenu.setOnClickListener(new com.nordetor.mjgzyytbx.notes.notesMain.UnitMenuListener());

        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles("",unitInfo.unitname);

        webView=rootView.findViewById(R.id.wvText);
        titleView=rootView.findViewById(R.id.tvTitle);
        // Builds the folder for this book's notes from the app files directory, "/book", the
        // current book index and "/Notes/". The image lookup in showNote appends file names to it
        // directly.
        notesPath=AppUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDir).append("/book"),MainApp.currentBook.currentBookIndex,"/Notes/");
        File file = new File(notesPath);
        if (!file.exists() ) {
            // If the folder cannot be created, showNote is never called, so the page shows no note
            // and its buttons stay unbound.
            if (!file.mkdirs()) {
                return;
            }
        }
        showNote();

    }

    /**
     * Lists every note title of the captured unit in a popup menu. Choosing one sets StudyingIndex
     * and redraws in place.
     */
    public class NoteMenuListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if(unitInfo.m_noteslist==null)
                return;
            activity.navigateBackTopLevel();
            PopupMenu pm = new PopupMenu(activity, v);

            Menu menu = pm.getMenu();

            String title;
            final int m =unitInfo.m_noteslist.size();
            //添加菜单项
            for (int i = 0; i < m; i++) {
                title=(String) unitInfo.m_noteslist.get(i).get("NoteTitle");
                // Item ids are offset by one from list positions, with the position itself as the
                // order. Picking the third note gives id 3, and the click handler turns that back
                // into index 2.
                menu.add(Menu.NONE, i+1, i, title);
            }
            //注册菜单项点击事件
            pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    activity.navigateBackTopLevel();
                    int n = menuItem.getItemId()-1;
                    unitInfo.StudyingIndex=n;

                    showNote();
                    return true;
                }
            });
            pm.show();
        }
    }


    /**
     * Lists every unit of the current book. Units whose userType is zero or less appear disabled,
     * and choosing an enabled unit makes it current and opens its notes list.
     */
    public class UnitMenuListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            if(MainApp.currentBook.unitListCache==null)
                return;
          activity.navigateBackTopLevel();
          PopupMenu pm = new PopupMenu(activity, v);

          Menu menu = pm.getMenu();

            String title;
            BookInfo.UnitInfo unitInfo;
            final int m=MainApp.currentBook.unitListCache.size();
          //添加菜单项
            for (int i = 0; i < m; i++) {
                unitInfo=MainApp.currentBook.unitListCache.get(i);
              title=unitInfo.unitname;
              final String title2=unitInfo.unittitle;
              // The unit title is appended after a space only when the name is null or differs
              // from the title, so a unit whose name equals its title appears once.
              if(title==null||!title.equals(title2))
               title=AppUtils.concatThree(title," ",title2);
                MenuItem mi= menu.add(Menu.NONE, i+1, i, title);
                if(unitInfo.userType<=0)
                  mi.setEnabled(false);
            }
            //注册菜单项点击事件
            pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
              @Override
              public boolean onMenuItemClick(MenuItem menuItem) {
                activity.navigateBackTopLevel();
                  int n = menuItem.getItemId()-1;
                  // The id minus one is the unit's position in unitListCache. The index and the
                  // current unit are updated together before navigating.
                  final BookInfo.UnitInfo unitInfo = MainApp.currentBook.unitListCache.get(n);
                  MainApp.currentBook.currentUnitIndex = n;
                  MainApp.currentBook.currentUnit = unitInfo;
                  activity.navController.navigate(R.id.id_noteslist, null, null);
                return true;
              }
            });

          pm.show();
        }
    }
}
