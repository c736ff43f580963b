package cn.elrotia.gaoshou.bean;

import java.io.Serializable;

/**
 * One book chapter: info is its HTML text.
 */
public class ChapterContent implements Serializable {
    public String info;
}
