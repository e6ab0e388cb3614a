package com.nordetor.mjgzyytbx.pattern;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import Ou300788u3007.ou3007OO8Ou30078.OOo8u3007u3007.OOo8u3007u3007.CommonUtils;
import app.media.ApiRequestTask;
import app.media.BitmapLoadTask;
import app.phonetic.fragment.PhoneticFragment;
import app.startup.dialog.BeforeMainDialog;
import app.util.AppUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The units that have sentence patterns (home grid 重点句型). Locked units (userType <= 0) open the
 * buy prompt; a tap on an open unit goes to its pattern list.
 */
public class patternUnit extends PhoneticFragment {

    public ListView listView;
    public String unitPath;

    /** Shows the unit's cover, with the lock drawn over it for a locked unit, and the free label. */
    public void setThumbnail(Bitmap cover, int userType, ImageView thumbView, TextView freeTextView) {
        if (userType <= 0) {
            int size = getResources().getDimensionPixelSize(R.dimen.App_size_dp60);
            Bitmap lockIcon = CommonUtils.drawableToBitmap(activity, R.drawable.ic_locked, size, size, false);
            cover = CommonUtils.overlayBitmapWithAlpha(cover, lockIcon, 90, 0.5f);
        }
        thumbView.setImageBitmap(cover);
        freeTextView.setVisibility(userType > 0 && userType < 100 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onAudioChunk(int callsign, String response, JSONArray data, String sBase64, byte[] audio) {
        switch (callsign) {
            case 100: {
                if (data != null) {
                    MainApp.currentBook.unitList = new Gson().fromJson(data.toString(),
                            new TypeToken<ArrayList<BookInfo.UnitInfo>>() {
                            }.getType());
                    showUnitList();
                }
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "PatternUnit";
        return inflater.inflate(R.layout.fragment_dianduunit, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    public class UnitItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BookInfo.UnitInfo unitInfo = (BookInfo.UnitInfo) parent.getItemAtPosition(position);
            if (unitInfo == null) return;

            if (unitInfo.userType <= 0) new BeforeMainDialog(activity).show();
            else {
                activity.playClick();
                MainApp.currentBook.currentUnit = unitInfo;
                MainApp.currentBook.currentUnitIndex = position;
                activity.navController.navigate(R.id.id_patternlist, null, null);
            }
        }
    }

    public class UnitAdapter extends BaseAdapter {
        public class UnitViewHolder {
            public ImageView icon;
            public TextView nameText, cnNameText, freeText;
        }

        public ArrayList<BookInfo.UnitInfo> units;
        public LayoutInflater inflater;

        public UnitAdapter(Context context, ArrayList<BookInfo.UnitInfo> units) {
            this.units = units;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return units.size();
        }

        @Override
        public Object getItem(int position) {
            return units.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UnitViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_dianduunit, parent, false);
                viewHolder = new UnitViewHolder();
                viewHolder.icon = convertView.findViewById(R.id.ivUnitface);
                viewHolder.nameText = convertView.findViewById(R.id.tven);
                viewHolder.cnNameText = convertView.findViewById(R.id.tvcn);
                viewHolder.freeText = convertView.findViewById(R.id.tvFree);
                convertView.setTag(viewHolder);
            }
            else viewHolder = (UnitViewHolder) convertView.getTag();

            BookInfo.UnitInfo unitInfo = units.get(position);
            String photoPath = unitPath + unitInfo.photo;
            File imageFile = new File(photoPath);
            if (!imageFile.isFile() || imageFile.length() <= 0L) {
                new BitmapLoadTask(bitmap -> setThumbnail(bitmap, unitInfo.userType, viewHolder.icon,
                        viewHolder.freeText), true).executeOnExecutor(ApiRequestTask.cachedExecutor,
                        unitInfo.photourl, photoPath);
            }
            else setThumbnail(BitmapFactory.decodeFile(photoPath), unitInfo.userType, viewHolder.icon,
                    viewHolder.freeText);

            viewHolder.nameText.setText(unitInfo.fullName);
            viewHolder.cnNameText.setText(unitInfo.namecn);
            return convertView;
        }
    }

    public final void showUnitList() {
        if (MainApp.currentBook.unitList.size() > 0) {
            ArrayList<BookInfo.UnitInfo> patternUnits = new ArrayList<>();
            for (int i = 0; i < MainApp.currentBook.unitList.size(); i++) {
                BookInfo.UnitInfo unitInfo = MainApp.currentBook.unitList.get(i);
                unitInfo._index = i;
                if (unitInfo.is_pattern > 0) {
                    unitInfo.fullName = unitInfo.unittitle.equals(unitInfo.unitname) ? unitInfo.unitname
                            : unitInfo.unitname + " " + unitInfo.unittitle;
                    unitInfo.userType = MainApp.skipAd ? 102 : (MainApp.currentBook.isLoading ?
                            101 : 2 - unitInfo.is_pattern);
                    patternUnits.add(unitInfo);
                }
            }
            MainApp.currentBook.unitListCache = patternUnits;

            listView.setAdapter(new UnitAdapter(requireContext(), patternUnits));
            listView.setOnItemClickListener(new UnitItemClickListener());
        }
        else Toast.makeText(requireContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles(null, "重点句型");
        listView = rootView.findViewById(R.id.lvUnitlist);

        unitPath = AppUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.currentBook.currentBookIndex, "/unit/");
        File fs = new File(unitPath);
        if (!fs.exists()) if (!fs.mkdirs()) return;

        if (MainApp.currentBook.unitList == null || MainApp.currentBook.unitList.size() <= 0) {
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            popupWindow.setContentView(View.inflate(requireContext(), R.layout.popwindow_waiting, null));
            popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            new ApiRequestTask(activity).getAllUnits(String.valueOf(100));
        }
        else showUnitList();
    }
}
