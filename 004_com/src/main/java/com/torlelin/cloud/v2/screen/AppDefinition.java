package com.torlelin.cloud.v2.screen;

/**
 * Body of the install and launch commands.
 */
public class AppDefinition {
    private String name;
    /**
     * Boxed, so a flag never set stays null rather than false.
     */
    private Boolean instrument;
    private String version;
    private Boolean reset;
    /**
     * bundleName and id have no setters and are assigned directly.
     */
    public String bundleName;
    public Long id;

    public void setName(String name) {
        this.name = name;
    }

    public void setInstrument(boolean instrument) {
        this.instrument = instrument;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setReset(boolean reset) {
        this.reset = reset;
    }
}
