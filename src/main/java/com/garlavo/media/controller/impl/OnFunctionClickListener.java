/*
 * Lets any object take a view's click by calling one of its public, no-argument methods, named as
 * a string. The name is looked up by reflection on each click.
 */
package com.garlavo.media.controller.impl;

import android.view.View;

import com.garlavo.media.core.MediaLog;

import java.lang.reflect.Method;

/**
 * make a normal object can accept view.onClick callback.
 */

public class OnFunctionClickListener implements View.OnClickListener {

    private final Object mTarget;

    private final String mFunction;

    OnFunctionClickListener(Object target, String function) {
        this.mTarget = target;
        this.mFunction = function;
    }

    @Override
    public void onClick(View v) {
        Object target = mTarget;
        String function = generateFunction(mFunction);
        try {
            Class<?> cls = target.getClass();
            // getMethod finds only public methods with no parameters, inherited ones included. A
            // missing method or an exception it throws is caught, and it is logged only when media
            // logging is enabled.
            Method method = cls.getMethod(function);
            method.invoke(target);
        } catch (Exception e) {
            if (MediaLog.isLoggingEnabled()) {
                MediaLog.e(getClass().getSimpleName(), "Failed to execute function: " + function);
            }
        }
    }

    /**
     * Cuts the name at its last "(" and trims it. Example: " pause() " becomes "pause".
     */
    private static String generateFunction(String func) {
        int limit = func.lastIndexOf('(');
        if (limit != -1) {
            func = func.substring(0, limit);
        }
        return func.trim();
    }
}
