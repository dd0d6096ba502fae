/*
 * Holds an IP address list, a port and a password, each marked @Expose for Gson. With Gson's
 * default naming, the capitalized field names Ip, Port and Pwd are the JSON keys.
 */
package com.mirira.classassistant.model;

import com.google.gson.annotations.Expose;

import java.util.List;

public class ScannerInfo {


    /**
     * IP地址列表
     */
    @Expose
    private List<String> Ip;

    /**
     * 手机端专用端口
     */
    @Expose
    private int Port;

    /**
     * 扫二维码密码
     */
    @Expose
    private String Pwd;

    public List<String> getIp() {
        return Ip;
    }

    public void setIp(List<String> ip) {
        Ip = ip;
    }

    public int getPort() {
        return Port;
    }

    public void setPort(int port) {
        Port = port;
    }

    public String getPwd() {
        return Pwd;
    }

    public void setPwd(String pwd) {
        Pwd = pwd;
    }
}
