package com.garlavo.android.kylintv.bean.epg;

/**
 * The channels part of a guide reply.
 */
public class Channels {
}
