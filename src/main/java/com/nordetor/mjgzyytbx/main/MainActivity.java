/*
 * MainActivity hosts the app's navigation graph inside a drawer layout with a custom two-line
 * toolbar title. onCreate wires the Navigation components, sets drawer menu titles and visibility
 * from MainApp state, may show BeforeMainDialog, and sends a signed request with funcid 52 whose
 * answer is handled in onAuthData. navigateBack picks a parent page from the page name in
 * state.text and falls back to Navigation's own up logic. The click handlers and navigateBack
 * first call navigateBackTopLevel to dismiss state's popup, close the drawer and hide the
 * keyboard. While that popup shows, touches are dropped and back presses are consumed without
 * effect.
 */
package com.nordetor.mjgzyytbx.main;

import androidx.appcompat.app.ActionBar;
import androidx.customview.widget.Openable;
import androidx.navigation.NavDeepLinkBuilder;
import androidx.navigation.NavDestination;
import androidx.navigation.NavGraph;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;

import com.google.android.material.navigation.NavigationView;
import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.basecontrol.BaseActivity;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;

import app.util.AppUtils;
import app.dialog.InfoDialog;
import app.media.ApiRequestTask;
import app.startup.dialog.BeforeMainDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;

public class MainActivity extends BaseActivity {

    /**
     * Built in onCreate and read again in navigateBack's fallback for its openable drawer and its
     * set of top-level destination ids.
     */
    public AppBarConfiguration appBarConfiguration;
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    public TextView userIdView;
    public int mode;

    /**
     * Setup order matters: the toolbar becomes the support ActionBar before NavigationUI binds to
     * it, and the NavController must be found before any listener that navigates is installed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        getDelegate().setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);

        // 定义顶级目标，这里使用首页
        AppBarConfiguration.Builder appBarBuilder = new AppBarConfiguration.Builder(R.id.id_home, R.id.nav_host_fragment);
        // 抽屉布局加入配置
        appBarBuilder.setOpenableLayout(drawerLayout);
        // Because a drawer is set, top-level destinations show the drawer icon in the ActionBar,
        // and the fallback in navigateBack opens the drawer on them instead of leaving.
        appBarConfiguration = appBarBuilder.build();
        // 获取 NavController
        View hostView;
        // This only checks that the layout has the host view: requireViewById throws on API 28 and
        // up, and the else branch makes the same check by hand on older versions.
        if (Build.VERSION.SDK_INT >= 28) {
            hostView = requireViewById(R.id.nav_host_fragment);
        } else {
            hostView = findViewById(R.id.nav_host_fragment);
            if (hostView == null) {
                throw new IllegalArgumentException("ID does not reference a View inside this Activity");
            }
        }
        // The controller is taken from the NavHostFragment registered under the same id, so the
        // fragment must already be attached by setContentView.
        NavController controller = NavHostFragment.findNavController(getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment));
        if (controller == null) {
            throw new IllegalStateException("Activity " + this + " does not have a NavController set on 2131231282");
        }
        navController = controller;

        // 配置 ActionBar 自动处理标题和返回按钮
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);

        // 配置Navigation Drawer的点击监听

        NavigationUI.setupWithNavController(navigationView, navController);

        // 设置OnDestinationChangedListener以保持NavigationView中的项同步

        // 设置NavigationView的item点击监听器
        navigationView.setNavigationItemSelectedListener(new NavigationItemListener());
        // 设置 DrawerLayout 的开关监听器
        drawerLayout.addDrawerListener(new DrawerOpenListener());
        // 设置 Toolbar 的菜单点击监听器
        toolbar.setOnMenuItemClickListener(new ToolbarMenuListener());
        // 导航按钮
        View backIcon = toolbar.getChildAt(0);
        // The toolbar's first child is taken as its navigation button; setting a listener on it
        // replaces the click handling NavigationUI installed, so this button always goes through
        // clean-up and then home.
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateBackTopLevel();
                // On the home page only the clean-up runs, so pressing the button there does not
                // push a second home entry.
                if (!state.text.equals("HOME")) {
                    navController.navigate(R.id.id_home, null, null);
                }
            }
        });
        // 设置Toolbar的Logo
        int logoSize = (int) getResources().getDimensionPixelSize(R.dimen.App_size_dp48);
        // The logo is decoded at full size and then scaled to a square of the dimension resource's
        // pixel size; filtering is off, so scaling uses nearest-neighbour sampling.
        Bitmap originalLogo = BitmapFactory.decodeResource(getResources(), R.drawable.logo_bar);
        Bitmap scaledLogo = Bitmap.createScaledBitmap(originalLogo, logoSize, logoSize, false);
        toolbar.setLogo(new BitmapDrawable(getResources(), scaledLogo));

        // 获取导航视图的顶部视图以显示用户信息
        View headerView = navigationView.getHeaderView(0);
        userIdView = headerView.findViewById(R.id.tvUserID);
        userIdView.setTextColor(0xFFFFFFFF);
        userIdView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // The header shows user id and book index, e.g. userId 1234 and book index 5 give
        // "ID：E1234-B5"; onDrawerOpened rebuilds the same text.
        userIdView.setText(String.format(Locale.CHINESE, "ID：E%d-B%d", MainApp.settings.userId, MainApp.currentBook.currentBookIndex));
        // 设置抽屉菜单项的标题和可见性
        Menu menu = navigationView.getMenu();
        // Drawer items are reached by position, not id: group 0 must hold activation, book
        // selection and system setup in that order, and group 1 contact, product info and app
        // market; the titles set here override the menu resource.
        MenuItem configItem = menu.getItem(0);
        configItem.setTitle("使用设置");
        MenuItem menuItem = configItem.getSubMenu().getItem(0);
        menuItem.setTitle("激活使用");
        // The activation entry is hidden only when skipAd is true and isLoading is false; any
        // other combination keeps it visible.
        if (MainApp.skipAd && !MainApp.currentBook.isLoading)
            menuItem.setVisible(false);      // 如果不需要激活使用，则隐藏对应菜单
        MenuItem selectBookItem = configItem.getSubMenu().getItem(1);
        selectBookItem.setTitle("选择课本");
        // The same book index 137 also blocks the title-bar click and the drawer's select-book
        // item below.
        if (MainApp.currentBook.currentBookIndex == 137)
            selectBookItem.setVisible(false);
        MenuItem sysSetupItem = configItem.getSubMenu().getItem(2);
        sysSetupItem.setTitle("系统设置");
        configItem = menu.getItem(1);
        configItem.setTitle("应用信息");
        configItem.getSubMenu().getItem(0).setTitle("联系我们");
        configItem.getSubMenu().getItem(1).setTitle("产品信息");
        MenuItem marketMenuItem = configItem.getSubMenu().getItem(2);
        marketMenuItem.setTitle("应用市场");
        // 次数未达到 LogTimes 设置时隐藏应用市场
        String minUnitCountStr = MainApp.settings.extras.get("LogTimes");
        // LogTimes comes from settings.extras as text; with "5" and logTimes 3 the market entry is
        // hidden, with logTimes 5 it stays unless the skipAd condition holds. A non-numeric value
        // makes parseInt throw.
        if ((minUnitCountStr != null && MainApp.settings.logTimes < Integer.parseInt(minUnitCountStr)) || (MainApp.skipAd && !MainApp.currentBook.isLoading))
            marketMenuItem.setVisible(false);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The built-in title is turned off so the custom title and subtitle views in the
            // toolbar layout show instead.
            actionBar.setDisplayShowTitleEnabled(false);
            // 自定义标题栏
            titleView = findViewById(R.id.tvBarTitle);
            subTitleView = findViewById(R.id.tvSubBarTitle);
            // Initial texts are the select-book hint and the no-book hint; the title click below
            // compares against the first of them.
            setTitles(MainApp.currentBook.selectBookHint, MainApp.currentBook.noBookSelectedHint);
            // 点击标题栏时进入选择课本
            LinearLayout linearLayout = findViewById(R.id.llTitleBar);
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click acts only while the title still reads the select-book hint, so
                    // once another title has been set the bar no longer opens book selection.
                    if (titleView.getText().toString().equals(MainApp.currentBook.selectBookHint)) {
                        navigateBackTopLevel();
                        if (MainApp.currentBook.currentBookIndex != 137)
                            navController.navigate(R.id.id_selectBook, null, null);
                    }
                }
            });
        } else {
            // Without an ActionBar the title views stay unset and only this toast reports it.
            Toast.makeText(this, "获取ActionBar失败", Toast.LENGTH_SHORT).show();
        }
        // The dialog opens when isLoading is false, or when the book index is 0 even if isLoading
        // is true.
        if (!MainApp.currentBook.isLoading || MainApp.currentBook.currentBookIndex == 0) {
            new BeforeMainDialog(this).show();
        }
        // The request runs on every creation of the activity, on ApiRequestTask's cachedExecutor;
        // funcid goes into the map before addSignedParams receives it.
        ApiRequestTask apiRequestTask = new ApiRequestTask(this);
        String funcid = String.valueOf(52);
        HashMap<String, String> param = new HashMap<>();
        param.put("funcid", funcid);
        apiRequestTask.addSignedParams(param);
        apiRequestTask.requestType = 1;
        apiRequestTask.url = "https://app.service.example/v3/Serve/gethwkey";
        apiRequestTask.executeOnExecutor(ApiRequestTask.cachedExecutor);
    }

    /**
     * Returns true when the back press was consumed. While the popup shows, nothing else runs, not
     * even the clean-up, so the popup stays open.
     */
    @Override
    public boolean navigateBack() {
        // 弹出窗口显示时，只消费返回事件
        if (state.popupWindow != null && state.popupWindow.isShowing()) {
            return true;
        }
        navigateBackTopLevel();
        // The current page gets its back event through state before any navigation below moves
        // away from it.
        state.onBackPressed();
        // 按当前页面返回到上一级页面
        boolean flag = false;
        // The parent page is picked from state.text. A page name not listed here gets no
        // explicit target and goes to the generic up-navigation below.
        switch (state.text) {
            case "SelectBook":
                navController.popBackStack();
                flag = true;
                break;
            // 音标部分
            case "PhoneticYulan":
            case "PhoneticMain":
                navController.navigate(R.id.id_phonetichome, null, null);
                flag = true;
                break;
            case "PhoneticRead":
                navController.navigate(R.id.id_phoneticmain, null, null);
                flag = true;
                break;
            case "PhoneticFollow":
                navController.navigate(R.id.id_phoneticread, null, null);
                flag = true;
                break;
            case "PhoneticExercise":
                navController.navigate(R.id.id_phoneticfollow, null, null);
                flag = true;
                break;
            case "PhoneticSayfast":
                navController.navigate(R.id.id_phoneticexercise, null, null);
                flag = true;
                break;
            // 单词部分
            case "WordWrite":
            case "WordMain":
            case "WordRead":
            case "WordExercise1":
            case "WordExercise2":
                // A current unit _id of -100 returns to the word book; any other id returns to the
                // word list.
                navController.navigate(MainApp.currentBook.currentUnit._id == -100 ? R.id.id_wordbook : R.id.id_wordlist, null, null);
                flag = true;
                break;
            case "WordList":
                navController.navigate(R.id.id_wordunit, null, null);
                flag = true;
                break;
            case "WordFinish": {
                navController.navigate(R.id.id_wordlist, null, null);
                flag = true;
                break;
            }
            // 拼读部分
            case "PDMain":
                navController.navigate(R.id.id_pinduhome, null, null);
                flag = true;
                break;
            // 绘本部分
            case "HBMain":
                navController.navigate(R.id.id_huibenhome, null, null);
                flag = true;
                break;
            case "HBWordlist":
                navController.navigate(R.id.id_huibenmain, null, null);
                flag = true;
                break;
            case "HBWordRead":
                navController.navigate(R.id.id_huibenwordmain, null, null);
                flag = true;
                break;
            case "HBWordWrite":
                navController.navigate(R.id.id_huibenwordread, null, null);
                flag = true;
                break;
            case "HBWordMain":
            case "HBGameLink": {
                flag = true;
                navController.navigate(R.id.id_huibenwordlist, null, null);
                break;
            }
            case "TextbookMain":
                navController.navigate(R.id.id_textbookunit, null, null);
                flag = true;
                break;
            // 听写部分
            case "DTWordOnline":
            case "DTTextOnline":
            case "DTTextPaper":
            case "DTWordPaper":
                navController.navigate(R.id.id_dictationunit, null, null);
                flag = true;
                break;
            // 游戏部分
            case "GameUnit":
                navController.navigate(R.id.id_gamehome, null, null);
                flag = true;
                break;
            case "GameLink":
            case "GameCross":
                navController.navigate(R.id.id_gameunit, null, null);
                flag = true;
                break;
            // 视频部分
            case "VideoMain":
                // The current unit _id chooses the parent: -300 goes to find-video, -200 to the
                // favourites list, any other value to the video list.
                int selectedVideoListTye = MainApp.currentBook.currentUnit._id;
                if (selectedVideoListTye == -300)
                    navController.navigate(R.id.id_findvideo, null, null);
                else if (selectedVideoListTye == -200)
                    navController.navigate(R.id.id_favoritelist, null, null);
                else
                    navController.navigate(R.id.id_videolist, null, null);
                flag = true;
                break;
            case "VideoList":
                navController.navigate(R.id.id_videounit, null, null);
                flag = true;
                break;
            // 知识点部分
            case "NotesList":
                navController.navigate(R.id.id_notesunit, null, null);
                flag = true;
                break;
            case "NotesMain":
                // 只有一个知识点时直接回到单元
                BookInfo.UnitInfo currentUnit = MainApp.currentBook.currentUnit;
                // A null unit or a null notes list falls to the notes list branch rather than to
                // the unit.
                if (currentUnit != null && currentUnit.m_noteslist != null && currentUnit.m_noteslist.size() == 1)
                    navController.navigate(R.id.id_notesunit, null, null);
                else
                    navController.navigate(R.id.id_noteslist, null, null);
                flag = true;
                break;
            // 句型部分
            case "PatternFollow":
                navController.navigate(R.id.id_patternmain, null, null);
                flag = true;
                break;
            case "PatternMain":
                navController.navigate(R.id.id_patternlist, null, null);
                flag = true;
                break;
            case "PatternList":
                navController.navigate(R.id.id_patternunit, null, null);
                flag = true;
                break;
            // 练习部分
            case "ExerStart":
                navController.navigate(R.id.id_exerciseunit, null, null);
                flag = true;
                break;
            case "ExerFinish":
            case "ExerType1":
            case "ExerType2":
            case "ExerType3":
            case "ExerType4":
            case "ExerType5":
            case "ExerType6":
            case "ExerType7":
            case "ExerType8":
            case "ExerType9":
            case "ExerType11":
            case "ExerType14":
            case "ExerType15":
            case "ExerType16":
                // As with words and videos, the unit _id decides the parent: -400 returns to the
                // exercise book, anything else to the exercise start page.
                if (MainApp.currentBook.currentUnit._id == -400)
                    navController.navigate(R.id.id_exerbook, null, null);
                else
                    navController.navigate(R.id.id_exerstart, null, null);
                flag = true;
                break;
            // 以下页面直接回到首页
            case "PDHome":
            case "FindVideo":
            case "GameHome":
            case "VideoUnit":
            case "NotesUnit":
            case "PatternUnit":
            case "WordBook":
            case "WordUnit":
            case "FavoriteList":
            case "PhoneticHome":
            case "TextbookUnit":
            case "ExerBook":
            case "ExerUnit":
            case "DictationUnit":
            case "HBHome":
                navController.navigate(R.id.id_home, null, null);
                flag = true;
                break;
            default:
                break;
        }
        // This follows Navigation's standard up logic: on a top-level destination with a drawer it
        // opens the drawer; with a previous back stack entry it pops; with none it rebuilds a task
        // at the nearest parent graph.
        if (!flag) {    // 其余页面交由导航组件向上导航
            NavController navController = this.navController;
            AppBarConfiguration appBarConfiguration = this.appBarConfiguration;
            Openable openableLayout = appBarConfiguration.getOpenableLayout();
            NavDestination currentDestination = navController.getCurrentDestination();
            Set<Integer> topLevelDestinations = appBarConfiguration.getTopLevelDestinations();
            if (openableLayout != null && currentDestination != null && topLevelDestinations.contains(currentDestination.getId())) {
                openableLayout.open();
                flag = true;
            } else {
                if (navController.getPreviousBackStackEntry() == null) {
                    // 向上查找起始目标不是当前目标的父图
                    NavDestination destination = navController.getCurrentDestination();
                    int id;
                    NavGraph navGraph;
                    // The walk climbs while each parent graph starts at the child just left.
                    // Example: page P is the start of graph G1, and G1 is the start of root R; ids
                    // P, then G1, then R are taken, R has no parent, so destination ends null. If
                    // P were not G1's start, the loop stops with destination G1.
                    do {
                        id = destination.getId();
                        navGraph = destination.getParent();
                        destination = navGraph;
                    } while (navGraph != null && navGraph.getStartDestination() == id);

                    // A null destination means only start destinations lead from the root to here,
                    // so there is no parent; flag stays false and BaseActivity handles the press.
                    if (destination != null) {
                        Bundle extras = new Bundle();
                        Activity activity = this;
                        // Only when the activity was started with intent data is the original
                        // intent carried over, so the rebuilt stack keeps it.
                        if (activity != null && activity.getIntent() != null && getIntent().getData() != null) {
                            extras.putParcelable(
                                    "android-support-nav:controller:deepLinkIntent", getIntent());
                        }
                        // The new task (NEW_TASK with CLEAR_TASK) replaces the current one and
                        // opens the parent found above.
                        new NavDeepLinkBuilder(this)
                                .setGraph(navController.getGraph())
                                .setDestination(destination.getId())
                                .setArguments(extras)
                                .createTaskStackBuilder()
                                .startActivities();
                        // The activity finishes because the started task stack replaces it.
                        finish();
                        flag = true;
                    }
                } else
                    flag = navController.popBackStack();
            }
        }
        // BaseActivity's handling runs only when nothing above handled the press.
        return flag || super.navigateBack();
    }

    /**
     * Only the opened event is used; the other three callbacks are required by the interface and
     * do nothing.
     */
    public class DrawerOpenListener implements DrawerLayout.DrawerListener {
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
        }

        /**
         * The header is rebuilt on each opening, so it shows the user id and book index current at
         * that moment rather than those from onCreate.
         */
        @Override
        public void onDrawerOpened(View drawerView) {
            // 刷新抽屉中的用户ID
            String userID = String.format(Locale.CHINESE, "ID：E%d-B%d", MainApp.settings.userId, MainApp.currentBook.currentBookIndex);
            userIdView.setText(userID);
        }

        @Override
        public void onDrawerClosed(View drawerView) {
        }

        @Override
        public void onDrawerStateChanged(int newState) {
        }
    }
    /**
     * Dispatch is by the item's title text, which updateBackMenuTitle sets, so the same menu item
     * exits, goes home or opens the purchase dialog depending on its current title. An unmatched
     * title does nothing.
     */
    public class ToolbarMenuListener implements Toolbar.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            navigateBackTopLevel();
            switch (item.getTitle().toString()) {
                case "退出":
                    showExitDialog();
                    break;
                case "首页":
                    navController.navigate(R.id.id_home, null, null);
                    break;
                case "购买":
                    BeforeMainDialog buyDialog = new BeforeMainDialog(MainActivity.this);
                    buyDialog.show();
                    break;
            }
            return false;
        }
    }
    /**
     * Installing this listener replaces the one NavigationUI.setupWithNavController set on the
     * view, so drawer items navigate only through the id checks here.
     */
    public class NavigationItemListener implements NavigationView.OnNavigationItemSelectedListener {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            navigateBackTopLevel();
            // 关闭抽屉
            drawerLayout.closeDrawers();
            // 更新选中状态
            navigationView.setCheckedItem(item);
            // 处理点击事件
            int id = item.getItemId();
            if (id == R.id.menu_sysinfo) {
                navController.navigate(R.id.id_sysInfo, null, null);
            } else if (id == R.id.menu_productinfo) {
                navController.navigate(R.id.id_productInfo, null, null);
            } else if (id == R.id.menu_selectbook) {
                // Selecting a book is refused for book index 137, matching the hidden menu entry;
                // the drawer is already closed at this point.
                if (MainApp.currentBook.currentBookIndex == 137)
                    return false;
                navController.navigate(R.id.id_selectBook, null, null);
            } else if (id == R.id.menu_activateuse) {
                navController.navigate(R.id.id_goBuy, null, null);
            } else if (id == R.id.menu_market) {
                navController.navigate(R.id.id_AppMarket, null, null);
            } else if (id == R.id.menu_contactus) {
                navController.navigate(R.id.id_contactus, null, null);
            } else {
                // 未知的菜单项
                return false;
            }
            // Every branch returns false; the checked state is set explicitly above with
            // setCheckedItem instead.
            return false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 弹出窗口显示时不分发触摸事件
        if (state != null && state.popupWindow != null && state.popupWindow.isShowing()) {
            // Returning false without calling super drops the event for all views of this activity
            // while state's popup shows.
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    // 显示退出对话框
    public void showExitDialog() {
        // The message is "您将退出" followed by the app name and a full stop; task id 9 passed to the
        // dialog is the value ExitConfirmListener checks.
        String message = AppUtils.startBuilder("您将退出")
                .append(getString(R.string.app_name)).append("。").toString();
        new InfoDialog(this, message, "确定要退出吗？", null, 9, new ExitConfirmListener()).show();
    }
    /**
     * Static, so the listener holds no reference to the activity. Any other button or task id
     * leaves the app running.
     */
    public static class ExitConfirmListener implements InfoDialog.ResultListener {
        @Override
        public void onResult(int buttonId, int taskId, String param) {
            // 退出对话框（任务号 9）返回按钮 1 时退出程序
            if (taskId == 9 && buttonId == 1) {
                MainApp.exitApp();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The reference lets updateBackMenuTitle retitle the item later; until the menu is created
        // backMenuItem is null and those updates are skipped.
        backMenuItem = menu.findItem(R.id.action_menu_back);  // 确保 ID 与菜单中定义的一致
        updateBackMenuTitle();
        return true;
    }

    public MenuItem backMenuItem;
    /**
     * Both title views are looked up in onCreate only when the support ActionBar exists; setTitles
     * writes to them.
     */
    public TextView titleView;
    public TextView subTitleView;
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /** Clean-up before leaving a page: closes its popup, the drawer and the keyboard. */
    public void navigateBackTopLevel() {
        if (state != null && state.popupWindow != null && state.popupWindow.isShowing()) {
            state.popupWindow.dismiss();
        }
        drawerLayout.closeDrawers();
        // The keyboard is hidden through the focused view's window token; with no focused view the
        // keyboard is left alone.
        View focus = getCurrentFocus();
        if (focus != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * A null argument leaves that line's current text in place, so a caller can change only the
     * title or only the subtitle.
     */
    public void setTitles(String title, String subTitle) {
        if (title != null) {
            titleView.setText(title);
        }
        if (subTitle != null) {
            subTitleView.setText(subTitle);
        }
    }

    public void updateBackMenuTitle() {
        if (backMenuItem != null) {
            // Example: skipAd false and isLoading false give "购买"; otherwise the title is "退出" on
            // the HOME page and "首页" elsewhere, and ToolbarMenuListener acts on whichever title is
            // set.
            backMenuItem.setTitle((!MainApp.skipAd && !MainApp.currentBook.isLoading) ? "购买" : (state.text.equals("HOME") ? "退出" : "首页"));
        }
    }

    /**
     * Both fields are filled from elements 1 and 3 of a funcid 52 response and keep their last
     * values until the next such response.
     */
    public String userName;
    public String secondaryCode;
    @Override
    public void onAuthData(int funcid, String mac, JSONArray authData, String creatorId, byte[] extraData) {
        // Funcid 52 answers the request sent in onCreate. 95 and 96, the QR login, go to
        // BaseActivity. Any other funcid is passed to state with the extra bytes dropped, and only
        // while state exists.
        if (funcid == 52) {
            // Elements 1 to 4 are read with optString and an empty default, so a short or
            // null-holding array yields empty strings instead of throwing; element 0 is not read.
            if (authData != null) {
                userName = authData.optString(1, "");
                String url = authData.optString(2, "");
                secondaryCode = authData.optString(3, "");
                String userInfo = authData.optString(4, "");
                if (userName != null && userName.length() > 3) {
                    if (secondaryCode != null) {
                        secondaryCode.length();
                    }
                }
            }
        } else if (funcid == 95 || funcid == 96) {
            super.onAuthData(funcid, mac, authData, creatorId, extraData);
        } else if (state != null) {
            state.onAudioChunk(funcid, mac, authData, creatorId, null);
        }
    }
}
