/*
 * Eleven public string fields, including counts and dates, so any numeric or date parsing is left
 * to the reader.
 */
package torvito.backend.model;

@SuppressWarnings("unused")
public class GigsTaskResponse {
    public String id;
    public String member_id;
    public String title;
    public String coins;
    public String status;
    public String total_applicants;
    public String total_submissions;
    public String expiry_date;
    public String create_date;
    public String last_update;
    public String remark;
}
