/*
 * Runs a memory-style matching game inside a fragment: each word summary from the shared book list
 * becomes two cards, one showing its title and one its subText, laid out four per row. Touches go
 * through CardTouchListener, which moves each CardItem through its state codes and calls
 * refreshItemView to draw the matching background, animation or delayed reset. The first valid
 * press starts a count-up timer, whose ticks call updateStats to rewrite the time and accuracy
 * labels; every attempt does the same. onViewCreated must find the views and load the explosion
 * frames before startNewGame builds the board, and a finish dialog opens once every pair has been
 * matched.
 */
package com.nordetor.mjgzyytbx.huiben;

import app.book.model.BookSummary;
import app.state.AppState;
import app.dialog.GameFinishDialog2;
import app.phonetic.fragment.PhoneticFragment;
import app.ui.listener.WordListListener;
import app.media.FrameAnimationDrawable;
import app.media.ResourceTables;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class hbGameLink extends PhoneticFragment {
  public static final int defaultIndex = 0;
  /*
   * 布局中用于容纳所有游戏控件的线性布局
   */
  public LinearLayout gameLayout;
  /*
   * 布局中用于容纳所有游戏项按钮的线性布局
   */
  public LinearLayout itemContainer;
  /*
   * 布局中用来显示用时的标签
   */
  public TextView timeText;
  /*
   * 布局中用来显示正确率的标签
   */
  public TextView rateText;
  /*
   *  保存当前选择的第一个游戏项
   */
  public CardItem selectedItem;
  /*
   *  保存游戏过程中的计时器
   */
  public CountDownTimer timer;
  /*
   * 保存游戏中总共尝试配对的次数
   */
  public int totalCount;
  /*
   * 保存游戏中连连看的题目数量，用于判断游戏是否完成
   */
  public int pairCount;
  /*
   * 保存游戏开始经历的时间，即用时
   */
  public long elapsedMillis;
  /*
   * 保存游戏中连连看的正确次数，用于计算正确率
   */
  public int correctCount;
  /*
   * 保存消除动画的各帧图片
   */
  public ArrayList<Drawable> bombFrames;
  
  /**
   * 卡片item的类，用来标记卡片的各种属性，内容，状态
   */
  public static class CardItem {
    /*
     * 保存该卡片项对应的文本，用于是否配成一对的判断
     */
    public String text;
    /**
     * Second face of the card; a pair matches only when both text and subText are equal, so the
     * two cards built from one summary always match each other.
     */
    public String subText;
    /*
     * 保存当前卡片项的显示状态，0默认，1按下，2选中，3完成，4答错，5消失
     */
    public int state;
    /*
     * 记录当前卡片项显示text还是subText
     */
    public boolean showText;
    /*
     * 记录当前卡片项对应的按钮
     */
    public LinearLayout cellView;
    /*
     * 记录答错后是否已安排延时重置，避免重复安排
     */
    public boolean pendingHide = false;
    /*
     * 保存当前卡片项正在播放的消失动画效果引用
     */
    public FrameAnimationDrawable bombAnimation = null;
  }
  
  /**
   * 视图创建功能，创建页面的布局
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Sets the inherited text field before inflating; attachToRoot is false because the fragment
    // machinery attaches the returned view itself.
    text = "HBGameLink";
    return inflater.inflate(R.layout.fragment_gamelink, container, false);
  }//onCreateView
  
  /**
   * 视图响应触摸功能，处理所有卡片项目的触摸事件，完成卡片项目的配对功能
   */
  public class CardTouchListener implements View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      // Each cell's tag holds its CardItem and its first child is the TextView, as built in
      // startNewGame.
      CardItem item = (CardItem)v.getTag();
      LinearLayout cell = (LinearLayout)v;
      TextView tv = (TextView)cell.getChildAt(0);
      // 首先处理按钮的按下事件
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        // Only idle (0) or selected (2) cards react to a press; wrong or finished cards are left
        // unchanged, yet the down event is still consumed.
        if (item.state == 0 || item.state == 2) {
          if (timer == null) {
            // 第一次点到有效的选项时，启动计时器
            timer = new CountDownTimer(86400000L, 77) {
              @Override
              public void onTick(long millisUntilFinished) {
                if (!activity.isFinishing()) {
                  elapsedMillis = 86400000L - millisUntilFinished;
                  // Out-of-range values are clamped to 0, which updateStats shows as --.
                  if (elapsedMillis <= 0 || elapsedMillis > 86400000L) {
                    elapsedMillis = 0;
                  }
                  updateStats();
                }
              }
              
              @Override
              public void onFinish() { }
            };
            timer.start();
          }
          // 然后处理按钮的背景状态
          item.pendingHide = false;
          item.state = 1;
          tv.setBackgroundResource(R.drawable.shape_gameitem_press);
        }
        return true;
      }
      if (event.getAction() == MotionEvent.ACTION_CANCEL && item.state == 1) {
        // A cancelled press restores the earlier state: selected if this card is the pending first
        // pick, otherwise idle.
        item.state = selectedItem == item ? 2 : 0;
        refreshItemView(v);
        return true;
      }
      // 再处理按钮的弹起事件
      if (event.getAction() != MotionEvent.ACTION_UP) {
        return false;
      }
      // An up event is ignored unless this card was pressed first. Cards in state 3, 4
      // or 5 therefore never pair.
      if (item.state != 1) {
        return false;
      }
      // 判断当前选择的按钮和之前选择的按钮是否一致
      if (selectedItem != null) {
        // Releasing the card that is already selected toggles the selection off instead of pairing
        // it with itself.
        if (selectedItem == item) {
          // 当前按钮和之前已选择的按钮一致
          item.state = 0;
          selectedItem = null;
          refreshItemView(v);
          return true;
        }
        // 当前按钮和之前已选择按钮不一致，判断两个选项是否一致
        if (selectedItem.text.equals(item.text)&&selectedItem.subText.equals(item.subText)) {
          // 配对成功的话，将两个按钮的状态修改掉
          totalCount++;
          // Both counters grow on a match, so accuracy is correct over total attempts; removing
          // the listeners from both cells makes finished cards ignore later touches.
          correctCount++;
          selectedItem.state = 3;
          refreshItemView(selectedItem.cellView);
          selectedItem.cellView.setOnTouchListener(null);
          item.state = 3;
          refreshItemView(v);
          v.setOnTouchListener(null);
          selectedItem = null;
          updateStats();
          // 判断游戏是否全部完成，如果没有完成的话，再继续
          if (correctCount >= pairCount) {
            activity.playSuccess();
            if (timer != null) {
              timer.cancel();
              timer = null;
            }
            // The labels are read after the updateStats call above, so the dialog receives the
            // final time and accuracy.
            String elapsedStr = timeText.getText().toString();
            String answerRateStr = rateText.getText().toString();
            GameFinishDialog2 dialog = new GameFinishDialog2(
                activity,
                elapsedStr,
                answerRateStr,
                1,
                new WordListListener(hbGameLink.this));
            // 显示游戏完成的对话框
            Dialog baseDialog = dialog.dialog;
            if (baseDialog != null && baseDialog.getWindow() != null) {
              dialog.dialog.getWindow().setContentView(dialog.view);
              // The dialog is sized to 88% of the screen width and made non-cancelable, so back
              // presses and outside taps do not dismiss it.
              dialog.dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
              dialog.dialog.setCancelable(false);
              dialog.dialog.show();
            }
          } else {
            // 如果游戏没有完成，通知活动配对成功
            activity.playRight();
          }
          return true;
        }
        // 配对失败的话，将两个按钮的状态修改掉
        totalCount++;
        // A wrong pair counts as an attempt without a correct answer; state 4 makes
        // refreshItemView schedule both cards' return to idle after 500 ms.
        selectedItem.state = 4;
        refreshItemView(selectedItem.cellView);
        item.state = 4;
        refreshItemView(v);
        selectedItem = null;
        updateStats();
        // 通知活动配对失败
        activity.playWrong();
        return true;
      }
      // 当前没有选择过按钮，将当前按钮选择为选中按钮
      item.state = 2;
      selectedItem = item;
      refreshItemView(v);
      return true;
    }
  }
  
  /**
   * 视图更新功能，根据当前游戏内容项的内容和状态集显示相应的按钮样式
   */
  public final void refreshItemView(View cellView) {
    LinearLayout cell = (LinearLayout)cellView;
    CardItem item = (CardItem)cell.getTag();
    TextView tv = (TextView)cell.getChildAt(0);
    //根据控件中的文本和状态集来显示相应的按钮样式
    tv.setText(item.showText ? item.text : item.subText);
    if (item.state == 0) {
      tv.setBackgroundResource(R.drawable.shape_gameitem_default);
    } else if (item.state == 1) {
      tv.setBackgroundResource(R.drawable.shape_gameitem_press);
    } else if (item.state == 2) {
      tv.setBackgroundResource(R.drawable.shape_gameitem_select);
    } else if (item.state == 3) {
      // 播放消除动效
      tv.setText("");
      // 加载消除的动画效果
      if (item.bombAnimation == null) {
        // The animation is created only once per card; when it finishes the card moves to state 5
        // and is redrawn. Six frames of 80 ms give a total duration of 480 ms.
        item.bombAnimation = new FrameAnimationDrawable(new FrameAnimationDrawable.AnimationListener() {
          @Override
          public void onFinished() {
            item.bombAnimation = null;
            item.state = 5;
            refreshItemView(cell);
          }
          
          @Override
          public void onStarted() { }
        });
        // 将所有动效帧添加到动画中，每帧80毫秒
        for (Drawable drawable : bombFrames) {
          item.bombAnimation.addFrame(drawable, 80);
        }
        item.bombAnimation.setFrameDuration(bombFrames.size() * 80);
        tv.setBackground(item.bombAnimation);
        item.bombAnimation.start();
      }
    } else if (item.state == 4) {
      tv.setBackgroundResource(R.drawable.shape_gameitem_wrong);
      // 启动一个延迟器，延迟一段时间后，重置当前卡片的背景
      if (!item.pendingHide) {
        item.pendingHide = true;
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            item.state = 0;
            item.pendingHide = false;
            refreshItemView(cell);
          }
        }, 500);
      }
    } else if (item.state == 5) {
      //显示已消除的样式，并解除卡片和布局的关联
      tv.setText("");
      // Drops the animation drawable before applying the vanished background.
      tv.setBackground(null);
      tv.setBackgroundResource(R.drawable.shape_gameitem_disapear);
      cell.setTag(null);
      item.cellView = null;
    }
  }//refreshItemView
  
  /**
   * 视图更新功能，根据当前的成绩更新相关的数据显示
   */
  public final void updateStats() {
    String rateStr;
    String timeStr;
    // 更新正确率
    if (totalCount == 0) {
      rateStr = "正确率" + "  " + "--";
    } else {
      // Example: 3 correct of 4 attempts formats as 75.00%.
      DecimalFormat df = new DecimalFormat("0.00%");
      rateStr = "正确率" + "  " + df.format((correctCount * 1.0) / totalCount);
    }
    // 更新用时
    if (elapsedMillis == 0) {
      timeStr = "用时" + "  " + "--";
    } else {
      // Splits elapsed milliseconds into whole minutes and the leftover milliseconds; 75,250 ms
      // gives 1 and 15,250, shown as 1:15.250, while a 5,250 ms leftover pads to 05.250.
      long minutes = (elapsedMillis / (1000 * 60));
      long seconds = (elapsedMillis % (1000 * 60));
      DecimalFormat df = new DecimalFormat("00.000");
      timeStr = "用时" + "  " + minutes + ":" + df.format((seconds * 1.0) / 1000);
    }
    rateText.setText(rateStr);
    timeText.setText(timeStr);
  }//updateStats
  
  /**
   * 初始化游戏数据，显示游戏内容
   */
  @SuppressLint("ClickableViewAccessibility")
  public void startNewGame() {
    // 销毁计时器，并避免重复计算时间
    if (timer != null) {
      // Cancelling and clearing the old timer lets the next first press create a fresh one through
      // the null check in the touch listener.
      timer.cancel();
      timer = null;
    }
    System.gc();
    // 清理之前的数据，容器
    itemContainer.removeAllViews();
    // Clearing the pending pick keeps a card from the old board from pairing with a new one.
    selectedItem = null;
    // 建立卡片集合，每个单词对应两张卡片，分别显示text和subText
    ArrayList<CardItem> pCardItems = new ArrayList<>();
    // 每次开始新游戏的时候，随机游戏背景
    int bgIndex = new Random().nextInt(ResourceTables.iconIds.length);
    // A random index picks one background from ResourceTables.iconIds on every new game.
    gameLayout.setBackgroundResource(ResourceTables.iconIds[bgIndex]);
    // 用时和正确率，重新计数
    elapsedMillis = 0;
    totalCount = 0;
    correctCount = 0;
    pairCount = 0;
    // With all counters at zero both labels show --.
    updateStats();
    //获取列表作为游戏数据源
    ArrayList<BookSummary> bookWordList = AppState.summaries;
    //获取单词书单词个数
    int bookWordCount = bookWordList.size();
    //根据单词个数决定卡片的对数
    int pNum;
    // Board size follows book size: 30 words give 12 pairs, 22 give 10, 18 give 8, and 16 or fewer
    // give 6.
    if(bookWordCount>24){
      //如果单词总个数大于24，就选择12个单词组成卡片
      pNum=12;
    }else if(bookWordCount>20){
      //如果单词总个数大于20，就选择10个单词组成卡片
      pNum=10;
    }else if(bookWordCount>16){
      //如果单词总个数大于16，就选择8个单词组成卡片
      pNum=8;
    }else {
      //如果没有以上的单词个数，就选择6个单词组成卡片
      pNum=6;
    }
    // 打乱当前词库顺序，保证每次的卡片组成，都是随机取的不同的单词
    Collections.shuffle(bookWordList);
    // 将词库的词汇装填到卡片集合中
    for(int i=0;i<bookWordList.size()&&i<pNum;i++){
      //添加一张显示text的卡片
      BookSummary summary = bookWordList.get(i);
      // Collections.shuffle above reorders AppState.summaries in place, so the shared list keeps
      // the new order. The loop stops at the smaller of list size and pNum, appending the two
      // faces of each word next to each other; an empty book builds no cards.
      CardItem pItemW = new CardItem();
      pItemW.text=summary.title;
      pItemW.subText=summary.subText;
      pItemW.state=0;
      pItemW.showText=true;
      pCardItems.add(pItemW);
      //添加一张显示subText的卡片
      CardItem pItemC = new CardItem();
      pItemC.text=summary.title;
      pItemC.subText=summary.subText;
      pItemC.state=0;
      pItemC.showText=false;
      pCardItems.add(pItemC);
      //记录创建的卡片对数
      pairCount++;
    }//for
    //声明卡片的触摸监听器
    CardTouchListener cardTouchListener = new CardTouchListener();
    //按每行放置4个进行划分，同时新建卡片项容器，放入卡片内容
    LinearLayout itemLayout = null;
    //获取按钮的偏移边距
    int p2 = getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
    // Cards are placed in list order, four per row; i % 4 == 0 opens a new row, so 20 cards fill
    // five rows.
    for (int i = 0; i < pCardItems.size(); i++) {
      // 获取要添加的卡片数据源
      CardItem pItem = pCardItems.get(i);
      // 如果每行到了4的倍数，就换一行放置
      if (i % 4 == 0) {
        itemLayout = new LinearLayout(activity);
        //设置当前行的方向是水平排放
        itemLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams llParams1 = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        itemLayout.setLayoutParams(llParams1);
        //将新行添加到容器中
        itemContainer.addView(itemLayout);
      }//if
      // 新建一个布局，用来放置Card
      LinearLayout cellLayout = new LinearLayout(activity);
      cellLayout.setOrientation(LinearLayout.HORIZONTAL);
      // Width 0 with weight 1 gives each of the four slots in a row an equal share of the width.
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
      layoutParams.setMargins(p2,p2,p2,p2);
      layoutParams.gravity = Gravity.CENTER;
      cellLayout.setGravity(Gravity.CENTER);
      cellLayout.setPadding(p2,p2,p2,p2);
      cellLayout.setLayoutParams(layoutParams);
      // 新建一个内容TextView显示卡片文本
      TextView cellText = new TextView(activity);
      LinearLayout.LayoutParams tParams1 = new LinearLayout.LayoutParams(
          getResources().getDimensionPixelSize(R.dimen.App_size_dp80), getResources().getDimensionPixelSize(R.dimen.App_size_dp80));
      tParams1.gravity = Gravity.CENTER;
      cellText.setGravity(Gravity.CENTER);
      cellText.setBackgroundResource(R.drawable.shape_gameitem_default);
      cellText.setTextColor(0xFFFFFFFF);
      cellText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
      cellText.setLayoutParams(tParams1);
      cellLayout.addView(cellText);
      //将卡片添加到行中
      itemLayout.addView(cellLayout);
      //将卡片数据保存到布局的标签中
      cellLayout.setTag(pItem);
      // Tag and cellView link view and data both ways: the touch listener reads the tag, while
      // matching redraws the first pick through cellView.
      pItem.cellView = cellLayout;
      //为卡片布局设置触摸监听器
      cellLayout.setOnTouchListener(cardTouchListener);
      //刷新卡片视图，并显示卡片内容
      refreshItemView(cellLayout);
    }
    // 最后一行如果不足4个，需要使用Space占位，保证布局不会变形
    if (itemLayout != null) {
      // Pads the last row to four slots with weighted Space views so its cards keep the same
      // width; 10 cards leave 2 in the last row and add 2 spacers. itemLayout stays null when no
      // cards were built, so nothing is padded.
      int remaining = 4 - itemLayout.getChildCount();
      for (int j = 0; j < remaining; j++) {
        Space spacer = new Space(activity);
        LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        spaceParams.setMargins(p2,p2,p2,p2);
        spacer.setLayoutParams(spaceParams);
        itemLayout.addView(spacer);
      }
    }
  }//startNewGame
  
  /**
   * 视图创建完成后，获取相关控件并开始游戏
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    //通知活动打开了该页面
    this.activity.setTitles(AppState.bookTitle,"绘本单词游戏");
    // 获取布局中的相关控件，链接起来
    gameLayout = rootView.findViewById(R.id.llGameLink);
    itemContainer = rootView.findViewById(R.id.llLinkItem);
    timeText = rootView.findViewById(R.id.tvTimes);
    rateText = rootView.findViewById(R.id.tvRate);
    // The frames must be loaded before startNewGame runs, since refreshItemView builds the match
    // animation from this list.
    bombFrames = new ArrayList<>();
    // 加载游戏消除动画的各帧图片
    bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_1));
    bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_2));
    bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_3));
    bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_4));
    bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_5));
    bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_6));
    //绑定返回键的监听器
    rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
     activity.playClick();
     // Back plays a click sound and navigates to the word list destination.
     activity.navController.navigate(R.id.id_huibenwordlist, null, null);
      }
    });
    // 开始游戏
    startNewGame();
  }//onViewCreated
  
  /**
   * 视图销毁功能，停止计时器
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    destroyed = true;
    // Cancelling here stops ticks from calling updateStats after the fragment is destroyed.
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
    System.gc();
  }//onDestroy
}//hbGameLink
