/*
 * Mutable pair of a filter name and a title name. toString joins them title first with no
 * separator, so title "news" and filter "hot" give "newshot".
 */
package com.velnetia.webapp.entity;

public class TitleViewTag {
    private String filterName;
    private String titleName;
    public TitleViewTag(String filterName,String titleName) {
        this.filterName = filterName;
        this.titleName = titleName;
    }
    public String getFilterName() {
        return filterName;
    }
    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }
    public String getTitleName() {
        return titleName;
    }
    public void setTitleName(String titleName) {
        this.titleName = titleName;
    }

    public String toString(){
        return titleName + filterName;
    }
}
