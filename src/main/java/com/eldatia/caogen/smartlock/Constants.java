/*
 * Holds app-wide values as static fields and has no methods: server endpoint strings, user-facing
 * Chinese error messages, key strings, integer event and mode codes, and two boolean flags. Each
 * endpoint joins one of two bases with a path. Most use BASEHTTP, while the lock-opening and
 * door-authorisation group uses BASE_OUT_HTTP, so changing a base moves its whole group. All
 * fields are set when the class loads. BASE_FILE_PATH is the only one computed from a platform
 * call: it appends the separator and "lock/" to the external storage path, so
 * "/storage/emulated/0" becomes "/storage/emulated/0/lock/".
 */
package com.eldatia.caogen.smartlock;

import android.os.Environment;

import java.io.File;

public class Constants {

    //默认key
    public static String INTENT_SECONDACTIVITY_KEY = "INTENT_SECONDACTIVITY_KEY_MAP";

    /**
     * Like INTENT_SECONDACTIVITY_KEY above, this field is not final, so any code can reassign it
     * at run time and every later reader sees the new value. Because it is not a compile-time
     * constant, readers fetch it from this class each time instead of having the string copied
     * into their own class.
     */
    public static String PASS_KEY = "saveLockKey";

    /**
     * SDCARD路径
     */
    public static final String BASE_FILE_PATH = Environment.getExternalStorageDirectory()
            .getPath()
            + File.separator + "lock/";

    /**
     * The strings from here to NETWORK_CONNECT_ERROR are display text rather than keys, so
     * rewording one changes only what the user reads. MAIN_LOCATION_ERROR differs from
     * LOCATION_ERROR in that its text also reports a switch to a default city.
     */
    public static final String NAVIGATION_PARAMS_ERROR = "导航参数传递出错";

    public static final String ROOM_DETAIL_ERROR = "获取房源详情失败，请重试！";

    public static final String SERVER_BUSY_ERROR = "服务器繁忙，请稍后重试！";

    public static final String NO_BAIDUMAP_CLIENT_ERROR = "手机上没有安装百度地图客户端";

    public static final String MAIN_LOCATION_ERROR = "获取定位信息失败,已经默认为您切换到杭州市";

    public static final String LOCATION_ERROR = "获取定位信息失败，请检查gps或网络是否开启";

    public static final String NETWORK_CONNECT_ERROR = "网络连接失败，请检查您的网络后再重试!";

    /**
     * If these PREF_ strings are used to write and read stored values, then changing a string
     * value (not the field name) stops lookups from matching anything saved under the old string.
     */
    public static final String PREF_ISFRIST_LOGIN = "isfrist_login";

    public static final String DEFAULT_PREF = "UZU";

    public static final String PREF_USER_PHONE = "user_phone";

    public static final String PREF_USER_ID = "uid";

    public static final String PREF_USER_TOKEN = "user_token";

    public static final String PREF_IS_ADD_TIP = "is_add_tip";

    public static final String PREF_IS_AUTO_OPENLOCK = "is_auto_openlock";

    public static final String PREF_IS_HOME_TIP = "is_home_tip";

    public static final String PREF_USER_PHOTO = "user_photo";

    public static final String PREF_USER_NAME = "user_name";

    public static final String PREF_IS_OPEN_FINGER_PWD = "is_open_pwd";

    public static final String PREF_IS_FINGER_PWD_ERROR = "pwd_error";


    /**
     * BASEHTTP is a compile-time constant, and so is every URL built from it with + and a literal,
     * so the compiler copies the full string into each class that reads it. After changing this
     * base, recompile every user, not only this class. The base ends with a slash because paths
     * are appended directly, for example BASEHTTP + "sms/requestSmsCode".
     */
    public static final String BASEHTTP = "https://www.lock-server.example/";

    /**
     * Only OPEN_LOCK_URL and the three door-authorisation URLs near the end are built on this
     * base, for example base + "lock/openLock". Like BASEHTTP, it must keep its trailing slash for
     * that joining to produce a valid path.
     */
    public static final String BASE_OUT_HTTP = "https://192.168.21.35:8080/api/";

    /** 登录,注册的短信验证码*/
    public static final String GET_SMS_CODE_URL = BASEHTTP + "sms/requestSmsCode";

    /** 用户验证码登录*/
    public static final String LOGIN_BY_CODE_URL = BASEHTTP + "userInfo/login";

    /** 用户注销*/
    public static final String USER_LOGOUT_URL = BASEHTTP + "userInfo/logout";

    /** 获取历史开锁记录*/
    public static final String GET_HISTORY_LIST_URL = BASEHTTP + "userRecord/queryLockOpenRecord";

    /** 获取锁列表*/
    public static final String GET_GATE_LOCK_URL = BASEHTTP + "lock/queryLockByPage";

    /** 修改锁名称*/
    public static final String EDIT_LOCK_NAME_URL = BASEHTTP + "lock/changeLockName";

    /** 设置锁已经升级*/
    public static final String UPDATE_VERSION_URL = BASEHTTP + "lock/setLockUpgraded";

    /** 新增锁*/
    public static final String ADD_LOCK_URL = BASEHTTP + "gateway/bind";

    /** 解绑锁*/
    public static final String UNBIND_LOCK_URL = BASEHTTP + "gateway/unbind/";

    /** 获取锁最新固件列表*/
    public static final String GET_FIMWARE_LIST_URL = BASEHTTP + "firmware/getFimwares";

    /** 上传用户头像*/
    public static final String UPLOAD_USER_HEAD = BASEHTTP + "userInfo/uploadUserAvatar";

    /** 添加开锁记录*/
    public static final String UPDATE_OPEN_KEY_URL = BASEHTTP + "userRecord/addRecord";

    /** 获取用户指纹列表*/
    public static final String GET_FINGER_KEY_LIST_URL = BASEHTTP + "fingerMarkKey/getFingerMarkKeys";

    /** 检查指纹昵称*/
    public static final String CHECK_NICKNAME_URL = BASEHTTP + "fingerMarkKey/checkNickname";

    /** 添加指纹*/
    public static final String ADD_FINGER_KEY_URL = BASEHTTP + "fingerMarkKey/addFingerMarkKey";

    /** 删除指纹*/
    public static final String DELETE_FINGER_KEY_URL = BASEHTTP + "fingerMarkKey/delFingerMarkKey";

    /** 修改指纹*/
    public static final String EDITE_FINGER_KEY_URL = BASEHTTP + "fingerMarkKey/updateFingerMarkKey";

    /** 同步指纹信息*/
    public static final String FINGER_SYNC_URL = BASEHTTP + "fingerMarkKey/syncFingerprint";

    /** 删除钥匙*/
    public static final String DELETE_KEY_URL = BASEHTTP + "userKey/delUserKey";

    /** 删除自己的钥匙*/
    public static final String DELETE_SELF_KEY_URL = BASEHTTP + "userKey/delKey";

    /** 修改钥匙*/
    public static final String EDITE_PHONE_KEY_URL = BASEHTTP + "userKey/updateUserKeyInfo";

    /** 修改手势密码*/
    public static final String UPDATE_GESTURE_PASSWORD = BASEHTTP + "userInfo/updateGesturePassword";

    /** 设置用户是否自动锁*/
    public static final String SET_IS_AUTOMATICLOCK = BASEHTTP + "userInfo/setIsAutomaticLock";

    /**
     * Carries no description. It shares the "userInfo/" prefix with LOGIN_BY_CODE_URL but ends in
     * a different path, "userLogin".
     */
    public static final String ELDATIA_LOGIN_URL = BASEHTTP + "userInfo/userLogin";

    /** 新增锁 */
    public static final String ELDATIA_ADD_LOCK = BASEHTTP + "lock/addLock";

    /** 发送二级钥匙给他人*/
    public static final String SEND_KEY_SENCOND_URL = BASEHTTP + "userKey/sendSecondLevelKey";

    /** 修改用户信息*/
    public static final String UPDATE_USER_NAME = BASEHTTP + "userInfo/updateUserInfo";

    //获得用户所有钥匙
    public static final String GET_ALL_KEYS = BASEHTTP + "userKey/queryKeys";

    /** 获得用户其他人的钥匙*/
    public static final String GET_OTHER_KEY_LIST = BASEHTTP + "userKey/queryKey2Other";

    //设置钥匙常用
    public static final String SETKEY_ISCOMMON = BASEHTTP + "userKey/setKeyIsCommonlyUsed";

    // 获得常用钥匙
    public static final String GET_NONEL_KEY_LIST = BASEHTTP + "userKey/getCommonlyUsedKey";

    // 设置钥匙置顶
    public static final String SET_KEY_TOP = BASEHTTP + "userKey/setKey2Top";

    // 过期的钥匙
    public static final String GET_EXPIRED_KEY = BASEHTTP + "userKey/queryLockExpiredKey";

    //发送锁钥匙
    public static final String SEND_KEY_URL = BASEHTTP + "userKey/sendLockKey";

    //清除用户的过期钥匙
    public static final String CLEAR_EXPIRE_KEY = BASEHTTP + "userKey/clearExpireKey";

    //查询第一级钥匙列表（我的钥匙列表）
    public static final String GET_PHONE_LIST_URL = BASEHTTP + "userKey/lock_onelevel_keys";

    //查询二级分享钥匙列表
    public static final String GET_PHONE_SECOND_URL = BASEHTTP + "userKey/second_share_keys";

    //验证APP是否有更新
    public static final String CHECK_VERSION_URL = BASEHTTP + "version/checkUpdateVersion";

    /** 修改键盘密码**/
    public static final String EDITE_KEYBORD_PWD_KEY_URL = BASEHTTP+"keybordKeyInfo/updateKeybordPassword";

    /**
     * Among the gateway URLs, UNBIND_LOCK_URL and UNBIND_GATE hold the identical string. Those two
     * and UNLOCK_URL end in a slash, while this one and the others do not.
     */
    public static final String GET_GATE_URL = BASEHTTP + "gateway/user/list";

    // 根据锁ID获取待下发的密码钥匙
    public static final String GET_UNSEND_KEY_LIST = BASEHTTP + "keybordKeyInfo/getUnSendedKeybordKeyListByLockId";

    //修改网关信息
    public static final String UPDATE_GATEWAY_URL = BASEHTTP + "gateway/updateGateway";

    //绑定网关
    public static final String ADDGATE_URL = BASEHTTP + "gateway/add";

    //解绑网关
    public static final String UNBIND_GATE = BASEHTTP + "gateway/unbind/";

    //网关开门
    public static final String UNLOCK_URL = BASEHTTP + "gateway/unlock/";

    //获取密码钥匙列表
    public static final String GET_PWD_KEY_LIST = BASEHTTP + "keybordKeyInfo/queryKeybordKeyInfo2Admin";

    //删除密码钥匙
    public static final String DETELE_PWD_KEY_URL = BASEHTTP + "keybordKeyInfo/deleteKeybord";

    //添加密码钥匙
    public static final String ADD_PWD_KEY_URL = BASEHTTP + "keybordKeyInfo/addKeybordInfo";

    //重置密码钥匙
    public static final String RESET_PWD_KEY_URL = BASEHTTP + "keybordKeyInfo/resetKey";

    //修改密码钥匙
    public static final String EDITE_PWD_KEY_URL = BASEHTTP + "keybordKeyInfo/updateKeybord";

    //获取未读的消息条数
    public static final String GET_UNREADNEWS_COUNT = BASEHTTP + "news/getUnReadNewsCount";

    //激活网关上的密码键盘密码
    public static final String ACTIVE_PWD_KEY_URL = BASEHTTP + "keybordKeyInfo/activeKey";

    //添加意见反馈
    public static final String ADD_FEEDBACK_URL = BASEHTTP + "feedback/addFeedback";

    //分页获取消息列表
    public static final String GET_MESSAGE_LIST_URL = BASEHTTP + "news/queryNewsByPage";

    //开锁
    public static final String OPEN_LOCK_URL = BASE_OUT_HTTP + "lock/openLock";

    //添加门禁授权
    public static final String ADD_DOORAUTH_URL = BASE_OUT_HTTP + "lock/addDoorAuth";

    //删除门禁授权
    public static final String DEL_DOORAUTH_URL = BASE_OUT_HTTP + "lock/delDoorAuth";

    //修改门禁授权
    public static final String UPDATE_DOORAUTH_URL = BASE_OUT_HTTP + "lock/updDoorAuth";

    //设置用户保存手势密码
    public static final String ADD_GESTURE_PASSWORD = BASEHTTP + "userInfo/addGesturePassword";



    /**
     * The event codes run from 100 to 112 and are all distinct, so code comparing against them can
     * tell each one apart. No field here takes 102, and a new code needs a value not already used.
     */
    public static final int EVENT_EDITE_LOCK_NAME = 100;

    public static final int EVENT_EDITE_USER_NAME = 101;

    public static final int EVENT_EDITE_SEND_KEY = 103;

    public static final int EVENT_EDITE_PWD_KEY = 104;

    public static final int EVENT_EDITE_KEY = 105;

    public static final int EVENT_ADD_KEY = 106;

    public static final int EVENT_ADD_FINGER = 107;

    public static final int EVENT_FIRMWARE_SUCCESS = 108;

    public static final int EVENT_EDIT_FINGER_PWD = 109;

    public static final int EVENT_GET_UNREAD_COUNT = 110;

    public static final int EVENT_ADD_GATELOCK = 111;

    public static final int EVENT_ADD_PWD_KEY = 112;

    /**
     * MODE_MANUAL is 0 and MODE_AUTO is 1, so an int holding any other value matches neither mode.
     */
    public static final int MODE_AUTO = 1;

    public static final int MODE_MANUAL = 0;

    /**
     * Both flags start as false and stay false until some code assigns them. They live only in
     * memory, so they return to false whenever the process starts again, and every class in the
     * process reads and writes the same copy.
     */
    public static boolean isInAddFingerPage = false;

    public static boolean isOpenLock = false;

}
