/*
 * Shows a paged list of a lock's unlock records, fetched from a server for either one calendar day
 * or a user-chosen start/end range. Every fetch goes through getData, which builds the time window
 * from the current mode, and the reply comes back through onHandleMessage under request code 1001.
 * There it fills or extends the shared keyHistoryBeens list that the adapter draws. The day mode
 * is fed by the calendar view through showDate. The range mode is switched on from the options
 * menu and uses the date/time pickers in onClick. pageIndex is shared by every path: anything that
 * starts a fresh query sets it to 1, and only a successful reply moves it forward.
 */
package com.eldatia.caogen.smartlock.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import br.com.mauker.materialsearchview.MaterialSearchView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.tendcloud.tenddata.TCAgent;
import com.eldatia.caogen.smartlock.MyApplication;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.adapter.ViewHolder;
import com.eldatia.caogen.smartlock.adapter.recyclerview.CommonAdapter;
import com.eldatia.caogen.smartlock.bluetooth.model.KeyHistoryBean;
import com.eldatia.caogen.smartlock.model.BaseResultBean;
import com.eldatia.caogen.smartlock.utils.DateUtil;
import com.eldatia.caogen.smartlock.utils.SharedPerefercesUtil;
import com.eldatia.caogen.smartlock.utils.network.RequestHandler;
import com.eldatia.caogen.smartlock.utils.ui.RecycleViewDivider;
import com.eldatia.caogen.smartlock.utils.ui.ToastUtil;
import com.eldatia.caogen.smartlock.widget.view.AutoScrollCalendarParentLayout;
import com.eldatia.caogen.smartlock.widget.view.AutoScrollCalendarView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 开锁历史
 */
public class OpenLockHistoryActivity extends BaseActivity implements View.OnClickListener {
    private SharedPerefercesUtil mSharedPerefercesUtil;
    /**
     * Backing list for commonAdapter; it is cleared and refilled in place, so the adapter must be
     * told of each change through notifyDataSetChanged.
     */
    private List<KeyHistoryBean> keyHistoryBeens = new ArrayList<>();
    private CommonAdapter<KeyHistoryBean> commonAdapter;
    private String pageName = "开锁记录";
    private XRecyclerView mRecyclerView;
    private String lockId;
    private View emptyView;
    private TextView mTVRefresh;
    private String timeLineType = "1";
    /**
     * Next page to request: 1 starts a fresh query, and it is raised only after a reply shows more
     * rows remain on the server.
     */
    private int pageIndex = 1;
    /**
     * Date part (yyyy-MM-dd) of the query window; getData appends the time of day to it and to
     * endTime.
     */
    private String startTime = "";
    private String endTime = "";
    private String startTime1 = "";
    private String endTime1 = "";
    private TextView mTitle;
    private ImageView mBackBtn;
    AutoScrollCalendarView calendarView;
    AutoScrollCalendarParentLayout calendarPrentView;
    private Calendar calendar = Calendar.getInstance();
    private SimpleDateFormat formmater = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat formmater1 = new SimpleDateFormat("yyyy年MM月dd日");
    private TextView mSubmit;
    private LinearLayout mSelectDateLayout;
    private LinearLayout mSelectDateTwoLayout;
    private Switch mSwitchDate;
    private TextView mStartDate;
    private TextView mStartTime;
    private TextView mEndDate;
    private TextView mEndTime;
    private Calendar mCalendar;
    private TextView mSelectDateText;

    private MaterialSearchView searchView;

    /**
     * True while the start/end range mode chosen from the menu is active, false in single-day
     * calendar mode.
     */
    private boolean isMenuShuffle;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_key_history);
        MyApplication.getInstance().addActivity(this);
        mContext = this;
        initView();

        initData();
    }

    private void initData() {
        // The lock whose records are queried is passed in by the caller as the "LockId" extra.
        lockId = getIntent().getStringExtra("LockId");
        calendarView.setCurrentMonth(Calendar.getInstance());
        calendarPrentView.setSelectedDayChangedListener(new AutoScrollCalendarParentLayout.OnSelectedDayCalendarChangeListener() {

            @Override
            public void onSelectedDayChanged(Calendar calendar) {

                showDate(calendar);

            }
        });
        // Loads today's records right away. This is why onPrepareOptionsMenu skips its first call
        // in day mode.
        showDate(Calendar.getInstance());
        // Retry link on the empty view: it shows the refresh spinner and repeats the current query
        // without resetting pageIndex.
        mTVRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mRecyclerView.setRefreshing(true);
                getData();
            }
        });
        mStartDate.setText(DateUtil.currentDate());
        mStartTime.setText(DateUtil.currentTime());
        mEndDate.setText(DateUtil.currentDate());
        mEndTime.setText(DateUtil.currentTime());
        // When checked, the range covers whole days, so the time fields are hidden and getData
        // uses 00:00 and 23:59 instead of their text.
        mSwitchDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    mStartTime.setVisibility(View.GONE);
                    mEndTime.setVisibility(View.GONE);
                } else {
                    mStartTime.setVisibility(View.VISIBLE);
                    mEndTime.setVisibility(View.VISIBLE);

                }
            }
        });
        mStartDate.setOnClickListener(this);
        mStartTime.setOnClickListener(this);
        mEndTime.setOnClickListener(this);
        mEndDate.setOnClickListener(this);
    }

    /**
     * Builds the request for the current mode and sends it. The reply arrives in onHandleMessage
     * as message 1001.
     */
    private void getData() {
        Map<String, String> params = new HashMap<>();
        // Exact times are used only in range mode with the all-day switch off. Every other case
        // sends whole-day bounds, e.g. 2 to 4 as "…-02 00:00" to "…-04 23:59".
        if (!mSwitchDate.isChecked() && isMenuShuffle) {
            params.put("startTime", startTime + " " + mStartTime.getText().toString());
            params.put("endTime", endTime + " " + mEndTime.getText().toString());
            // If DateUtil.compareDate returns -1 for the pair, the start is treated as later than
            // the end. A toast is shown and no request is sent.
            if (DateUtil.compareDate(startTime + " " + mStartTime.getText().toString(),endTime + " " + mEndTime.getText().toString())==-1){
                ToastUtil.show("开始时间不能大于结束时间");
                return;
            }
        } else {
            params.put("startTime", startTime + " 00:00");
            params.put("endTime", endTime + " 23:59");
            if (DateUtil.compareDate(startTime + " 00:00",endTime + " 23:59")==-1){
                ToastUtil.show("开始时间不能大于结束时间");
                return;
            }
        }

        params.put("lockId", lockId);
        // Paging is fixed at 20 rows per page, and pageIndex picks which page the server returns.
        params.put("pageIndex", pageIndex + "");
        params.put("pageSize", "20");
        RequestHandler.addRequestWithDialog(0, mContext, mHandler, 1001, null, "https://www.lockservice.example/userRecord/queryLockOpenRecord", params, null);
    }

    private void initView() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("开锁记录");
        toolbar.setNavigationIcon(R.drawable.icon_back);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mSubmit = (TextView) findViewById(R.id.tv_submit);
        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Submit starts the range query over: page 1, and the list is emptied at once so
                // stale rows vanish before the reply.
                pageIndex=1;
                keyHistoryBeens.clear();
                commonAdapter.notifyDataSetChanged();
                getData();
            }
        });
        mSharedPerefercesUtil = new SharedPerefercesUtil(mContext);

        calendarView = (AutoScrollCalendarView) findViewById(R.id.calendar_auto);
        calendarPrentView = (AutoScrollCalendarParentLayout) findViewById(R.id.calendar_parent);
        mSelectDateLayout = (LinearLayout) findViewById(R.id.ll_date_top);
        mSelectDateTwoLayout = (LinearLayout) findViewById(R.id.ll_select_date_two);
        mSwitchDate = (Switch) findViewById(R.id.switch_isallday);
        mStartDate = (TextView) findViewById(R.id.tv_start_date);
        mStartTime = (TextView) findViewById(R.id.tv_start_time);
        mEndDate = (TextView) findViewById(R.id.tv_end_date);
        mEndTime = (TextView) findViewById(R.id.tv_end_time);
        mSelectDateText = (TextView) findViewById(R.id.tv_select_date);
        mBackBtn = (ImageView) findViewById(R.id.head_back);
        mTitle = (TextView) findViewById(R.id.head_title);
        mRecyclerView = (XRecyclerView) findViewById(R.id.rl_history);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addItemDecoration(new RecycleViewDivider(mContext, LinearLayoutManager.VERTICAL));
        commonAdapter = new CommonAdapter<KeyHistoryBean>(mContext, R.layout.item_open_key, keyHistoryBeens) {

            @Override
            public void convert(ViewHolder holder, final KeyHistoryBean history) {
                holder.setImageCircleByUrl(R.id.iv_head, history.getUserImage());
                holder.setText(R.id.tv_username, history.getUserName());
                holder.setText(R.id.tv_time, history.getUnlockTime());
                // Lock type codes "1" and "4" both show as electronic-key unlocks and "2" as
                // fingerprint. Any other value, including null, falls through to password.
                if ("1".equals(history.getLockType()) || "4".equals(history.getLockType())) {
                    holder.setText(R.id.tv_key_type, "电子钥匙开锁");
                } else if ("2".equals(history.getLockType())) {
                    holder.setText(R.id.tv_key_type, "指纹开锁");
                } else {
                    holder.setText(R.id.tv_key_type, "密码开锁");
                }

            }
        };
        mRecyclerView.setAdapter(commonAdapter);
        emptyView = findViewById(R.id.empty_layout);
        mTVRefresh = (TextView) findViewById(R.id.tv_refash);
        // Pull-to-refresh is turned off, so onRefresh below only runs if something calls it
        // directly. Fresh queries normally come from showDate, submit or the menu.
        mRecyclerView.setPullRefreshEnabled(false);
        mRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                pageIndex = 1;
                getData();
            }

            @Override
            public void onLoadMore() {
                getData();
            }
        });
    }

    /**
     * 选择日期后，初始化各控件数值
     *
     * @param mCalendar
     */
    public void showDate(Calendar mCalendar) {
        // Kept so onPrepareOptionsMenu can reload this same day when the user returns from range
        // mode.
        this.mCalendar = mCalendar;
        startTime = formmater.format(mCalendar.getTime());
        // A single calendar day is queried as start and end on the same date. getData then widens
        // it to 00:00–23:59.
        endTime = startTime;
        mSelectDateText.setText("日期: " + formmater1.format(mCalendar.getTime()));
        pageIndex = 1;
        getData();
    }


    @Override
    public void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        switch (msg.what) {
            case -1:
                // Failure reply whose obj carries an error text. An empty text falls back to a
                // generic unknown-error toast.
                String get_msg = msg.obj.toString();
                if (TextUtils.isEmpty(get_msg)) {
                    ToastUtil.show("未知错误");
                } else {
                    ToastUtil.show(get_msg);
                }
                break;
            case 1001:
                String json = msg.obj.toString();
                if (!TextUtils.isEmpty(json)) {
                    BaseResultBean entity = JSON.parseObject(json, BaseResultBean.class);
                    // The result payload is itself a JSON string holding "dataList" (the rows) and
                    // "totalNum" (the total count on the server).
                    JSONObject object = JSON.parseObject(entity.getResultData());
                    String resultData = object.getString("dataList");
                    int totalNum = object.getInteger("totalNum");
                    // Page 1 replaces the list and ends a refresh. Any later page is appended and
                    // ends a load-more.
                    if (pageIndex == 1) {
                        keyHistoryBeens.clear();
                        mRecyclerView.refreshComplete();
                    } else {
                        mRecyclerView.loadMoreComplete();
                    }
                    List<KeyHistoryBean> list = JSON.parseArray(resultData, KeyHistoryBean.class);
                    keyHistoryBeens.addAll(list);
                    commonAdapter.notifyDataSetChanged();
                    // Load-more stays on while fewer rows are held than the server total. With
                    // totalNum 45, pages bring 20, 40, then 45 rows: pageIndex goes 1→2→3, and
                    // load-more is turned off after the third reply.
                    if (keyHistoryBeens.size() < totalNum) {
                        pageIndex++;
                        mRecyclerView.setLoadingMoreEnabled(true);
                    } else {
                        mRecyclerView.setLoadingMoreEnabled(false);

                    }
                    // The empty view, with its retry link, shows only when no rows are held after
                    // the reply.
                    if (keyHistoryBeens.size() > 0) {
                        emptyView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    ToastUtil.show("暂无开锁记录数据");
                }
                break;
            case -2:
                // Network-failure reply; only a toast is shown, and the list is left as it was.
                ToastUtil.show("网络连接失败");

                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Starts TCAgent page tracking; onPause ends it under the same pageName, so the two must
        // stay paired.
        TCAgent.onPageStart(mContext, pageName);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPageEnd(mContext, pageName);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs after each invalidateOptionsMenu from onOptionsItemSelected, and the two
        // action_screen items swap visibility to match the mode. Entering range mode resets the
        // pickers to now and queries page 1.
        if (isMenuShuffle) {
            menu.findItem(R.id.action_screen_one).setVisible(false);
            menu.findItem(R.id.action_screen_two).setVisible(true);
            mStartDate.setText(DateUtil.currentDate());
            mStartTime.setText(DateUtil.currentTime());
            mEndDate.setText(DateUtil.currentDate());
            mEndTime.setText(DateUtil.currentTime());
            startTime = DateUtil.currentDatetime();
            endTime = DateUtil.currentDatetime();
            pageIndex = 1;
            getData();
        } else {
            menu.findItem(R.id.action_screen_one).setVisible(true);
            menu.findItem(R.id.action_screen_two).setVisible(false);
            // Back in day mode, the last calendar day is reloaded. The first call happens when the
            // menu is first built, and is skipped because initData has already loaded today.
            if (!isFristOpen){
                showDate(mCalendar);
            }else {
                isFristOpen=false;
            }

        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * True until onPrepareOptionsMenu's first day-mode call clears it.
     */
    private boolean isFristOpen=true;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_screen_one:
                // Only the flag and the layouts change here. The query itself runs from
                // onPrepareOptionsMenu once invalidateOptionsMenu has the menu rebuilt.
                isMenuShuffle = true;
                mSelectDateTwoLayout.setVisibility(View.VISIBLE);
                mSelectDateLayout.setVisibility(View.GONE);
                invalidateOptionsMenu();
                break;
            case R.id.action_screen_two:
                isMenuShuffle = false;
                mSelectDateTwoLayout.setVisibility(View.GONE);
                mSelectDateLayout.setVisibility(View.VISIBLE);
                invalidateOptionsMenu();
                break;
            case R.id.action_search:
                searchView.openSearch();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_start_date:
                DatePickerDialog dateDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int start_year, int start_month, int start_day) {
                        // DatePicker months are 0-based, so 1 is added and single digits are
                        // zero-padded. For example, month 2 and day 5 give "-03-05".
                        startTime = start_year + "-" + ((start_month + 1) < 10 ? ("0" + (start_month + 1)) : (start_month + 1)) + "-" + (start_day < 10 ? ("0" + start_day) : start_day);
                        startTime1 = startTime;
                        mStartDate.setText(start_year + "年" + ((start_month + 1) < 10 ? ("0" + (start_month + 1)) : (start_month + 1)) + "月" + (start_day < 10 ? ("0" + start_day) : start_day) + "日");
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
                // The latest selectable date is the present moment plus one minute, which keeps
                // future days out of the range.
                dateDialog.getDatePicker().setMaxDate((new Date()).getTime()+60*1000);
                dateDialog.show();
                break;
            case R.id.tv_start_time:
                TimePickerDialog timeDialog = new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        // Builds a zero-padded 24-hour "HH:mm" string; getData reads this text
                        // straight into the query, e.g. 9 and 5 become "09:05".
                        mStartTime.setText((hour < 10 ? ("0" + hour) : hour) + ":" + (minute < 10 ? ("0" + minute) : minute));
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                timeDialog.show();
                break;
            case R.id.tv_end_date:
                DatePickerDialog dateDialog1 = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int end_year, int end_month, int end_day) {
                        // Same formatting as the start date. Only endTime and the end label
                        // change, so start and end can be set separately before submit.
                        endTime = end_year + "-" + ((end_month + 1) < 10 ? ("0" + (end_month + 1)) : (end_month + 1)) + "-" + (end_day < 10 ? ("0" + end_day) : end_day);
                        endTime1 = endTime;
                        mEndDate.setText(end_year + "年" + ((end_month + 1) < 10 ? ("0" + (end_month + 1)) : (end_month + 1)) + "月" + (end_day < 10 ? ("0" + end_day) : end_day) + "日");
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
                dateDialog1.getDatePicker().setMaxDate((new Date()).getTime()+60*1000);
                dateDialog1.show();
                break;
            case R.id.tv_end_time:
                TimePickerDialog timeDialog1 = new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        // Sets the end time of day, read by getData only while the all-day switch
                        // is off.
                        mEndTime.setText((hour < 10 ? ("0" + hour) : hour) + ":" + (minute < 10 ? ("0" + minute) : minute));
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                timeDialog1.show();
                break;
        }
    }

}
