/*
 * Immutable description of a media source, holding a location string and an integer type, whose
 * text form is built on the first toString call and then reused.
 */
package com.garlavo.media.core.bean;

public class MediaInformation {

    public final String dataSource;

    public final int dataSourceType;

    private String mString;

    public MediaInformation(String dataSource) {
        // Type 0 falls to the unknown case in toString.
        this(dataSource, 0);
    }

    public MediaInformation(String dataSource, int dataSourceType) {
        this.dataSourceType = dataSourceType;
        this.dataSource = dataSource;
    }

    @Override
    public String toString() {
        // The first caller builds the text under the object lock, and later calls return the
        // cached string; both fields it reads are final, so the text never changes.
        if (mString == null) {
            synchronized (this) {
                if (mString == null) {
                    //@formatter:off
                    StringBuffer sb = new StringBuffer();
                    sb.append("url= '");
                    if (dataSource != null) sb.append(dataSource);
                    else sb.append("null");
                    sb.append("'");
                    sb.append(" type='");
                    // Type 1 prints normal, 2 prints live, and any other value prints unknown; a
                    // null source with type 2 gives url= 'null' type='live'.
                    switch (dataSourceType) {
                        case 1:
                            sb.append("normal");
                            break;
                        case 2:
                            sb.append("live");
                            break;
                        default:
                            sb.append("unknown");
                            break;
                    }
                    sb.append("'");
                    mString = sb.toString();
                    //@formatter:on
                }
            }
        }
        return mString;
    }

}
