/*
 * Declares one operation, a reboot request carrying a reason.
 */
package com.priroto.player.render;

public interface MaintenanceAware {
    /**
     * reboot the device
     */
	public abstract void doReboot(String reason);    
}
