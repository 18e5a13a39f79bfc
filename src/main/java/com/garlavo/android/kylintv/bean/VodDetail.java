/*
 * A serializable JSON bean for one video-on-demand program. The AutoFill annotations tell the
 * parser to read each field from the "program" object. The name and the full description each list
 * three locale-suffixed keys in multiKeys. imageBase carries no AutoFill annotation, unlike the
 * other fields.
 */
package com.garlavo.android.kylintv.bean;

import com.garlavo.android.common.parser.IJSONObject;
import com.garlavo.android.common.util.AutoFill;

import java.io.Serializable;

/**
 * VodDetail，互动点播的详细信息
 *
 */
public class VodDetail implements IJSONObject, Serializable {

    private static final long serialVersionUID = -1918432888031333647L;

    private String imageBase;
    /**
     * 长描述（Long desctiption of VOD）
     * Type: String
     */
    @AutoFill(multiKeys = {"full_description_en_us", "full_description_zh_cn", "full_description_zh_hk"},
            path = "program")
    private String fullDescription;
    /**
     * 节目名称
     * type：String
     */
    @AutoFill(multiKeys = {"name_en_us", "name_zh_cn", "name_zh_hk"},
            path = "program")
    private String name;
    /**
     * 点播节目ID
     * type:String
     */
    @AutoFill(path = "program", key = "id")
    private String id;
    /**
     * 点播节目价格
     * type: double
     */
    @AutoFill(key = "price", path = "program")
    private double price;
    /**
     * 点播节目制作日期
     * type: String
     */
    @AutoFill(key = "release_date", path = "program")
    private String releaseDate;

    /**
     * 当所有剧集在同一个VOD条目上时
     * integer，表明vod end点的集数。
     */
    @AutoFill(key = "prog_episodes", path = "program")
    private int progEpisodes;
    /**
     * 集锦url，没有data/endpoint
     */
    @AutoFill(path = "program", key = "sceneurl")
    private String[] sceneurl;

    public String getImageBase() {
        return imageBase;
    }

    public void setImageBase(String imageBase) {
        this.imageBase = imageBase;
    }

    public String getFullDescription() {
        return fullDescription;
    }

    public void setFullDescription(String fullDescription) {
        this.fullDescription = fullDescription;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public int getProgEpisodes() {
        return progEpisodes;
    }

    public void setProgEpisodes(int progEpisodes) {
        this.progEpisodes = progEpisodes;
    }


    public String[] getSceneurl() {
        return sceneurl;
    }

    public void setSceneurl(String[] sceneurl) {
        this.sceneurl = sceneurl;
    }
}
