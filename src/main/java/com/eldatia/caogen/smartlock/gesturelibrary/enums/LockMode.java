/*
 * Names the four gesture-password operations: setting, editing, verifying and clearing a password.
 */
package com.eldatia.caogen.smartlock.gesturelibrary.enums;

public enum LockMode {
    /**
     * 设置手势密码
     */
    SETTING_PASSWORD,
    /**
     * 编辑手势密码
     */
    EDIT_PASSWORD,
    /**
     * 验证手势密码
     */
    VERIFY_PASSWORD,
    /**
     * 清除手势密码
     */
    CLEAR_PASSWORD,
}
