/*
 * Holds only the phone number; fastjson ignores other fields in the stored user JSON.
 */
package com.mirarex.usbcamlive.dto;

/**
 * 登录用户，由服务器返回的JSON（fastjson）解析而来。
 */
public class User {

    private String phone;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
