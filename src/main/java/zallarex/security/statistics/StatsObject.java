/*
 * Mutable record that carries one stats event or command from StatsAdmin to its listeners. Its
 * type string decides which other fields the processor reads.
 */
package zallarex.security.statistics;

public class StatsObject {
  /**
   * Event name or command string; the processor compares it ignoring case.
   */
  private String type = null;
  private String appId = null;
  private String destAppId = null;
  /**
   * true counts as a success, false as a failure.
   */
  private boolean status = false;
  private String userId = null;

  public StatsObject() {

  }

  public String getStatsType() {
    return type;
  }

  public String getAppId() {
    return appId;
  }

  public String getDestAppId() {
    return destAppId;
  }

  public boolean getStatus() {
    return status;
  }

  public String getUserId() {
  	return userId;
  }

  public void setStatsType(String type) {
    this.type = type;
  }

  public void setAppId(String appId) {
    this.appId = appId;
  }

  public void setDestAppId(String destAppId) {
    this.destAppId = destAppId;
  }

  public void setStatus(boolean status) {
    this.status = status;
  }

  public void setUserId(String userId) {
  	this.userId = userId;
  }

}
