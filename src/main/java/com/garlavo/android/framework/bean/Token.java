/*
 * Holds an int drawn from Random at construction; newToken replaces it with a fresh draw, setToken
 * with a given value, and getToken reads it.
 */
package com.garlavo.android.framework.bean;

import java.util.Random;

/**
 * 在需要有localLoader的Activity中，可以使用此Class标识当前请求身份，
 * 在timeout，或者组件全部resume的时候，重置此token。
 * 并在localLoader异步调用返回时，比较此token，身份不符时，不与处理
 */
public class Token {

    int token = new Random().nextInt();

    public int getToken() {
        return token;
    }

    public void setToken(int token) {
        this.token = token;
    }

    public void newToken() {
        token = new Random().nextInt();
    }
}
