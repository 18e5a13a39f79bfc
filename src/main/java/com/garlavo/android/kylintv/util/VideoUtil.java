package com.garlavo.android.kylintv.util;

import android.os.Bundle;

import com.garlavo.android.common.extra.Extras;
import com.garlavo.android.framework.activity.BaseActivity;
import com.garlavo.android.kylintv.CONSTANT;

import java.util.HashMap;

public class VideoUtil {
    public static final String getId(String id, boolean isProgram) {
        if (id != null) {
            id = id.trim();
            if (id.length() != 0) {
                return (isProgram ? "P_" : "C_" ) + id;
            }
        }
        return null;
    }

    public static void openVideo(final BaseActivity activity, final String url, final String id, final String description, final int type, HashMap mEventInfo){

        final Bundle extra = new Bundle();
        extra.putString(Extras.key(CONSTANT.K.VIDEO.URL), url);
        extra.putString(Extras.key(CONSTANT.K.VIDEO.ID), id);
        extra.putString(Extras.key(CONSTANT.K.VIDEO.DESCRIPTION), description);
        extra.putInt(Extras.key(CONSTANT.K.VIDEO.TYPE), type);
        if(mEventInfo.get("location") != null){
            extra.putString("location", mEventInfo.get("location").toString());
        }
        extra.putString("alias",mEventInfo.get("alias").toString());
        extra.putString("pid", mEventInfo.get("pid").toString());
        extra.putString("eid", mEventInfo.get("eid").toString());
        activity.startActivity("VideoPage", extra, true);
    }

    public static void openNewVideo(final BaseActivity activity, final String url, final String id, final String description, HashMap mEventInfo){

        final Bundle extra = new Bundle();
        extra.putString(Extras.key(CONSTANT.K.VIDEO.URL), url);
        extra.putString(Extras.key(CONSTANT.K.VIDEO.ID), id);
        extra.putString(Extras.key(CONSTANT.K.VIDEO.DESCRIPTION), description);
        if(mEventInfo.get("location") != null){
            extra.putString("location", mEventInfo.get("location").toString());
        }
        extra.putString("alias",mEventInfo.get("alias").toString());
        extra.putString("pid", mEventInfo.get("pid").toString());
        extra.putString("eid", mEventInfo.get("eid").toString());
        extra.putString("title", mEventInfo.get("title").toString());
        activity.startActivity("VideoPage", extra, true);
    }
}
