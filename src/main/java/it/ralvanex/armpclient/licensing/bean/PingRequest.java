/*
 * Carries a description of the machine to the ping call. Jackson derives the property names from
 * the getters, so each field travels under its snake_case name. Boxed Longs are used so that a
 * size that was never read stays null, and the mapper writes it as null, not 0.
 */
package it.ralvanex.armpclient.licensing.bean;

import java.io.Serializable;

/**
 * Body of licensing/ws/ping: what FingerPrint reads of the machine. Sizes are in MiB.
 */
public class PingRequest implements Serializable {

    /**
     * In MiB, that is bytes divided by 1048576, so 500 GiB of space is 512000.
     */
    private Long disk_space;
    /**
     * In MiB as well, so 16 GiB of memory is 16384.
     */
    private Long memory;
    private String cpu_model;
    private String operating_system_type;
    private String operating_system;
    private String operating_system_version;
    private String operating_system_architecture;
    private String runtime_version;
    private String runtime;

    public Long getDisk_space() {
        return disk_space;
    }

    public void setDisk_space(Long disk_space) {
        this.disk_space = disk_space;
    }

    public Long getMemory() {
        return memory;
    }

    public void setMemory(Long memory) {
        this.memory = memory;
    }

    public String getCpu_model() {
        return cpu_model;
    }

    public void setCpu_model(String cpu_model) {
        this.cpu_model = cpu_model;
    }

    public String getOperating_system_type() {
        return operating_system_type;
    }

    public void setOperating_system_type(String operating_system_type) {
        this.operating_system_type = operating_system_type;
    }

    public String getOperating_system() {
        return operating_system;
    }

    public void setOperating_system(String operating_system) {
        this.operating_system = operating_system;
    }

    public String getOperating_system_version() {
        return operating_system_version;
    }

    public void setOperating_system_version(String operating_system_version) {
        this.operating_system_version = operating_system_version;
    }

    public String getOperating_system_architecture() {
        return operating_system_architecture;
    }

    public void setOperating_system_architecture(String operating_system_architecture) {
        this.operating_system_architecture = operating_system_architecture;
    }

    public String getRuntime_version() {
        return runtime_version;
    }

    public void setRuntime_version(String runtime_version) {
        this.runtime_version = runtime_version;
    }

    public String getRuntime() {
        return runtime;
    }

    public void setRuntime(String runtime) {
        this.runtime = runtime;
    }
}
