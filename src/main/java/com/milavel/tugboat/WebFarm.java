package com.milavel.tugboat;

import java.util.Date;
import java.util.List;

/**
 * The members of a web farm and when they were looked up.
 */
public class WebFarm {
  public WebFarm(List serverList, Date timeStamp) {
    this.serverList = serverList;
    this.timeStamp = timeStamp;
  }

  public List getServerList() {
    return serverList;
  }

  public Date getTimeStamp() {
    return timeStamp;
  }

  private List serverList = null;
  private Date timeStamp = null;
}
