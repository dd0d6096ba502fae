/*
 * Describes a menu entry by name, two int resource ids for its normal and pressed states, and a
 * one-byte code. Equality and hashing are keyed to normalIdRes alone.
 */
package com.mirira.classassistant.model;

public class SimpleMenu {
    private String name;
    private int normalIdRes;
    private int pressedIdRes;
    private byte code;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNormalIdRes() {
        return normalIdRes;
    }

    public void setNormalIdRes(int normalIdRes) {
        this.normalIdRes = normalIdRes;
    }

    public int getPressedIdRes() {
        return pressedIdRes;
    }

    public void setPressedIdRes(int pressedIdRes) {
        this.pressedIdRes = pressedIdRes;
    }

    public byte getCode() {
        return code;
    }

    public void setCode(byte code) {
        this.code = code;
    }

    /**
     * Only normalIdRes is compared, so entries that share it are equal even with different names,
     * codes or pressed ids, and a HashSet keeps just one of them.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SimpleMenu that = (SimpleMenu) o;

        return normalIdRes == that.normalIdRes;

    }

    @Override
    public int hashCode() {
        // Returns normalIdRes directly, which matches equals because it is the one compared field.
        return normalIdRes;
    }
}
