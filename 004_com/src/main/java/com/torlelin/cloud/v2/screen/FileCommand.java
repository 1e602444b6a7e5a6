/*
 * Plain bean carrying an operation name, a file name and a size, each with a getter and setter; no
 * value is checked here.
 */
package com.torlelin.cloud.v2.screen;

public class FileCommand {
  
  private String op;
  private String fname;
  private long size;
  
  public String getOp() {
    return op;
  }
  
  public void setOp(String op) {
    this.op = op;
  }
  
  public String getFname() {
    return fname;
  }
  
  public void setFname(String fname) {
    this.fname = fname;
  }
  
  public long getSize() {
    return size;
  }
  
  public void setSize(long size) {
    this.size = size;
  }

}
