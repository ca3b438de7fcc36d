/*
 * Lets the user set a birthday and pick interests, keeps them in the private SharedPreferences
 * file "personal_info_data", and sends them through MailApiClient on save. onCreate resolves the
 * account from the intent, builds the views, then loads interests and birthday from preferences.
 * Interests are picked in a two-column checkbox grid that fades in over the form. While the grid
 * is visible, the action button commits its checks into selectedInterests and hides it; while it
 * is hidden, the button saves to preferences, uploads on a background thread and closes. Back only
 * hides the grid, and showInterestList reloads the adapter from selectedInterests, so uncommitted
 * checks are dropped.
 */
package com.cyrovio.mailapp.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.cn21.android.utils.CommonUtils;
import com.cn21.calendar.ui.view.DatePickerDialog;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.MiscRes;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.adapter.CheckListAdapter;
import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.cyrovio.mailapp.mailapi.data.SignatureAndPersonalInfo;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class PersonalInfoActivity extends K9Activity implements View.OnClickListener{
    /**
     * Used when no stored selection exists; each option is seeded into selectedInterests as
     * unchecked.
     */
    public static String[] interestOptions = new String[]{"出行", "电商购物", "财经", "航空", "教育", "快递物流",
            "游戏", "旅游", "美食", "票务", "汽车", "摄影", "体育", "图书", "星座", "音乐", "影视"};
    private Account account;
    private NavigationActionBar actionBar;
    private View birthdayRow;
    private TextView birthdayText;
    private View interestRow;
    private TextView interestText;
    private RecyclerView interestList;
    private CheckListAdapter interestAdapter;
    private DatePickerDialog datePickerDialog;

    /**
     * The month is 1-based. These hold today's date until a birthday is stored or picked, so the
     * picker opens on that date.
     */
    private int birthYear, birthMonth, birthDay;
    /**
     * True only when a nonzero stored year was loaded or a date was picked. It gates saving,
     * uploading and the birthday text.
     */
    private boolean birthdaySet;
    private Context context;
    private String defaultInterestText;
    /**
     * The committed selection, with every option mapped to checked or not. It is replaced by the
     * adapter's map in refreshInterestText and read by savePreferences and uploadPersonalInfo.
     */
    private HashMap<String, Boolean> selectedInterests = new HashMap<>();

    private void initViews(){
        actionBar = (NavigationActionBar)findViewById(IdRes.mail_personal_info_action_bar);
        actionBar.setEditMode(true);
        actionBar.getEditTitleView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });
        actionBar.setTitle(getResources().getString(StringRes.personal_info_top));
        actionBar.getActionButton().setVisibility(View.VISIBLE);
        actionBar.setActionText(getResources().getString(StringRes.save_str));
        actionBar.setActionEnabled(true);
        actionBar.getActionButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same button either commits the open grid or saves the whole form.
                if (interestList.getVisibility() == View.VISIBLE) {
                    refreshInterestText();
                    hideInterestList();
                } else {
                    // Preferences are written before the upload thread starts, and finish does not
                    // wait for the upload.
                    savePreferences();
                    uploadPersonalInfo();
                    finish();
                }
            }
        });
        this.birthdayRow = findViewById(IdRes.mail_personal_info_birthday);
        this.birthdayText = (TextView)findViewById(IdRes.mail_personal_info_birthday_text);
        this.birthdayRow.setOnClickListener(this);
        this.interestRow = findViewById(IdRes.mail_personal_info_interest);
        this.interestText = (TextView)findViewById(IdRes.mail_personal_info_interest_text);
        this.interestRow.setOnClickListener(this);
        this.interestList = (RecyclerView)findViewById(IdRes.mail_personal_info_interest_list);
        // Two columns; the item decoration below relies on this through position % 2.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
        interestList.setLayoutManager(layoutManager);
        interestAdapter = new CheckListAdapter(context, LayoutIds.view_item_checkbox);
        interestList.setAdapter(interestAdapter);
        interestList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Every item gets 20dp of bottom spacing. Odd positions (right column) get a
                // 22.5dp left margin, and even positions get 0, e.g. position 3 gets 22.5dp and
                // position 2 gets 0.
                outRect.left = CommonUtils.dpToPx(context, 22.5f);
                outRect.bottom = CommonUtils.dpToPx(context, 20f);
                int itemPosition = parent.getChildLayoutPosition(view);
                // 每行第一列不留左边距
                if ((itemPosition % 2 == 0))
                    outRect.left = 0;
            }
        });
    }

    /**
     * Takes the adapter's checked map as the new selection and joins the checked keys with two
     * spaces; trim drops the leading pair. Checking A and B gives "A  B", and checking nothing
     * shows defaultInterestText. The order follows HashMap iteration.
     */
    private void refreshInterestText() {
        StringBuilder sb = new StringBuilder();
        boolean hasSelected = false;
        selectedInterests = interestAdapter.getCheckedMap();
        for (Map.Entry<String, Boolean> entry: selectedInterests.entrySet()) {
            String key = entry.getKey();
            boolean value = entry.getValue();
            if (value) {
                hasSelected = true;
                sb.append("  " + key);
            }
        }
        interestText.setText(hasSelected ? sb.toString().trim() : defaultInterestText);

    }

    private void uploadPersonalInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MailApiClient apiClient = MailApiClient.getInstance(account.getEmail());
                SignatureAndPersonalInfo info = new SignatureAndPersonalInfo();
                if (birthdaySet) {
                    // Builds yyyyMMdd with zero-padded month and day: 1990/3/7 gives "19900307"
                    // and 1990/11/25 gives "19901125". Without a set birthday, birth is left
                    // unset.
                    info.birth = birthYear + "" + (birthMonth < 10 ? "0" : "") + birthMonth + (birthDay < 10 ? "0" + birthDay : birthDay + "");
                }
                StringBuilder sb = new StringBuilder();
                boolean hasSelected = false;
                // Reads selectedInterests from this background thread after the screen has started
                // finishing.
                for (Map.Entry<String, Boolean> entry: selectedInterests.entrySet()) {
                    String key = entry.getKey();
                    boolean value = entry.getValue();
                    if (value) {
                        hasSelected = true;
                        sb.append("," + key);
                    }
                }
                if (hasSelected) {
                    String s = sb.toString();
                    // Drops the leading comma, so ",A,B" becomes "A,B". With nothing checked,
                    // hobby stays unset.
                    info.hobby = s.substring(1, s.length());
                }
                try {
                    apiClient.updatePersonalInfo(account.getEmail(), info, 3);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void savePreferences() {
        SharedPreferences preferences = context.getSharedPreferences("personal_info_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The whole map is stored, unchecked entries included, so loadInterests gets every option
        // back.
        String interest = new Gson().toJson(selectedInterests);
        editor.putString("personal_info_interest", interest);
        // Birthday keys are written only when set, which keeps the stored year at 0 for an unset
        // birthday in loadPreferences.
        if (birthdaySet) {
            editor.putInt("personal_info_birthday_year", birthYear);
            editor.putInt("personal_info_birthday_month", birthMonth);
            editor.putInt("personal_info_birthday_monthday", birthDay);
        }
        // commit writes synchronously, before finish runs.
        editor.commit();
    }

    @Override
    public void onBackPressed() {
        // The grid is hidden without refreshInterestText, so checks made in it are not committed.
        if (interestList.getVisibility() == View.VISIBLE)
            hideInterestList();
        else
            super.onBackPressed();
    }

    private void showDatePicker() {
        // An existing dialog is reused. Both the date callback and dismiss clear the field, so the
        // next open builds a fresh dialog seeded with the current birth fields.
        if (datePickerDialog == null) {
            datePickerDialog = new DatePickerDialog(this,
                    MiscRes.DatePickerDialog, birthYear, birthMonth, birthDay);
            datePickerDialog.setCanceledOnTouchOutside(true);
            datePickerDialog.setCallback(new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(int year, int month, int day) {
                    birthYear = year;
                    birthMonth = month;
                    birthDay = day;
                    birthdaySet = true;
                    updateBirthdayText(year, month, day);
                    datePickerDialog = null;
                }
            });
        }

        datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (datePickerDialog != null) {
                    datePickerDialog.dismiss();
                }
                datePickerDialog = null;
            }
        });
        datePickerDialog.show();
    }

    private void showInterestList() {
        // Reloads the checks from the committed selection before the grid is shown.
        interestAdapter.updateChecked(this.selectedInterests);
        interestAdapter.notifyDataSetChanged();
        final Animation animation = new AlphaAnimation(0.2f, 1.0f);
        animation.setDuration(300);
        actionBar.setTitle(getResources().getString(StringRes.select_interest_top));
        interestList.setVisibility(View.VISIBLE);
        interestList.startAnimation(animation);
    }

    @Override
    public void onClick(View view) {
        if (view == interestRow) {
            showInterestList();
        } else if (view == birthdayRow) {
            showDatePicker();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(LayoutIds.mail_personal_info_activity);
        String accountUuid = getIntent().getStringExtra("account_uuid");
        account = Preferences.getPreferences(context).getAccount(accountUuid);
        // With no matching account the screen closes before any view is built.
        if (account == null) {
            finish();
            return;
        }
        // Views come first because both loaders write into interestAdapter, interestText and
        // birthdayText.
        initViews();
        loadInterests();
        loadPreferences();
    }

    private void hideInterestList() {
        // The grid stays visible during the 300ms fade and is set to GONE only at its end. The
        // title is restored immediately.
        final Animation animation = new AlphaAnimation(1.0f, 0.2f);
        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                interestList.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        interestList.startAnimation(animation);
        actionBar.setTitle(getResources().getString(StringRes.personal_info_top));
    }

    private void loadPreferences() {
        String birthdayStr = getResources().getString(StringRes.choose_birthday_text);
        SharedPreferences preferences = context.getSharedPreferences("personal_info_data", Context.MODE_PRIVATE);
        birthYear = preferences.getInt("personal_info_birthday_year", 0);
        birthMonth = preferences.getInt("personal_info_birthday_month", 0);
        birthDay = preferences.getInt("personal_info_birthday_monthday", 0);
        // Year 0 means no birthday was saved, so the picker starts from today's date. Calendar.MONTH
        // is 0-based, hence the +1.
        birthdaySet = birthYear != 0;
        if (birthYear == 0) {
            Calendar calendar = Calendar.getInstance();
            birthYear = calendar.get(Calendar.YEAR);
            birthMonth = calendar.get(Calendar.MONTH) + 1;
            birthDay = calendar.get(Calendar.DAY_OF_MONTH);
        }
        if (birthdaySet) {
            updateBirthdayText(birthYear, birthMonth, birthDay);
        } else {
            birthdayText.setText(birthdayStr);
        }
    }

    private void loadInterests() {
        defaultInterestText = getResources().getString(StringRes.choose_interest_text);
        SharedPreferences preferences = context.getSharedPreferences("personal_info_data", Context.MODE_PRIVATE);
        String interest = preferences.getString("personal_info_interest", "");
        // Gson parses into a raw HashMap and returns null for the empty default string, so a first
        // run falls into the seeding branch.
        selectedInterests = new Gson().fromJson(interest, HashMap.class);
        if (selectedInterests == null || selectedInterests.isEmpty()) {
            selectedInterests = new HashMap<String, Boolean>();
            for (String option: interestOptions) {
                selectedInterests.put(option, false);
            }
        }
        // The adapter receives the map, and refreshInterestText then reads its checked map back as
        // the selection.
        interestAdapter.addItems(selectedInterests);
        interestAdapter.notifyDataSetChanged();
        refreshInterestText();
    }

    private void updateBirthdayText(int year, int month, int day) {
        // No zero padding is added, e.g. 1990/3/7 shows as 1990年3月7日.
        birthdayText.setText("" + year + "年" + month + "月" + day + "日");
    }

    /**
     * Uses the "account_uuid" key that onCreate reads.
     */
    public static void start(Context context, String accountUuid) {
        Intent intent = new Intent(context, PersonalInfoActivity.class);
        intent.putExtra("account_uuid", accountUuid);
        context.startActivity(intent);
    }
}
