/*
 * A JSON bean whose property names follow the getters, so getMachine_id is written as "machine_id"
 * and the snake_case names reach the server as they stand.
 */
package it.ralvanex.armpclient.licensing.bean;

import java.io.Serializable;

/**
 * Body of licensing/ws/sign: the voucher, the MachineID in Base64 and the extra info.
 */
public class LicensingRequest implements Serializable {

    private String voucher;
    private String machine_id;
    private String extra_info;

    public String getVoucher() {
        return voucher;
    }

    public void setVoucher(String voucher) {
        this.voucher = voucher;
    }

    public String getMachine_id() {
        return machine_id;
    }

    public void setMachine_id(String machine_id) {
        this.machine_id = machine_id;
    }

    public String getExtra_info() {
        return extra_info;
    }

    public void setExtra_info(String extra_info) {
        this.extra_info = extra_info;
    }
}
