/*
 * Runs the home screen: MainFragment sits inside a DrawerLayout whose four-item menu opens the
 * profile, lock list, gateway list and settings screens. On creation it asks for runtime
 * permissions, checks the app version, registers a receiver for close-system-dialogs broadcasts
 * and shows a tip dialog on first run. Each resume refreshes the avatar and name from
 * SharedPerefercesUtil and uploads cached open-history records from the local database. When every
 * upload in a batch succeeds, the cache is cleared and an EventBus event is posted. Responses come
 * back through mHandler into onHandleMessage by request code: 1001 for the version check and 1002
 * for uploads.
 */
package com.eldatia.caogen.smartlock.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.eldatia.caogen.smartlock.Constants;
import com.eldatia.caogen.smartlock.MyApplication;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.adapter.ViewHolder;
import com.eldatia.caogen.smartlock.adapter.abslistview.CommonAdapter;
import com.eldatia.caogen.smartlock.db.OpenHistoryBeanDao;
import com.eldatia.caogen.smartlock.dialog.TipDialog;
import com.eldatia.caogen.smartlock.fragment.MainFragment;
import com.eldatia.caogen.smartlock.model.BaseResultBean;
import com.eldatia.caogen.smartlock.model.EventBusBean;
import com.eldatia.caogen.smartlock.model.MenuBean;
import com.eldatia.caogen.smartlock.model.OpenHistoryBean;
import com.eldatia.caogen.smartlock.model.VersionBean;
import com.eldatia.caogen.smartlock.receiver.HomeKeyEventBroadCastReceiver;
import com.eldatia.caogen.smartlock.utils.AppUtils;
import com.eldatia.caogen.smartlock.utils.SharedPerefercesUtil;
import com.eldatia.caogen.smartlock.utils.network.RequestHandler;
import com.eldatia.caogen.smartlock.utils.ui.GlideCircleTransform;
import com.eldatia.caogen.smartlock.utils.ui.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.namee.permissiongen.PermissionFail;
import kr.co.namee.permissiongen.PermissionGen;
import kr.co.namee.permissiongen.PermissionSuccess;

@SuppressWarnings("deprecation")
public class MainActivity extends BaseActivity {
    private ImageView mHeadImg;
    private TextView mNameText;
    private ListView mListView;
    /**
     * Static so openDrawer() can be called without an instance. It refers to the drawer of the
     * most recently created MainActivity, until that one is destroyed.
     */
    private static DrawerLayout mDrawerLayout;
    /**
     * Added to content_view once in initView.
     */
    private MainFragment mainFragment;
    private BluetoothAdapter mBluetoothAdapter;
    private SharedPerefercesUtil sharedPerefercesUtil;
    private CommonAdapter<MenuBean> commonAdapter;
    private String pageName = "首页";
    final private int REQUEST_FINE_LOCATION = 1001;
    final private String ACCESS_FINE_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    private Context mContext;

    private HomeKeyEventBroadCastReceiver receiver;
    private boolean isExit = false;//double click exit
    /**
     * The order of these entries is the position order that onItemClick switches on.
     */
    private List<MenuBean> mMenuBeens = new ArrayList<>();
    private OpenHistoryBeanDao openHistoryBeanDao;
    /**
     * The batch loaded at the last qualifying resume; its size is the target that num and failed
     * are measured against.
     */
    private List<OpenHistoryBean> openHistoryBeens = new ArrayList<>();
    /**
     * Counts the current batch's uploads that came back as 1002 responses.
     */
    private int num = 0;
    /** Counts the current batch's uploads that failed to reach the server. */
    private int failed = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        MyApplication.getInstance().addActivity(this);
        mContext = this;
        initView();


    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(mContext).load(sharedPerefercesUtil.getString("user_photo", "")).centerCrop().placeholder(R.drawable.icon_default_avatar).transform(new GlideCircleTransform(mContext)).into(mHeadImg);
        mNameText.setText(sharedPerefercesUtil.getString("user_name", ""));

        // A resume reloads all cached records and sends one request per record, once every
        // upload of the last batch has answered. The cache is cleared only in the 1002 case, once
        // the response count equals the list size.
        if (num + failed == openHistoryBeens.size()) {
            // Example: a batch of 3 where 2 succeed and 1 fails leaves num=2, failed=1. The cache
            // is not cleared because num never reached 3. On the next resume 2+1 equals 3, so the
            // counters reset and all three records are reloaded and sent again. On the first
            // resume both counters and the list size are 0, so loading always happens then.
            num = 0;
            failed = 0;
            openHistoryBeens = openHistoryBeanDao.loadAll();
            if (openHistoryBeens.size() > 0) {
                for (OpenHistoryBean openHistoryBean : openHistoryBeens) {
                    uploadKeyHistory(openHistoryBean);
                }

            }
        }
    }

    private void initView() {
        // The DAO comes from the application's shared greenDAO session and reads and clears the
        // locally cached open records.
        openHistoryBeanDao = MyApplication.getInstance().getDaoSession().getOpenHistoryBeanDao();
        // Overwrites the static field, so openDrawer acts on the newest MainActivity's drawer.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerlayout);
        sharedPerefercesUtil = new SharedPerefercesUtil(mContext);
        mainFragment = new MainFragment();

        getSupportFragmentManager().beginTransaction().add(R.id.content_view, mainFragment).commit();

        mHeadImg = (ImageView) findViewById(R.id.iv_menu_head);
        mNameText = (TextView) findViewById(R.id.tv_user_name);
        mListView = (ListView) findViewById(R.id.menu_list);

        mMenuBeens.add(new MenuBean(R.drawable.icon_menu_person, "个人信息", false));
        mMenuBeens.add(new MenuBean(R.drawable.icon_menu_lock, "门锁列表", false));
        mMenuBeens.add(new MenuBean(R.drawable.icon_menu_gate, "网关列表", false));
        mMenuBeens.add(new MenuBean(R.drawable.icon_setting, "设置", false));
        commonAdapter = new CommonAdapter<MenuBean>(mContext, R.layout.item_menu, mMenuBeens) {
            @Override
            public void convert(ViewHolder holder, MenuBean menuBean) {
                holder.setImageResource(R.id.iv_menu, menuBean.getDrawableId());
                holder.setText(R.id.tv_menu, menuBean.getTitle());
            }
        };
        mListView.setAdapter(commonAdapter);

        mayRequestLocation();
        checkVersion();
        receiver = new HomeKeyEventBroadCastReceiver();
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 to 3 follow the mMenuBeens order: profile, locks, gateways,
                // settings. Each launch is gated by AppUtils.isNotFastClick.
                switch (position) {
                    case 0:
                        if (AppUtils.isNotFastClick()) {
                            startActivity(new Intent(mContext, UserDataActivity.class));
                        }

                        break;
                    case 1:
                        if (AppUtils.isNotFastClick()) {
                            startActivity(new Intent(mContext, LockListActivity.class));
                        }

                        break;
                    case 2:
                        if (AppUtils.isNotFastClick()) {
                            startActivity(new Intent(mContext, MyGateWayListActivity.class));
                        }

                        break;
                    case 3:
                        if (AppUtils.isNotFastClick()) {
                            startActivity(new Intent(mContext, SettingActivity.class));
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        // The flag is saved before the dialog shows, so the two tip pictures appear only on the
        // first creation after install.
        if (!sharedPerefercesUtil.getBloolean("is_home_tip", false)) {
            sharedPerefercesUtil.saveParam("is_home_tip", true);
            List<Integer> picList = new ArrayList<>();
            picList.add(R.drawable.icon_tip_one);
            picList.add(R.drawable.icon_tip_two);
            TipDialog tipDialog = new TipDialog();
            Bundle bundle = new Bundle();
            // The cast holds because picList was built as an ArrayList.
            bundle.putIntegerArrayList("PIC", (ArrayList<Integer>) picList);
            tipDialog.setArguments(bundle);
            tipDialog.show(getFragmentManager(), "tip");
        }
    }

    /**
     * Posts one cached record with its lock id, battery energy and the stored user id, which falls
     * back to "0" when no uid is saved. The "record" flag in the Bundle lets the -2 case tell
     * upload failures apart from a failed version check.
     */
    private void uploadKeyHistory(OpenHistoryBean openHistoryBean) {
        Map params = new HashMap<>();
        params.put("lockId", openHistoryBean.getLockId());
        params.put("userId", sharedPerefercesUtil.getLong("uid", 0) + "");
        params.put("records", openHistoryBean.getData());
        params.put("lockEnergy", openHistoryBean.getEnergy());
        Bundle data = new Bundle();
        data.putBoolean("record", true);
        // Sent without a dialog; a successful reply returns as what 1002 and increments num.
        RequestHandler.addRequest(mContext, 0, mHandler, 1002, data, "https://www.smartlock-api.example/userRecord/addRecord", params, null);
    }

    private void checkVersion() {
        Map params = new HashMap<>();
        params.put("type", "1");
        // Sends the installed versionCode as a string, or "0" when getVersion fails.
        params.put("versionOrder", getVersion() + "");
        RequestHandler.addRequest(mContext, 0, mHandler, 1001, null, "https://www.smartlock-api.example/version/checkUpdateVersion", params, null);
    }

    /**
     * Reads versionCode from the package manager; any exception is printed and 0 is returned.
     */
    public int getVersion() {
        int versionCode = 0;
        try {
            // ---get the package info---
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            versionCode = pi.versionCode;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    @Override
    public void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        switch (msg.what) {
            case 1001:
                String json = msg.obj.toString();
                if (!TextUtils.isEmpty(json)) {
                    BaseResultBean baseResultBean = JSON.parseObject(json, BaseResultBean.class);
                    final VersionBean versionBean = JSON.parseObject(baseResultBean.getResultData(), VersionBean.class);
                    // Only status "3" shows the update dialog. Both buttons finish this activity,
                    // and "update" first opens the returned URL in a viewer.
                    if (versionBean != null && "3".equals(versionBean.getStatus())) {
                        new AlertDialog.Builder(mContext, -1)
                                .setTitle("更新提示")
                                .setMessage("新版本给您更好的使用体验")
                                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Uri uri = Uri.parse(versionBean.getUrl());
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(intent);
                                        MainActivity.this.finish();
                                    }
                                })
                                .setNegativeButton("取消",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.dismiss();
                                                MainActivity.this.finish();
                                            }
                                        }).create().show();
                    }
                }

                break;
            case 1002:
                num++;
                // Deletion and the EVENT_ADD_KEY post happen only when successes equal the batch
                // size, so a batch with any failure stays cached for resending.
                if (num == openHistoryBeens.size()) {
                    EventBus.getDefault().post(new EventBusBean(Constants.EVENT_ADD_KEY, ""));
                    openHistoryBeanDao.deleteAll();
                }


                break;
            // Any -1 response shows the server message, or a fallback text when it is empty, and
            // then finishes this activity, whichever request produced it.
            case -1:
                String errorMsg = msg.obj.toString();
                if (TextUtils.isEmpty(errorMsg)) {
                    ToastUtil.show("验证版本失败");
                } else {
                    ToastUtil.show(errorMsg);
                }
                finish();
                break;
            case -2:
                // A failed upload counts as answered, so the next resume sends the batch again.
                if (msg.getData().getBoolean("record")) {
                    failed++;
                }
                ToastUtil.show("网络连接失败");
                break;
            default:
                break;
        }
    }

    /**
     * Toggles the left drawer through the static reference. It needs a live MainActivity, because
     * onDestroy may set the field to null.
     */
    public static void openDrawer() {
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            mDrawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        // The field is cleared only if it still holds this instance's drawer, so destroying an
        // older activity does not clear a newer one's reference.
        if (mDrawerLayout == findViewById(R.id.drawerlayout)) {
            mDrawerLayout = null;
        }

    }


    /**
     * 请求所需的运行时权限
     *
     * @return 系统版本低于 23 时返回 true
     */
    @SuppressLint("WrongConstant")
    private boolean mayRequestLocation() {
        // Below API 23 permissions are granted at install time, so it returns true and requests
        // nothing.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return true;
        }
        // Request code 100 links this request to the @PermissionSuccess and @PermissionFail
        // methods below.
        PermissionGen.needPermission(MainActivity.this, 100,
                new String[]{
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA
                }
        );
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes the results to PermissionGen, which calls the annotated method for request code
        // 100.
        PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    //成功的回调
    @PermissionSuccess(requestCode = 100)
    public void doSomething() {

    }

    //失败的回调
    @PermissionFail(requestCode = 100)
    public void doFailSomething() {
        // Any denied permission closes the home screen.
        ToastUtil.show("获取权限失败");
        this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open drawer and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitBy2Click();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The first press sets isExit and schedules a Timer task that clears it after 2000 ms on the
     * timer's thread. A second press inside that window finishes the activity and ends the process
     * with System.exit(0).
     */
    private void exitBy2Click() {
        Timer tExit;
        if (!isExit) {
            isExit = true;
            ToastUtil.show("再按一次退出程序");
            tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false;
                }
            }, 2000);
        } else {
            finish();
            System.exit(0);
        }
    }

}
