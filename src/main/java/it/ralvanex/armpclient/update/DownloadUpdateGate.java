/*
 * Contract that decides whether an update of a given priority may be downloaded.
 */
package it.ralvanex.armpclient.update;

import it.ralvanex.armpclient.update.bean.UpdatePriority;

public interface DownloadUpdateGate {

    boolean canDownload(UpdatePriority updatePriority);
}
