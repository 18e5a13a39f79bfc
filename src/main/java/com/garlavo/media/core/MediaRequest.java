/*
 * Describes one media source to open: its URL and optional content type, a start position, request
 * headers, key-redirect and DRM license details, an encryption object, ad slots, a free-form
 * parameter map, a maximum video bitrate and opaque tracking data. Most setters store the
 * reference they are given, and several return this so calls can be chained, as in new
 * MediaRequest(url).setContentType(MIME_DASH).setPosition(5000L). toString renders only the URI,
 * the content type and the parameters.
 */
package com.garlavo.media.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MediaRequest to describe the data source information.
 */
public class MediaRequest implements Serializable {

    /** RTMP mime type: RTMP stream data **/
    public static final String MIME_RTMP = "rtmp/*";
    /** MP4 mime type: Http stream data or local file **/
    public static final String MIME_MP4 = "video/mp4";
    /** Offline MP4 mime type **/
    public static final String MIME_OFFLINEMP4 = "video/mp4-offline";
    /** M3U8 mime type: Http stream data **/
    public static final String MIME_M3U8 = "application/x-mpegURL";
    /** DASH mime type: Http stream data **/
    public static final String MIME_DASH = "application/dash+xml";

    private String mDataSource;

    private String mContentType;
    private boolean mAdvertisementEnabled;
    private List<MediaAdvertisement.MediaAdSlot> mMediaAdSlots;

    /**
     * Boxed so that null can mean no start position was requested; setPosition and
     * setSeekWhenPrepared share this field.
     */
    private Long mPosition;
    private MediaEncryption mMediaEncryption;
    private Map<String, String> mRequestHeaders;
    private String mKeyRedirectUrl;
    private byte[] mKeyRedirectData;
    private String mLicenseServer;
    private String mActionToken;

    private HashMap<String, Object> mParameters;
    /**
     * Stays -1 until setMaxVideoBitrate stores another value.
     */
    private int mMaxVideoBitrate=-1;
    private Object mTrackingParams;

    public MediaRequest(String dataSource) {
        mDataSource = dataSource;
        // Advertisements start enabled for every new request.
        mAdvertisementEnabled=true;
    }

    public MediaRequest setDataSource(String url) {
        mDataSource =url;
        return this;
    }

    public String getDataSource(){
        return mDataSource;
    }

    /**
     * Set request headers for normal http requests
     **/
    public void setRequestHeaders(Map<String, String> headers) {
        mRequestHeaders = headers;
    }

    /**
     * Return request headers, if any
     *
     * @return request headers
     */
    public Map<String, String> getRequestHeaders() {
        return mRequestHeaders;
    }

    /**
     * @param keyRedirectUrl the key redirect server Url
     *
     * @param keyRedirectData the key redirect data
     */
    public void setKeyRedirect(String keyRedirectUrl, byte[] keyRedirectData) {
        mKeyRedirectUrl = keyRedirectUrl;
        // The array is kept by reference, so later changes to the caller's array show through
        // getKeyRedirectData.
        mKeyRedirectData = keyRedirectData;
    }

    /** get key redirect Server Url **/
    public String getKeyRedirectUrl() {
        return mKeyRedirectUrl;
    }

    /** get key redirect data **/
    public byte[] getKeyRedirectData() {
        return mKeyRedirectData;
    }

    public void setMediaEncryption(MediaEncryption mediaEncryption) {
        mMediaEncryption = mediaEncryption;
    }

    public MediaEncryption getMediaEncryption() {
        return mMediaEncryption;
    }

    /**
     * Set the seek position when the media is prepared, in milliseconds.
     */
    @Deprecated
    public MediaRequest setSeekWhenPrepared(Long seekWhenPrepared) {
        this.mPosition = seekWhenPrepared;
        return this;
    }

    /**
     * Return the seek position when the media is prepared, in milliseconds
     * @return the seek position when the media is prepared, in milliseconds.
     */
    @Deprecated
    public Long getSeekWhenPrepared() {
        return mPosition;
    }

    public MediaRequest setPosition(Long position) {
        // Delegates to the deprecated setter, so both names read and write the same mPosition;
        // null clears a position set earlier.
        setSeekWhenPrepared(position);
        return this;
    }

    public Long getPosition() {
        return getSeekWhenPrepared();
    }

    public MediaRequest setMediaAdvertisement(List<MediaAdvertisement.MediaAdSlot> advertisement) {
        // A null or empty list is ignored and leaves any slots set earlier in place. Otherwise a
        // copy is sorted by the slots' natural order, so the caller's list is neither reordered
        // nor shared. Example: [b, a] where a.compareTo(b) < 0 is stored as [a, b], while the
        // caller's list stays [b, a].
        if(advertisement!=null && !advertisement.isEmpty()){
            List<MediaAdvertisement.MediaAdSlot> clone = new ArrayList<MediaAdvertisement.MediaAdSlot>(advertisement);
            //make sure advertisement in right order
            Collections.sort(clone);
            mMediaAdSlots = clone;
        }
        return this;
    }

	public List<MediaAdvertisement.MediaAdSlot> getMediaAdvertisement() {
		return mMediaAdSlots;
	}

    public MediaRequest setContentType(String contentType) {
        mContentType = contentType;
        return this;
    }

    public String getContentType() {
        return mContentType;
    }

    public void setTrackingParams(Object trackingParams) {
        mTrackingParams = trackingParams;
    }

    public Object getTrackingParams() {
        return mTrackingParams;
    }

    public void setDRMLicense(String DRMLicenseServer, String actionToken) {
        this.mLicenseServer = DRMLicenseServer;
        this.mActionToken = actionToken;
    }

    public String getDRMLicenseServer() {
        return mLicenseServer;
    }

    public String getDRMToken() {
        return mActionToken;
    }

    public MediaRequest putParam(String name, Object value) {
        getParams().put(name, value);
        return this;
    }

    public Object getParam(String name) {
        // Reads without creating the map, so asking for a parameter before any putParam returns
        // null and allocates nothing.
        return mParameters != null ? mParameters.get(name) : null;
    }

    public Map<String, Object> getParams() {
        // Created on first use, so the returned map is never null and changes made through it are
        // kept in the request.
        if (mParameters == null) {
            mParameters = new HashMap<>();
        }
        return mParameters;
    }



    public int getMaxVideoBitrate() {
        return mMaxVideoBitrate;
    }

    public void setMaxVideoBitrate(int bitrate) {
        mMaxVideoBitrate = bitrate;
    }

    @Override
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        toString(stringBuffer, null);
        return stringBuffer.toString();
    }

    /**
     * When leading is non-null it starts each of the three header lines and is written twice
     * before each parameter entry. Example: a leading of two spaces with one parameter k=v gives
     * three lines that start with two spaces (uri, content type, parameters: {), then a line of
     * four spaces followed by k: v}, with the closing brace on that same line.
     */
    public void toString(StringBuffer buffer, String leading) {
        if (leading != null) {
            buffer.append(leading);
        }
        buffer.append("uri: '").append(mDataSource).append("'\n");
        if (leading != null) {
            buffer.append(leading);
        }
        buffer.append("content type: '").append(mContentType != null ? mContentType : "unspecified")
                .append("'\n");
        if (leading != null) {
            buffer.append(leading);
        }

        buffer.append("parameters: {");

        // With no parameters the output ends in parameters: {} on a single line.
        if (mParameters != null && !mParameters.isEmpty()) {
            String leadingPrefix = "\n";
            if (leading != null) {
                leadingPrefix += leading + leading;
            }
            // Entries come out in HashMap iteration order, which is not insertion order.
            for (Map.Entry<String, Object> entry : mParameters.entrySet()) {
                buffer.append(leadingPrefix)
                        .append(entry.getKey()).append(": ").append(entry.getValue());
            }
        }
        buffer.append("}");
    }

}
