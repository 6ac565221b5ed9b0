/*
 * Callback pair through which StatsAdmin passes events and requests onward.
 */
package zallarex.security.statistics;

public interface StatsEventListener{
  public void onStatsEvent(Object statsEvent);
  public void onUserRequest(Object userRequest);
}
