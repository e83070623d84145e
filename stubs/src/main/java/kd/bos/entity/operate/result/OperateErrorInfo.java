// Stand-in for the platform that loads these plug-ins (README, "Stand-ins").
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/**
 * Stand-in for one validation message: entity key, title (the bill number), message and level.
 */
public class OperateErrorInfo {
    private final String entityKey;
    private final String title;
    private final String message;
    private final ErrorLevel level;

    public OperateErrorInfo(String entityKey, String title, String message, ErrorLevel level) {
        this.entityKey = entityKey;
        this.title = title;
        this.message = message;
        this.level = level;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public ErrorLevel getLevel() {
        return level;
    }
}
