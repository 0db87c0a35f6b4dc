/*
 * Serializable profile of the signed-in user: ids and contact details, an access token, and
 * settings for automatic locking and the gesture password. isAutomaticLock and
 * isOpenGesturePassword are strings rather than booleans, so callers compare them as text.
 */
package com.eldatia.caogen.smartlock.model;

import java.io.Serializable;

public class UserBean implements Serializable {
    private String userId;
    /**
     * An ordinary field, so serializing this object writes the token along with the profile.
     */
    private String token;
    private String mobile;
    private String userName;
    private String userImage;
    private String isAutomaticLock;
    private String isOpenGesturePassword;
    /**
     * Also an ordinary string field, so it is written out with the rest of the object when
     * serialized.
     */
    private String gesturePassword;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserImage() {
        return userImage;
    }

    public void setUserImage(String userImage) {
        this.userImage = userImage;
    }

    public String getIsAutomaticLock() {
        return isAutomaticLock;
    }

    public void setIsAutomaticLock(String isAutomaticLock) {
        this.isAutomaticLock = isAutomaticLock;
    }

    public String getIsOpenGesturePassword() {
        return isOpenGesturePassword;
    }

    public void setIsOpenGesturePassword(String isOpenGesturePassword) {
        this.isOpenGesturePassword = isOpenGesturePassword;
    }

    public String getGesturePassword() {
        return gesturePassword;
    }

    public void setGesturePassword(String gesturePassword) {
        this.gesturePassword = gesturePassword;
    }
}
