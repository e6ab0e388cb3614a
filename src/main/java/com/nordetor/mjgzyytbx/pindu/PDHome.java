/*
 * Lists the units of the current book and opens the one the user picks. If no units are held yet,
 * onViewCreated sends request 120 through ApiRequestTask. The reply arrives in onAudioChunk, which
 * builds ScoreRange entries, fills the ListView through UnitAdapter and attaches
 * UnitClickListener. The adapter and the listener both test lockLevel: a value of 0 or less shows
 * the lock row, and tapping that row opens a BeforeMainDialog instead of navigating. Tapping an
 * unlocked unit stores its id and label in AppState and then navigates to id_pindumain.
 */
package com.nordetor.mjgzyytbx.pindu;

import app.book.model.ScoreRange;
import app.state.AppState;
import app.phonetic.fragment.PhoneticFragment;
import app.media.ApiRequestTask;
import app.startup.dialog.BeforeMainDialog;
import app.util.AppUtils;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;

import java.util.ArrayList;

import org.json.JSONArray;

public class PDHome extends PhoneticFragment {
    /**
     * Null until the first reply is parsed; if it already holds entries when the view is created
     * again, the list is rebuilt from it without a new request.
     */
    public ArrayList<ScoreRange> units;
    public ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "PDHome";

        // Defines the xml file for the fragment
        return inflater.inflate(R.layout.fragment_pinduhome, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles(MainApp.currentBook.selectBookHint, "");

        // Assigned before the request below is sent, so onAudioChunk can find the ListView when
        // the reply arrives.
        listView = (ListView) rootView.findViewById(R.id.lvPindu);

        if (units != null && units.size() > 0) {
            if (units != null && units.size() > 0) {
                UnitAdapter lstAdapter = new UnitAdapter(getContext(), units);
                listView.setAdapter(lstAdapter);
                listView.setOnItemClickListener(new UnitClickListener());
            }
            else {
                Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
            }
        }
        else {
            ApiRequestTask billTask = new ApiRequestTask(activity);
            // The funcid sent here is the value onAudioChunk switches on to recognise this reply;
            // the book id is fixed.
            AppUtils.submitTwoEntries("funcid", String.valueOf(120), "bookid", "511", billTask);
            billTask.requestType = 1;
            billTask.url = "https://api.learnapp.example/v3/bookdata/smallunit";
            // Runs off the UI thread; the result comes back later through onAudioChunk rather than
            // from this call.
            billTask.executeOnExecutor(ApiRequestTask.cachedExecutor);
        }
    }

    @Override
    public void onAudioChunk(int func, String book, JSONArray array, String report, byte[] bytes) {
        // Only func 120, the unit list requested in onViewCreated, is handled; any other reply is
        // ignored.
        switch (func) {
            case 120: {
                if (array != null) {
                    units = new ArrayList<>();
                    for (int i = 0; i < array.length(); ++i) {
                        // Each row is an array read by position: 0 is the id, 1 the name and 4 the
                        // score level; missing cells fall back to 0 or an empty string.
                        JSONArray jArray = array.optJSONArray(i);
                        int id = jArray.optInt(0, 0);
                        String name = jArray.optString(1, "");
                        String score = jArray.optString(2, "");
                        String contentId = jArray.optString(3, "");
                        int scoreLevel = jArray.optInt(4, 0);

                        ScoreRange scoreRange = new ScoreRange();
                        scoreRange.id = id;
                        scoreRange.label = name;
                        scoreRange.score = scoreLevel;
                        // A lockLevel of 0 or less marks the unit as locked
                        if (MainApp.skipAd) {
                            scoreRange.lockLevel = 102;
                        } else
                        scoreRange.lockLevel = MainApp.currentBook.isLoading ? 101 : 2- scoreLevel;
                        units.add(scoreRange);
                    }

                    // The last parsed row is always dropped before display, so 5 rows show 4
                    // units, and a single row leaves nothing and takes the toast branch.
                    if (units.size() > 1) {
                        units.remove(units.size() - 1);

                        UnitAdapter lstAdapter = new UnitAdapter(getContext(), units);
                        listView.setAdapter(lstAdapter);
                        listView.setOnItemClickListener(new UnitClickListener());
                    }
                    else {
                        Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Shares the caller's list rather than copying it, and builds one row per entry from
     * item_simpleunit.
     */
    public static class UnitAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        public ArrayList<ScoreRange> items;

        public UnitAdapter(Context ctx, ArrayList<ScoreRange> items) {
            this.items = items;
            inflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UnitViewHolder holder;
            // Inflates and caches the two child views only for new rows; recycled rows reuse the
            // holder kept in the view tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_simpleunit, parent, false);

                holder = new UnitViewHolder();
                holder.nameText = (TextView)convertView.findViewById(R.id.tvUnitName);
                holder.lockLayout = (LinearLayout)convertView.findViewById(R.id.llLock);

                convertView.setTag(holder);
            }
            else {
                holder = (UnitViewHolder)convertView.getTag();
            }

            ScoreRange unit = items.get(position);
            holder.nameText.setText(unit.label);
            // Uses the same threshold as UnitClickListener, so a row shows the lock exactly when
            // tapping it opens the dialog.
            if (unit.lockLevel <= 0) {
                holder.lockLayout.setVisibility(View.VISIBLE);
            }
            else {
                holder.lockLayout.setVisibility(View.GONE);
            }

            return convertView;
        }

        public static class UnitViewHolder{
            public TextView nameText;
            public LinearLayout lockLayout;
        }
    }

    public class UnitClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            ScoreRange gObj = (ScoreRange)parent.getItemAtPosition(pos);
            // getItemAtPosition can return null, for example for a header or footer position, so
            // such taps are ignored.
            if (gObj == null) {
                return;
            }

            if (gObj.lockLevel <= 0) {
                new BeforeMainDialog(activity).show();
            }
            else {
                // AppState is filled before navigate is called, so the id and label are in place
                // when the destination screen is created.
                activity.navigateBackTopLevel();
                AppState.selectedId = gObj.id;
                AppState.lastText = gObj.label;
                activity.navController.navigate(R.id.id_pindumain, null, null);
            }
        }
    }
}
