/*
 * Holds the pass, wait and fail counts of a test run as strings, with plain accessors and a text
 * dump.
 */
package com.torlelin.cloud.v2.pojo;

public class TestsStatus
{
    /**
     * Counts are text, so they need parsing before arithmetic, and each stays null until set.
     */
    private String passed;
    private String waiting;
    private String failed;
    
    public String getPassed ()
    {
        return passed;
    }
    
    public void setPassed (String passed)
    {
        this.passed = passed;
    }
    
    public String getWaiting ()
    {
        return waiting;
    }
    
    public void setWaiting (String waiting)
    {
        this.waiting = waiting;
    }
    
    public String getFailed ()
    {
        return failed;
    }
    
    public void setFailed (String failed)
    {
        this.failed = failed;
    }
    
    @Override
    public String toString()
    {
        return "ClassPojo [passed = "+passed+", waiting = "+waiting+", failed = "+failed+"]";
    }
}
