/*
 * Wraps the module list for start_update; the setter keeps the caller's list itself, so later
 * changes to that list show in what is serialized.
 */
package it.ralvanex.armpclient.update.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Body of update/ws/start_update: the modules the update will download.
 */
public class StartUpdateRequest implements Serializable {

    private List<Module> productModuleList;

    public List<Module> getProductModuleList() {
        return productModuleList;
    }

    public void setProductModuleList(List<Module> productModuleList) {
        this.productModuleList = productModuleList;
    }
}
