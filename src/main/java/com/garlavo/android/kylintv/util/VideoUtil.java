/*
 * Sets up and opens videos in one of two ways. One opens the URL directly in a VideoView, wrapped
 * with QoS settings from the app config. The other starts the "VideoPage" activity with the video
 * fields and event info in a Bundle. getId turns a raw id into a prefixed program or channel id.
 */
package com.garlavo.android.kylintv.util;

import android.app.Activity;
import android.os.Bundle;

import com.garlavo.android.common.extra.Extras;
import com.garlavo.android.common.util.StringUtil;
import com.garlavo.android.framework.activity.BaseActivity;
import com.garlavo.android.framework.activity.BaseApplication;
import com.garlavo.android.framework.config.ConfigManager;
import com.garlavo.android.kylintv.CONSTANT;
import com.garlavo.media.core.bean.MediaInformation;
import com.garlavo.media.core.provider.impl.GarlavoMediaProvider;
import com.garlavo.media.core.widget.VideoView;

import java.util.HashMap;

public class VideoUtil {

    /**
     * Where and how often a video's quality of service is reported (the auth config's qos params).
     */
    public static class KylinTvQos {
        /**
         * True only when a non-blank qosServer is configured.
         */
        public boolean isQos;
        public String qosSiteID;
        public String description;
        /**
         * Reporting period read from config, or 0 when it is missing or not a number.
         */
        public long qosPeriodTime;
        public String qosServer;
    }

    /**
     * A video of the app: its id and description, and its QoS settings.
     */
    public static class KylinTvMediaInformation extends MediaInformation {
        public final String id;
        public final String description;
        public final KylinTvQos qos;

        public KylinTvMediaInformation(String dataSource, int dataSourceType, String id, String description, KylinTvQos qos) {
            super(dataSource, dataSourceType);
            this.id = id;
            this.description = description;
            this.qos = qos;
        }
    }

    /**
     * Gives the video view its media provider, which opens each video in a player that plays it.
     */
    public static void initVideoView(VideoView videoView) {
        videoView.setMediaProvider(new GarlavoMediaProvider());
    }

    /**
     * Opens the url in the video view, with its id, description and the app's QoS settings.
     */
    public static void openVideo(VideoView videoView, String url, String id, String description, int type) {
        // The video view's context must be an Activity, because it is cast to reach the
        // ConfigManager.
        ConfigManager configManager = BaseApplication.getConfigManager((Activity) videoView.getContext());
        KylinTvQos qos = new KylinTvQos();
        qos.qosServer = configManager.getValue("qosServer");
        qos.qosSiteID = configManager.getValue("qosSiteID");
        qos.isQos = !StringUtil.isBlankSpace(qos.qosServer);
        try {
            // Long.parseLong throws NumberFormatException for null as well as for non-numeric
            // text, so a missing or bad qosPeriodTime becomes 0.
            qos.qosPeriodTime = Long.parseLong(configManager.getValue("qosPeriodTime"));
        } catch (NumberFormatException e) {
            qos.qosPeriodTime = 0;
        }
        videoView.openVideo(new KylinTvMediaInformation(url, type, id, description, qos));
    }
    /**
     * Trims the id and prefixes "P_" for a program or "C_" otherwise, so " 42 " with isProgram
     * true gives "P_42". A null or all-blank id gives null.
     */
    public static final String getId(String id, boolean isProgram) {
        if (id != null) {
            id = id.trim();
            if (id.length() != 0) {
                return (isProgram ? "P_" : "C_" ) + id;
            }
        }
        return null;
    }

    /**
     * Starts VideoPage with url, id, description and type under Extras keys, plus location, alias,
     * pid and eid from the event info. location is optional, but alias, pid and eid must be
     * present because toString is called on them.
     */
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

    /**
     * Works like openVideo for an activity, but passes no type and also needs a "title" entry,
     * which is copied into the extras.
     */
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
