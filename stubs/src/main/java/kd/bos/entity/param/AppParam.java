// Stand-in for the platform that loads these plug-ins (README, "Stand-ins").
package kd.bos.entity.param;

/**
 * Stand-in for the platform's application parameter key: app and org view type.
 */
public class AppParam {
    private String appId;
    private String viewType;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    /** Parameters here are not kept per account book, so the book is not needed. */
    public void setActBookId(Long actBookId) {
    }
}
