/*
 * Builds a modal dialog that lists paid records parsed from a JSON array and lets the user pick
 * one to log in with. The constructor turns each inner array into a PayBookItem, keeping only rows
 * whose id and user id are positive. It wires the list, its header, the adapter and the click
 * listener only when at least one row was kept. ItemClickListener and PayBookAdapter share the
 * same item list: the listener marks the chosen row and stores it in selectedItem, and the adapter
 * draws that mark. The login button saves the user id and book category from selectedItem,
 * finishes every activity and starts Advert; show() must be called after construction to size and
 * display the window.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;
import com.nordetor.mjgzyytbx.login.Advert;
import com.nordetor.mjgzyytbx.main.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

public class PayBookDialog {
    public final Context context;
    public final Dialog dialog;
    public final View dialogView;
    /**
     * Set once in the constructor: true when at least one record passed the id check; the list is
     * wired and login proceeds only when it is true.
     */
    public final boolean hasItems;
    /**
     * Assigned only when hasItems is true, and stays null otherwise.
     */
    public PayBookDialog.PayBookAdapter adapter;
    public ArrayList<PayBookDialog.PayBookItem> items;
    public final LayoutInflater mInflater;
    /**
     * Null until ItemClickListener accepts a tap on a row; the login button refuses to proceed
     * while it is null.
     */
    public PayBookDialog.PayBookItem selectedItem;

    @SuppressLint("InflateParams")
    public PayBookDialog(Context context, JSONArray array) {
        boolean hasRecords = true;
        this.context = context;
        this.dialog = new Dialog(context, R.style.DialogTools);
        mInflater = LayoutInflater.from(context);
        this.dialogView = mInflater.inflate(R.layout.dialog_selectuser, null);
        this.selectedItem = null;
        Button btLogin = this.dialogView.findViewById(R.id.btLogin);
        btLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Login needs both records and a selection; otherwise a toast says no paid record
                // was chosen. Both branches then fall through to dismissing the dialog.
                if (PayBookDialog.this.hasItems && PayBookDialog.this.selectedItem != null) {
                    // The switch happens only when the main activity is registered in
                    // MainApp.activities under its class name; if it is absent nothing is saved
                    // and the dialog just closes.
                    MainActivity act = (MainActivity) MainApp.activities.get("com.nordetor.mjgzyytbx.main.MainActivity");
                    if (act != null) {
                        // The selected record's user id and category are stored as the current
                        // user and book before the activity stack is torn down and Advert is
                        // started with hasadv set to 0.
                        MainApp.settings.setUserId(PayBookDialog.this.context, PayBookDialog.this.selectedItem.userId);
                        BookInfo.saveCurBook(PayBookDialog.this.context, PayBookDialog.this.selectedItem.category);
                        MainApp.app.finishAllActivities();
                        Intent intent = new Intent(MainApp.app, Advert.class);
                        intent.putExtra("hasadv", 0);
                        PayBookDialog.this.context.startActivity(intent);
                    }
                } else {
                    Toast.makeText(PayBookDialog.this.context, "您没有选择付费记录，登录失败。", Toast.LENGTH_LONG).show();
                }

                if (PayBookDialog.this.dialog.isShowing()) {
                    PayBookDialog.this.dialog.dismiss();
                }

            }
        });
        Button btCancel = this.dialogView.findViewById(R.id.btCancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (PayBookDialog.this.dialog.isShowing()) {
                    PayBookDialog.this.dialog.dismiss();
                }

            }
        });
        this.items = new ArrayList<>();
        int index;
        // A null array leaves the list empty, which leads to the no-records title below.
        if (array != null) {
            for (index = 0; index < array.length(); ++index) {
                // Each element is read as an array in the order id, user id, category, book name,
                // grade, date, device id, access level; missing positions fall back to 0 or an
                // empty string.
                JSONArray inItem = array.optJSONArray(index);
                int id = inItem.optInt(0, 0);
                int userid = inItem.optInt(1, 0);
                int category = inItem.optInt(2, 0);
                String shortDay = "";
                String bookname = inItem.optString(3, "");
                String grade = inItem.optString(4, "");
                String day = inItem.optString(5, "");
                String deviceId = inItem.optString(6, "");
                int level = inItem.optInt(7, 0);
                // Rows without a positive id and a positive user id are dropped, so an entry
                // starting with 0, 12 is skipped.
                if (id > 0 && userid > 0) {
                    // The date is parsed with the full pattern and formatted again as date only,
                    // so a value of the form year-month-day hours:minutes:seconds keeps just its
                    // year-month-day part. A value that fails to parse leaves shortDay empty and
                    // prints the stack trace.
                    SimpleDateFormat sdFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                    try {
                        Date date = sdFormatter.parse(day);
                        if (date != null) {
                            sdFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                            shortDay = sdFormatter.format(date);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    PayBookDialog.PayBookItem item = new PayBookDialog.PayBookItem();
                    item.userId = userid;
                    item.category = category;
                    item.bookName = bookname;
                    item.grade = grade;
                    // fall back to the raw value when the date could not be shortened
                    if (TextUtils.isEmpty(shortDay)) {
                        item.day = day;
                    } else {
                        item.day = shortDay;
                    }

                    item.accessLevel = level;
                    item.deviceId = deviceId;
                    this.items.add(item);
                }
            }
        }

        // With no kept rows, the title is replaced by a message that there are no paid records and
        // no need to log in again.
        if (this.items.size() <= 0) {
            TextView tvTitle = this.dialogView.findViewById(R.id.tvTitle);
            tvTitle.setText("您没有付费记录，无需重新登录。");
            hasRecords = false;
        }

        this.hasItems = hasRecords;
        if (this.hasItems) {
            ListView lvBooks = this.dialogView.findViewById(R.id.lvPayBook);
            LayoutInflater inflater = LayoutInflater.from(context);
            View headerView = inflater.inflate(R.layout.item_paydata_head, null);
            // The header is added as non-selectable, which shifts every data row down by one in
            // click positions; ItemClickListener subtracts that one back.
            lvBooks.addHeaderView(headerView, null, false);
            // The adapter receives the same list object as the dialog, so flags set by the
            // listener show up on the next redraw.
            this.adapter = new PayBookDialog.PayBookAdapter(this.items);
            lvBooks.setAdapter(this.adapter);
            PayBookDialog.ItemClickListener listener = new PayBookDialog.ItemClickListener();
            lvBooks.setOnItemClickListener(listener);
        }

    }

    /**
     * Puts the inflated view into the window and sizes it to 90% of screen width and 60% of
     * height; for example, 1080 by 1920 gives 972 by 1152. It is made non-cancelable, so only the
     * buttons close it. Nothing happens if the window is null.
     */
    public void show() {
        if (this.dialog != null && this.dialog.getWindow() != null) {
            this.dialog.getWindow().setContentView(this.dialogView);
            double f = MainApp.screenWidth * 0.9;
            double h = MainApp.screenHeight * 0.6;
            this.dialog.getWindow().setLayout((int) f, (int) h);
            this.dialog.setCancelable(false);
            this.dialog.getWindow().setDimAmount(0.7F);
            this.dialog.show();
        }
    }

    /**
     * Handles taps on list rows: it applies the device rule and keeps at most one row marked as
     * selected.
     */
    public class ItemClickListener implements AdapterView.OnItemClickListener {
        public ItemClickListener() {
        }

        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // the first row of the list is the header view
            int position = i - 1;
            // The range check drops a tap on the header, which arrives as position -1, and any
            // position past the last record.
            if (position < PayBookDialog.this.items.size() && position >= 0) {
                PayBookDialog.PayBookItem item = PayBookDialog.this.items.get(position);
                // A record with access level 2 or higher can be picked only on the device whose id
                // it carries; otherwise a toast says the app is licensed per device, and the
                // current selection stays unchanged.
                if (item.accessLevel >= 2 && !MainApp.deviceId.equals(item.deviceId)) {
                    Toast.makeText(PayBookDialog.this.context, "本应用按设备授权，您已经在太多设备上重新登录此账号，请使用您购买本应用的设备登录。", Toast.LENGTH_LONG).show();
                } else {
                    // Every flag is cleared before the new one is set, so exactly one item is
                    // marked. The adapter position and selectedItem are updated together, and
                    // notifyDataSetChanged redraws the rows.
                    for (int j = 0; j < PayBookDialog.this.items.size(); ++j) {
                        PayBookDialog.PayBookItem it = PayBookDialog.this.items.get(j);
                        it.selected = false;
                    }

                    item.selected = true;
                    PayBookDialog.this.adapter.selectedPosition = position;
                    PayBookDialog.this.selectedItem = item;
                    PayBookDialog.this.adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * One parsed paid record; selected is the only field that changes after parsing.
     */
    public static class PayBookItem {
        public boolean selected = false;
        public int userId = 0;
        public int category = 0;
        public String bookName = "";
        public String grade = "";
        public String day = "";
        public String deviceId = "";
        public int accessLevel = 0;
    }

    /**
     * Draws one row per record from the shared list and reuses row views through ViewHolder tags.
     */
    public class PayBookAdapter extends BaseAdapter {
        public final ArrayList<PayBookDialog.PayBookItem> items;
        /**
         * Index into items of the highlighted row, or -1 for none; only ItemClickListener sets it.
         */
        public int selectedPosition = -1;

        public PayBookAdapter(ArrayList<PayBookDialog.PayBookItem> items) {
            this.items = items;
        }

        public int getCount() {
            return this.items.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return (long) position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            PayBookDialog.PayBookAdapter.ViewHolder holder;
            // A new row is inflated, and its child views are looked up once and cached in the tag;
            // a recycled row takes the cached holder instead.
            if (convertView == null) {
                convertView = PayBookDialog.this.mInflater.inflate(R.layout.item_paydata, parent, false);
                holder = new PayBookDialog.PayBookAdapter.ViewHolder();
                holder.checkBox = convertView.findViewById(R.id.rbSelect);
                holder.nameText = convertView.findViewById(R.id.tvBookName);
                holder.dayText = convertView.findViewById(R.id.tvDay);
                holder.gradeText = convertView.findViewById(R.id.tvGrade);
                holder.idText = convertView.findViewById(R.id.tvUserID);
                convertView.setTag(holder);
            } else {
                holder = (PayBookDialog.PayBookAdapter.ViewHolder) convertView.getTag();
            }

            // The background is reset explicitly for unselected rows because a recycled view may
            // still carry the highlight from another position.
            if (this.selectedPosition == position) {
                convertView.setBackgroundResource(R.drawable.shape_wordquestion);
            } else {
                convertView.setBackgroundResource(0);
            }

            PayBookDialog.PayBookItem item = this.items.get(position);
            holder.checkBox.setChecked(item.selected);
            // Same device rule as the click listener, shown by disabling the radio button (a
            // recycled row is enabled again for a record that may be chosen).
            holder.checkBox.setEnabled(!(item.accessLevel >= 2 && !MainApp.deviceId.equals(item.deviceId)));

            holder.idText.setText(String.valueOf(item.userId));
            holder.gradeText.setText(item.grade);
            holder.dayText.setText(item.day);
            holder.nameText.setText(item.bookName);
            return convertView;
        }

        public class ViewHolder {
            public RadioButton checkBox;
            public TextView idText;
            public TextView gradeText;
            public TextView nameText;
            public TextView dayText;
        }
    }
}
