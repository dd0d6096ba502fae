/*
 * Holds teacher-side host details and also acts as an ActiveAndroid row in the loginHistory table.
 * Only fields marked @Column are stored in that table: remember, Hostname, pwd, time and UniqueId.
 * The two ports, Cmd and the Ip list live only in memory. Fields marked @Expose are the ones Gson
 * handles when exposure filtering is on, and pwd maps to the JSON key Pwd. Two records count as
 * the same host when Hostname and UniqueId match, and both equals and hashCode follow that rule.
 */
package com.mirira.classassistant.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 组播用户返回信息
 */
@Table(name = "loginHistory")
public class MuticastInfo extends Model {

    /**
     * 点对点点播端口
     */
    @Expose
    private int PointPort;
    /**
     * 指令信道
     */
    @Expose
    private int CmdPort;

    /**
     * 上次点击记住密码
     */
    @Column
    private boolean remember;
    /**
     * 老师端计算机名
     */
    @Expose
    @Column
    private String Hostname;
    /**
     * 老师端密码
     */
    @Expose
    @Column
    @SerializedName("Pwd")
    private String pwd;

    /**
     * 最后上课时间
     */
    @Column
    private String time;

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getCmd() {
        return Cmd;
    }

    public void setCmd(String cmd) {
        Cmd = cmd;
    }

    /**
     * 组播指令
     */
    @Expose
    private String Cmd;

    public String getHostname() {
        return Hostname;
    }

    public void setHostname(String hostname) {
        Hostname = hostname;
    }

    /**
     * 老师端电脑唯一标示
     */
    @Column
    @Expose
    private String UniqueId;
    /**
     * IP地址列表
     */
    @Expose
    private List<String> Ip;

    public String getUniqueId() {
        return UniqueId;
    }

    public void setUniqueId(String uniqueId) {
        UniqueId = uniqueId;
    }

    public List<String> getIp() {
        return Ip;
    }

    public void setIp(List<String> ip) {
        Ip = ip;
    }

    public boolean isRemember() {
        return remember;
    }

    public void setRemember(boolean remember) {
        this.remember = remember;
    }

    /**
     * Compares only Hostname and UniqueId, each null-safe. Two records with the same host name and
     * id are equal even if their passwords, ports, times or ActiveAndroid row ids differ. A null
     * field matches only another null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MuticastInfo info = (MuticastInfo) o;

        if (Hostname != null ? !Hostname.equals(info.Hostname) : info.Hostname != null)
            return false;
        return UniqueId != null ? UniqueId.equals(info.UniqueId) : info.UniqueId == null;

    }

    @Override
    public int hashCode() {
        // Combines the same two fields, so equal records hash alike; e.g. a null Hostname with
        // UniqueId u gives 31 * 0 + u.hashCode(), which is just u.hashCode().
        int result = Hostname != null ? Hostname.hashCode() : 0;
        result = 31 * result + (UniqueId != null ? UniqueId.hashCode() : 0);
        return result;
    }

    public int getPointPort() {
        return PointPort;
    }

    public void setPointPort(int pointPort) {
        PointPort = pointPort;
    }

    public int getCmdPort() {
        return CmdPort;
    }

    public void setCmdPort(int cmdPort) {
        CmdPort = cmdPort;
    }

    @Override
    public String toString() {
        return "MuticastInfo{" +
                "Cmd='" + Cmd + '\'' +
                ", Hostname='" + Hostname + '\'' +
                ", UniqueId='" + UniqueId + '\'' +
                ", Ip=" + Ip +
                ", PointPort=" + PointPort +
                ", CmdPort=" + CmdPort +
                ", remember=" + remember +
                ", time='" + time + '\'' +
                ", pwd='" + pwd + '\'' +
                '}';
    }
}
