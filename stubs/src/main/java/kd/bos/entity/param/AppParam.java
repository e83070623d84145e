// Stand-in for the platform that loads these plug-ins (README, "Stand-ins").
package kd.bos.entity.param;

/**
 * Stand-in for the platform's application parameter key: app, org view type, account book.
 */
public class AppParam {
    private String appId;
    private String viewType;
    private Long actBookId;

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

    public void setActBookId(Long actBookId) {
        this.actBookId = actBookId;
    }
}
