package io.openim.android.demo.model;

import java.util.Map;

/** A report the user filed against another user. */
public class ReportRecord {
    private String type;
    private String status;
    private String reason;
    private String detail;
    private String reportedUserID;
    private String reportedNickname;
    private long createTime;

    public static ReportRecord fromObject(Map<String, Object> map) {
        ReportRecord record = new ReportRecord();
        record.type = BusinessParsers.string(map, "type");
        record.status = BusinessParsers.string(map, "status");
        record.reason = BusinessParsers.string(map, "reason");
        record.detail = BusinessParsers.string(map, "detail");
        record.reportedUserID = BusinessParsers.string(map, "reportedUserID");
        record.reportedNickname = BusinessParsers.string(map, "reportedNickname");
        record.createTime = BusinessParsers.number(map, "createTime");
        return record;
    }

    public String getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    public String getReason() {
        return reason;
    }

    public String getDetail() {
        return detail;
    }

    public String getReportedUserID() {
        return reportedUserID;
    }

    /** The reported user's nickname, or the ID when the server gave none. */
    public String getReportedName() {
        return reportedNickname.isEmpty() ? reportedUserID : reportedNickname;
    }

    public long getCreateTime() {
        return createTime;
    }
}
